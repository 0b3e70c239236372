/*
 * Shows a single webcam image inside a WebView. loadPage either redisplays the stored image file
 * for the same URL or starts a WebcamLoadTask with the URL and that file path. showImage reads the
 * file and builds an HTML page whose viewport scale fits the image to the view. The stored
 * WebViewClient is called directly for start and error events, because this path does not go
 * through normal page loading. Pan and zoomAt do nothing here, and zooming is left to the viewport
 * limits.
 */
package com.syveria.android.worldwebcams;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebcamView extends WebView implements WebcamViewControl {
    private WebcamLoadTask loadTask = null;
    private WebViewClient webViewClient = null;
    private String currentUrl = null;

    public WebcamView(Context context) {
        super(context);
    }
    
    public WebcamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // Do nothing
    }

    @Override
    public boolean isImageLoaded() {
        // True before any task has run and after a task reaches FINISHED; a running or
        // cancelled-but-unfinished task counts as not loaded.
        return loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED;
    }

    @Override
    public void zoomAt(float factor, float focusX, float focusY) {
        // Do nothing
    }

    @Override
    public boolean saveCapture(String fileName) throws FileNotFoundException {
        if (fileName == null)
            fileName = getCaptureImageFileName();
        FileOutputStream out = null;
        Picture picture = capturePicture();
        boolean saved = false;
        // An empty picture writes nothing and returns false.
        if (picture.getWidth() > 0 && picture.getHeight() > 0) {
            long size = picture.getWidth()*picture.getHeight();
            // Limit the bitmap to about two million pixels: both sides shrink by the square root
            float scale = (size > 2000000L) ? (float) Math.sqrt(2E06/size) : 1;
            Bitmap bitmap = Bitmap.createBitmap((int) (scale*picture.getWidth()), (int) (scale*picture.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawPicture(picture, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            try {
                out = new FileOutputStream(fileName);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                saved = true;
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (IOException ioException) {
                    // Do nothing
                }
            }
        }
        return saved;
    }

    @Override
    public void pan(float panX, float panY) {
        // Do nothing
    }

    @Override
    public boolean isImageReady() {
        return isShown();
    }

    @Override
    public boolean hasImageFile() {
        // A missing file has length 0, so this is true only for an existing, non-empty file.
        return new File(getImageFileName()).length() > 0;
    }
    
    public void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            // Clearing the URL makes the next loadPage for the same URL start a fresh task.
            currentUrl = null;
        }
    }

    public void loadPage(String url) {
        // Skips the network when the same URL has finished loading and its file is non-empty.
        if (url != null && url.equals(currentUrl) && isImageLoaded() && hasImageFile()) {
            showImage((new File(getImageFileName())).toURI().toString());
        } else {
            if (webViewClient != null)
                webViewClient.onPageStarted(this, url, null);
            cancelLoad();
            loadTask = new WebcamLoadTask(this);
            loadTask.execute(url, getImageFileName());
            currentUrl = url;
        }
    }

    @Override
    public String getCaptureImageFileName() {
        return getContext().getFilesDir().getAbsolutePath()+File.separator+"webcamCapt.jpg";
    }
    
    public String getCurrentUrl() {
        return currentUrl;
    }

    @Override
    public String getImageFileName() {
        return getContext().getFilesDir().getAbsolutePath()+File.separator+"webcam.jpg";
    }

    /**
     * The url is used as the img source; when null, the stored file's URI is used.
     */
    public void showImage(String url) {
        FileInputStream file = null;
        Bitmap bitmap = null;
        try {
            file = new FileInputStream(getImageFileName());
            bitmap = BitmapFactory.decodeStream(file);
        } catch (FileNotFoundException e) {
            // Do nothing
        } finally {
            try {
                if (null != file)
                    file.close();
            } catch (IOException ioException) {
                // Do nothing
            }
        }
        if (null != bitmap) {
            if (url == null)
                url = (new File(getImageFileName())).toURI().toString();
            // The view is not laid out yet, so it retries every 200 ms, recycling the bitmap
            // because only its size was needed.
            if (getHeight() == 0) {
                // Wait
                bitmap.recycle();
                postDelayed(new DelayedShowTask(url), 200);
            } else {
                float vert = (float) (getHeight()-getHorizontalScrollbarHeight())/(float) bitmap.getHeight();
                float hori = (float) (getWidth()-getVerticalScrollbarWidth())/(float) bitmap.getWidth();
                // The larger factor fills the view and the smaller one fits it. With vert 4, hori
                // 1.6875 and density 3, the fill scale 4 exceeds 3, so max(1.6875, 3) gives 3.
                float scale = Math.max(vert, hori);
                float minScale = Math.min(vert, hori);
                float density = getResources().getDisplayMetrics().density;
                if (scale > density) {
                    // Do not scale image larger than original size
                    scale = Math.max(minScale, density);
                }
                clearCache(true);
                // The initial scale is given as a percentage.
                setInitialScale((int) (100*scale));
                // The viewport allows zooming from 0.1 to 6 times the initial scale.
                String html = "<html><head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi, " +
                        "initial-scale="+scale+", minimum-scale="+(0.1*scale)+", " +
                        "maximum-scale ="+(6*scale)+"\"/>" +
                        "</head><body style=\"margin: 0; padding: 0;\"><img src=\""+url+"\"/></body></html>";
                loadDataWithBaseURL("fake://not/needed", html, "text/html", "utf-8", null);
            }
        } else if (url != null) {
            // When the file cannot be decoded, the URL itself is loaded directly.
            loadUrl(url);
        } else {
            // The stored client is called without a null check here, so one must have been set.
            webViewClient.onReceivedError(this, 0, null, null);
            webViewClient.onPageFinished(this, null);
        }
    }
    
    private class DelayedShowTask implements Runnable {
        private String url;
        
        public DelayedShowTask(String url) {
            this.url = url;
        }
        
        @Override
        public void run() {
            showImage(url);
        }
    }
    
    public void reload() {
        // Does nothing while a task is still running; clearing currentUrl forces loadPage past its
        // cached-file shortcut.
        if (isImageLoaded()) {
            String url = currentUrl;
            currentUrl = null;
            loadPage(url);
        }
    }

    public void setCurrentUrl(String url) {
        currentUrl = url;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        // Kept so loadPage and showImage can call the client directly.
        webViewClient = client;
    }
}
