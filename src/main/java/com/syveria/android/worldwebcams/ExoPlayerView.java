/*
 * Shows an HLS webcam stream in an ExoPlayer view and lets the user pan and zoom it by scaling and
 * scrolling the whole view. setSource and startPlayback build an HLS source from videoUrl and
 * prepare the player. PlaybackListener then reacts to state changes by recording the video surface
 * size, hiding the progress bar and showing the controls. Touches on the video surface go through
 * onTouch to the zoom detector and onTouchEvent, which drag the scroll offset within limits
 * derived from videoWidth, videoHeight and scale. The controls overlay fades out three seconds
 * after the last touch, zoom or ready state, through the shared handler and hideControlsTask, so
 * setErrorText, setProgressBar and setAnimationControls must be called before playback events or
 * touches arrive.
 */
package com.syveria.android.worldwebcams;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExoPlayerView extends PlayerView implements WebcamViewControl, View.OnTouchListener {

    /**
     * Created in init and fed each touch from the video surface ahead of the pan logic in
     * onTouchEvent.
     */
    private ZoomGestureDetector gestureHelper = null;
    /**
     * Runs hideControlsTask; every caller removes the pending callback before posting, so at most
     * one hide is queued at a time.
     */
    private Handler handler = new Handler();
    /**
     * URL of the current stream; null makes startPlayback do nothing and forces the next setSource
     * to reload.
     */
    private String videoUrl;
    /**
     * Zoom factor applied as the view's scaleX and scaleY, kept between 1 and 10 by zoomAt and
     * reset to 1 for each new stream.
     */
    private float scale = 1.0f;
    /**
     * playWhenReady value used after preparing a source or when resyncing an unchanged one.
     */
    private boolean autoPlay = false;
    /**
     * Drag state: 0 before any touch, 1 after ACTION_DOWN or pan, then raised by each
     * single-pointer move; scrolling happens from 2 on.
     */
    private int touchState = 0;
    /**
     * Index 0 holds the latest pointer position and index 1 the previous one; their difference is
     * the scroll step.
     */
    private float[] touchX = new float[2];
    private float[] touchY = new float[2];
    private TextView errorText;
    private ProgressBar progressBar;
    private View controlsView;
    /**
     * Size of the video surface taken when the player becomes ready; it bounds panning and zooming
     * and stays 0 until then.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Added to the player by setPlayer; its callbacks act on the views supplied through the
     * setters.
     */
    private class PlaybackListener implements Player.EventListener {

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            WorldWebcamsActivity.getInstance().getExoPlayPauseButton();
        }

        /**
         * Hides the parent container, shows the connection error and logs the error type with the
         * URL; startPlayback makes the container visible again.
         */
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            ((View) getParent()).setVisibility(INVISIBLE);
            errorText.setText(R.string.connection_error);
            errorText.setVisibility(VISIBLE);
            progressBar.setVisibility(INVISIBLE);
            Analytics.logEventWithParams(Analytics.EventCategory.EXOPLAYER_ERROR, new String[]{"error", "url"}, new String[]{Integer.toString(error.type), videoUrl});
        }

        /**
         * Only READY and ENDED reach the line that hides the progress bar; every other state
         * returns early, so the spinner stays up while buffering.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            switch (state) {
                case Player.STATE_READY:
                    // Stored so the scroll limits and isImageLoaded use the current surface size.
                    videoWidth = getVideoSurfaceView().getWidth();
                    videoHeight = getVideoSurfaceView().getHeight();
                    WorldWebcamsActivity.getInstance().getExoPlayPauseButton();
                    controlsView.setVisibility(VISIBLE);
                    // Controls appear on ready and are scheduled to fade out three seconds later.
                    handler.removeCallbacks(hideControlsTask);
                    handler.postDelayed(hideControlsTask, 3000);
                    break;
                case Player.STATE_ENDED:
                    break;
                default:
                    return;
            }
            progressBar.setVisibility(INVISIBLE);
        }
    }

    public ExoPlayerView(Context context, AttributeSet attributes) {
        super(context, attributes);
        init(context);
    }

    /**
     * The touch listener goes on the video surface rather than on this view, so touches on the
     * surface reach onTouch.
     */
    private void init(Context context) {
        setFocusable(true);
        gestureHelper = new ZoomGestureDetector(context, this);
        getVideoSurfaceView().setOnTouchListener(this);
    }

    /**
     * Returns zoom to 1 and scroll to the origin so a new stream starts unzoomed.
     */
    private void resetScale() {
        scale = 1.0f;
        setScaleX(scale);
        setScaleY(scale);
        scrollTo(0, 0);
    }

    @Override
    public boolean isImageReady() {
        return isShown();
    }

    /**
     * Default target for saveCapture: one fixed JPEG in the app's private files directory,
     * overwritten by each capture.
     */
    @Override
    public String getCaptureImageFileName() {
        return getContext().getFilesDir().getAbsolutePath() + File.separator + "webcamCapt.jpg";
    }

    /**
     * A stream has no image file, so this returns null and hasImageFile returns false.
     */
    @Override
    public String getImageFileName() {
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (gestureHelper != null)
            gestureHelper.onTouchEvent(ev);
        onTouchEvent(ev);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves with more than one pointer are left to the zoom detector and do not update the
            // stored positions.
            if (touchState > 0 && ev.getPointerCount() == 1) {
                touchState++;
                touchX[1] = touchX[0];
                touchX[0] = ev.getX();
                touchY[1] = touchY[0];
                touchY[0] = ev.getY();
                // Limits are minus half the overflow in unscaled units: with getWidth 1000,
                // videoWidth 1000 and scale 2, (1000 - 2000) / 2 / 2 = -250, so the scroll is
                // clamped to [-250, 250]; an axis that does not overflow keeps limit 0 and cannot
                // scroll.
                if (touchState >= 2) {
                    int scrollLimitX = 0, scrollLimitY = 0;
                    if (videoWidth * scale > getWidth()) {
                        scrollLimitX = (int)((getWidth() - videoWidth * scale) / scale / 2);
                    }
                    if (videoHeight * scale > getHeight()) {
                        scrollLimitY = (int)((getHeight() - videoHeight * scale) / scale / 2);
                    }
                    // Previous minus current position, so moving the finger right lowers the
                    // scroll offset and the content follows the finger.
                    int x = getScrollX() + (int)(touchX[1] - touchX[0]);
                    scrollTo(Math.min(-scrollLimitX, Math.max(scrollLimitX, x)),
                            Math.min(-scrollLimitY, Math.max(scrollLimitY, getScrollY() + (int)(touchY[1] - touchY[0]))));
                }
            }
        }
        else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchX[0] = ev.getX();
            touchY[0] = ev.getY();
            touchState = 1;
            // If the controls are hidden, cancels any pending hide and fades them in from 0.2
            // alpha over one second.
            if (controlsView.getVisibility() != VISIBLE) {
                handler.removeCallbacks(hideControlsTask);
                AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1.0f);
                fadeIn.setDuration(1000);
                controlsView.startAnimation(fadeIn);
                controlsView.setVisibility(VISIBLE);
            }
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // Lifting or cancelling the touch restarts the three-second countdown to hiding the
            // controls.
            handler.removeCallbacks(hideControlsTask);
            handler.postDelayed(hideControlsTask, 3000);
        }
        return true;
    }

    @Override
    public boolean hasImageFile() {
        return false;
    }

    @Override
    public boolean saveCapture(String filename) throws FileNotFoundException {
        Bitmap videoSnapshot = ((TextureView) getVideoSurfaceView()).getBitmap();
        FileOutputStream fos = null;
        if (videoSnapshot != null) {
            try {
                if (filename == null) {
                    filename = getCaptureImageFileName();
                }
                fos = new FileOutputStream(filename);
                videoSnapshot.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                return true;
            }
            finally {
                // Closes the stream whether or not compressing succeeded.
                try {if (fos != null) fos.close();} catch (IOException e) {}
            }
        }
        return false;
    }

    @Override
    public void pan(float nx, float ny) {
        touchX[0] = nx;
        touchY[0] = ny;
        touchState = 1;
    }

    @Override
    public void setPlayer(Player player) {
        super.setPlayer(player);
        player.addListener(new PlaybackListener());
    }

    /**
     * Re-prepares the current URL from scratch, resetting position and state, and shows the parent
     * container that onPlayerError hid; without a player or a URL it does nothing.
     */
    public void startPlayback() {
        SimpleExoPlayer player = (SimpleExoPlayer) getPlayer();
        if (player != null) {
            if (videoUrl != null) {
                errorText.setVisibility(INVISIBLE);
                ((View)getParent()).setVisibility(VISIBLE);
                player.stop();
                DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory("exoplayer");
                Uri videoUri = Uri.parse(videoUrl);
                HlsMediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
                player.prepare(videoSource, true, true);
                player.setPlayWhenReady(autoPlay);
                progressBar.setVisibility(VISIBLE);
                resetScale();
            }
        }
    }

    /**
     * Loads src only when it differs from videoUrl, keeping position and state on prepare; for the
     * same URL it only sets playWhenReady to autoPlay when the playing state differs.
     */
    public void setSource(String src) {
        SimpleExoPlayer player = (SimpleExoPlayer) getPlayer();
        if (player != null) {
            errorText.setVisibility(INVISIBLE);
            if (videoUrl == null || !videoUrl.equals(src)) {
                player.stop();
                videoUrl = src;
                DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory("exoplayer");
                Uri videoUri = Uri.parse(src);
                HlsMediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
                player.prepare(videoSource, false, false);
                player.setPlayWhenReady(autoPlay);
                progressBar.setVisibility(VISIBLE);
                resetScale();
            }
            else {
                if (player.isPlaying() != autoPlay) {
                    player.setPlayWhenReady(autoPlay);
                }
            }
        }
    }

    @Override
    public boolean zoomIn() {
        controlsView.clearAnimation();
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 3000);
        zoomAt(1.4f, getScrollX() + videoWidth / 2, getScrollY() + videoHeight / 2);
        return true;
    }

    @Override
    public boolean zoomOut() {
        controlsView.clearAnimation();
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 3000);
        zoomAt(1.0f / 1.4f, getScrollX() + videoWidth / 2, getScrollY() + videoHeight / 2);
        return true;
    }

    /**
     * With the URL forgotten, the next setSource reloads even an identical address.
     */
    public void clearSource() {
        videoUrl = null;
    }

    @Override
    public boolean isImageLoaded() {
        return (videoWidth > 0);
    }

    @Override
    public void zoomAt(float zoomStep, float xpos, float ypos) {
        scale *= zoomStep;
        scale = Math.max(1.0f, Math.min(scale, 10.0f));
        setScaleX(scale);
        setScaleY(scale);
        // Clamp the scroll offset to the area covered by the zoomed video
        int scrollX = 0, scrollY = 0;
        if (videoWidth * scale > getWidth()) {
            int scrollLimitX = (int)((getWidth() - videoWidth * scale) / scale / 2);
            scrollX = (int)((xpos - videoWidth / 2) / 2);
            scrollX = Math.min(-scrollLimitX, Math.max(scrollLimitX, scrollX));
        }
        if (videoHeight * scale > getHeight()) {
            int scrollLimitY = (int)((getHeight() - videoHeight * scale) / scale / 2);
            scrollY = (int)((ypos - videoHeight / 2) / 2);
            scrollY = Math.min(-scrollLimitY, Math.max(scrollLimitY, scrollY));
        }
        scrollTo(scrollX, scrollY);
    }

    public void setErrorText(TextView text) {
        errorText = text;
    }

    public void setProgressBar(ProgressBar bar) {
        progressBar = bar;
    }

    public void setAnimationControls(View layout) {
        controlsView = layout;
    }

    /**
     * Fades the controls from full alpha to 0 over one second and marks them INVISIBLE when the
     * fade ends, which is the state ACTION_DOWN checks before fading them back in.
     */
    private Runnable hideControlsTask = new Runnable() {
        public void run() {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(1000);
            fadeOut.setAnimationListener(new AlphaAnimation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation anim) {
                    controlsView.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }

                @Override
                public void onAnimationStart(Animation anim) {
                }

            });
            controlsView.startAnimation(fadeOut);
        }
    };
}
