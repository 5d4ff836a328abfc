package com.jalrevex.sun.analysis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver that sends yesterday's daily report when the alarm fires.
 */
public class DailyReportReceiver extends BroadcastReceiver {

    /**
     * Sending goes through an asynchronous request, so onReceive returns before the upload
     * finishes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        DailyReporter.sendYesterdayReport();
    }
}
