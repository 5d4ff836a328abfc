package com.jalrevex.sun.webjs.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.jalrevex.sun.webjs.jsbridge.BridgeWebView;

/**
 * A BridgeWebView with a thin horizontal ProgressBar along its top edge. Until the app sets a
 * WebChromeClient of its own, the bar shows the page's loading progress (0-100) and hides at 100;
 * an app that sets its own client drives the bar itself through {@link #getProgressBar()}.
 */
public class ProgressWebView extends BridgeWebView {
    private static final int BAR_HEIGHT_DP = 3;

    private ProgressBar mProgressBar;

    public ProgressWebView(Context context) {
        super(context);
        init(context);
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        // Rounds dp to whole pixels: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px, and at density
        // 2.0 gives 6.5, which truncates to 6 px.
        int height = (int) (BAR_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
        addView(mProgressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // Any later setWebChromeClient call replaces this client, and the bar then keeps its last
        // progress and visibility.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // Hides once loading completes; the next load's first progress below 100 shows the
                // bar again.
                mProgressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Children scroll with the page; keep the bar at the visible top.
        mProgressBar.setTranslationX(l);
        mProgressBar.setTranslationY(t);
    }
}
