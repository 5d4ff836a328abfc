/*
 * Volley retry policy whose timeout, unless given explicitly, comes from TimeoutUtil instead of a
 * fixed constant.
 */
package com.jalrevex.sun.request;

import com.android.volley.DefaultRetryPolicy;
import com.jalrevex.sun.util.TimeoutUtil;

/**
 * 默认重试策略
 */
public class JYRetryPolicy extends DefaultRetryPolicy {

    /** 默认超时时间 */
    public static final int JY_DEFAULT_TIMEOUT_MS = 2500;

    /** 默认重试次数 */
    public static final int JY_DEFAULT_MAX_RETRIES = 1;

    /**
     * DefaultRetryPolicy grows the timeout by current × multiplier per retry, so 1.0 doubles it:
     * 2500 ms becomes 5000 ms on the retry.
     */
    public static final float JY_DEFAULT_BACKOFF_MULT = 1.0f;

    public JYRetryPolicy() {
        // The value from TimeoutUtil is cast to int; JY_DEFAULT_TIMEOUT_MS is not used by this
        // constructor.
        this((int) TimeoutUtil.getTimeoutMillise(), JY_DEFAULT_MAX_RETRIES, JY_DEFAULT_BACKOFF_MULT);
    }

    /**
     * Passing 0 gives one attempt and no retry, as checkUpdateRequest does.
     */
    public JYRetryPolicy(int maxRetryCount){
        this((int) TimeoutUtil.getTimeoutMillise(), maxRetryCount, JY_DEFAULT_BACKOFF_MULT);
    }

    public JYRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }

}
