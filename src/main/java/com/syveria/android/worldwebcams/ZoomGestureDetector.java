/*
 * Scale-gesture detector for webcam views that also watches for long presses. Pinch steps are
 * passed to the view's zoomAt around the gesture focus, and the view pans to the final focus when
 * the pinch ends. A separate GestureDetector receives the same touch events and opens the view's
 * context menu on a long press.
 */
package com.syveria.android.worldwebcams;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ZoomGestureDetector extends ScaleGestureDetector {

    private static class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        WebcamViewControl zoomView;

        private ZoomListener(WebcamViewControl zoomView) {
            this.zoomView = zoomView;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            zoomView.zoomAt(factor, detector.getFocusX(), detector.getFocusY());
            // Returning true makes the detector measure each scale factor from the previous event,
            // so zoomAt receives small incremental factors.
            return true;
        }
        
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            zoomView.pan(detector.getFocusX(), detector.getFocusY());
        }
    }

    private static class LongPressListener extends GestureDetector.SimpleOnGestureListener {

        View view;

        private LongPressListener(View view) {
            this.view = view;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            view.showContextMenu();
        }
    }

    private GestureDetector gestureDetector;

    public ZoomGestureDetector(Context context, WebcamViewControl mainView) {
        super(context, new ZoomListener(mainView));
        // mainView is also cast to View here, so it must be a View.
        gestureDetector = new GestureDetector(context, new LongPressListener((View) mainView));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The long-press detector sees every event first, but only the scale detector's result is
        // returned.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
