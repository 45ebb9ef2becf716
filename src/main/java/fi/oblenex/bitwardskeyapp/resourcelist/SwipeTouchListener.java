/*
 * Turns raw touches on a view into swipe and single-tap callbacks. onTouch passes each event to a
 * GestureDetector, whose listener sorts flings by their dominant axis and calls the matching hook.
 * The hooks are empty, so a subclass overrides only the ones it needs.
 */
package fi.oblenex.bitwardskeyapp.resourcelist;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import fi.oblenex.service.common.AppUtil;

public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private static String TAG = "SwipeDetector";
    Context context;

    public SwipeTouchListener(Context context) {
        this.context = context;
        gestureDetector = new GestureDetector(this.context, new SwipeGestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns what the detector reports, so the touch counts as handled whenever the gesture
        // listener claims it.
        return gestureDetector.onTouchEvent(event);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is needed for the detector to go on and report flings and
            // taps for this gesture.
            return true;
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onSingleTap();
            // The hook runs first, and the superclass result is still returned.
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            float SWIPE_THRESHOLD = 100;
            float SWIPE_VELOCITY_THRESHOLD = 100;

            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // The larger displacement picks the axis, and both distance and speed on that axis
                // must exceed 100. For example, diffX -150, diffY 40 and velocityX -500 call
                // onSwipeLeft, while diffX 80 calls no hook but still returns true.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
                result = true;
            } catch (Exception exception) {
                AppUtil.logError(TAG, exception.getMessage(), exception);
            }
            // consume.
            return result;
        }
    }



    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    public void onSingleTap() {
    }
}
