// Stand-in for Tencent XG push's XGPushBaseReceiver: turns the push service's broadcasts into callbacks.
// The constants below say how such a broadcast is built.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    /** Action of shown and clicked notifications and of text messages. */
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    /** Action of the results of register, unregister, set tag and delete tag. */
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

    /** int: which callback the broadcast is for, one of the TYPE_ codes. */
    public static final String EXTRA_TYPE = "type";
    /** int: 0 on success (register, unregister, set tag, delete tag). */
    public static final String EXTRA_ERROR_CODE = "errorCode";
    /** String: the device token (register). */
    public static final String EXTRA_TOKEN = "token";
    /** String: the tag (set tag, delete tag). */
    public static final String EXTRA_TAG_NAME = "tagName";
    /** long: the message id. */
    public static final String EXTRA_MSG_ID = "msgId";
    /** String. */
    public static final String EXTRA_TITLE = "title";
    /** String. */
    public static final String EXTRA_CONTENT = "content";
    /** String: the custom key-values as a JSON object string. */
    public static final String EXTRA_CUSTOM_CONTENT = "customContent";
    /** int: what a click on a shown notification does. */
    public static final String EXTRA_NOTIFICATION_ACTION_TYPE = "notificationActionType";
    /** String: the activity a click on the notification opens. */
    public static final String EXTRA_ACTIVITY = "activity";
    /** long: ACTION_TYPE_CLICKED or ACTION_TYPE_CLEARED (clicked notification). */
    public static final String EXTRA_ACTION_TYPE = "actionType";

    /** With ACTION_FEEDBACK. */
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_UNREGISTER = 2;
    public static final int TYPE_SET_TAG = 3;
    public static final int TYPE_DELETE_TAG = 4;
    /** With ACTION_PUSH_MESSAGE. */
    public static final int TYPE_NOTIFICATION_SHOWED = 5;
    public static final int TYPE_NOTIFICATION_CLICKED = 6;
    public static final int TYPE_TEXT_MESSAGE = 7;

    /** Values of EXTRA_ACTION_TYPE: the notification was clicked, or cleared from the bar. */
    public static final long ACTION_TYPE_CLICKED = 0L;
    public static final long ACTION_TYPE_CLEARED = 2L;

    @Override
    public void onReceive(Context context, Intent intent) {
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
            case TYPE_REGISTER:
                onRegisterResult(context, errorCode, new XGPushRegisterResult(intent));
                break;
            case TYPE_UNREGISTER:
                onUnregisterResult(context, errorCode);
                break;
            case TYPE_SET_TAG:
                onSetTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG_NAME));
                break;
            case TYPE_DELETE_TAG:
                onDeleteTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG_NAME));
                break;
            case TYPE_NOTIFICATION_SHOWED:
                onNotifactionShowedResult(context, new XGPushShowedResult(intent));
                break;
            case TYPE_NOTIFICATION_CLICKED:
                onNotifactionClickedResult(context, new XGPushClickedResult(intent));
                break;
            case TYPE_TEXT_MESSAGE:
                onTextMessage(context, new XGPushTextMessage(intent));
                break;
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);
}
