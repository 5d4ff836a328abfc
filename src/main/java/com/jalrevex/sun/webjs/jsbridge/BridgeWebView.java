package com.jalrevex.sun.webjs.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebView with a JavaScript bridge between the page and the app's {@link BridgeHandler}s.
 * JavaScript must be enabled. The view adds a JavaScript object named {@value #JS_OBJECT}. All
 * values are strings.
 *
 * <pre>
 * // Page to app: call the handler registered under a name. The app's answer arrives as
 * //   window.onJYBridgeResponse(callbackId, answer)
 * // Pass "" as callbackId when no answer is wanted. A name with no handler goes to the default
 * // handler (setDefaultHandler); without one, nothing happens.
 * JYBridge.callHandler("getUserInfo", "", "cb1");
 * window.onJYBridgeResponse = function (callbackId, answer) { ... };
 *
 * // App to page: send(data) and send(data, callback) call
 * //   window.onJYBridgeMessage(data, callbackId)
 * // callbackId is null when the app wants no answer; otherwise the page answers with
 * //   JYBridge.respond(callbackId, answer)
 * window.onJYBridgeMessage = function (data, callbackId) {
 *     if (callbackId) JYBridge.respond(callbackId, "got " + data);
 * };
 * // Then tell the app the page can take messages. What was sent before (since this page
 * // started loading, or before the first page) is delivered now, in order.
 * JYBridge.ready();
 * </pre>
 *
 * The page callbacks reach the {@link IWebViewCallback} whatever WebViewClient is set: the
 * view wraps it (its shouldOverrideUrlLoading, onPageStarted, onPageFinished and onReceivedError
 * are called; its other methods are not).
 */
public class BridgeWebView extends WebView implements WebViewJavascriptBridge {

    public static final String JS_OBJECT = "JYBridge";

    public interface IWebViewCallback {
        void onPageStarted();
        void onPageFinished();
        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
    }

    /**
     * All bridge state is touched only on the main thread. The page's calls are posted here from a
     * WebView thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> mHandlers = new HashMap<String, BridgeHandler>();
    private final Map<String, CallBackFunction> mResponseCallbacks =
            new HashMap<String, CallBackFunction>();
    private final List<String> mPendingScripts = new ArrayList<String>();
    private BridgeHandler mDefaultHandler;
    private IWebViewCallback mWebViewCallback;
    private boolean mPageReady;
    private int mCallbackCount;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        // The bridge cannot work without JavaScript, because both directions run scripts.
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new PageSide(), JS_OBJECT);
        // This installs the wrapping client even if the app never sets one, so the callbacks and
        // the ready reset still happen.
        setWebViewClient(null);
    }

    public void registerHandler(String name, BridgeHandler handler) {
        mHandlers.put(name, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        mDefaultHandler = handler;
    }

    public void setWebViewCallback(IWebViewCallback callback) {
        mWebViewCallback = callback;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // A null client is wrapped too. Each call replaces the previous wrapper and the client it
        // held.
        super.setWebViewClient(new CallbackClient(client));
    }

    @Override
    public void send(String data) {
        send(data, null);
    }

    @Override
    public void send(String data, CallBackFunction responseCallback) {
        String callbackId = null;
        if (responseCallback != null) {
            // Ids run "app_1", "app_2", and so on for each view. A callback stays in the map until
            // the page responds with its id.
            callbackId = "app_" + (++mCallbackCount);
            mResponseCallbacks.put(callbackId, responseCallback);
        }
        // The guard lets a page that has no onJYBridgeMessage drop the message without an error.
        String script = "window.onJYBridgeMessage&&window.onJYBridgeMessage("
                + quote(data) + "," + quote(callbackId) + ");";
        // Queued scripts keep their send order and run once the page calls ready.
        if (mPageReady) {
            runScript(script);
        } else {
            mPendingScripts.add(script);
        }
    }

    private void dispatchFromPage(String name, String data, final String callbackId) {
        // An unknown or null name falls to the default handler. If there is none, the call is
        // dropped and no answer is sent.
        BridgeHandler handler = name == null ? null : mHandlers.get(name);
        if (handler == null) {
            handler = mDefaultHandler;
        }
        if (handler == null) {
            return;
        }
        handler.handler(data, new CallBackFunction() {
            @Override
            public void onCallBack(String answer) {
                // A null or empty id means the page wants no answer, even when the handler calls
                // back.
                if (callbackId != null && callbackId.length() > 0) {
                    runScript("window.onJYBridgeResponse&&window.onJYBridgeResponse("
                            + quote(callbackId) + "," + quote(answer) + ");");
                }
            }
        });
    }

    private void runScript(String script) {
        // evaluateJavascript exists from KitKat on. Earlier versions run the script as a
        // javascript: url.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, null);
        } else {
            loadUrl("javascript:" + script);
        }
    }

    private static String quote(String s) {
        // JSONObject.quote escapes quotes, backslashes and control characters, so any text becomes
        // a valid JS string literal. null becomes the JS null.
        return s == null ? "null" : JSONObject.quote(s);
    }

    /**
     * The object the page sees as {@value #JS_OBJECT}. Its methods run on a WebView thread and
     * pass the work to the main thread.
     */
    private class PageSide {

        @JavascriptInterface
        public void callHandler(final String name, final String data, final String callbackId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchFromPage(name, data, callbackId);
                }
            });
        }

        @JavascriptInterface
        public void respond(final String callbackId, final String data) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // remove makes each callback fire at most once. An unknown or repeated id is
                    // ignored.
                    CallBackFunction function = mResponseCallbacks.remove(callbackId);
                    if (function != null) {
                        function.onCallBack(data);
                    }
                }
            });
        }

        @JavascriptInterface
        public void ready() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The flag stays true until the next onPageStarted resets it.
                    mPageReady = true;
                    for (String script : mPendingScripts) {
                        runScript(script);
                    }
                    mPendingScripts.clear();
                }
            });
        }
    }

    /**
     * Passes the page callbacks to the client set by the app (if any) and to the IWebViewCallback.
     */
    private class CallbackClient extends WebViewClient {
        private final WebViewClient mClient;

        CallbackClient(WebViewClient client) {
            mClient = client;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Without an app client, the WebView loads every url itself.
            return mClient != null && mClient.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A new page has not said it is ready for messages yet.
            mPageReady = false;
            if (mClient != null) {
                mClient.onPageStarted(view, url, favicon);
            }
            if (mWebViewCallback != null) {
                mWebViewCallback.onPageStarted();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mClient != null) {
                mClient.onPageFinished(view, url);
            }
            if (mWebViewCallback != null) {
                mWebViewCallback.onPageFinished();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            if (mClient != null) {
                mClient.onReceivedError(view, errorCode, description, failingUrl);
            }
            if (mWebViewCallback != null) {
                mWebViewCallback.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }
}
