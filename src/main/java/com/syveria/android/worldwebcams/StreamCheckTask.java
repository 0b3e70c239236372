/*
 * Probes a webcam address off the UI thread and sorts it into a numeric type code. The code is
 * stored through WebcamStorage, and then the running activity, if there is one, is told to select
 * the webcam. The URL probed is the first execute argument; webcamUrl and webcamId are only passed
 * on to storage and selection.
 */
package com.syveria.android.worldwebcams;

import android.os.AsyncTask;

import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import com.syveria.android.worldwebcams.storage.WebcamStorage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class StreamCheckTask extends AsyncTask<String, Integer, Integer> {
	private String webcamUrl;
	private int webcamId;
	
	public StreamCheckTask(String webcamUrl, int webcamId) {
		super();
		
		this.webcamUrl = webcamUrl;
		this.webcamId = webcamId;
	}
	
	@Override
	protected Integer doInBackground(String... urls) {
		// Stays 99 when the probe throws or the connection is not HTTP.
		Integer type = 99;
		
		String url = urls[0];
		// An rtsp address is classed as 2 without opening a connection.
		if (url != null && url.toLowerCase().startsWith("rtsp://")) {
			type = 2;
		} else {
			try {
				URLConnection conn = new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				if (conn instanceof HttpURLConnection) {
					conn.connect();
					String contentType = conn.getContentType();
					// Connecting is enough to read the Content-Type header. An image type gives 0,
					// multipart/x-mixed-replace gives 1, and anything else, including a missing
					// header, gives 20.
					if (contentType == null || !contentType.startsWith("image")) {
						if (contentType != null && contentType.startsWith("multipart/x-mixed-replace")) {
							// Motion JPEG stream
							type = 1;
						} else {
							type = 20;
						}
					} else {
						type = 0;
					}
					((HttpURLConnection) conn).disconnect();
				}
			} catch (Exception e) {
			}
		}
		
		return type;
	}

	@Override
	protected void onPostExecute(Integer type) {
		// Runs on the UI thread once doInBackground returns, so the type is stored before the
		// webcam is selected.
		WebcamStorage.setWebcamType(webcamUrl, webcamId, type);
		
		WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
		if (activity != null) {
			activity.selectWebcam(webcamId);
		}
	}
	
	
}
