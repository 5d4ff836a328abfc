// Stand-in for Tencent XG push's XGPushClickedResult: a notification that was clicked or cleared, read
// from the broadcast the push service sends.
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushClickedResult {

    private final long mMsgId;
    private final String mTitle;
    private final String mContent;
    private final String mCustomContent;
    private final long mActionType;
    private final String mActivity;

    XGPushClickedResult(Intent intent) {
        mMsgId = intent.getLongExtra(XGPushBaseReceiver.EXTRA_MSG_ID, 0);
        mTitle = intent.getStringExtra(XGPushBaseReceiver.EXTRA_TITLE);
        mContent = intent.getStringExtra(XGPushBaseReceiver.EXTRA_CONTENT);
        mCustomContent = intent.getStringExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT);
        mActionType = intent.getLongExtra(XGPushBaseReceiver.EXTRA_ACTION_TYPE,
                XGPushBaseReceiver.ACTION_TYPE_CLICKED);
        mActivity = intent.getStringExtra(XGPushBaseReceiver.EXTRA_ACTIVITY);
    }

    /** @return the custom key-values as a JSON object string, or null */
    public String getCustomContent() {
        return mCustomContent;
    }

    /**
     * @return XGPushBaseReceiver.ACTION_TYPE_CLICKED (0) or ACTION_TYPE_CLEARED (2)
     */
    public long getActionType() {
        return mActionType;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [msgId=" + mMsgId + ", title=" + mTitle + ", content=" + mContent
                + ", customContent=" + mCustomContent + ", activity=" + mActivity
                + ", actionType=" + mActionType + "]";
    }
}
