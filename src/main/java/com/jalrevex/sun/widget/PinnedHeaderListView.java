/*
 * Extends a list so that three views it measures, lays out and draws itself sit over the rows
 * without being its children. configureHeaderView asks the IPinnedHeader for a state for the first
 * visible position and places the header. dispatchDraw paints the header, index bar and preview
 * after the rows. dispatchTouchEvent hands gestures that begin on the index bar to the bar and
 * shows the preview while they last. Each extra view is optional and is skipped while null.
 */
package com.jalrevex.sun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with three views drawn over it (none of them is a child of the list):
 * <ul>
 * <li>a pinned section header at the top, kept up to date by {@link #configureHeaderView(int)}
 * (call it from the scroll listener) through the {@link IPinnedHeader};</li>
 * <li>an {@link IndexView} along the right edge, which gets the touches that start on it (in the
 * list's coordinates, as IndexView expects);</li>
 * <li>a preview view in the middle, shown while the index bar is being touched.</li>
 * </ul>
 */
public class PinnedHeaderListView extends ListView {

    private IPinnedHeader mPinnedHeader;
    private View mHeaderView;
    /**
     * Set by configureHeaderView; dispatchDraw paints the header only while this is true.
     */
    private boolean mHeaderVisible;
    private IndexView mIndexBarView;
    private boolean mIndexBarVisible = true;
    /**
     * True from an ACTION_DOWN on the index bar until that gesture ends; it routes touches to the
     * bar and shows the preview.
     */
    private boolean mIndexing;
    private TextView mPreviewView;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        // The header draws above the list's own edge fading.
        setFadingEdgeLength(0);
        requestLayout();
    }

    public void setPinnedHeader(IPinnedHeader pinnedHeader) {
        mPinnedHeader = pinnedHeader;
    }

    public void setIndexBarView(IndexView indexBarView) {
        mIndexBarView = indexBarView;
        requestLayout();
    }

    public void setPreviewView(TextView previewView) {
        mPreviewView = previewView;
        requestLayout();
    }

    public void setIndexBarVisibility(boolean visible) {
        mIndexBarVisible = visible;
        if (!visible) {
            // Hiding the bar ends any gesture on it, so the preview stops showing.
            mIndexing = false;
        }
        invalidate();
    }

    /**
     * Shows, hides or pushes up the pinned header for the given first visible position.
     */
    public void configureHeaderView(int position) {
        // There is nothing to place until both the header view and its state source are set.
        if (mHeaderView == null || mPinnedHeader == null) {
            return;
        }
        switch (mPinnedHeader.getPinnedHeaderState(position)) {
            case IPinnedHeader.PINNED_HEADER_GONE:
                mHeaderVisible = false;
                break;
            case IPinnedHeader.PINNED_HEADER_VISIBLE:
                mPinnedHeader.configurePinnedHeader(mHeaderView, position);
                layoutHeader(0);
                mHeaderVisible = true;
                break;
            case IPinnedHeader.PINNED_HEADER_PUSHED_UP:
                // When the first row's bottom is above the header's bottom, the header moves up by
                // the difference; for example, a row bottom at 30 with a 50px header puts the
                // header's top at -20.
                View first = getChildAt(0);
                int headerHeight = mHeaderView.getMeasuredHeight();
                int y = 0;
                if (first != null && first.getBottom() < headerHeight) {
                    y = first.getBottom() - headerHeight;
                }
                mPinnedHeader.configurePinnedHeader(mHeaderView, position);
                layoutHeader(y);
                mHeaderVisible = true;
                break;
        }
        invalidate();
    }

    private void layoutHeader(int top) {
        mHeaderView.layout(0, top, mHeaderView.getMeasuredWidth(),
                top + mHeaderView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The extra views are measured with the list's own specs, so their measured sizes are
        // ready for onLayout and layoutHeader.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
        }
        if (mIndexBarView != null) {
            measureChild(mIndexBarView, widthMeasureSpec, heightMeasureSpec);
        }
        if (mPreviewView != null) {
            measureChild(mPreviewView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int width = r - l;
        int height = b - t;
        if (mHeaderView != null) {
            // Keeps the header's current top, so a layout pass does not undo a push-up set by
            // configureHeaderView.
            layoutHeader(mHeaderView.getTop());
        }
        if (mIndexBarView != null) {
            int w = mIndexBarView.getMeasuredWidth();
            // The index bar sits against the right edge from the top, at its measured width and
            // height.
            mIndexBarView.layout(width - w, 0, width, mIndexBarView.getMeasuredHeight());
        }
        if (mPreviewView != null) {
            int w = mPreviewView.getMeasuredWidth();
            int h = mPreviewView.getMeasuredHeight();
            // Centres the preview: in a 400x600 list, a 100x100 preview spans 150 to 250 across
            // and 250 to 350 down.
            mPreviewView.layout((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderView != null && mHeaderVisible) {
            drawOver(canvas, mHeaderView);
        }
        if (mIndexBarView != null && mIndexBarVisible) {
            drawOver(canvas, mIndexBarView);
        }
        if (mPreviewView != null && mIndexing) {
            drawOver(canvas, mPreviewView);
        }
    }

    private void drawOver(Canvas canvas, View view) {
        // These views are not children, so they are drawn by hand: the canvas moves to each view's
        // laid-out position and is restored afterwards.
        int save = canvas.save();
        canvas.translate(view.getLeft(), view.getTop());
        view.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mIndexBarView != null && mIndexBarVisible) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Only the down event decides: it is on the bar when it is right of the bar's left
                // edge and within the bar's vertical span.
                mIndexing = ev.getX() >= mIndexBarView.getLeft()
                        && ev.getY() >= mIndexBarView.getTop()
                        && ev.getY() <= mIndexBarView.getBottom();
            }
            if (mIndexing) {
                // The event keeps list coordinates; returning true keeps the whole gesture from
                // the list, so the list neither scrolls nor clicks during it.
                mIndexBarView.onTouchEvent(ev);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mIndexing = false;
                }
                invalidate();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
