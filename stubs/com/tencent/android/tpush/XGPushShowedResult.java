// Stand-in for Tencent XG push's XGPushShowedResult: a notification that was shown, read from the
// broadcast the push service sends.
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushShowedResult {

    private final long mMsgId;
    private final String mTitle;
    private final String mContent;
    private final String mCustomContent;
    private final int mNotificationActionType;
    private final String mActivity;

    XGPushShowedResult(Intent intent) {
        mMsgId = intent.getLongExtra(XGPushBaseReceiver.EXTRA_MSG_ID, 0);
        mTitle = intent.getStringExtra(XGPushBaseReceiver.EXTRA_TITLE);
        mContent = intent.getStringExtra(XGPushBaseReceiver.EXTRA_CONTENT);
        mCustomContent = intent.getStringExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT);
        mNotificationActionType = intent.getIntExtra(XGPushBaseReceiver.EXTRA_NOTIFICATION_ACTION_TYPE, 0);
        mActivity = intent.getStringExtra(XGPushBaseReceiver.EXTRA_ACTIVITY);
    }

    public long getMsgId() {
        return mMsgId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    /** @return the custom key-values as a JSON object string, or null */
    public String getCustomContent() {
        return mCustomContent;
    }

    /** @return what a click on the notification does (open the app, a URL, ...) */
    public int getNotificationActionType() {
        return mNotificationActionType;
    }

    /** @return the activity a click opens */
    public String getActivity() {
        return mActivity;
    }

    @Override
    public String toString() {
        return "XGPushShowedResult [msgId=" + mMsgId + ", title=" + mTitle + ", content=" + mContent
                + ", customContent=" + mCustomContent + ", activity=" + mActivity
                + ", notificationActionType=" + mNotificationActionType + "]";
    }
}
