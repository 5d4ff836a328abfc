package com.jalrevex.sun.util;

import android.os.SystemClock;

public class ClickTimeSpanUtil {

    /**
     * When the last click that was let through happened; 0 before the first one.
     */
    private static long sLastClickTime;

    /**
     * True when a click was let through less than intervalMs ago; otherwise this click is let
     * through and its time recorded. All callers share one record.
     */
    public static synchronized boolean isFastDoubleClick(long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        // A blocked click does not move the time, so steady tapping still gets through once per
        // interval.
        if (sLastClickTime > 0 && now - sLastClickTime < intervalMs) {
            return true;
        }
        // elapsedRealtime is not moved by changes to the wall clock, so the gap stays true.
        sLastClickTime = now;
        return false;
    }
}
