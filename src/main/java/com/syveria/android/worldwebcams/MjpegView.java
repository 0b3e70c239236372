package com.syveria.android.worldwebcams;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Multi-threaded view to stream Motion JPEG images. The stream can be started
 * from a provided URL, and can be restarted. Supports zooming, panning, saving
 * image captures, and showing UI elements such as error messages and a
 * progress indicator.
 */
public class MjpegView extends ImageView implements WebcamViewControl {
	/** Threaded stream loading class */
	private class StreamThread extends Thread {
		/**
		 * Makes the stream the shared one while this thread is still the view's thread. A thread
		 * stopped meanwhile closes a stream it opened and returns false, so it can't put back the
		 * stream of a source that setSource or reset has left.
		 */
		private boolean keepStream(MjpegInputStream opened) {
			synchronized (MjpegView.this) {
				if (streamThread == this) {
					stream = opened;
					return true;
				}
				if (opened != null && opened != stream)
					closeStreamAsync(opened);
				return false;
			}
		}

		/** Keeps the stream alive until the thread is interrupted. */
	    public void run() {
			// Get the stream
			if (!keepStream(stream == null ? MjpegInputStream.open(source) : stream))
				return;

			// A stream left open by an earlier thread is reused, because only setSource and reset
			// close it. A null stream means opening failed.
			if (stream != null) {
				// Receives the download progress of a frame until the first frame is shown
				MjpegInputStream.ProgressListener listener = new MjpegInputStream.ProgressListener() {
					// Called on the stream thread, so the value is posted to the UI thread.
					public void onProgress(final int progress) {
						post(new Runnable() {
							public void run() {
								final WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();

								if (activity != null)
									activity.setLoadProgress(progress * 100);
							}
						});
					}
				};

				// Keep reading the image stream until we're taken off the air
				boolean tryReconnect = true;
				// Only one reconnect is tried per failure. A second failure in a row ends
				// playback, with an error if no frame was ever shown.
				boolean reconnected = false;
				final String fileName = getImageFileName();
				Bitmap bm = null;

				// tryReconnect stays true until the first frame is shown, so the loop keeps going
				// while the parent is still hidden; after that it also stops once the view is no
				// longer shown.
				while (playing && (isShown() || tryReconnect) && !isInterrupted()) {
					try {
						// Read an image from the stream
						try {
							// An earlier thread that was stopped may still be reading this stream, so
							// one thread at a time reads a whole frame.
							synchronized (stream) {
								bm = stream.readBitmap(listener, fileName);
							}

							// Bitmap is invalid if the thread was interrupted
							if (isInterrupted())
								break;

							// A successful read allows another reconnect on the next failure.
							reconnected = false;
						}
						catch (Exception ex) {
							if (isInterrupted())
								break;

							if (reconnected) {
								// The reconnection failed, so stop playing
								if (tryReconnect) {
									playing = false;

									post(new Runnable() {
										public void run() {
											((View)getParent()).setVisibility(View.INVISIBLE);
											errorText.setText(R.string.connection_error);
											errorText.setVisibility(View.VISIBLE);
											progressLayout.setVisibility(View.INVISIBLE);
										}
									});

									break;
								}

								playing = false;
								post(new Runnable() {
									public void run() {
										final WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();

										if (activity != null)
											activity.getMjpegPlayPauseButton(MjpegView.this);
									}
								});

								break;
							}
							else {
								// Try to reconnect
								if (stream != null)
									closeStreamAsync(stream);

								stream = null;

								// If open returns null, the next readBitmap throws, and that
								// counts as the failed reconnect.
								if (!keepStream(MjpegInputStream.open(source)))
									break;
								reconnected = true;
							}
						}

						// Align the image in the UI thread if needed
						if (bm != null) {
							// The frame is copied to a final local because bm is reassigned by
							// later reads.
							final Bitmap frame = bm;

							// minScale is 0 until the first frame after setSource, so the
							// fit-to-view scale is set once per source.
							post(new Runnable() {
								public void run() {
									// Initiate the scaling if necessary
									if (minScale == 0)
										setScaleAdjusted(frame);

									setImageBitmap(frame);
								}
							});
						}
					}
					finally {
						// Show the view once the first frame has been read
						if (tryReconnect && playing && !reconnected && !isInterrupted()) {
							// This runs only once, on the first successful read. Clearing
							// tryReconnect makes the loop depend on isShown, and clearing the
							// listener stops further progress reports.
							post(new Runnable() {
								public void run() {
									((View)getParent()).setVisibility(View.VISIBLE);
									errorText.setVisibility(View.INVISIBLE);
									progressLayout.setVisibility(View.INVISIBLE);
									playPauseButton.setEnabled(true);

									final WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();

									if (activity != null)
										activity.saveMissingThumbnail();
								}
							});

							listener = null;
							tryReconnect = false;
						}
					}
				}
			}
			else {
				post(new Runnable() {
					public void run() {
						((View)getParent()).setVisibility(View.INVISIBLE);
						errorText.setText(R.string.connection_error);
						errorText.setVisibility(View.VISIBLE);
						progressLayout.setVisibility(View.INVISIBLE);
					}
				});
			}

			// When interrupted, stopPlayback has already cleared streamThread and a newer thread
			// may have been assigned, so only a thread that ended on its own, and that is still the
			// view's thread, clears the shared state.
			synchronized (MjpegView.this) {
				if (!isInterrupted() && streamThread == this) {
					streamThread = null;
					playing = false;
				}
			}
		}
	}
	
