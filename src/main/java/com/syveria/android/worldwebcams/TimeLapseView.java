package com.syveria.android.worldwebcams;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays a sequence of image files as an animation. Frames advance only from onDraw, which keeps
 * scheduling its own redraws. setAnimationControls must be called before frames are drawn or
 * touched, since the controls are used without a null check.
 */
public class TimeLapseView extends ImageView implements WebcamViewControl {

	/** Index of the current frame image */
	private int currentIndex = -1;
	/** Duration of a frame, in ms */
	private long frameDuration = 100;
	/** List of bitmap files */
	private File[] bitmaps = null;
	/** Image scale (<1=zoom out, >1=zoom in) */
	private float scale = 1;
	/** Target scale */
	private float targetScale = 1;
	/** Bitmap size in pixels (width) */
	private int imageWidth;
	/** Bitmap size in pixels (height) */
	private int imageHeight;
	/** Minimum scale to fit image in control */
	private float minScale = 0;
	/** Are we zooming? */
	private boolean zooming = false;
	/** Time of last interaction with the view */
	private long lastInteractionTime = 0;
	/** Time the current frame was set */
	private long lastFrameTime = 0;
	/** Is the animation paused? */
	private boolean paused = false;
	/** Multi touch scale gesture detector */
	private ScaleGestureDetector scaleDetector = null;
	/** Number of touch events received since the touch started */
	private int touchCount = 0;
	/** List of touch surface x touch coordinates */
	private float[] touchX = new float[2];
	/** List of touch surface y touch coordinates */
	private float[] touchY = new float[2];
	/** Animation control buttons */
	private View animationControls;

	/**
	 * Constructor used when instantiating control from resource.
	 * @param context App context
	 * @param attrs XML attributes
	 */
	public TimeLapseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Initialize control.
	 * @param context App context
	 */
	private void initView(Context context) {
		scaleDetector = new ZoomGestureDetector(context, this);
		setKeepScreenOn(true);
	}

	/**
	 * Apply scale.
	 * @param factor Scale factor
	 * @param adjustPosition If <code>true</code>, adjust viewport position
	 * @param x X coordinate to zoom in, or <code>null</code> to zoom in viewport center
	 * @param y Y coordinate to zoom in, or <code>null</code> to zoom in viewport center
	 */
	private void applyScale(float factor, boolean adjustPosition, Float x, Float y) {
		// The pan below needs the old scale, so scale is updated last. A factor equal to the
		// current scale changes nothing at all.
		if (factor != scale) {
			Matrix imageMatrix = new Matrix();
			imageMatrix.setScale(factor, factor);
			setImageMatrix(imageMatrix);
			if (adjustPosition) {
				float windowCenterX = getWidth() / 2.0f, windowCenterY = getHeight() / 2.0f;
				float factorFromLastScale = factor / scale;
				// When the scaled image is narrower than the view, minPanX is negative and centers
				// it: an image 400 wide at factor 1 in an 800 wide view gives -200. Vertically the
				// pan never goes below 0, so a short image stays at the top.
				int minPanX = Math.min(0, (int) ((factor * imageWidth) / 2 - windowCenterX));
				int maxPanX = Math.max(minPanX, (int) (factor * imageWidth) - getWidth());
				int maxPanY = Math.max(0, (int) (factor * imageHeight) - getHeight());
				int newPanY;
				float newPanX;
				if (x != null && y != null) {
					// Keeps the image point under (x, y) in place: scroll 0, x 100 and scale 1 to
					// 2 give a pan of 100 * 2 - 100 = 100.
					newPanX = (getScrollX() + x) * factorFromLastScale - x;
					newPanY = (int) ((getScrollY() + y) * factorFromLastScale - y);
				} else {
					newPanX = (getScrollX() + windowCenterX) * factorFromLastScale - windowCenterX;
					newPanY = (int) ((getScrollY() + windowCenterY) * factorFromLastScale - windowCenterY);
				}
				newPanX = Math.max(minPanX, Math.min((int) newPanX, maxPanX));
				newPanY = Math.max(0, Math.min(newPanY, maxPanY));
				scrollTo((int) newPanX, newPanY);
			}
			scale = factor;
		}
	}

