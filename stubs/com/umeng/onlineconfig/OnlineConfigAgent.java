// Stand-in for Umeng online config: there is no remote config here, so it holds no values and no update
// ever arrives.
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {

    private static final OnlineConfigAgent sInstance = new OnlineConfigAgent();

    private UmengOnlineConfigureListener mListener;

    public static OnlineConfigAgent getInstance() {
        return sInstance;
    }

    public void setDebugMode(boolean debug) {
    }

    /**
     * There is no server to fetch from, so nothing changes and the listener is not called.
     */
    public void updateOnlineConfig(Context context) {
    }

    /**
     * No remote values exist, so every key gives "".
     */
    public String getConfigParams(Context context, String key) {
        return "";
    }

    public void setOnlineConfigListener(UmengOnlineConfigureListener listener) {
        mListener = listener;
    }

    public void removeOnlineConfigListener() {
        mListener = null;
    }
}
