package com.jalrevex.sun.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrevex.sun.util.TimeoutUtil;

/**
 * A WebView for the app's result and detail pages.
 * <ul>
 * <li>Loads started with {@link #loadUrl(String, boolean)} or the six-argument
 * {@link #loadDataWithBaseURL(String, String, String, String, String, boolean)} with the flag set
 * are watched: when the page has not finished within {@link TimeoutUtil#getTimeoutMillise()},
 * {@link WebListener#onTimeout} is called. A main-frame load error calls {@link WebListener#onError}.</li>
 * <li>With {@link #enableStackCount(boolean)} on, the view counts the pages that finished loading
 * since the last {@link #clear()} or watched load, and hands that count ("stack size") to
 * {@link JYWebViewClient}: 0 while the first page is still loading.</li>
 * <li>With {@link #enablePadding(boolean)} on, the top padding given to setPadding is not applied to
 * the view (a WebView draws its page under its padding) but to the page, as the body's CSS top
 * padding, so that the start of the page is not hidden under a header drawn over the view.</li>
 * </ul>
 */
public class JYWebView extends WebView {

    public interface WebListener {
        void onTimeout(JYWebView webView);
        void onError(JYWebView webView);
    }

    /**
     * The same listener as JYScrollView's.
     */
    public interface OnAnimScrollListener extends JYScrollView.OnAnimScrollListener {
    }

    /**
     * The page callbacks of a JYWebView, with its stack size. Set it with
     * {@link #setJYWebViewClient(JYWebViewClient)}; subclasses override the JYWebView forms.
     */
    public static class JYWebViewClient extends WebViewClient {

        /**
         * Called when a page finished loading.
         *
         * @param stackSize how many pages had finished before this one (0 for the first)
         * @param timeout   true when this load timed out or failed; the WebListener was told already
         */
        public void onPageFinished(JYWebView view, String url, int stackSize, boolean timeout) {
        }

