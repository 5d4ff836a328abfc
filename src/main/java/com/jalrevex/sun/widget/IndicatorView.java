/*
 * Draws a one-line caption followed by a filled triangle, the two centred together in the padded
 * content area. The constructor reads size, colour and text from XML and derives the triangle's
 * dimensions from the text size. onMeasure sizes the view from the same metrics, and onDraw picks
 * the text colour from the current drawable state, so a state change must lead to a redraw for the
 * checked colour to appear.
 */
package com.jalrevex.sun.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A filter tab: a caption with a small triangle after it that points down, or up while the
 * tab's panel is open ({@link #toggleIndicator(boolean)}). The checked state is part of the
 * drawable state, so a selector background or text colour can show it.
 * <p>
 * From XML it reads the framework attributes android:text, android:textColor (a colour or a
 * colour state list) and android:textSize.
 */
public class IndicatorView extends View {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    // obtainStyledAttributes needs the ids in ascending order.
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor,
            android.R.attr.text};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mArrow = new Path();
    private ColorStateList mTextColor;
    private String mText = "";
    private boolean mChecked;
    private boolean mIndicatorUp;
    private float mArrowWidth;
    private float mArrowHeight;
    private float mArrowGap;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The default size is 14sp in pixels, used when the XML gives no textSize.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics());
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0);
        // The indices follow the order in ATTRS: 0 is textSize, 1 is textColor and 2 is text.
        textSize = a.getDimension(0, textSize);
        mTextColor = a.getColorStateList(1);
        CharSequence text = a.getText(2);
        a.recycle();
        if (mTextColor == null) {
            mTextColor = ColorStateList.valueOf(Color.DKGRAY);
        }
        if (text != null) {
            mText = text.toString();
        }
        mPaint.setTextSize(textSize);
        // The triangle scales with the text: at a 28px text size it is 14px wide and 7px tall, and
        // it sits 9.33px after the caption.
        mArrowWidth = textSize / 2;
        mArrowHeight = textSize / 4;
        mArrowGap = textSize / 3;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        // Null becomes an empty caption, so measureText and drawText never get null; new text can
        // change the width, hence requestLayout.
        mText = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    /**
     * Points the triangle up (true) or down (false).
     */
    public void toggleIndicator(boolean up) {
        mIndicatorUp = up;
        invalidate();
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one slot for state_checked, which mergeDrawableStates appends while checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws because onDraw reads the text colour from the drawable state, which has just
        // changed.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // The width is caption plus gap plus triangle plus horizontal padding, rounded up; the
        // height is the font's ascent-to-descent span plus vertical padding.
        int w = (int) Math.ceil(mPaint.measureText(mText) + mArrowGap + mArrowWidth)
                + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(mTextColor.getColorForState(getDrawableState(), mTextColor.getDefaultColor()));
        float textWidth = mPaint.measureText(mText);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int contentWidth = getWidth() - left - getPaddingRight();
        int contentHeight = getHeight() - top - getPaddingBottom();
        // Centres caption and triangle as one block: with 200px of content and a 100+9+14 block, x
        // starts 38.5px in.
        float x = left + (contentWidth - (textWidth + mArrowGap + mArrowWidth)) / 2;
        float centerY = top + contentHeight / 2f;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Offsets the baseline so that the text's vertical middle, halfway between ascent and
        // descent, lands on centerY.
        canvas.drawText(mText, x, centerY - (fm.ascent + fm.descent) / 2, mPaint);

        float ax = x + textWidth + mArrowGap;
        // The triangle spans mArrowHeight centred on centerY; the tip is above the base when
        // pointing up and below it when pointing down.
        float tipY = mIndicatorUp ? centerY - mArrowHeight / 2 : centerY + mArrowHeight / 2;
        float baseY = mIndicatorUp ? centerY + mArrowHeight / 2 : centerY - mArrowHeight / 2;
        mArrow.reset();
        mArrow.moveTo(ax, baseY);
        mArrow.lineTo(ax + mArrowWidth, baseY);
        mArrow.lineTo(ax + mArrowWidth / 2, tipY);
        mArrow.close();
        canvas.drawPath(mArrow, mPaint);
    }
}
