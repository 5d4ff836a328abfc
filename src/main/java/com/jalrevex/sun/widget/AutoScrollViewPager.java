package com.jalrevex.sun.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that, once started, moves to the next page every interval, from the last page back
 * to the first.
 */
public class AutoScrollViewPager extends ViewPager {

    private long mInterval = 4000;

    private final Runnable mScrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            // With 0 or 1 pages nothing moves, but the task still reposts, so pages added later
            // start moving without a restart.
            if (count > 1) {
                setCurrentItem((getCurrentItem() + 1) % count, true);
            }
            // Reposts itself until removed, so a new setInterval applies from the next reschedule.
            postDelayed(this, mInterval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long intervalMs) {
        mInterval = intervalMs;
    }

    /**
     * (Re)starts scrolling: the first move comes after delayMs, the next ones every interval.
     */
    public void startAutoScroll(int delayMs) {
        // Removing first keeps a single chain of posts, so calling this twice does not double the
        // pace.
        removeCallbacks(mScrollTask);
        postDelayed(mScrollTask, delayMs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Scrolling does not resume on reattach until startAutoScroll is called again.
        removeCallbacks(mScrollTask);
        super.onDetachedFromWindow();
    }
}
