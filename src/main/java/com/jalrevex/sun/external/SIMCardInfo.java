package com.jalrevex.sun.external;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads the phone number of the SIM card.
 */
public class SIMCardInfo {

    private final TelephonyManager mTelephonyManager;

    public SIMCardInfo(Context context) {
        // getSystemService can return null, and the getter checks for that.
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The number of line 1, or null when the SIM does not hold it or it may not be read.
     */
    public String getNativePhoneNumber() {
        if (mTelephonyManager == null) {
            return null;
        }
        try {
            // This throws SecurityException without the phone state permission. It can also return
            // null or an empty string.
            return mTelephonyManager.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }
}
