/*
 * Checks the server for a newer exam version on a background thread while a cancellable spinner is
 * shown, then decides in onPostExecute what to do with the answer. doInBackground fetches the
 * JSON, keeps its id in mIdTestversionServer and returns the exercises and files arrays in that
 * order, or an empty list on any failure. A higher server id opens a dialog that hands the file
 * list to SaveFilesAsyncTask, an equal id passes the exercises straight to the listener, and an
 * empty result offers a retry. Declining, postponing or confirming a cancel all end in NotTryAgain
 * on the listener.
 */
package de.tordelio.epb.leo.Network;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import de.tordelio.epb.leo.Activity.MainFragmentActivity;
import de.tordelio.epb.leo.R;
import de.tordelio.epb.leo.Util.Util;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAsyncTask extends AsyncTask<URL, Integer, ArrayList<JSONArray>> {

	/**
	 * Receives the exam id and exercise text, or NotTryAgain when the user stops; the retry in
	 * errorDialog passes the activity itself here.
	 */
	OnAsyncTaskFinished mAsyncListener;
	private MainFragmentActivity mContext;

	private ProgressDialog mProgressDialog;
	/**
	 * Version id stored on the device; it is compared as a decimal integer with the server id, so
	 * both must parse with Integer.parseInt.
	 */
	private String mIdTestversionDevice;
	/**
	 * Set in doInBackground from the reply's id field, or to the empty string when the reply is
	 * rejected; read in onPostExecute and in the new-version dialog.
	 */
	private String mIdTestversionServer;
	/**
	 * Reference that the confirm button in cancelDownload uses to cancel this task.
	 */
	private GetAsyncTask mGetAsyncTask;

	public GetAsyncTask(OnAsyncTaskFinished mAsyncListener,
			String idTestversionDevice, MainFragmentActivity mContext) {
		this.mAsyncListener = mAsyncListener;
		this.mIdTestversionDevice = idTestversionDevice;
		this.mContext = mContext;
		this.mGetAsyncTask = this;

	}

	@Override
	protected void onPreExecute() {

		mProgressDialog = new ProgressDialog(this.mContext);
		mProgressDialog.setTitle(this.mContext
				.getString(R.string.searchForNewExam));
		mProgressDialog.setMessage(this.mContext
				.getString(R.string.BitteWarten));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Back button or a touch outside cancels the spinner; that does not stop the task but
		// opens the confirmation in cancelDownload.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				cancelDownload();

			}
		});

		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();

	}

	// gets the server-file from website and transforms it to the right format
	@Override
	protected ArrayList<JSONArray> doInBackground(URL... params) {

		InputStream inputStream;
		HttpURLConnection urlConnection = null;
		ArrayList<JSONArray> arrayJSONArrays = new ArrayList<JSONArray>();

		// Without a connection no request is made, and the empty list reaches onPostExecute, which
		// shows the retry dialog.
		if (Util.haveNetworkConnection(this.mContext)) {
			try {

				urlConnection = (HttpURLConnection) params[0].openConnection();
				inputStream = new BufferedInputStream(
						urlConnection.getInputStream());
				String informationFetchNewExam = ReadStream
						.readStream(inputStream);
				inputStream.close();

				// A reply counts only when it differs from the server's failure text and contains
				// "exercises"; an empty string from ReadStream fails this test and leaves the list
				// empty.
				if (!informationFetchNewExam
						.equals("Anfrage nicht erfolgreich")
						&& informationFetchNewExam.contains("exercises")) {
					// object
					JSONObject jObject = new JSONObject(
							informationFetchNewExam);
					this.mIdTestversionServer = jObject.getString("id");
					// Arrays
					JSONArray jArrayExercises = jObject
							.getJSONArray("exercises");
					JSONArray jArrayFiles = jObject.getJSONArray("files");

					// getString throws JSONException when an exercise lacks type or id, so one
					// incomplete exercise sends control to the catch and the whole result becomes
					// empty.
					for (int i = 0; i < jArrayExercises.length(); i++) {
						JSONObject json_data = jArrayExercises.getJSONObject(i);

						json_data.getString("type");
						json_data.getString("id");

					}

					// Order matters: onPostExecute and neueVersionDialog read index 0 as the
					// exercises and index 1 as the files.
					arrayJSONArrays.add(jArrayExercises);
					arrayJSONArrays.add(jArrayFiles);

				} else {
					this.mIdTestversionServer = "";
				}

			} catch (FileNotFoundException e) {

				e.printStackTrace();
				// Replacing the list discards any array added before the failure, so callers see
				// either both arrays or none.
				arrayJSONArrays = new ArrayList<JSONArray>();
			} catch (MalformedURLException e) {

				e.printStackTrace();
				arrayJSONArrays = new ArrayList<JSONArray>();
			} catch (IOException e) {
				e.printStackTrace();
				arrayJSONArrays = new ArrayList<JSONArray>();
			} catch (JSONException e) {

				e.printStackTrace();
				arrayJSONArrays = new ArrayList<JSONArray>();
			} finally {

				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}

		return arrayJSONArrays;
	}

	@Override
	protected void onPostExecute(final ArrayList<JSONArray> result) {

		// The spinner is closed first so it does not stay on screen behind whichever dialog
		// follows.
		this.closeDialog();

		// compares the exam versions and hands the exercises to the listener
		if (!result.isEmpty()) {
			// Example: server "7" and device "6" ask about a download; "6" and "6" pass the
			// exercises on without downloading; a server id below the device id shows nothing and
			// calls no listener method.
			if (Integer.parseInt(this.mIdTestversionServer) > Integer
					.parseInt(this.mIdTestversionDevice)) {

				this.neueVersionDialog(result);
			} else if (Integer.parseInt(this.mIdTestversionServer) == Integer
					.parseInt(this.mIdTestversionDevice)) {

				// Same two-element shape as the answer SaveFilesAsyncTask later passes on: id
				// first, exercises JSON text second.
				String[] answer = { this.mIdTestversionServer,
						result.get(0).toString() };

				this.mAsyncListener.onAsyncTaskFinished(answer);

			}
		} else {
			Log.d("LEO", "Fehler: ");
			this.errorDialog();
		}

	}

	// Create the error Dialog
	public void errorDialog() {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.mContext);
		alertBuilder.setMessage(this.mContext
				.getString(R.string.searchForNewExamErrorMessage)).setTitle(
				R.string.searchForNewExamErrorTitle);

		// Add the buttons
		alertBuilder.setPositiveButton(R.string.Ja,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int id) {

						try {
							// The retry starts a fresh task, since an AsyncTask runs at most once;
							// the activity serves as both listener and context, and its PATH field
							// supplies the URL.
							new GetAsyncTask(GetAsyncTask.this.mContext,
									GetAsyncTask.this.mIdTestversionDevice, GetAsyncTask.this.mContext)

							.execute(new URL[] { new URL(
									GetAsyncTask.this.mContext.PATH) });
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}

						dialog.cancel();

					}
				});

		alertBuilder.setNegativeButton(R.string.Nein,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int id) {

						GetAsyncTask.this.mAsyncListener.NotTryAgain();

						dialog.cancel();

					}
				});

		AlertDialog dialog = alertBuilder.create();

		// Create the AlertDialog
		dialog.setCancelable(true);
		dialog.show();

	}

	// Create an AlertDialog to ask whether the new exam version should be downloaded
	public void neueVersionDialog(final ArrayList<JSONArray> result) {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.mContext);

		alertBuilder.setMessage(R.string.newExamAlertViewMessage).setTitle(
				R.string.newExamAlertViewTitle);

		// Add the buttons
		alertBuilder.setPositiveButton(R.string.Ja,
				new DialogInterface.OnClickListener() {
					// Creates the ArrayList<String[]> from the JSONArray
					// "files" , so it can be processed by the
					// SaveFilesAsyncTask correctly
					@Override
					public void onClick(DialogInterface dialog,
							int id) {

						// Index 1 holds the files array filled by doInBackground.
						JSONArray files = result.get(1);
						ArrayList<String[]> arrayFileLists = new ArrayList<String[]>();

						for (int i = 0; i < files.length(); i++) {

							// Each file entry needs file and md5; an entry missing either is
							// logged and left out, which also lowers the progress maximum passed
							// below.
							try {
								JSONObject json_data = files.getJSONObject(i);
								String file = json_data.getString("file");
								String md5 = json_data.getString("md5");
								String[] fileMd5Array = { file, md5 };
								arrayFileLists.add(fileMd5Array);

							} catch (JSONException e) {

								e.printStackTrace();
							}
						}
						String[] answer = {
								GetAsyncTask.this.mIdTestversionServer,
								result.get(0).toString() };

						// The download task reports answer to the listener only after every needed
						// file is stored with a matching checksum.
						new SaveFilesAsyncTask(
								GetAsyncTask.this.mAsyncListener,
								GetAsyncTask.this.mContext, answer,
								arrayFileLists.size()).execute(arrayFileLists);

						dialog.cancel();

					}
				});
		alertBuilder.setNegativeButton(R.string.Spater,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int id) {

						dialog.cancel();

						GetAsyncTask.this.mAsyncListener.NotTryAgain();

					}
				});

		AlertDialog dialog = alertBuilder.create();
		// Create the AlertDialog
		dialog.setCancelable(false);
		dialog.show();

	}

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

						// After cancel(true), AsyncTask skips onPostExecute. The listener is
						// therefore told directly here. A check that ended while this question was
						// open has closed its spinner already.
						GetAsyncTask.this.mGetAsyncTask.cancel(true);

						// closeDialog sets this field to null once the check has ended, hence the
						// null check.
						if (GetAsyncTask.this.mProgressDialog != null) {
							GetAsyncTask.this.mProgressDialog.cancel();
						}

						GetAsyncTask.this.mAsyncListener.NotTryAgain();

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

	/**
	 * Dismissing can throw when the activity's window is gone; any exception is swallowed and the
	 * field is always set to null, which the cancel confirmation checks before touching the
	 * spinner.
	 */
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
}
