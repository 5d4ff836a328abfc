/*
 * Draws a guide grid of two vertical and two horizontal lines that split the view into three
 * columns and three rows. The paint is built once, on the first draw, from the divider_tiny
 * dimension and the camera_color_finder color.
 */
package com.jalrevex.sun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jalrevex.sun.R;

public class ExamFinderView extends View {

    private Paint mPaint;
    private final static int FINDER_ROW_COUNT = 2;
    private final static int FINDER_COLUMN_COUNT = 2;

    public ExamFinderView(Context context) {
        super(context);
    }

    public ExamFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExamFinderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setStrokeWidth(getResources().getDimension(R.dimen.divider_tiny));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(getResources().getColor(R.color.camera_color_finder));
        }

        int width = getWidth();
        int height = getHeight();
        // Four pixels are taken off before dividing into thirds. For a width of 304 the item width
        // is 100, so the vertical lines fall at x 100 and 200 and the last band is 104 wide.
        int itemWidth = (width - 4) / (FINDER_ROW_COUNT + 1);
        int itemHeight = (height - 4) / (FINDER_COLUMN_COUNT + 1);

        for (int i = 0; i < FINDER_ROW_COUNT; i++) {
            canvas.drawLine((i + 1) * itemWidth, 0, (i + 1) * itemWidth, height, mPaint);
        }

        for (int i = 0; i < FINDER_COLUMN_COUNT; i++) {
            canvas.drawLine(0, (i + 1) * itemHeight, width, (i + 1) * itemHeight, mPaint);
        }

        super.onDraw(canvas);
    }
}
