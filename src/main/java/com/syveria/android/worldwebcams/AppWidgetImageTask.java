/*
 * Downloads an image through the inherited background task, then passes the result (the saved
 * file's URI string, or null if the download failed) to the widget provider along with the stored
 * widget id.
 */
package com.syveria.android.worldwebcams;

import android.content.Context;

import com.syveria.android.worldwebcams.receiver.WorldWebcamsAppWidgetProvider;

public class AppWidgetImageTask extends ImageDownloadTask {

	private int appWidgetId;
	private Context context;
	
	public AppWidgetImageTask(Context context, int appWidgetId) {
		this.context = context;
		this.appWidgetId = appWidgetId;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	/*
	 * Widget image task post execute
	 */
	@Override
	protected void onPostExecute(String result) {
	
		WorldWebcamsAppWidgetProvider.displayImage(result, context, appWidgetId);
	}
}
