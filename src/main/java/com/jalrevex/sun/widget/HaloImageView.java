/*
 * Draws a pulsing halo of concentric rings around an ImageView's picture. onMeasure adds a
 * stripe-wide margin on each side and stores the center and radii that onDraw uses. onDraw paints
 * one inner ring and sShadeLevel outer rings whose alpha falls off outward. The mHaloThrd
 * runnable, posted from the constructor, steps the shared mAlpha and mAlphaStep, invalidates the
 * view and reposts itself, so the halo brightens and fades. setWindowWidth scales the stripe
 * sizes, which change the rings only once the view is measured again.
 */
package com.jalrevex.sun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HaloImageView extends ImageView {
    private Paint mPaint;
    private int mAlpha = sMaxAlpha;
    /**
     * Alpha removed per outer ring, mAlpha / sShadeLevel. At 200 it is 20, so the ring at level 9
     * gets alpha 200 - 180 = 20.
     */
    private int mAlphaStep;
    private int mHaloStripeSize = sDefaultHaloStripeSize;
    private float mCenterX;
    private float mCenterY;
    private int mInnerCircleWidth = sInnerCircleWidth;
    private float mMinRadius;

    private static int sDefaultHaloStripeSize = 20;
    private static int sInnerCircleWidth = 0;
    private static int sShadeLevel = 10;
    private static int sMaxAlpha = 200;
    private static int sMinAlpha = 20;
    private static int sAlphaInterval = 10;
    private static long sTimeInterval = 200;
    private float mRadiusStep;


    public HaloImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_INSIDE);
        initPaint();
        post(mHaloThrd);
    }

    public void setWindowWidth(int widthPixels) {
        // Sizes are relative to a window 480 pixels wide: for 1080 pixels the scale is 2.25 and
        // the stripe becomes 45.
        float scale = widthPixels / 480f;
        mHaloStripeSize = (int)(sDefaultHaloStripeSize * scale);
        mInnerCircleWidth = (int)(sInnerCircleWidth * scale);
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.argb(sMaxAlpha, 0x7F, 0xFF, 0x4C));
        mAlphaStep = mAlpha / sShadeLevel;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int valueWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int valueHeight = MeasureSpec.getSize(heightMeasureSpec);

        int w;
        int h;

        if (modeWidth == MeasureSpec.EXACTLY) {
            w = valueWidth;
        } else {
            if (getDrawable() != null) {
                // Without an exact size, the drawable gets a stripe on each side: a 100-pixel
                // drawable with a 20-pixel stripe measures 140.
                w = getDrawable().getIntrinsicWidth() + 2 * mHaloStripeSize;
            } else {
                w = 2 * mHaloStripeSize;
            }
        }

        if (modeHeight == MeasureSpec.EXACTLY) {
            h = valueHeight;
        } else {
            if (getDrawable() != null) {
                h = getDrawable().getIntrinsicHeight() + 2 * mHaloStripeSize;
            } else {
                h = 2 * mHaloStripeSize;
            }
        }

        // Width of each outer ring: (20 - 0) / 10 = 2 pixels with the defaults.
        mRadiusStep = (float) (mHaloStripeSize - mInnerCircleWidth) / sShadeLevel;
        // w / 2 is integer division before widening to float, so a width of 141 puts the center at
        // 70.
        mCenterX = w / 2;
        mCenterY = h / 2;
        // The innermost radius is half the smaller side less the stripe. For 140 by 140 it is 70 -
        // 20 = 50, so the rings fill 50 to 70 and reach the edge.
        mMinRadius = (mCenterX < mCenterY) ? (mCenterX - mHaloStripeSize) : (mCenterY - mHaloStripeSize);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so the rings paint over it.
        super.onDraw(canvas);
        drawInnerCircle(canvas);
        for (int level = 0; level < sShadeLevel; level++) {
            drawOuterCircle(canvas, level);
        }
    }

    private void drawInnerCircle(Canvas canvas) {
        int color = Color.argb(mAlpha, 0x7F, 0xFF, 0x4C);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(mInnerCircleWidth);
        // With the default inner width of 0 the stroke width is 0, which Paint draws as a hairline
        // at mMinRadius.
        canvas.drawCircle(mCenterX, mCenterY, mMinRadius + mInnerCircleWidth / 2, mPaint);
    }

    private void drawOuterCircle(Canvas canvas, int level) {
        // At the minimum alpha of 20 the step is 2, so the outermost ring gets alpha 2.
        int color = Color.argb(mAlpha - (level * mAlphaStep), 0x7F, 0xFF, 0x4C);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(mRadiusStep);
        // Each ring is centered in its band. With a minimum radius of 50, an inner width of 0 and
        // a step of 2, level 0 sits at 51 covering 50 to 52, and level 9 sits at 69 covering 68 to
        // 70.
        float radius = mMinRadius + mInnerCircleWidth + mRadiusStep / 2 + mRadiusStep * level;
        canvas.drawCircle(mCenterX, mCenterY, radius, mPaint);
    }

    // Pulses the halo alpha between sMaxAlpha and sMinAlpha
    private Runnable mHaloThrd = new Runnable() {
        // Starts downward, since mAlpha begins at sMaxAlpha.
        private int direction = -1;

        @Override
        public void run() {
            HaloImageView.this.mAlpha = HaloImageView.this.mAlpha + direction * sAlphaInterval;
            HaloImageView.this.mAlphaStep = HaloImageView.this.mAlpha / sShadeLevel;
            HaloImageView.this.postInvalidate();
            // The equality tests hold because 200 and 20 are both reached from 200 in steps of 10.
            // The alpha falls for 18 runs down to 20, then rises for 18 runs back to 200.
            if (HaloImageView.this.mAlpha == sMaxAlpha) {
                direction = -1;
            } else if (HaloImageView.this.mAlpha == sMinAlpha) {
                direction = 1;
            }
            // Each run schedules the next one 200 ms later; the first run comes from the post in
            // the constructor.
            HaloImageView.this.postDelayed(this, sTimeInterval);
        }
    };
}
