/*
 * Tests a user-entered webcam URL on a background thread and turns the outcome into a localized
 * message. The message is shown as a long Toast on the running activity. Status 301 and 302
 * responses are followed by hand, and the last response decides the message: its content type on
 * 200, its status code otherwise. Each connection opened is disconnected, including on the
 * exception path.
 */
package com.syveria.android.worldwebcams;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class UrlTestTask extends AsyncTask<URL, Integer, String> {
	/**
	 * Needed in the background thread to format the message strings from resources.
	 */
	private Resources resources = null;
	
	public UrlTestTask(Resources resources) {
		super();
		
		this.resources = resources;
	}
	
	@Override
	protected String doInBackground(URL... url) {
		// Every branch below overwrites this, so the empty value is never returned.
		String msg = "";
		URL startUrl = url[0];
		URLConnection conn = null;
		try {
			conn = startUrl.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection) conn;
				int responseCode = httpConnection.getResponseCode();
				int redirectionCount = 0;
				// follow at most 10 redirects
				while ((responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
						&& redirectionCount < 10) {
					// A missing or malformed Location value throws, which lands in the catch and
					// gives the plain failure message.
					URL location = new URL(conn.getHeaderField("Location"));
					((HttpURLConnection) conn).disconnect();
					conn = location.openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					responseCode = ((HttpURLConnection)conn).getResponseCode();
					redirectionCount++;
				}
				// After ten hops the loop stops even if the chain continues, so a
				// still-redirecting address fails with its last code, for example "Response code:
				// 302".
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String contentType = conn.getContentType();
					if (contentType != null && contentType.startsWith("image")) {
						// getContentLength returns -1 when the server sends no length, and that -1
						// is what the success message shows.
						int contentLength = conn.getContentLength();
						msg = String.format(resources.getString(R.string.edit_webcam_test_success), contentLength);
					} else if (contentType != null && contentType.startsWith("multipart/x-mixed-replace")) {
						// Motion JPEG stream
						msg = String.format(resources.getString(R.string.edit_webcam_test_success_no_size), "\nContent type: mjpg");
					} else {
						msg = String.format(resources.getString(R.string.edit_webcam_test_success_no_size), "\nContent type: " + contentType);
					}
				} else {
					msg = String.format(resources.getString(R.string.edit_webcam_test_failure), "\nResponse code: " + responseCode);
				}
				((HttpURLConnection) conn).disconnect();
			} else {
				// Schemes such as ftp or file open a non-HTTP connection and are reported here as
				// unsupported.
				msg = String.format(resources.getString(R.string.edit_webcam_test_failure), "\nAddress is not an Http URL.");
			}
		} catch (Exception e) {
			if (conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).disconnect();
			msg = String.format(resources.getString(R.string.edit_webcam_test_failure), "");
		}
		
		return msg;
	}

	@Override
	protected void onPostExecute(String msg) {
		WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
		if (activity != null) {
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	
}