        /**
         * Called before the page navigates to url.
         *
         * @param stackSize how many pages have finished loading; 0 means the first page is still
         *                  loading (e.g. a redirect)
         * @return true when the app handles the url and the view must not load it
         */
        public boolean shouldOverrideUrlLoading(JYWebView view, String url, int stackSize) {
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (view instanceof JYWebView) {
                JYWebView v = (JYWebView) view;
                // This is the count before the new page finishes, so 0 means the first page is
                // still loading.
                return shouldOverrideUrlLoading(v, url, v.getStackSize());
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (view instanceof JYWebView) {
                ((JYWebView) view).mFailed = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (view instanceof JYWebView) {
                JYWebView v = (JYWebView) view;
                v.cancelTimeout();
                // A new document has a fresh body without the style, so the padding is applied
                // again after each page.
                v.applyPagePadding();
                // Read before the increment, so the first page reports 0.
                int stackSize = v.getStackSize();
                if (v.mStackCountEnabled) {
                    v.mStackCount++;
                }
                // Reports timeout as true when a timeout or error happened during this load.
                onPageFinished(v, url, stackSize, v.mFailed);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (view instanceof JYWebView) {
                JYWebView v = (JYWebView) view;
                // Cancelled so that the WebListener is not told of both an error and a timeout for
                // one load.
                v.cancelTimeout();
                v.mFailed = true;
                if (v.mWebListener != null) {
                    v.mWebListener.onError(v);
                }
            }
        }
    }

    /**
     * The chrome client to give {@link #setJYWebChromeClient}. It is the widget's
     * {@link com.jalrevex.sun.widget.JYWebChromeClient} under the name the callers use.
     */
    public static class JYWebChromeClient extends com.jalrevex.sun.widget.JYWebChromeClient {
    }

    /**
     * Bound to the main looper, so the timeout callback always runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // The load is not stopped; the flag only makes the coming onPageFinished report
            // timeout as true.
            mFailed = true;
            if (mWebListener != null) {
                mWebListener.onTimeout(JYWebView.this);
            }
        }
    };
    private final JYScrollView.AnimScrollState mAnimScroll = new JYScrollView.AnimScrollState();

    private WebListener mWebListener;
    private boolean mStackCountEnabled;
    private int mStackCount;
    private boolean mFailed;
    private boolean mPaddingEnabled;
    private int mPagePaddingTop;

    public JYWebView(Context context) {
        super(context);
        init();
    }

    public JYWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JYWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Without a client of ours no page end is seen and every watched load would time out.
        setWebViewClient(new JYWebViewClient());
    }

    public JYWebView enableStackCount(boolean enabled) {
        mStackCountEnabled = enabled;
        return this;
    }

    public JYWebView enablePadding(boolean enabled) {
        mPaddingEnabled = enabled;
        return this;
    }

    public JYWebView setWebListener(WebListener listener) {
        mWebListener = listener;
        return this;
    }

    public JYWebView setJYWebViewClient(JYWebViewClient client) {
        // Taking a JYWebViewClient keeps the timeout, padding and stack counting; a plain
        // WebViewClient passed to setWebViewClient drops them.
        setWebViewClient(client);
        return this;
    }

    public JYWebView setJYWebChromeClient(JYWebChromeClient client) {
        setWebChromeClient(client);
        return this;
    }

    public JYWebView setJavaScriptEnabled(boolean enabled) {
        getSettings().setJavaScriptEnabled(enabled);
        return this;
    }

    public JYWebView setJYOverScrollMode(int mode) {
        setOverScrollMode(mode);
        return this;
    }

    public void setAnimScrollListener(OnAnimScrollListener listener, int thresholdPx) {
        mAnimScroll.set(listener, thresholdPx);
    }

    /**
     * Loads url as a new first page; with watchTimeout, the WebListener is told if it takes too long.
     */
    public void loadUrl(String url, boolean watchTimeout) {
        startLoad(watchTimeout);
        // The state is reset before the load begins, so callbacks from the new load see a count of
        // 0 and a new timer.
        loadUrl(url);
    }

    /**
     * loadDataWithBaseURL as a new first page; with watchTimeout, as in {@link #loadUrl(String, boolean)}.
     */
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                    String historyUrl, boolean watchTimeout) {
        startLoad(watchTimeout);
        loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * Stops loading, forgets the history and the page count, and blanks the view.
     */
    public void clear() {
        cancelTimeout();
        stopLoading();
        clearHistory();
        clearView();
        mStackCount = 0;
        mFailed = false;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // While padding is enabled, left, right and bottom are dropped and the view's own padding
        // is left unchanged.
        if (mPaddingEnabled) {
            mPagePaddingTop = top;
            // Applies to the current page at once; each later page gets it again in
            // onPageFinished.
            applyPagePadding();
        } else {
            super.setPadding(left, top, right, bottom);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mAnimScroll.onScrollChanged(t, oldt,
                t + computeVerticalScrollExtent() >= computeVerticalScrollRange());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Prevents the WebListener from being told about a view that has left the window.
        cancelTimeout();
        super.onDetachedFromWindow();
    }

    int getStackSize() {
        // Always 0 while counting is disabled, even if pages have finished.
        return mStackCountEnabled ? mStackCount : 0;
    }

    private void startLoad(boolean watchTimeout) {
        // Only one timer is pending at a time, and each new load starts timing afresh.
        cancelTimeout();
        mStackCount = 0;
        mFailed = false;
        if (watchTimeout) {
            mHandler.postDelayed(mTimeoutTask, TimeoutUtil.getTimeoutMillise());
        }
    }

    private void cancelTimeout() {
        mHandler.removeCallbacks(mTimeoutTask);
    }

    private void applyPagePadding() {
        if (!mPaddingEnabled) {
            return;
        }
        // Page CSS pixels are device-independent.
        float density = getResources().getDisplayMetrics().density;
        // Converts px to CSS px: 96 px at density 2 gives 48px. The body check skips documents
        // that have no body yet.
        String js = "(function(){if(document.body){document.body.style.paddingTop='"
                + Math.round(mPagePaddingTop / density) + "px';}})();";
        // evaluateJavascript exists from KitKat on; older versions run the script as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(js, null);
        } else {
            loadUrl("javascript:" + js);
        }
    }
}
