// Stand-in for the app maker's own Volley build (a Volley fork no registry serves):
// per-request timeout and retry count.
package com.android.volley;

public class DefaultRetryPolicy {

    final int initialTimeoutMs;

    final int maxNumRetries;

    /** Each retry waits this much longer than the one before, as a fraction of the last timeout. */
    final float backoffMultiplier;

    public DefaultRetryPolicy() {
        this(2500, 1, 1f);
    }

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        this.initialTimeoutMs = initialTimeoutMs;
        this.maxNumRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }
}
