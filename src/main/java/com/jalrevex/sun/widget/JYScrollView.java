package com.jalrevex.sun.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener when a header over it should hide or show: scrolling down
 * past the threshold hides it, any scroll back up shows it again.
 */
public class JYScrollView extends ScrollView {

    public interface OnAnimScrollListener {
        void onAnimScrollHidden();
        void onAnimScrollShown();
        void onScrollToTop();
        void onScrollToBottom();
    }

    private final AnimScrollState mAnimScroll = new AnimScrollState();

    public JYScrollView(Context context) {
        super(context);
    }

    public JYScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JYScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param thresholdPx how far the content must be scrolled down before the listener is told to
     *                    hide (usually the height of what it hides)
     */
    public void setAnimScrollListener(OnAnimScrollListener listener, int thresholdPx) {
        mAnimScroll.set(listener, thresholdPx);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // atBottom is true when the scroll offset plus the visible height reaches the full content
        // height.
        mAnimScroll.onScrollChanged(t, oldt,
                t + computeVerticalScrollExtent() >= computeVerticalScrollRange());
    }

    /**
     * The hide/show bookkeeping, shared with JYWebView.
     */
    static class AnimScrollState {
        private OnAnimScrollListener mListener;
        private int mThreshold;
        private boolean mHidden;

        void set(OnAnimScrollListener listener, int thresholdPx) {
            mListener = listener;
            mThreshold = thresholdPx;
        }

        void onScrollChanged(int t, int oldt, boolean atBottom) {
            // Does nothing without a listener, or when the event has no vertical movement.
            if (mListener == null || t == oldt) {
                return;
            }
            // Hides only once per downward run past the threshold; more scrolling down does not
            // repeat the callback.
            if (t > oldt && t > mThreshold && !mHidden) {
                mHidden = true;
                mListener.onAnimScrollHidden();
            } else if (t < oldt && mHidden) {
                mHidden = false;
                mListener.onAnimScrollShown();
            }
            // These fire on every moving event that lands at the top, or that moves down at the
            // bottom, not only once.
            if (t <= 0) {
                mListener.onScrollToTop();
            } else if (t > oldt && atBottom) {
                mListener.onScrollToBottom();
            }
        }
    }
}
