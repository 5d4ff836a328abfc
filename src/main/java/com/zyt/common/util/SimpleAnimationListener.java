package com.zyt.common.util;

import android.view.animation.Animation;

/** Animation listener with empty callbacks, to override only the ones needed. */
public class SimpleAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
