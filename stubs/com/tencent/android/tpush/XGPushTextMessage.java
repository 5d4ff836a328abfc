// Stand-in for Tencent XG push's XGPushTextMessage: a message (not a notification) pushed to the app,
// read from the broadcast the push service sends.
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushTextMessage {

    private final String mTitle;
    private final String mContent;
    private final String mCustomContent;

    XGPushTextMessage(Intent intent) {
        mTitle = intent.getStringExtra(XGPushBaseReceiver.EXTRA_TITLE);
        mContent = intent.getStringExtra(XGPushBaseReceiver.EXTRA_CONTENT);
        mCustomContent = intent.getStringExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT);
    }

    /** @return the custom key-values as a JSON object string, or null */
    public String getCustomContent() {
        return mCustomContent;
    }

    @Override
    public String toString() {
        return "XGPushTextMessage [title=" + mTitle + ", content=" + mContent + ", customContent="
                + mCustomContent + "]";
    }
}
