// Stand-in for the app maker's own Volley build (a Volley fork no registry serves):
// a request sent by RequestQueue, with the fork's setInMemory/setCustomCache/setCustomExpiresTimeMs.
package com.android.volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public abstract class Request<T> {

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private final int mMethod;

    private final String mUrl;

    private final Response.ErrorListener mErrorListener;

    private DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy();

    private boolean mShouldCache = true;

    private boolean mInMemory;

    private boolean mCustomCache;

    private long mCustomExpiresTimeMs;

    // Set on the main thread, read by the network thread.
    private volatile boolean mCanceled;

    public Request(int method, String url, Response.ErrorListener listener) {
        mMethod = method;
        mUrl = url;
        mErrorListener = listener;
    }

    public String getUrl() {
        return mUrl;
    }

    int getMethod() {
        return mMethod;
    }

    /** Form fields sent as the POST body; null sends none. */
    protected Map<String, String> getParams() throws AuthFailureError {
        return null;
    }

    protected String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** The request body, or null for none. */
    protected byte[] getBody() throws AuthFailureError {
        Map<String, String> params = getParams();
        if (params == null) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return body.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only stored in this stub, which never reads it; Volley skips its disk cache when this is
     * false.
     */
    public Request<?> setShouldCache(boolean shouldCache) {
        mShouldCache = shouldCache;
        return this;
    }

    public Request<?> setInMemory(boolean inMemory) {
        mInMemory = inMemory;
        return this;
    }

    /** With setCustomExpiresTimeMs, keeps a successful response and serves it again until it expires. */
    public Request<?> setCustomCache(boolean customCache) {
        mCustomCache = customCache;
        return this;
    }

    /** How long a response kept by setCustomCache(true) is served, in ms from its arrival. */
    public Request<?> setCustomExpiresTimeMs(long expiresTimeMs) {
        mCustomExpiresTimeMs = expiresTimeMs;
        return this;
    }

    /** The time a response kept now stays valid, or 0 if it is not kept. */
    long getCustomCacheTtlMs() {
        return mCustomCache ? mCustomExpiresTimeMs : 0;
    }

    public Request<?> setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
        return this;
    }

    DefaultRetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    /** No response or error is delivered after this. Call it on the main thread. */
    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /** Runs on a network thread. */
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /** Runs on the main thread. */
    protected abstract void deliverResponse(T response);

    void deliverError(VolleyError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }
}
