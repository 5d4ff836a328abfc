/*
 * Picks a network timeout from the current connection, testing Wi-Fi first and then the cellular
 * type, and setTimeout applies it by waiting on a task's result for that long.
 */
package com.jalrevex.sun.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.jalrevex.sun.JalrevexApplication;

import java.util.concurrent.TimeUnit;

public class TimeoutUtil {

    /**
     * 设置超时时间
     * 根据网络类型判断，默认2G：15s,3G,4G,wifi:9s ,
     * 
     * @param task
     *            AsyncTask
     * @param ctx
     *            Context
     * @throws Exception
     **/

    public static void setTimeout(
            AsyncTask<String, Integer, String> task, Context ctx)
            throws Exception {
        // task.get blocks the calling thread for at most the chosen time and throws
        // TimeoutException when it passes, which reaches the caller; waiting this way does not
        // cancel the task.
        long timetouMs = getTimeoutMillise();
        task.get(timetouMs, TimeUnit.MILLISECONDS);
    }

    /**
     * 获取超时时间
     * 根据网络类型判断，默认2G：15s,3G,4G,wifi:9s ,
     * @return 超时时间
     */

    public static long getTimeoutMillise() {
        // Both system services come from the application instance, so no caller context is needed.
        ConnectivityManager connManager = (ConnectivityManager) JalrevexApplication
                .getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        TelephonyManager tm = (TelephonyManager) JalrevexApplication
                .getInstance().getSystemService(
                        Context.TELEPHONY_SERVICE);
        int netType = tm.getNetworkType();

        // Wi-Fi wins: when it is connected the result is 9 s even if the cellular type is 2G.
        if (wifi.isConnected()) {
            return TIMEOUT_WIFI_MS;
        } else if (netType == TelephonyManager.NETWORK_TYPE_GPRS
                || netType == TelephonyManager.NETWORK_TYPE_EDGE
                || netType == TelephonyManager.NETWORK_TYPE_CDMA
                || netType == TelephonyManager.NETWORK_TYPE_1xRTT
                || netType == TelephonyManager.NETWORK_TYPE_IDEN ) {
            return TIMEOUT_2G_MS;
        } else {
            return TIMEOUT_34G_MS;
        }

    }

    public static final long TIMEOUT_WIFI_MS = 9 * 1000;
    public static final long TIMEOUT_34G_MS = 9 * 1000;
    public static final long TIMEOUT_2G_MS = 15 * 1000;

}
