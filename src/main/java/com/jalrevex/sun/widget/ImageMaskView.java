/*
 * Abstract base for views that draw a bitmap scaled to fit and centred. setSrcImage stores the
 * bitmap and defers the fit. updateImageBound computes the scale, the image's on-screen rectangle
 * and the drawing matrix, and drawBgImage paints the bitmap through that matrix.
 */
package com.jalrevex.sun.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public abstract class ImageMaskView extends View {

    protected Bitmap mSrcImage;
    protected int mMaxScale = 2;
    protected float mInitScale = 1.0f;
    protected boolean mIsTablet = false;

    protected final RectF mBounds = new RectF();
    protected final Matrix mMatrix = new Matrix();

    public ImageMaskView(Context context) {
        super(context);
    }

    public ImageMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The fit is posted to run later on the UI thread instead of right away, so it uses the view
     * size at that later time.
     */
    public void setSrcImage(Bitmap image) {
        mSrcImage = image;
        post(new Runnable() {
            @Override
            public void run() {
                updateImageBound();
            }
        });
    }

    /**
     * Overrides View.getMatrix to return the image matrix rather than the view's own transform.
     */
    @Override
    public Matrix getMatrix() {
        return mMatrix;
    }

    /**
     * Uses the smaller of the two axis ratios so the whole image fits. For example, a 1080x1920
     * view and a 540x1200 image give ratios 2.0 and 1.6, so scale is 1.6, max scale is 3, left is
     * (1080-864)/2 = 108, top is 0, and the bounds are 108..972 by 0..1920.
     */
    protected void updateImageBound() {
        if (mSrcImage != null) {
            int imgWidth = mSrcImage.getWidth();
            int imgHeight = mSrcImage.getHeight();
            float scale = 1.0f * getWidth() / imgWidth;
            float scaleY = 1.0f * getHeight() / imgHeight;

            scale = (scale < scaleY) ? scale : scaleY;
            mInitScale = scale;
            mMaxScale = (int) scale + 2;

            float left = (getWidth() - imgWidth * scale) / 2;
            float top = (getHeight() - imgHeight * scale) / 2;
            mBounds.left = left;
            mBounds.right = getWidth() - left;
            mBounds.top = top;
            mBounds.bottom = getHeight() - top;

            mMatrix.reset();
            mMatrix.postScale(scale, scale);
            mMatrix.postTranslate(left, top);
        }
    }

    protected void drawBgImage(Canvas canvas) {
        if (mSrcImage != null && !mSrcImage.isRecycled() && mMatrix != null) {
            canvas.drawBitmap(mSrcImage, mMatrix, null);
        }
    }

    /**
     * Adds 0.5 before truncating, which rounds non-negative edges to the nearest pixel; for
     * example, 10.6 becomes 11.
     */
    protected void invalidateF(float left, float top, float right, float bottom) {
        invalidate((int) (left + 0.5), (int) (top + 0.5), (int) (right + 0.5),
                (int) (bottom + 0.5));
    }

    /**
     * Recycles the bitmap given to setSrcImage, so the caller must not use it afterwards.
     */
    public void destroy() {
        if (mSrcImage != null && !mSrcImage.isRecycled()) {
            mSrcImage.recycle();
        }
        mSrcImage = null;
    }
}
