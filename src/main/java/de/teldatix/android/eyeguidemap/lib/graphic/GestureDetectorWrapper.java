package de.teldatix.android.eyeguidemap.lib.graphic;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Feeds the touch events of the map view to a scale detector and, while no pinch is going on, to a gesture
 * detector (taps, double taps, scrolls, flings, long presses); both report to one handler.
 */
public final class GestureDetectorWrapper {

    /** Receives the scale and gesture callbacks. */
    public abstract static class GestureHandler extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public GestureDetectorWrapper(Context context, GestureHandler handler) {
        scaleDetector = new ScaleGestureDetector(context, handler);
        gestureDetector = new GestureDetector(context, handler);
        gestureDetector.setOnDoubleTapListener(handler);
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            handled = gestureDetector.onTouchEvent(event) || handled;
        }
        return handled;
    }
}
