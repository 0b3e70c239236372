package com.syveria.android.worldwebcams;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hosts either the iframe player view or the native YouTube player fragment. Zoom scales this
 * whole layout and pans by scrolling it, so the controls and player move together.
 */
public class YouTubeView extends FrameLayout implements WebcamViewControl {
	
	/**
	 * Bound to the looper of the thread that constructs the view. Player callbacks post their UI
	 * changes through it.
	 */
	private Handler handler;

	/*
	 * YouTube player fragment
	 */
	private Fragment playerFragment;
	
	/*
	 * YouTube iframe player view. 
	 */
	private View playerView;
	
	private ZoomGestureDetector gestureHandler;

	private float zoomScale;
	
	private int videoWidth;
	private int videoHeight;
	
	private YouTubePlayer player;
	
	private String currentVideoId;
	private View animationView;
	private ProgressBar progressBar;
	private TextView errorText;
	private boolean autoPauseOnStart;
	private boolean iframeMode;

	public YouTubeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		handler = new Handler();
		zoomScale = 1;
		playerFragment = null;
		player = null;
		currentVideoId = null;
		
		this.gestureHandler = null;
		autoPauseOnStart = true;
		iframeMode = false;
		
		initGesture(context);
	}

	/*
	 * Change visibility state for the YouTube player (iframe view or YouTube fragment)
	 */
	private void setYouTubePlayerVisibility(int visibility) {
		// The iframe view takes precedence once it is set. Fragment visibility needs a
		// transaction, so nothing changes while no activity instance exists.
		if (playerView != null) {
			playerView.setVisibility(visibility);
		} else if (playerFragment != null) {
			Activity mainActivity = WorldWebcamsActivity.getInstance();
			if (mainActivity != null) {
				FragmentTransaction transaction = mainActivity.getFragmentManager().beginTransaction();
				if (visibility == View.VISIBLE)
					transaction.show(playerFragment);
				else
					transaction.hide(playerFragment);
				transaction.commit();
			}
		}
	}
	
	/*
	 * YouTube player state listener (implemented as private class)
	 */
	private class PlayerStateListener implements YouTubePlayer.PlayerStateChangeListener {

		@Override
		public void onLoading() {
		}

		@Override
		public void onAdStarted() {
		}

		@Override
		public void onVideoEnded() {
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason playerError) {
			
			// An UNAUTHORIZED_OVERLAY error is ignored entirely: no error text is shown and
			// nothing is logged.
			if (!YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY.equals(playerError)) {
				// display error
				handler.post(new Runnable() {
					@Override
					public void run() {
						((View)getParent()).setVisibility(INVISIBLE);
						errorText.setText(R.string.connection_error);
						errorText.setVisibility(VISIBLE);
						progressBar.setVisibility(INVISIBLE);
					}
				});
				
				/*
				 * On an unexpected service disconnection the player instance is dropped
				 * and YouTube gets initialized again.
				 */
				if ((YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION.equals(playerError))) {
					// Dropping the player first makes a later setSource call also go through
					// initYouTube instead of using the old instance.
					player = null;
					WorldWebcamsActivity.getInstance().initYouTube();
				}
				
				String[] keys = {"error", "videoid"}; 
				String[] values = new String[keys.length];
				values[0] = playerError.name();
				values[1] = currentVideoId;
				
				// This check runs after the disconnection branch. Once player is nulled there, a
				// disconnection is logged by its reason name, even for the iframe player.
				if (player instanceof IFramePlayer) {
					values[0] = "iframe_error";
				}
				Analytics.logEventWithParams(Analytics.EventCategory.YOUTUBEPLAYER_ERROR, keys, values);
			}
		}

		@Override
		public void onLoaded(String videoId) {
			
			// store the video size and show the video player
			if (playerView != null) {
				// The size is measured at load time. Zoom and pan bounds use these values, which
				// stay zero until the first load.
				videoWidth = playerView.getWidth();
				videoHeight = playerView.getHeight();
			} else if (playerFragment != null && playerFragment.getView() != null) {
				videoWidth = playerFragment.getView().getWidth();
				videoHeight = playerFragment.getView().getHeight();
			}
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(INVISIBLE);
					setYouTubePlayerVisibility(VISIBLE);
				}
			});
		}

		@Override
		public void onVideoStarted() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(INVISIBLE);
					setYouTubePlayerVisibility(VISIBLE);
				}
			});
			// IFramePlayer calls this right after onLoaded, only on the first playing state of
			// each loaded video. The flag makes the delayed pause and control display happen once
			// per setSource or reload of a native player.
			if (YouTubeView.this.autoPauseOnStart) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						player.pause();
					}
				}, 100L);
				YouTubeView.this.autoPauseOnStart = false;
				
				// show animation controls on first load
				animationView.setVisibility(View.VISIBLE);
				handler.removeCallbacks(hideControlsTask);
				handler.postDelayed(hideControlsTask, 3000);  // after 3 seconds
			}
		}
	}
	
	/**
	 * IFramePlayer calls onPlaying on playing, onPaused on paused and onStopped on ended. Each
	 * callback only fetches the activity's play/pause button.
	 */
	private class PlaybackListener implements YouTubePlayer.PlaybackEventListener {

		@Override
		public void onStopped() {
			WorldWebcamsActivity mainActivity = WorldWebcamsActivity.getInstance();
			if (mainActivity != null) {
				mainActivity.getYouTubePlayPauseButton();
			}
		}

		@Override
		public void onPaused() {
			WorldWebcamsActivity mainActivity = WorldWebcamsActivity.getInstance();
			if (mainActivity != null) {
				mainActivity.getYouTubePlayPauseButton();
			}
		}

		@Override
		public void onPlaying() {
			WorldWebcamsActivity mainActivity = WorldWebcamsActivity.getInstance();
			if (mainActivity != null) {
				mainActivity.getYouTubePlayPauseButton();
			}
		}

		@Override
		public void onBuffering(boolean buffering) {
		}

		@Override
		public void onSeekTo(int position) {
		}
		
	}

	private void initGesture(Context context) {
		gestureHandler = new ZoomGestureDetector(context, this);
	}
	
	@Override
	public boolean isImageLoaded() {
		// This is true once a video size has been measured, whatever the current scale.
		return videoWidth > 0;
	}
	
	/* 
	 * Zoom the YouTube player by the given scale change around the given position
	 */
	@Override
	public void zoomAt(float scaleChange, float focusX, float focusY) {
		/*
		 * Change zoom scale
		 */
		zoomScale *= scaleChange;
		
		// limit webcam view scale
		zoomScale = Math.max(1, Math.min(zoomScale, 10.0f));

		// set scaling on view
		this.setScaleX(zoomScale);
		// Scale is clamped to 1..10. Starting at 1, six zoomIn steps give 1.4^6 ≈ 7.53, and a
		// seventh would give 10.54, which is stored as 10.
		this.setScaleY(zoomScale);
		
		/* 
		 * Change scroll position to keep position on scrolling
		 */
		int newScrollX = 0;
		
		// move the video center to the scroll position, to simulate center zooming
		if (videoWidth * zoomScale > getWidth()) {
			newScrollX = (int)((focusX - videoWidth / 2) / 2.0f);
			
			// The range is negative whenever the scaled video is wider than the view. With width
			// 1000, videoWidth 1000 and scale 2: (1000 - 2000) / 2 / 2 = -250, so scrollX is kept
			// within -250..250.
			int scrollRangeX = (int) ((getWidth() - videoWidth*zoomScale) / zoomScale / 2.0f);
			newScrollX = Math.min(-scrollRangeX, Math.max(scrollRangeX, newScrollX));
		}
		
		int newScrollY = 0;
		if (videoHeight * zoomScale > getHeight()) {
			newScrollY = (int)((focusY - videoHeight / 2) / 2.0f);
			
			int scrollRangeY = (int) ((getHeight() - videoHeight*zoomScale) / zoomScale / 2.0f);
			newScrollY = Math.min(-scrollRangeY, Math.max(scrollRangeY, newScrollY));
		}
		
		this.scrollTo(newScrollX, newScrollY);
	}

	/* 
	 * Start a pan gesture at the given coordinates 
	 */
	@Override
	public void pan(float x, float y) {
		// Seeds the touch history so that the next single-pointer move scrolls relative to this
		// point.
		touchX[0] = x;
		touchY[0] = y;
		touchState = 1;
	}
	
	/*
	 * The image counts as ready while the view is shown.
	 */
	@Override
	public boolean isImageReady() {
		return isShown();
	}
	
	@Override
	public boolean hasImageFile() {
		// This view never captures in the background, so it always reports false.
		return false;
	}

	/*
	 * Get the capture image file name
	 */
	@Override
	public String getCaptureImageFileName() {
		// The path is fixed inside the app's private files directory, so each capture overwrites
		// the previous one.
		return getContext().getFilesDir().getAbsolutePath()+File.separator+"webcamCapt.jpg";
	}
	
	public String getCurrentVideoId() {
		return currentVideoId;
	}
	
	@Override
	public String getImageFileName() { 
		return null;
	}
	
	
	
	/**
	 * 0 means no gesture, 1 means after a down or pan, and the value grows by one per
	 * single-pointer move. Index 0 holds the latest position, index 1 the previous one.
	 */
	private int touchState = 0;
	private float[] touchX = new float[2];
	private float[] touchY = new float[2];

	/*
	 * Callback for touch events from the view parent
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
			
		/* 
		 * scroll view content, if view is scaled
		 */
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Moves with more than one pointer are left to the zoom gesture detector and neither
			// scroll nor advance the history.
			if (touchState > 0 && ev.getPointerCount() == 1) {
				touchState++;
				
				touchX[1] = touchX[0];
				touchX[0] = ev.getX(0);
	
				touchY[1] = touchY[0];
				touchY[0] = ev.getY(0);
	
				if (touchState >= 2) {
					// bound content scroll
					int minScrollX = videoWidth*zoomScale > getWidth() ? (int) ((getWidth() - videoWidth*zoomScale) / zoomScale / 2.0f) : 0;
					int minScrollY = videoHeight*zoomScale > getHeight() ? (int) ((getHeight() - videoHeight*zoomScale) / zoomScale / 2.0f) : 0;
					int maxScrollX = -minScrollX;
					int maxScrollY = -minScrollY;
					
					int scrollX = getScrollX();
					// The scroll grows by previous minus current, so the content follows the
					// finger, within the same bounds zoomAt uses.
					scrollX += (int) (touchX[1] - touchX[0]);
					scrollX = Math.min(maxScrollX, Math.max(minScrollX, scrollX));
		
					int scrollY = getScrollY();
					scrollY += (int) (touchY[1] - touchY[0]);
					scrollY = Math.min(maxScrollY, Math.max(minScrollY, scrollY));
					this.scrollTo(scrollX, scrollY);
				}
			}
		} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchX[0] = ev.getX(0);
			touchY[0] = ev.getY(0);
			touchState = 1;
			
			// A touch cancels any pending hide and fades the controls in from 20% alpha over one
			// second.
			if (animationView.getVisibility() != View.VISIBLE) {
				// remove pending controls hiding
				handler.removeCallbacks(hideControlsTask);
				// fade in animation controls
				AlphaAnimation fadeInAnimation = new AlphaAnimation(0.2f, 1.0f);
				fadeInAnimation.setDuration(1000);
				animationView.startAnimation(fadeInAnimation);
				animationView.setVisibility(View.VISIBLE);
			}
		} else if (ev.getAction() == MotionEvent.ACTION_UP || 
				ev.getAction() == MotionEvent.ACTION_CANCEL) {
			
			// wait 3 seconds and hide the controls
			handler.removeCallbacks(hideControlsTask);
			handler.postDelayed(hideControlsTask, 3000);  // after 3 seconds
		}
		
		if (this.gestureHandler != null)
			this.gestureHandler.onTouchEvent(ev);
		
		// The super result is returned, so children such as the player still receive the events
		// while this view scrolls.
		return super.onInterceptTouchEvent(ev);
	}

	/*
	 * Callback for touch events from the view itself
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// pass touch event to the gesture handler
		if (this.gestureHandler != null)
			this.gestureHandler.onTouchEvent(ev);
		
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
	
	public void setAnimationControls(View buttonsView) {
		this.animationView = buttonsView;
	}

	public void setCurrentVideoId(String currentVideoId) {
		this.currentVideoId = currentVideoId;
	}

	public void setErrorText(TextView textView) {
		this.errorText = textView;
	}

	/**
	 * Each call replaces both listeners. The iframe player uses a child view, while the native
	 * player is found as a fragment through the activity.
	 */
	public void setPlayer(YouTubePlayer newPlayer) {
		player = newPlayer;
		if (player != null) {
			player.setPlayerStateChangeListener(new PlayerStateListener());
			player.setPlaybackEventListener(new PlaybackListener());
			
			if (player instanceof IFramePlayer) {
				playerView = this.findViewById(R.id.IFrameYouTubePlayerView);
				iframeMode = true;
			} else {
				// find YouTube player view
				Activity mainActivity = WorldWebcamsActivity.getInstance();
				if (mainActivity != null)
					playerFragment = mainActivity.getFragmentManager().findFragmentById(R.id.YouTubePlayerFragment);
			}
		}
	}
	
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setSource(String videoId) {
		if (player != null && videoId != null) {
			errorText.setVisibility(INVISIBLE);
			
			// For the same id nothing is reloaded. In iframe mode a stopped video is only resumed.
			if (this.currentVideoId != null && this.currentVideoId.equals(videoId)) {
				// resume the same video in iframe mode
				if (!player.isPlaying() && iframeMode)
					player.play();
			} else {
			
				/*
				 * Pause on start is only used for the native YouTube player.
				 */
				player.loadVideo(videoId);
				// The automatic pause on start applies only to the native player. The iframe
				// player starts hidden behind the progress bar instead.
				autoPauseOnStart = !iframeMode;
				
				this.currentVideoId = videoId;
				this.resetZoom();
	
				// display loading
				// show progress bar for IFrame player
				if (player instanceof IFramePlayer) {
					progressBar.setVisibility(VISIBLE);
					setYouTubePlayerVisibility(INVISIBLE);
				}
			}
		} else {
			// A null videoId with an existing player does nothing.
			if (player == null)
				WorldWebcamsActivity.getInstance().initYouTube();
		}
	}
	
	public void reloadVideo() {
		if (player != null && this.currentVideoId != null) {
			// This also restores the parent that onError hid. It needs a previously set video id.
			errorText.setVisibility(INVISIBLE);
			((View)getParent()).setVisibility(VISIBLE);
			
			player.loadVideo(currentVideoId);
			autoPauseOnStart = !iframeMode;

			this.resetZoom();
	
			// display loading
			// show progress bar for IFrame player
			if (player instanceof IFramePlayer) {
				progressBar.setVisibility(VISIBLE);
				setYouTubePlayerVisibility(INVISIBLE);
			}
		}
	}
	
	public void resetZoom() {
		// Requires setAnimationControls to have been called. The controls are hidden at once, with
		// no fade.
		handler.removeCallbacks(hideControlsTask);
		animationView.clearAnimation();
		animationView.setVisibility(INVISIBLE);

		zoomScale = 1;
		// The scale is set to 1 first, so a factor of 1 reapplies scale 1 and recomputes the
		// scroll for that scale.
		zoomAt(1, videoWidth / 2, videoHeight / 2);
	}
	
	@Override
	public boolean zoomIn() {
		
		animationView.clearAnimation();

		// wait 3 seconds and hide animation controls
		handler.removeCallbacks(hideControlsTask);
		handler.postDelayed(hideControlsTask, 3000);  // after 3 seconds
		
		float scaleChange = 1.4f;
		// Zooms around the centre of the currently visible area. zoomOut uses the inverse factor,
		// so one step of each returns to the same scale unless a clamp intervened.
		zoomAt(scaleChange, getScrollX() + videoWidth / 2, getScrollY() + videoHeight / 2);
		return true;
	}
	
	@Override
	public boolean zoomOut() {
		
		animationView.clearAnimation();

		// wait 3 seconds and hide animation controls
		handler.removeCallbacks(hideControlsTask);
		handler.postDelayed(hideControlsTask, 3000);  // after 3 seconds
		
		float scaleChange = 1.0f / 1.4f;
		zoomAt(scaleChange, getScrollX() + videoWidth / 2, getScrollY() + videoHeight / 2);
		return true;
	}
	
	/*
	 * Fade out runnable for the control buttons animation
	 */
	private Runnable hideControlsTask = new Runnable() {

		@Override
		public void run() {
			// set visibility
			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setDuration(1000);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					animationView.setVisibility(INVISIBLE);
				}
			});
			animationView.startAnimation(fadeOutAnimation);
		}
	};
	
	@Override
	public boolean saveCapture(String fileName) throws FileNotFoundException {
		
		boolean complete = false;
		// This relies on a fixed child layout: a YouTubePlayerView first, then nested groups whose
		// second child is rendered. Any other layout throws a ClassCastException.
		View captureView = ((ViewGroup) ((ViewGroup) ((YouTubePlayerView) getChildAt(0)).getChildAt(0))
				.getChildAt(0)).getChildAt(1);
		
		// render the player content into the drawing cache and copy it
		boolean drawingCacheEnabled = captureView.isDrawingCacheEnabled();
		captureView.setDrawingCacheEnabled(true);
		captureView.buildDrawingCache(true);
		// The cache is copied so the original drawing-cache setting can be restored right after.
		Bitmap image = Bitmap.createBitmap(captureView.getDrawingCache());
		captureView.setDrawingCacheEnabled(drawingCacheEnabled);
		
		if (image != null) {
			
			FileOutputStream outStream = null;
			try {
				if (fileName == null) {
					fileName = getCaptureImageFileName();
				}
				
				// create file output stream
				outStream = new FileOutputStream(fileName);
				// save bitmap as jpg with maximum quality
				image.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				
				// True only if opening and compressing raised no exception. A
				// FileNotFoundException is passed to the caller.
				complete = true;
			} finally {
				if (outStream != null) {
					try { 
						outStream.close();
					} catch (IOException e) {
						// do nothing
					}
				}
			}
		}
		
		return complete;
	}
}
