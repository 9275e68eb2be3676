/*
 * Downloads each listed exam file into the app's files directory on a background thread, checking
 * every download against its md5 and showing a bar that advances once per list entry.
 * doInBackground returns the files it stored, or an empty list on an I/O failure; onPostExecute
 * then checks that every needed entry exists. On success the listener gets the exam text and files
 * no longer listed are deleted; otherwise a dialog offers to rerun the whole download with a new
 * task. The list from doInBackground is kept in mToDownloadFiles for that check, the retry and the
 * cleanup.
 */
package de.tordelio.epb.leo.Network;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.tordelio.epb.leo.R;
import de.tordelio.epb.leo.Util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class SaveFilesAsyncTask extends
		AsyncTask<ArrayList<String[]>, Integer, ArrayList<File>> {

	OnAsyncTaskFinished mAsyncListener;

	// Temporary Data

	private SherlockFragmentActivity mContext;
	private ProgressDialog mProgressDialog;
	/**
	 * Base download URL: the kBaseUrl string plus "files/", to which each listed path is appended.
	 */
	private String mPATH = "";
	/**
	 * Set in onPreExecute on low or 400 dpi screens; while true, list entries whose path contains
	 * "2x" are neither downloaded nor required.
	 */
	private boolean mSmall = false;
	/**
	 * Filled from the execute argument in doInBackground; each element is {path, md5}.
	 */
	private ArrayList<String[]> mToDownloadFiles = new ArrayList<String[]>();
	private SaveFilesAsyncTask mSaveFilesAsyncTask;
	/**
	 * Id and exercise text handed to the listener after a complete download and reused by the
	 * retry.
	 */
	private String[] mExamText = new String[2];
	/**
	 * Bar maximum; callers pass the list size, which matches one progress step per entry, skipped
	 * ones included.
	 */
	private int maxProgress = 0;

	// CONSTRUCTOR

	public SaveFilesAsyncTask(OnAsyncTaskFinished mAsyncListener,
			SherlockFragmentActivity context, String[] examText,
			int maxProgress) {
		super();
		this.mAsyncListener = mAsyncListener;
		this.mContext = context;
		this.mProgressDialog = new ProgressDialog(this.mContext);
		this.mExamText = examText;
		this.mSaveFilesAsyncTask = this;
		this.mPATH = this.mContext.getString(R.string.kBaseUrl) + "files/";
		this.maxProgress = maxProgress;
	}

	@Override
	protected void onPreExecute() {
		this.mProgressDialog = new ProgressDialog(this.mContext);
		this.mProgressDialog.setTitle(this.mContext
				.getString(R.string.downloadNewExam));
		this.mProgressDialog.setMessage(this.mContext
				.getString(R.string.BitteWarten));
		this.mProgressDialog.setMax(this.maxProgress);
		this.mProgressDialog.setProgress(0);
		this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.mProgressDialog.setCancelable(true);
		this.mProgressDialog.setIndeterminate(false);
		this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				cancelDownload();

			}
		});
		this.mProgressDialog.show();

		// on these screen densities the "2x" files are skipped
		int density = Util.getScreenDensity(this.mContext);
		if (density == DisplayMetrics.DENSITY_400
				|| density == DisplayMetrics.DENSITY_LOW) {
			this.mSmall = true;
		}

	}

	// download the filesToDownload to the device
	@Override
	protected ArrayList<File> doInBackground(final ArrayList<String[]>... params) {

		HttpURLConnection urlConnection = null;
		ArrayList<File> storedFiles;
		int progress = 0;

		try {
			storedFiles = new ArrayList<File>();

			this.mToDownloadFiles = params[0];

			for (final String[] fileMd5Array : params[0]) {

				// up to three attempts until the md5 checksum matches
				for (int i = 0; i < 3; i++) {

					// Each pass rereads the same entry; a break ends the attempts after a checksum
					// match or for a path outside the files directory, and an existing file is
					// never downloaded again.
					String md5 = fileMd5Array[1];
					String filePath = fileMd5Array[0];
					URL url;
					File file = null;
					if (!filePath.contains("2x") || !this.mSmall) {

						url = new URL(this.mPATH + filePath);
						file = new File(this.mContext.getFilesDir(), filePath);

						// Example: a path "../x" resolves above the files directory, so the entry
						// is skipped without a download and later counts as missing in
						// compareFilesWithList.
						if (!this.isInsideFilesDir(file)) {
							break;
						}

						// Added before the download, so the same file can appear up to three
						// times; compareFilesWithList only asks whether a matching file exists, so
						// duplicates don't change its outcome.
						storedFiles.add(file);

						if (!file.exists()) {

							urlConnection = (HttpURLConnection) url
									.openConnection();

							InputStream in = new BufferedInputStream(
									urlConnection.getInputStream());

							ByteArrayBuffer baf = new ByteArrayBuffer(50);
							int current = 0;

							while ((current = in.read()) != -1) {
								baf.append((byte) current);
							}

							// Opening the stream creates or empties the file even when the
							// checksum fails, which is why the mismatch branch deletes it again so
							// the next attempt finds no file.
							FileOutputStream fos = new FileOutputStream(file);

							// The whole body is held in memory and written only after its md5
							// matches, compared case-insensitively.
							if (Util.getMD5EncryptedString(baf.toByteArray())
									.equalsIgnoreCase(md5)) {

								fos.write(baf.toByteArray());

								fos.close();
								in.close();
								break;

							} else {
								fos.close();
								in.close();
								if (file != null) {
									if (file.exists()) {
										file.delete();
									}
								}

							}
						}
					}

				}
				// One step per list entry, whether it was stored, skipped or failed all three
				// attempts.
				this.publishProgress(++progress);

			}

		} catch (final FileNotFoundException e) {

			e.printStackTrace();
			// Any I/O failure empties the result, which onPostExecute treats as a failed download.
			storedFiles = new ArrayList<File>();
		} catch (final MalformedURLException e) {

			e.printStackTrace();
			storedFiles = new ArrayList<File>();
		} catch (final IOException e) {

			e.printStackTrace();
			storedFiles = new ArrayList<File>();
		} finally {

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return storedFiles;

	}

	/**
	 * Canonical paths resolve ".." and links; the trailing separator keeps a sibling such as
	 * "files2" from passing as a prefix of "files".
	 */
	private boolean isInsideFilesDir(File file) throws IOException {
		String base = this.mContext.getFilesDir().getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

		this.mProgressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(final ArrayList<File> result) {

		// An empty result also arises when every entry was skipped or the list was empty, and it
		// leads to the error dialog.
		if (!result.isEmpty()) {
			boolean completed = this.compareFilesWithList(result);

			if (completed) {
				this.closeDialog();
				this.setNewExamDeleteOldFiles(true);

			} else {
				this.closeDialog();
				this.showErrorDownloadAlertDialog();

			}
		} else {

			this.closeDialog();
			this.showErrorDownloadAlertDialog();

		}

	}

	private void closeDialog() {

		try {
			if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
				this.mProgressDialog.dismiss();
			}
		} catch (final IllegalArgumentException e) {
			// Do nothing.
		} catch (final Exception e) {
			// Do nothing.
		} finally {
			this.mProgressDialog = null;
		}
	}

	/**
	 * For each required entry the path must equal the name of some existing stored file; the first
	 * entry without one returns false at once.
	 */
	private boolean compareFilesWithList(final ArrayList<File> result) {
		boolean completed = true;

		for (final String[] filesToCheck : this.mToDownloadFiles) {

			boolean correct = false;
			String filePath = filesToCheck[0];

			if (filePath.contains("2x") && this.mSmall) {

				continue;
			} else {

				for (final File file : result) {

					if (file != null) {
						if (file.exists()) {
							if (filePath.equals(file.getName())) {
								correct = true;
								break;
							}
						}
					}
				}
			}
			if (!correct) {

				return false;
			}

		}

		return completed;

	}

	// Create an AlertDialog, if the try to download the files was not
	// successful
	private void showErrorDownloadAlertDialog() {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.mContext);
		alertBuilder
				.setMessage(
						this.mContext
								.getString(R.string.errorDownloadingFileMssage))
				.setTitle(
						this.mContext.getString(R.string.errorDownloadingFileTitle));

		// Configuring the PositiveButton
		alertBuilder.setPositiveButton(R.string.Ja,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int id) {

						// A new task is needed because an AsyncTask runs only once; it reuses the
						// same list, so files already present are kept and only missing ones are
						// fetched.
						new SaveFilesAsyncTask(SaveFilesAsyncTask.this.mAsyncListener,
								SaveFilesAsyncTask.this.mContext, SaveFilesAsyncTask.this.mExamText,
								SaveFilesAsyncTask.this.mToDownloadFiles.size()).execute(SaveFilesAsyncTask.this.mToDownloadFiles);

						dialog.cancel();

					}
				});

		// Configuring the NegativeButton
		alertBuilder.setNegativeButton(R.string.Nein,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();

					}
				});

		AlertDialog dialog = alertBuilder.create();
		// Create the AlertDialog
		dialog.setCancelable(false);
		dialog.show();

	}

	// delete old files and set exam for questioning
	private void setNewExamDeleteOldFiles(boolean delete) {

		// The listener is told before the cleanup runs.
		this.mAsyncListener.onAsyncTaskFinished(this.mExamText);

		if (delete) {
			this.deleteOldFiles();

		}

	}

	/**
	 * Checks only the direct children of the files directory; each one that equals no listed path
	 * resolved against that directory is deleted, so the new exam's files stay.
	 */
	private void deleteOldFiles() {

		File[] listOfFiles = this.mContext.getFilesDir().listFiles();

		for (File file : listOfFiles) {
			boolean needed = false;

			for (String[] toDownloadArray : this.mToDownloadFiles) {

				File fileToDownload = new File(this.mContext.getFilesDir(),
						toDownloadArray[0]);

				if (file.equals(fileToDownload)) {
					needed = true;
					break;
				}
			}

			if (!needed) {
				file.delete();
			}
		}

	}

	// Create an AlertDialog to ask user if he really wants to cancel the
	// download
	private void cancelDownload() {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.mContext);

		// Add the buttons

		alertBuilder.setTitle(this.mContext.getString(R.string.askForAbortTitle));

		// Configuring the PositiveButton
		alertBuilder.setPositiveButton(R.string.Ja,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int id) {

						// After cancel(true), onPostExecute is skipped. No error dialog appears
						// and the listener isn't called. A download that ended while this question
						// was open has closed its dialog already.
						SaveFilesAsyncTask.this.mSaveFilesAsyncTask.cancel(true);

						// As in closeDialog, the field is null once the task has finished.
						if (SaveFilesAsyncTask.this.mProgressDialog != null) {
							SaveFilesAsyncTask.this.mProgressDialog.cancel();
						}

						dialog.cancel();
					}
				});

		// Configuring the NegativeButton
		alertBuilder.setNegativeButton(R.string.Nein,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int id) {

						dialog.cancel();

					}

				});

		AlertDialog dialog = alertBuilder.create();
		// Create the AlertDialog
		dialog.setCancelable(false);
		dialog.show();

	}

}