	/**
	 * Set image to display.
	 */
	private void setImageDisplayed(int index) {
		currentIndex = index;
		// Set before decoding, so a missing file still advances the index and restarts the frame
		// timer while the previous bitmap stays shown.
		lastFrameTime = SystemClock.uptimeMillis();
		try {
			FileInputStream in = new FileInputStream(bitmaps[index]);
			setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (IOException e) {
			;
		}
	}

	/**
	 * Set scale so that image is displayed to fit in the view.
	 * @param image Image to set scale for
	 */
	private void setScaleAdjusted(Bitmap image) {
		if (image != null) {
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			// Largest scale at which the whole image fits: an 800x600 view and a 400x400 image
			// give min(2, 1.5) = 1.5.
			minScale = Math.min((float) getWidth() / (float) imageWidth, (float) getHeight() / (float) imageHeight);
			applyScale(minScale, true, null, null);
			targetScale = minScale;
		}
	}

	@Override
	public boolean isImageLoaded() {
		return bitmaps != null;
	}

	@Override
	public void zoomAt(float factor, float x, float y) {
		// Ends any animated zoom so onDraw does not pull the scale back toward an older target.
		// The result is kept between minScale and ten times minScale.
		zooming = false;
		targetScale = Math.max(factor * scale, minScale);
		targetScale = Math.min(targetScale, minScale * 10);
		applyScale(targetScale, true, x, y);
	}

	/**
	 * Save capture in a file.
	 * 
	 * @param filename File to save capture into. If <code>null</code>, then
	 *            don't attempt to save.
	 * @return <code>true</code> if saved OK, or if filename was
	 *         <code>null</code>.
	 */
	@Override
	public boolean saveCapture(String filename) {
		if (filename != null) {
			FileOutputStream fos = null;
			FileInputStream fis = null;
			try {
				// With no frame shown the name is null, the open throws, and the method returns
				// false before the destination is touched.
				fis = new FileInputStream(getImageFileName());
				fos = new FileOutputStream(filename);
				byte data[] = new byte[8192];
				for (int count; (count = fis.read(data)) > 0;)
					fos.write(data, 0, count);
				try {
					fos.close();
				} catch (IOException e) {
					;
				}
				try {
					fis.close();
				} catch (IOException e) {
					;
				}
				return true;
			} catch (Throwable e) {
				if (fos != null)
					try {
						fos.close();
					} catch (IOException e1) {
						;
					}
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e1) {
						;
					}
				return false;
			}
		}
		return true;
	}

