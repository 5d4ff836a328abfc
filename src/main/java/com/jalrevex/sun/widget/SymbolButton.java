/*
 * A button that paints one drawable stretched over its whole area, then the usual button text over
 * it. The drawable follows the button's pressed or focused state and can redraw this view.
 */
package com.jalrevex.sun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A key of the maths keypad: an image filling the key, with the button's text (if any) drawn over it.
 */
public class SymbolButton extends Button {

    private Drawable mImage;

    public SymbolButton(Context context) {
        super(context);
    }

    public SymbolButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageResId(int resId) {
        if (mImage != null) {
            // Unhooks the old image so its later invalidations no longer reach this view.
            mImage.setCallback(null);
        }
        mImage = getResources().getDrawable(resId);
        if (mImage != null) {
            mImage.setCallback(this);
            // Gives the new image the current state at once, not only at the next state change.
            mImage.setState(getDrawableState());
        }
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mImage != null && mImage.isStateful()) {
            mImage.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, redraw requests coming from the image would be ignored.
        return who == mImage || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mImage != null) {
            mImage.setBounds(0, 0, getWidth(), getHeight());
            mImage.draw(canvas);
        }
        // The text is drawn after the image so it lands on top.
        super.onDraw(canvas);
    }
}
