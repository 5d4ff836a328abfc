package com.jalrevex.sun.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {

    /**
     * Pixels for a length in dp, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds a positive length to the nearest pixel: 3 dp at
        // density 1.5 is 4.5, giving 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The metrics of the display the activity is shown on.
     */
    public static DisplayMetrics getDisplayMatrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }
}
