package com.syveria.android.worldwebcams;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;

/**
 * A layout for holding the webcam view and the related controls. In fullscreen
 * mode, touching it shows the action bar, which is hidden again three seconds
 * after the touch ends.
 */
public class WebcamLayout extends FrameLayout {

	/**
	 * Create webcam layout.
	 * 
	 * @param context App context
	 * @param attrs XML attributes
	 */
	public WebcamLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Created with the view, so the hide task runs on the thread that built the layout.
	 */
	private Handler handler = new Handler();
	private Runnable hideControlsTask = new Runnable() {
		@Override
		public void run() {
			WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
			if (activity != null) {
				ActionBar actionBar = activity.getSupportActionBar();
				if (actionBar != null)
					actionBar.hide();
			}
		}
	};

	/** The menu listener is added to the action bar once, on its first show. */
	private boolean menuListenerAdded = false;

	/**
	 * Handle touch due to user tap on the webcam view.
	 * 
	 * @param event Touch event
	 */
	public void handleTouch(MotionEvent event) {
		WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
		if (activity != null && activity.isFullscreen()) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ActionBar actionBar = activity.getSupportActionBar();
				if (actionBar != null) {
					if (!actionBar.isShowing()) {
						// Drops a hide still pending from an earlier touch so the bar is not
						// hidden right after being shown.
						handler.removeCallbacks(hideControlsTask);
						actionBar.show();
						if (!menuListenerAdded) {
							menuListenerAdded = true;
							actionBar.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
								@Override
								public void onMenuVisibilityChanged(boolean isVisible) {
									// An open menu keeps the bar up, and closing it restarts the 3 s
									// countdown.
									if (isVisible)
										handler.removeCallbacks(hideControlsTask);
									else
										handler.postDelayed(hideControlsTask, 3000);
								}
							});
						}
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				// Removed first so only one hide is ever pending and the 3 s count from the last
				// release.
				handler.removeCallbacks(hideControlsTask);
				handler.postDelayed(hideControlsTask, 3000);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		handleTouch(event);
		// Only observes here: the default result leaves the touches to the child views.
		return super.onInterceptTouchEvent(event);
	}
}
