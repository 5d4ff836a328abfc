package com.jalrevex.sun.ui.listeners;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Routes touches on a compound drawable of a TextView to the hook of that side. The drawable
 * hit by the finger going down gets that event and the release or cancel of the same gesture
 * (wherever the finger is then); moves in between are taken without being passed on. A hook
 * that returns false for the down event leaves the whole gesture to the view.
 */
public abstract class DrawableOnTouchListener implements View.OnTouchListener {

    private static final int NONE = -1;
    private static final int LEFT = 0;
    private static final int TOP = 1;
    private static final int RIGHT = 2;
    private static final int BOTTOM = 3;

    private final TextView mView;
    /**
     * The side whose hook owns the current gesture; NONE while the view handles it.
     */
    private int mTouched = NONE;

    public DrawableOnTouchListener(TextView view) {
        mView = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouched = findDrawable(event);
                // A hook refusing the down event gives up the gesture, and false lets the view
                // take it.
                if (mTouched != NONE && !route(mTouched, event)) {
                    mTouched = NONE;
                }
                return mTouched != NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouched == NONE) {
                    return false;
                }
                int side = mTouched;
                // Reset before routing, so the next gesture starts with no side held whatever the
                // hook does.
                mTouched = NONE;
                return route(side, event);
            default:
                // Moves of an owned gesture are consumed so the view itself does not act on them.
                return mTouched != NONE;
        }
    }

    /**
     * The side whose drawable lies under the event, or NONE. A drawable fills the strip between
     * the view's edge and its text, across the whole view.
     */
    private int findDrawable(MotionEvent event) {
        Drawable[] drawables = mView.getCompoundDrawables();
        float x = event.getX();
        float y = event.getY();
        // Left and right are checked first, so a corner where a side and a top or bottom drawable
        // meet goes to the side.
        if (drawables[LEFT] != null && x < mView.getCompoundPaddingLeft()) {
            return LEFT;
        }
        // x is measured from the view's left edge, so the right strip begins at the width minus
        // the right compound padding.
        if (drawables[RIGHT] != null && x > mView.getWidth() - mView.getCompoundPaddingRight()) {
            return RIGHT;
        }
        if (drawables[TOP] != null && y < mView.getCompoundPaddingTop()) {
            return TOP;
        }
        if (drawables[BOTTOM] != null && y > mView.getHeight() - mView.getCompoundPaddingBottom()) {
            return BOTTOM;
        }
        return NONE;
    }

    private boolean route(int side, MotionEvent event) {
        switch (side) {
            case LEFT:
                return onDrawableLeftTouch(event);
            case TOP:
                return onDrawableTopTouch(event);
            case RIGHT:
                return onDrawableRightTouch(event);
            default:
                return onDrawableBottomTouch(event);
        }
    }

    public abstract boolean onDrawableLeftTouch(MotionEvent event);

    public abstract boolean onDrawableTopTouch(MotionEvent event);

    public abstract boolean onDrawableRightTouch(MotionEvent event);

    public abstract boolean onDrawableBottomTouch(MotionEvent event);
}
