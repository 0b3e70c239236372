/*
 * Download task that displays a webcam image in its WebcamView and mirrors download progress in
 * the main activity's progress bar. Each progress step fetches the activity through getInstance
 * and is skipped when no instance exists.
 */
package com.syveria.android.worldwebcams;

import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;

public class WebcamLoadTask extends ImageDownloadTask {

    private WebcamView webcamView;

    public WebcamLoadTask(WebcamView webcamView) {
        this.webcamView = webcamView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
        if (activity != null) {
            // Progress is reset to 0 before the download starts.
            activity.setLoadProgress(0);
        }
    }

    @Override
    protected void onPostExecute(String imagePath) {
        webcamView.showImage(imagePath);
        // The progress layout is hidden and set to 10000 only when the view holds an image file or
        // no path came back. In every other case it stays visible.
        if (webcamView.hasImageFile() || (imagePath == null)) {
            WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
            if (activity != null) {
                activity.setLoadProgress(10000);
                activity.hideProgressLayout();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
        if (activity != null) {
            // Only the first value of each update is forwarded.
            activity.setLoadProgress(progress[0]);
        }
    }
}