	/** Controls shown over this view */
	private View animationControls;
	
	/** Text view for errors */
	private TextView errorText;
	
	/** Play/pause button */
	private ImageButton playPauseButton;
	
	/** Progress indicator view */
	private ViewGroup progressLayout;
	
	/** Thread that downloads the video stream asynchronously */
	private StreamThread streamThread = null;

	/** Source of the image frames */
	private MjpegInputStream stream = null;

	/** Webcam image source */
	private String source;

	/** Currently displaying video */
	private boolean playing = false;

	/** Width of the image in pixels */
	private int imageWidth;

	/** Height of the image in pixels */
	private int imageHeight;
	
	/** Scale of the current image */
	private float scale = 1.0f;
	
	/** Current image zoom */
	private float currentScale = 1.0f;
	
	/** Initial scale */
	private float minScale = 0.0f;
	
	private ZoomGestureDetector gestureHandler = null;

	/** Schedules hiding of the animation controls */
	private Handler handler = new Handler();
	
	/** Number of touch events recorded for panning */
	private int touchCount = 0;
	
	private float[] lastX = new float[2];
	
	private float[] lastY = new float[2];

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/** Asynchronously closes the specified stream. */
	private void closeStreamAsync(final MjpegInputStream stream) {
		// Closing happens off the calling thread so the UI thread does not wait on a blocking
		// close.
		new Thread(new Runnable() {
			public void run() {
				try {
					stream.close();
				}
				catch (IOException ex) {
					// Unfortunately no choice but to ignore
				}
			}
		}).start();
	}

	/** Calculates the scale and the center scroll position for the specified image. */
	private void setScaleAdjusted(Bitmap bm) {
		if (bm != null) {
			imageWidth = bm.getWidth();
			imageHeight = bm.getHeight();
			// This is the largest scale that fits the whole image in the view. It needs the view
			// to be laid out, which is why it runs on the UI thread.
			minScale = Math.min((float)getWidth() / imageWidth, (float)getHeight() / imageHeight);
			applyScale(minScale, true, null, null);
			currentScale = scale;
		}
	}
	
	/** Computes the scroll position to apply to center or zoom an image at the specified scale. */
	private int[] computeScrollPosition(float newScale, Float cx, Float cy) {
		float viewportWidth = getWidth() / 2.0f;
		float viewportHeight = getHeight() / 2.0f;
		float scaleFactor = newScale / scale;
		// A negative minx centres an image narrower than the view. Example: a 640x480 image in a
		// 1920x1080 view has minScale 2.25 and a scaled width of 1440, so minx = (1440-1920)/2 =
		// -240 and maxx = -240, which pins x.
		int minx = Math.min(0, (int)(imageWidth * newScale / 2.0f - viewportWidth));
		int maxx = Math.max(minx, (int)(imageWidth * newScale) - getWidth());
		int maxy = Math.max(0, (int)(imageHeight * newScale) - getHeight());
	    int x, y;
	    
		if (cx != null && cy != null) {
			// This keeps the content point under (cx, cy) fixed on screen while zooming.
			x = (int)((getScrollX() + cx.floatValue()) * scaleFactor - cx.floatValue());
			y = (int)((getScrollY() + cy.floatValue()) * scaleFactor - cy.floatValue());
		}
		else {
			x = (int)((getScrollX() + viewportWidth) * scaleFactor - viewportWidth);
			y = (int)((getScrollY() + viewportHeight) * scaleFactor - viewportHeight);
		}
		
	    x = Math.max(minx, Math.min(x, maxx));
	    // Vertically there is no centring, so the image stays top-aligned.
	    y = Math.max(0, Math.min(y, maxy));
	    
	    return new int[] {x, y};
	}
	
