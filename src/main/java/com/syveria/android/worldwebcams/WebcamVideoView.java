/*
 * Plays a webcam video stream from a URL and sizes itself to the video times a zoom factor. It
 * also drives a play/pause button, a progress bar, an error label and a fading controls panel, all
 * handed in through the setters. setSource resets the size state and sets the URI.
 * PreparedListener then reads the video size, computes the fit scale and starts playback, and
 * onMeasure reports scale times the video size. A touch down fades the controls in and a touch up
 * or zoom button fades them out three seconds later. The injected views are used without null
 * checks, so the setters must run before playback, zoom or touch calls.
 */
package com.syveria.android.worldwebcams;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebcamVideoView extends VideoView implements WebcamViewControl, View.OnLongClickListener {
    private View controls;
    private ImageButton playPauseButton;
    private ProgressBar progressBar;
    private TextView errorText;
    private ScaleGestureDetector scaleDetector = null;
    private Handler handler = new Handler();
    private MediaPlayer mediaPlayer;
    /**
     * Zero means the video size is not known yet, and onMeasure then falls back to the default
     * VideoView measuring.
     */
    private int videoWidth = 0, videoHeight = 0;
    /**
     * minScale is the factor that fits the whole video in the view, and zoom stays between
     * minScale and 10*minScale. For a 1080x720 view and a 640x480 video, min(1.6875, 1.5) gives
     * 1.5, so zoom can reach 15.
     */
    private float scale = 1, minScale = 0;
    /**
     * Set when playback is requested; stopPlayback and release do nothing unless it is set.
     */
    private boolean active = false;
    /**
     * Counts samples since the last ACTION_DOWN or pan; MOVE events are only recorded while it is
     * above zero.
     */
    private int touchCount = 0;
    /**
     * Slot 0 holds the newest touch position and slot 1 the one before it.
     */
    private float touchX[] = new float[2];
    private float touchY[] = new float[2];
    /**
     * Fades the controls out over one second. It is always removed from the handler before being
     * posted again, so at most one fade-out is pending.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(1000);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The alpha animation does not persist, so visibility must be set once it ends
                    // or the controls would reappear.
                    controls.setVisibility(View.INVISIBLE);
                }
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            controls.startAnimation(anim);
        }
    };
    private String sourceUrl;

    public WebcamVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            // Set error text
            showConnectionError();
            Analytics.logErrorDescription("WebcamVideoView_what:"+what+"_extra:"+extra+
                    "_url:"+sourceUrl);
            // Returning true marks the error as handled by this listener.
            return true;
        }
    }

    private class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer player) {
            videoWidth = player.getVideoWidth();
            videoHeight = player.getVideoHeight();
            // Uses the same fit-to-view formula as onMeasure; it gives 0 while either dimension is
            // unknown.
            minScale = (videoWidth != 0 && videoHeight != 0) ?
                    Math.min((float) getWidth()/(float) videoWidth, (float) getHeight()/(float) videoHeight) : 0;
            scale = minScale;
            // Keeping the prepared player lets setSource resume the same URL and lets onMeasure
            // re-read the size.
            mediaPlayer = player;
            // Start playing once prepared
            startPlayback();
        }
    }

    private void showConnectionError() {
        ((View) getParent()).setVisibility(View.INVISIBLE);
        errorText.setText(R.string.connection_error);
        errorText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        active = false;
        // Clearing the player forces the next setSource into the full reload branch, even for the
        // same URL.
        mediaPlayer = null;
    }

    /**
     * Suppresses the view's own context menu entries; onLongClick still opens the menu.
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // Do nothing
    }

    @Override
    public boolean onLongClick(View v) {
        showContextMenu();
        return true;
    }

    private void initialize(Context context) {
        setFocusable(true);
        scaleDetector = new ZoomGestureDetector(context, this);
        setOnPreparedListener(new PreparedListener());
        setOnErrorListener(new ErrorListener());
        setOnLongClickListener(this);
    }

    /**
     * requestLayout only schedules a pass, so onMeasure sees the new scale assigned right after
     * it; equal values skip the layout.
     */
    private void setScale(float scale) {
        if (scale != this.scale) {
            requestLayout();
            this.scale = scale;
        }
    }

    @Override
    public boolean isImageLoaded() {
        return videoWidth > 0;
    }

    @Override
    public void zoomAt(float factor, float focusX, float focusY) {
        // For example, scale 1.5 with factor 2 gives 3, which lies inside [1.5, 15] and is kept.
        setScale(Math.min(Math.max(scale*factor, minScale), 10*minScale));
    }

    @Override
    public boolean saveCapture(String fileName) throws FileNotFoundException {
        // A null name selects the default capture path in the app files directory.
        if (fileName == null)
            fileName = getCaptureImageFileName();
        FileOutputStream out = null;
        buildDrawingCache();
        Bitmap bitmap = getDrawingCache();
        boolean saved = false;
        // Returns false without creating a file when the drawing cache yields no bitmap.
        if (bitmap != null) {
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
        // Only records the position as the start of a drag, the same way ACTION_DOWN does; no
        // offset is applied.
        touchX[0] = panX;
        touchY[0] = panY;
        touchCount = 1;
    }

    @Override
    public boolean isImageReady() {
        return isShown();
    }

    @Override
    public boolean hasImageFile() {
        return false;
    }

    @Override
    public String getCaptureImageFileName() {
        return getContext().getFilesDir().getAbsolutePath()+File.separator+"webcamCapt.jpg";
    }

    @Override
    public String getImageFileName() {
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // startPlayback resets videoWidth to 0 and requests a layout while the player is kept.
        // This branch then re-reads the size from that player, and once both sides are non-zero it
        // enables the button and hides the progress bar.
        if (videoWidth == 0 && mediaPlayer != null) {
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();
            minScale = (videoWidth != 0 && videoHeight != 0) ?
                    Math.min((float) getWidth()/(float) videoWidth, (float) getHeight()/(float) videoHeight) : 0;
            if (videoWidth != 0 && videoHeight != 0) {
                playPauseButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
            }
            scale = minScale;
        }
        // For example, a 640x480 video at scale 1.5 is measured as 960x720, whatever the parent
        // spec says.
        if (videoWidth == 0)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else
            setMeasuredDimension((int) (scale*videoWidth), (int) (scale*videoHeight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (touchCount > 0) {
                touchCount++;
                touchX[1] = touchX[0];
                touchX[0] = event.getX();
                touchY[1] = touchY[0];
                touchY[0] = event.getY();
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX[0] = event.getX();
            touchY[0] = event.getY();
            touchCount = 1;
            // Any pending fade-out is cancelled so it cannot hide the controls while they fade in
            // from 0.2 alpha.
            if (controls.getVisibility() != VISIBLE) {
                handler.removeCallbacks(hideControlsTask);
                // Create fade in animation
                AlphaAnimation anim = new AlphaAnimation(0.2f, 1.0f);
                anim.setDuration(1000);
                controls.startAnimation(anim);
                controls.setVisibility(VISIBLE);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Each release or cancel restarts the three-second countdown to the fade-out.
            handler.removeCallbacks(hideControlsTask);
            handler.postDelayed(hideControlsTask, 3000);
        }
        // Every event also goes to the zoom detector, and returning true keeps the rest of the
        // gesture coming to this view.
        if (scaleDetector != null)
            scaleDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Unlike stopPlayback, it only stops when a player exists and does not re-enable the
     * play/pause button.
     */
    public void release() {
        controls.clearAnimation();
        if (active) {
            if (mediaPlayer != null)
                stopPlayback();
            active = false;
            progressBar.setVisibility(View.INVISIBLE);
            WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
            if (activity != null)
                activity.getVideoPlayPauseButton(this);
            setKeepScreenOn(false);
        }
    }

    public void setAnimationControls(View controls) {
        this.controls = controls;
    }

    public void setErrorText(TextView errorText) {
        this.errorText = errorText;
    }

    public void setPlayPauseButton(ImageButton playPauseButton) {
        this.playPauseButton = playPauseButton;
    }

    public void setProgressBar(ProgressBar bar) {
        progressBar = bar;
    }

    public void setSource(String url) {
        try {
            // Reloads when the URL is new or changed or no prepared player exists; otherwise it
            // only resumes if playback is not active.
            if (sourceUrl == null || !sourceUrl.equals(url) || mediaPlayer == null) {
                stopPlayback();
                // The size fields are reset so onMeasure uses default measuring until the new
                // stream is prepared.
                minScale = 0;
                videoWidth = videoHeight = 0;
                scale = 1;
                mediaPlayer = null;
                this.sourceUrl = url;
                playPauseButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                // Preparation is asynchronous; PreparedListener starts playback once it completes.
                setVideoURI(Uri.parse(url));
            } else if (!active)
                startPlayback();
        } catch (Exception e) {
            showConnectionError();
            Analytics.logCurrentThreadError(e);
            Analytics.logErrorDescription("WebcamVideoView_"+e.getClass().getName()+"_url:"+
                    sourceUrl);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding stops playback, but becoming visible again does not restart it.
        if (visibility == View.INVISIBLE || visibility == View.GONE)
            stopPlayback();
    }

    @Override
    public void stopPlayback() {
        controls.clearAnimation();
        if (active) {
            active = false;
            // The player is dropped only if it was actually playing; otherwise it is kept so
            // startPlayback can start it without a new URI.
            if (isPlaying()) {
                super.stopPlayback();
                mediaPlayer = null;
            }
            playPauseButton.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
            WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
            if (activity != null)
                activity.getVideoPlayPauseButton(this);
            setKeepScreenOn(false);
        }
    }

    public boolean isActive() {
        return active;
    }

    public void restartPlayback() {
        stopPlayback();
        startPlayback();
    }

    public void startPlayback() {
        controls.clearAnimation();
        if (sourceUrl != null) {
            active = true;
            // When not playing, it re-sets the URI only if no player is kept. It zeroes videoWidth
            // so the next measure re-reads the size, and the progress bar stays visible until
            // onMeasure hides it.
            if (!isPlaying()) {
                if (mediaPlayer == null)
                    setVideoURI(Uri.parse(sourceUrl));
                videoWidth = 0;
                requestLayout();
                start();
                playPauseButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
            errorText.setVisibility(View.INVISIBLE);
            WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
            if (activity != null) {
                activity.setLoadProgress(0);
                activity.getVideoPlayPauseButton(this);
            }
            // Keeps the screen awake while active; stopPlayback and release turn this off.
            setKeepScreenOn(true);
        }
    }

    @Override
    public boolean zoomIn() {
        controls.clearAnimation();
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 3000);
        // Each step multiplies by 1.4, capped at 10*minScale; with scale 1.5 the result is 2.1.
        setScale(Math.min(1.4f*scale, 10*minScale));
        return true;
    }

    @Override
    public boolean zoomOut() {
        controls.clearAnimation();
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 3000);
        // Divides by 1.4 and never goes below the fit scale.
        setScale(Math.max(scale/1.4f, minScale));
        return true;
    }
}
