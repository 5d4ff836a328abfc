// Stand-in for Tencent XG push's XGPushManager. There is no push server: registration always succeeds
// with a device token kept on the device, and, as the push service does, each register or unregister
// result is also sent as a broadcast (ACTION_FEEDBACK) to this app, whose manifest declares the receiver.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {

    private static final String PREFS = "xg_push";
    private static final String KEY_TOKEN = "token";

    /**
     * Registers this device; the callback hears onSuccess(token, 0) on the main thread.
     */
    public static void registerPush(Context context, final XGIOperateCallback callback) {
        Context app = context.getApplicationContext();
        final String token = getToken(app);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(token, 0);
                }
            });
        }
        sendFeedback(app, new Intent(XGPushBaseReceiver.ACTION_FEEDBACK)
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_REGISTER)
                .putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0)
                .putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token));
    }

    public static void registerPush(Context context) {
        registerPush(context, null);
    }

    public static void unregisterPush(Context context) {
        sendFeedback(context.getApplicationContext(), new Intent(XGPushBaseReceiver.ACTION_FEEDBACK)
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_UNREGISTER)
                .putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0));
    }

    /** The device token, made once and kept. */
    private static synchronized String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    /**
     * Sends the intent to this app only, so it reaches the receivers its manifest declares for the action.
     */
    private static void sendFeedback(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