	private void init(Context context) {
	    setFocusable(true);
	    gestureHandler = new ZoomGestureDetector(context, this);
	}
	
	/** Scales the current image by the specified value and updates the scroll position if necessary. */
	private void applyScale(float newScale, boolean calcScrollPos, Float cx, Float cy) {
		// An unchanged scale skips both the matrix and the scroll update.
		if (newScale != scale) {
			// Change the scale
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.setScale(newScale, newScale);
			setImageMatrix(scaleMatrix);

			// Adjust the scroll position
			if (calcScrollPos) {
				int[] scrollPos = computeScrollPosition(newScale, cx, cy);
			    scrollTo(scrollPos[0], scrollPos[1]);
			}
			
			// The scale is stored only after computeScrollPosition, which divides the new scale by
			// the old one to get the zoom factor.
			scale = newScale;
		}
	}
	
	/** Records the starting point for panning. */
	@Override
	public void pan(float x, float y) {
		lastX[0] = x;
		lastY[0] = y;
		touchCount = 1;
	}
	
	@Override
	public void zoomAt(float scaleFactor, float cx, float cy) {
		// The zoom is clamped between the fit scale and ten times it.
		currentScale = Math.min(Math.max(scale * scaleFactor, minScale), minScale * 10);
		applyScale(currentScale, true, cx, cy);					
	}
	
	@Override
	public boolean zoomIn() {
		animationControls.clearAnimation();
		handler.removeCallbacks(hideControlsTask);
		// Each button use restarts the three-second hide timer.
		handler.postDelayed(hideControlsTask, 3000);
    	
		currentScale = Math.min(scale * 1.4f, minScale * 10);
		applyScale(currentScale, true, null, null);
		
		return true;
	}
	
	@Override
	public boolean zoomOut() {
		animationControls.clearAnimation();
		handler.removeCallbacks(hideControlsTask);
		handler.postDelayed(hideControlsTask, 3000);
		
		currentScale = Math.max(scale / 1.4f, minScale);
		applyScale(currentScale, true, null, null);
		
		return true;
	}