	/**
	 * Set the touch position from which panning continues.
	 * 
	 * @param x Touch x coordinate, in pixels
	 * @param y Touch y coordinate, in pixels
	 */
	@Override
	public void pan(float x, float y) {
		touchX[0] = x;
		touchY[0] = y;
		touchCount = 1;
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmaps != null && bitmaps.length > 0) {
			// This is the first draw after setBitmaps: fit the scale to frame 0, then show it.
			if (currentIndex == -1)
				try {
					FileInputStream in = new FileInputStream(bitmaps[0]);
					setScaleAdjusted(BitmapFactory.decodeStream(in));
					in.close();
					setImageDisplayed(0);
				} catch (IOException e) {
					;
				}
			else {
				long time = SystemClock.uptimeMillis();
				// Polls every fifth of a frame, 20 ms for the default 100 ms. It also polls while
				// paused, so zoom steps and the controls fade keep running.
				if (!paused && (time - lastFrameTime > frameDuration)) {
					int newIndex = currentIndex + (int) ((time - lastFrameTime) / frameDuration);
					// Holds the last frame before wrapping. With 10 files, indexes 10 and 11 map
					// to 9 and 12 maps to 0, so the last frame stays up for three durations.
					newIndex = Math.min(newIndex % (bitmaps.length + 2), bitmaps.length - 1);
					if (newIndex != currentIndex)
						setImageDisplayed(newIndex);
					else
						postInvalidateDelayed(frameDuration / 5);
				} else
					postInvalidateDelayed(frameDuration / 5);
				if (zooming) {
					if (targetScale > scale) {
						// Steps 3% of the current scale per draw, clamped to the target: going
						// from 1.0 to 1.4 takes 12 draws.
						applyScale(Math.min(targetScale, scale + 0.03f * scale), true, null, null);
						if (scale >= targetScale) {
							targetScale = scale;
							zooming = false;
						}
					} else {
						applyScale(Math.max(targetScale, scale - 0.03f * scale), true, null, null);
						if (scale <= targetScale) {
							targetScale = scale;
							zooming = false;
						}
					}
				}
				// Fades the controls out after 3 s without interaction. The getAnimation check
				// keeps a running fade from being restarted on every draw.
				if (animationControls.getVisibility() == View.VISIBLE && animationControls.getAnimation() == null
						&& time - lastInteractionTime > 3000) {
					AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
					aa.setDuration(1000);
					aa.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							animationControls.setVisibility(INVISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
					animationControls.startAnimation(aa);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE && touchCount > 0) {
			touchCount++;
			touchX[1] = touchX[0];
			touchY[1] = touchY[0];
			touchX[0] = event.getX();
			touchY[0] = event.getY();
			if (touchCount >= 2) {
				int minPanX = Math.min(0, (int) ((scale * imageWidth - getWidth()) / 2));
				int maxPanX = Math.max(minPanX, (int) (scale * imageWidth) - getWidth());
				int maxPanY = Math.max(0, (int) (scale * imageHeight) - getHeight());
				// Moving the finger right lowers the scroll, so the image follows the finger. The
				// limits match those in applyScale.
				scrollTo(Math.min(Math.max(minPanX, getScrollX() + (int) (touchX[1] - touchX[0])), maxPanX),
					Math.min(Math.max(0, getScrollY() + (int) (touchY[1] - touchY[0])), maxPanY));
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX[0] = event.getX();
			touchY[0] = event.getY();
			touchCount = 1;
			if (animationControls.getVisibility() != VISIBLE) {
				AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
				aa.setDuration(1000);
				animationControls.startAnimation(aa);
				animationControls.setVisibility(VISIBLE);
			}
		}

		if (scaleDetector != null)
			scaleDetector.onTouchEvent(event);

		lastInteractionTime = SystemClock.uptimeMillis();
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * Controls for animation navigation.
	 * @param controls Animation controls
	 */
	public void setAnimationControls(View controls) {
		animationControls = controls;
	}

	/**
	 * Set time lapse bitmap files.
	 *
	 * @param bitmaps Time lapse bitmap files.
	 */
	public void setBitmaps(File[] bitmaps) {
		this.bitmaps = bitmaps;
		// Setting -1 makes the next draw refit the scale and restart at frame 0.
		currentIndex = -1;
		setImageBitmap(null);
	}

	/**
	 * Set time lapse frame duration, in milliseconds.
	 * 
	 * @param duration Frame duration, in milliseconds.
	 */
	public void setFrameDuration(long duration) {
		// Must be greater than zero, because onDraw divides by it.
		frameDuration = duration;
	}

	@Override
	public boolean isImageReady() {
		return isShown();
	}

	@Override
	public boolean hasImageFile() {
		return true;
	}

	@Override
	public String getCaptureImageFileName() {
		return getImageFileName();
	}

	/**
	 * Get current time lapse frame duration, in milliseconds.
	 * 
	 * @return Frame duration, in milliseconds.
	 */
	public long getFrameDuration() {
		return frameDuration;
	}

	@Override
	public String getImageFileName() {
		if (bitmaps != null && currentIndex >= 0 && currentIndex < bitmaps.length)
			return bitmaps[currentIndex].getAbsolutePath();
		return null;
	}

	/**
	 * Go to next image frame.
	 */
	public void nextFrame() {
		animationControls.clearAnimation();
		lastInteractionTime = SystemClock.uptimeMillis();
		if (bitmaps != null && bitmaps.length > 0) {
			int newIndex = (currentIndex + 1) % bitmaps.length;
			setImageDisplayed(newIndex);
		}
	}

	/**
	 * Pause animation.
	 */
	public void pause() {
		animationControls.clearAnimation();
		lastInteractionTime = SystemClock.uptimeMillis();
		paused = true;
		setKeepScreenOn(false);
	}

	/**
	 * Resume animation.
	 */
	public void resume() {
		animationControls.clearAnimation();
		lastInteractionTime = SystemClock.uptimeMillis();
		paused = false;
		// Restarts the frame timer so time spent paused is not counted as skipped frames.
		lastFrameTime = SystemClock.uptimeMillis();
		setKeepScreenOn(true);
	}

	/**
	 * Go to previous image frame.
	 */
	public void previousFrame() {
		animationControls.clearAnimation();
		lastInteractionTime = SystemClock.uptimeMillis();
		if (bitmaps != null && bitmaps.length > 0) {
			// With no frame shown yet (-1), or from frame 0, this wraps to the last frame.
			int newIndex = currentIndex - 1;
			if (newIndex < 0)
				newIndex = bitmaps.length - 1;
			setImageDisplayed(newIndex);
		}
	}

	@Override
	public boolean zoomIn() {
		// Snaps to any pending target first, so repeated taps compound: with minScale 1 this gives
		// 1.4, then 1.96, capped at 10.
		applyScale(targetScale, true, null, null);
		targetScale = Math.min(scale * 1.4f, minScale * 10);
		zooming = true;
		animationControls.clearAnimation();
		lastInteractionTime = SystemClock.uptimeMillis();
		return true;
	}

	@Override
	public boolean zoomOut() {
		applyScale(targetScale, true, null, null);
		targetScale = Math.max(scale / 1.4f, minScale);
		zooming = true;
		animationControls.clearAnimation();
		lastInteractionTime = SystemClock.uptimeMillis();
		return true;
	}
}
