// Stand-in for Umeng analytics' AnalyticsConfig: only getLocation(), whose result the app ignores.
package com.umeng.analytics;

public class AnalyticsConfig {

    /**
     * Latitude and longitude; no location is known here, so both are 0.
     */
    public static double[] getLocation() {
        return new double[]{0, 0};
    }
}
