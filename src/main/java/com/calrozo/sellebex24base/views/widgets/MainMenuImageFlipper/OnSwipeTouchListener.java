/*
 * Feeds every touch event into one GestureDetector whose fling handler sorts a fling into one of
 * four directions and calls the matching overridable method. The value that method returns goes
 * back through onTouch as the listener's result. Subclasses override only the directions they care
 * about.
 */
package com.calrozo.sellebex24base.views.widgets.MainMenuImageFlipper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns flings into swipe callbacks. Each callback returns true when it
 * consumed the swipe; the defaults consume nothing. Other touches reach the view, so its click
 * listener still works.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Both limits are raw pixels and pixels per second, not scaled by density. To count, a fling
     * must move more than 100 px along its dominant axis and be faster than 100 px/s on that same
     * axis.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector mGestureDetector;

    public OnSwipeTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The start event can be null when the detector did not see the down event. This
                // guard keeps getX from being called on null.
                if (e1 == null || e2 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // The larger displacement picks the axis, so a diagonal fling counts on one axis
                // only. For example, diffX 150 and diffY -120 can give onSwipeRight but never
                // onSwipeTop. Equal displacements go to the vertical branch.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        return diffX > 0 ? onSwipeRight() : onSwipeLeft();
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    return diffY > 0 ? onSwipeBottom() : onSwipeTop();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When no swipe method consumed the event, false is returned and the event falls through
        // to the view's own onTouchEvent. That is how clicks and other default handling keep
        // working.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Subclasses override a direction and return true to mark the fling as consumed.
     */
    public boolean onSwipeRight() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeTop() {
        return false;
    }

    public boolean onSwipeBottom() {
        return false;
    }
}
