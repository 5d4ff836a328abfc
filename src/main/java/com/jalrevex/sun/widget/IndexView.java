/*
 * A side index bar of A to Z plus '*' that turns a vertical touch into a section letter and
 * reports it. The parent supplies the letter-to-position map with setSections and registers an
 * IndexViewCallback, and letters are drawn only while that map is non-empty. A touch is mapped to
 * one of 27 equal slots between the top and bottom margins. The slot index, the list position
 * stored for that letter (or -1) and the letter are then passed to the callback.
 */
package com.jalrevex.sun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.jalrevex.sun.R;
import com.zyt.common.util.SparseArrays;

public class IndexView extends View {
    /**
     * Holds 27 slots: 'A' to 'Z' at indices 0 to 25 and '*' at 26, filled by the static block.
     */
    public static final char[] CHS = new char[27];
    private float mIndexBarMargin;
    Paint mIndexPaint;
    /**
     * Keys are letter char codes and values are list positions; a letter with no entry gives -1 in
     * filterListItem.
     */
    private SparseIntArray mSections;
    /**
     * Set by a DOWN inside the bar and cleared by UP; MOVE events count only while it is set.
     */
    private boolean mIsIndexing;

    IndexViewCallback mCallback;

    static {
        for (int i = 0; i < CHS.length - 1; i++) {
            CHS[i] = (char) ('A' + i);
        }
        CHS[26] = '*';
    }

    public IndexView(Context context) {
        super(context);
    }

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSections(SparseIntArray sections) {
        mSections = sections;
    }

    public void setCallback(IndexViewCallback callback) {
        mCallback = callback;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // The paint and the margin are loaded from resources on the first draw and then reused.
        if (mIndexPaint == null) {
            mIndexPaint = new Paint();
            mIndexPaint.setColor(getResources().getColor(R.color.choose_grade_hint));
            mIndexPaint.setAntiAlias(true);
            mIndexPaint.setTextSize(getResources().getDimension(R.dimen.index_bar_view_text_size));
            mIndexBarMargin= getResources().getDimension(R.dimen.index_bar_view_margin);
        }
        
        if(!SparseArrays.isEmpty(mSections)) {
            // For example, a height of 560 and a margin of 10 give 540/27 = 20 px per slot. With a
            // text height of 14 and an ascent of -11, paddingTop is 3 and 'A' sits on baseline 10
            // + 0 + 3 + 11 = 24, because subtracting the negative ascent moves from the top of the
            // text down to its baseline.
            float sectionHeight = (getMeasuredHeight() - 2 * mIndexBarMargin) / CHS.length;
            float paddingTop = (sectionHeight - (mIndexPaint.descent() - mIndexPaint.ascent())) / 2;
            for (int i = 0; i < CHS.length; i++) {
                String section = Character.toString(CHS[i]);
                float paddingLeft = (getMeasuredWidth() - mIndexPaint.measureText(section)) / 2;
                canvas.drawText(section, paddingLeft,
                        mIndexBarMargin + (i * sectionHeight) + paddingTop - mIndexPaint.ascent(), mIndexPaint);
            }
        }
        
        super.onDraw(canvas);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (contains(event.getX(), event.getY())) {
                mIsIndexing = true;
                filterListItem(event.getY());
                consumed = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mIsIndexing && contains(event.getX(), event.getY())) {
                filterListItem(event.getY());
                consumed = true;
            }
            break;
        case MotionEvent.ACTION_UP:
            mIsIndexing = false;
            break;
        }

        // Returns true when the bar used the event; otherwise the result of the standard View
        // handling is returned.
        if (consumed || super.onTouchEvent(event)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares event coordinates with getLeft and getTop, the view's position in its parent: the
     * parent list (PinnedHeaderListView) passes its own touches on, in its own coordinates.
     */
    boolean contains(float x, float y) {
        return (x >= this.getLeft() && y >= this.getTop() && y <= this.getTop() + this.getMeasuredHeight());
    }

    /**
     * Uses the same slot height as onDraw. For example, top 100, margin 10, slot 20 and y 155 give
     * (155 - 100 - 10) / 20 = 2.25, which truncates to slot 2, the letter 'C'. Slots outside 0..26
     * are ignored, and the callback is called without a null check, so setCallback must come
     * before touches on a non-empty map.
     */
    void filterListItem(float sideIndexY) {
        if(!SparseArrays.isEmpty(mSections)) {
            int itemPosition = (int) ((sideIndexY - getTop() - mIndexBarMargin) / ((getMeasuredHeight() - 2 * mIndexBarMargin) / CHS.length));
            if (itemPosition >= 0 && itemPosition < CHS.length) {
                char sectionLetter = CHS[itemPosition];
                int position = mSections.get(sectionLetter, -1);
                mCallback.onFilter(itemPosition, position, sectionLetter);
            }
        }
    }
    
    /**
     * onFilter gets the slot index, the mapped list position or -1, and the letter.
     */
    public interface IndexViewCallback {
        public void onFilter(int itemPosition, int position, char sectionLetter);
    }

}
