package com.jalrevex.sun.ui.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns flings into swipes in the direction the finger mostly moved. Other touches are left
 * alone: onDown keeps returning false, so a detector using this does not take plain taps.
 */
public abstract class GestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Pixels and pixels per second, so the same swipe is physically shorter on a denser screen.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MIN_VELOCITY = 200;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Without both start and end events there is no distance to judge, so it is no swipe.
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // A tie between dx and dy counts as vertical.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
                return false;
            }
            if (dx > 0) {
                onSwipeRight();
            } else {
                onSwipeLeft();
            }
        } else {
            if (Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_MIN_VELOCITY) {
                return false;
            }
            if (dy > 0) {
                onSwipeDown();
            } else {
                onSwipeUp();
            }
        }
        return true;
    }

    public abstract void onSwipeRight();

    public abstract void onSwipeLeft();

    public abstract void onSwipeUp();

    public abstract void onSwipeDown();
}
