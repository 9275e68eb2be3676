package de.tordelio.epb.leo.Network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.tordelio.epb.leo.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the test results, a JSON text, to the server with POST.
 */
public class PostAsyncTask extends AsyncTask<String, Void, Boolean> {
	private final String mPATH;

	public PostAsyncTask(Context context) {
		this.mPATH = context.getString(R.string.kBaseUrl) + "results";
	}

	@Override
	protected Boolean doInBackground(String... params) {
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(this.mPATH).openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream outputStream = urlConnection.getOutputStream();
			outputStream.write(params[0].getBytes("UTF-8"));
			outputStream.close();
			int responseCode = urlConnection.getResponseCode();
			return responseCode >= 200 && responseCode < 300;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean sent) {
		Log.d("LEO", sent ? "Ergebnis gesendet" : "Ergebnis nicht gesendet");
	}
}
