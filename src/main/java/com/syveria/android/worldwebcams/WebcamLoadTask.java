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
            activity.setProgress2(0);
        }
    }

    @Override
    protected void onPostExecute(String imagePath) {
        webcamView.showImage(imagePath);
        if (webcamView.isCapturing() || (imagePath == null)) {
            WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
            if (activity != null) {
                activity.setProgress2(10000);
                activity.hideProgressLayout();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
        if (activity != null) {
            activity.setProgress2(progress[0]);
        }
    }
}
