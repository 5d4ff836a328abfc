package com.jalrevex.sun.ui.listeners;

import android.view.MotionEvent;
import android.view.View;

/**
 * One finger drags, two fingers zoom. onSetStart gets where a gesture starts (the first
 * finger, or the point between two fingers when a second one comes down, so a zoom starts from
 * the state at that moment). onDrag gets how far the finger moved since the last call,
 * onZoom the distance between the fingers against that distance when the zoom started, and
 * onEndMove where the last finger is lifted.
 */
public abstract class MultiTouchListener implements View.OnTouchListener {

    /**
     * How the two fingers lie against each other when a zoom starts.
     */
    public enum MultiPointDirection {
        VERTICAL, HORIZONTAL, DIAGONAL
    }

    /** Within this angle of an axis (in degrees) the fingers count as lying along it. */
    private static final double AXIS_ANGLE = 30;

    /**
     * True from the second finger down until fewer than two remain; drags stop meanwhile.
     */
    private boolean mZooming;
    private float mStartSpan;
    private MultiPointDirection mDirection;
    private int mDragPointerId;
    private float mLastX;
    private float mLastY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture never carries a zoom over from an earlier one.
                mZooming = false;
                startDrag(event, 0);
                onSetStart(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a zoom; a third one changes nothing.
                if (event.getPointerCount() == 2) {
                    float dx = event.getX(1) - event.getX(0);
                    float dy = event.getY(1) - event.getY(0);
                    mStartSpan = (float) Math.hypot(dx, dy);
                    // Two fingers on the same spot give a span of 0, which every factor would
                    // divide by; such a pair stays a drag.
                    if (mStartSpan > 0) {
                        mZooming = true;
                        mDirection = directionOf(dx, dy);
                        onSetStart((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mZooming) {
                    if (event.getPointerCount() >= 2) {
                        // Always fingers 0 and 1, so with three down the span follows the first
                        // two.
                        float span = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                        // Example: fingers 100 px apart at the start and 150 px now give 1.5. The
                        // direction stays the one found at the start.
                        onZoom(span / mStartSpan, mDirection);
                    }
                } else {
                    // Looked up by id, since the index of the dragging finger shifts when other
                    // fingers lift.
                    int index = event.findPointerIndex(mDragPointerId);
                    if (index >= 0) {
                        // Only whole pixels are passed on and taken off, so a slow drag that
                        // moves less than a pixel per event still adds up.
                        float dx = (int) (event.getX(index) - mLastX);
                        float dy = (int) (event.getY(index) - mLastY);
                        // Example: moves of 0.4 px each pass nothing until the third event, when
                        // 1.2 has built up; 1 is passed and 0.2 carries over.
                        if (dx != 0 || dy != 0) {
                            mLastX += dx;
                            mLastY += dy;
                            onDrag(dx, dy);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Back to one finger: it drags from where it is now.
                if (event.getPointerCount() - 1 < 2) {
                    mZooming = false;
                }
                // The lifting finger is still counted here; the finger kept is index 1 when index
                // 0 lifts, else index 0. With three fingers the drag start is reset even though
                // zooming goes on.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                startDrag(event, remaining);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mZooming = false;
                onEndMove(event.getX(), event.getY());
                break;

            default:
                break;
        }
        // Every event is taken, so the view's own touch handling never runs.
        return true;
    }

    private void startDrag(MotionEvent event, int index) {
        mDragPointerId = event.getPointerId(index);
        mLastX = event.getX(index);
        mLastY = event.getY(index);
    }

    private static MultiPointDirection directionOf(float dx, float dy) {
        // atan2 of the absolute values gives 0 to 90 degrees whatever the finger order. Example:
        // dx 100, dy 100 is 45 degrees, DIAGONAL; dx 100, dy 50 is about 26.6, HORIZONTAL.
        double angle = Math.toDegrees(Math.atan2(Math.abs(dy), Math.abs(dx)));
        if (angle < AXIS_ANGLE) {
            return MultiPointDirection.HORIZONTAL;
        }
        if (angle > 90 - AXIS_ANGLE) {
            return MultiPointDirection.VERTICAL;
        }
        return MultiPointDirection.DIAGONAL;
    }

    /**
     * @param factor the distance between the fingers divided by that distance at the start
     */
    public abstract boolean onZoom(float factor, MultiPointDirection direction);

    public abstract void onSetStart(float x, float y);

    /**
     * @param x how far the finger moved right since the last call (negative: left)
     * @param y how far it moved down (negative: up)
     */
    public abstract boolean onDrag(float x, float y);

    public abstract void onEndMove(float x, float y);
}
