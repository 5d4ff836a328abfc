package com.jalrevex.sun.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Animates an icon like a pressed button: it shrinks while touched and springs back when
 * released. The animation listener hears only the spring back; a cancelled touch goes to the
 * cancel listener instead.
 */
public class ButtonTouchHelper {

    private static final float PRESSED_SCALE = 0.85f;
    private static final int DURATION_MS = 150;

    private final Animation.AnimationListener mAnimationListener;
    private final AnimationCancelListener mCancelListener;

    /**
     * The context is not kept; only the two listeners are.
     */
    public ButtonTouchHelper(Context context, Animation.AnimationListener animationListener,
            AnimationCancelListener cancelListener) {
        mAnimationListener = animationListener;
        mCancelListener = cancelListener;
    }

    /**
     * Takes every touch of the gesture, so it always returns true.
     */
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No listener on the shrink, so the animation listener hears only the spring back.
                view.startAnimation(newScale(1f, PRESSED_SCALE, null));
                break;
            case MotionEvent.ACTION_UP:
                // Starts from the pressed scale, not the current one, so a release during the
                // shrink jumps to 0.85 first.
                view.startAnimation(newScale(PRESSED_SCALE, 1f, mAnimationListener));
                break;
            case MotionEvent.ACTION_CANCEL:
                // Clearing drops the kept end scale, so the icon is full size again at once,
                // without a spring back.
                view.clearAnimation();
                if (mCancelListener != null) {
                    mCancelListener.onAnimationCancel();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private static Animation newScale(float from, float to, Animation.AnimationListener listener) {
        // Both pivots at half the view's own size, so the icon shrinks toward its centre.
        ScaleAnimation animation = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(DURATION_MS);
        // Keeps the end scale after the run; without it a held icon would snap back to full size
        // after 150 ms.
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        return animation;
    }

    public interface AnimationCancelListener {
        void onAnimationCancel();
    }
}