	@Override
	public boolean isImageLoaded() {
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean isImageReady() {
		return isShown();
	}

	@Override
    protected void onCreateContextMenu(ContextMenu menu) {
	}

	/** Handles a user touch event. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// A positive count needs a prior ACTION_DOWN or pan.
			if (touchCount > 0) {
				touchCount++;
	        	// Index 0 holds the latest point and index 1 the previous one. Scrolling by
	        	// previous minus current makes the content follow the finger.
	        	lastX[1] = lastX[0];
	        	lastX[0] = event.getX();
	        	lastY[1] = lastY[0];
	        	lastY[0] = event.getY();
	    		
	        	// Handle the panning
	    		if (touchCount >= 2) {
	            	int minx = Math.min(0, (int)((imageWidth * scale - getWidth()) / 2.0f));
	    			int maxx = Math.max(minx, (int)(imageWidth * scale) - getWidth());
	    		    int maxy = Math.max(0, (int)(imageHeight * scale) - getHeight());
	    			int x = Math.min(Math.max(minx, getScrollX() + (int)(lastX[1] - lastX[0])), maxx);
	    			int y = Math.min(Math.max(0, getScrollY() + (int)(lastY[1] - lastY[0])), maxy);
	    			
	    			scrollTo(x, y);
	    		}
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	lastX[0] = event.getX();
        	lastY[0] = event.getY();
        	touchCount = 1;
        	
        	// Show the animation controls
			if (animationControls.getVisibility() != View.VISIBLE) {
	        	handler.removeCallbacks(hideControlsTask);
	        	final AlphaAnimation animation = new AlphaAnimation(0.2f, 1.0f);
	        	animation.setDuration(1000);
	        	animationControls.startAnimation(animation);
	        	animationControls.setVisibility(View.VISIBLE);
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
        	handler.removeCallbacks(hideControlsTask);
        	handler.postDelayed(hideControlsTask, 3000);
		}
		else {
			super.onTouchEvent(event);
		}
		
	    if (gestureHandler != null)
	    	gestureHandler.onTouchEvent(event);
	    
	    // Every event is consumed so that later MOVE and UP events keep arriving. The gesture
	    // detector also sees every event.
	    return true;
	}

	@Override
	public boolean saveCapture(String fileName) {
		if (fileName != null) {
			FileInputStream in = null;
			FileOutputStream out = null;

			try {
				// The source is opened first, so a missing source returns false and leaves the
				// destination untouched.
				in = new FileInputStream(getImageFileName());
				out = new FileOutputStream(fileName);
				int numBytesRead = 0;
				byte[] buff = new byte[8192];

				while ((numBytesRead = in.read(buff)) > 0) {
					out.write(buff, 0, numBytesRead);
				}
			} 
			catch (Throwable e) {
				return false;
			}
			finally {
				try {
					if (out != null) {
						out.close();
					}
				}
				catch (IOException inner) {
					// unfortunately, can't do much here
				}

				try {
					if (in != null) {
						in.close();
					}
				} 
				catch (IOException inner) {
					// unfortunately, can't do much here
				}
			}
		}

		// A null file name returns true without copying anything.
		return true;
	}

	public void setAnimationControls(View animationControls) {
		this.animationControls = animationControls;
	}

	public void setErrorText(TextView errorText) {
		this.errorText = errorText;
	}

	public void setPlayPauseButton(ImageButton playPauseButton) {
		this.playPauseButton = playPauseButton;
	}

	public void setProgressLayout(ViewGroup progressLayout) {
		this.progressLayout = progressLayout;
	}

	/** Sets the video source. */
	public synchronized void setSource(String source) {
		// The same source while playing is a no-op. The same source while stopped restarts on the
		// open stream. A new source closes the old stream and resets the fit scale.
		if (this.source != null && this.source.equals(source)) {
			if (this.playing)
				return;
		}
		else {
			stopPlayback();
			
			if (stream != null) {
				closeStreamAsync(stream);
				stream = null;
			}
			
			minScale = 0;
			this.source = source;
		}

		startPlayback();
	}
	
	@Override
	public boolean hasImageFile() {
		return true;
	}
	
	@Override
	public String getCaptureImageFileName() {
		return getImageFileName();
	}
	
	@Override
	public String getImageFileName() {
		return getContext().getFilesDir().getAbsolutePath() + File.separator + "webcam.jpg";
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		// Hiding the view stops playback but leaves the stream open for reuse.
		if (visibility == GONE || visibility == INVISIBLE)
			stopPlayback();		
	}

	public boolean isPlaying() {
		return playing;
	}

	/** Restarts the video stream. */
	public synchronized void reset() {
		// Closing the stream forces the new thread to open a fresh connection.
		stopPlayback();
		
		if (stream != null) {
			closeStreamAsync(stream);
			stream = null;
		}
		
		startPlayback();
	}

	/** Starts playing the video stream. */
	public synchronized void startPlayback() {
		animationControls.clearAnimation();
		
		if (source != null) {
			// A thread that stopped playing on its own is only left to end, so a new one is started.
			if (!playing)
				streamThread = null;
			playing = true;
			
			// The button stays disabled until the first frame of a newly opened stream; the stream
			// thread enables it.
			if (stream == null)
				playPauseButton.setEnabled(false);
			
			if (streamThread == null) {
				streamThread = new StreamThread();
				streamThread.start();
			}
			
			errorText.setVisibility(View.INVISIBLE);
			progressLayout.setVisibility(View.VISIBLE);

			final WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
			
			if (activity != null) {
				activity.setLoadProgress(0);
				activity.getMjpegPlayPauseButton(this);
			}
			
			setKeepScreenOn(true);
		}
	}

	/** Stops playing the video stream. */
	public void stopPlayback() {
		animationControls.clearAnimation();
		
		if (playing) {
			playing = false;
			
			if (streamThread != null) {
				// The thread checks isInterrupted after each read and in its loop condition.
				streamThread.interrupt();
				streamThread = null;
			}

			progressLayout.setVisibility(View.INVISIBLE);

			final WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
			
			if (activity != null)
				activity.getMjpegPlayPauseButton(this);
			
			setKeepScreenOn(false);
		}
	}
	
	/** Hides the animation controls after a preset amount of time. */
	private Runnable hideControlsTask = new Runnable() {
		public void run() {
			final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(1000);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					animationControls.setVisibility(View.INVISIBLE);
				}

				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {}
			});
			
			animationControls.startAnimation(animation);
		}
	};
}
