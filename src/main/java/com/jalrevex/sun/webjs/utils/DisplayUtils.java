package com.jalrevex.sun.webjs.utils;

import android.content.res.Resources;

public class DisplayUtils {

    /**
     * dp to pixels at the screen's density.
     */
    public static int dip2px(int dip) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel. For example, 3 dp at density 1.5 gives 4.5 +
        // 0.5, which is 5 px.
        return (int) (dip * density + 0.5f);
    }
}
