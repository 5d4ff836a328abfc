/*
 * Receives callbacks from the Tencent XG push SDK and turns them into app actions. A notification
 * shown with empty custom content is stored through NotificationService, announced by broadcast,
 * and passed to every registered message listener; a tapped notification whose custom content
 * carries a "push" address opens BrowserActivity; register and unregister results are forwarded to
 * push listeners. The listener lists are static, so they are shared by every receiver instance,
 * and screens join or leave through the static add and remove methods.
 */
package com.jalrevex.sun.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.jalrevex.sun.ui.BrowserActivity;
import com.jalrevex.sun.ui.listeners.MessageReceiverListener;
import com.jalrevex.sun.ui.listeners.OnPushChangedListener;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送通知接收类
 */
public class MessageReceiver extends XGPushBaseReceiver {

    /**
     * LOG标签
     */
    public static final String LogTag = "TPushReceiver";
    /**
     * Sent once for each notification stored by onNotifactionShowedResult.
     */
    private Intent intent = new Intent("com.jalrevex.sun.activity.UPDATE_LISTVIEW");
    
    /**
     * 信息接收监听器
     */
    private static CopyOnWriteArrayList<MessageReceiverListener> mListeners = new CopyOnWriteArrayList<MessageReceiverListener>();
    
    /**
     * Copy-on-write lists let callbacks iterate while other code adds or removes listeners,
     * without a ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<OnPushChangedListener> mPushListeners = new CopyOnWriteArrayList<OnPushChangedListener>();

    // 通知展示
    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
        if (context == null || notifiShowedRlt == null) {
            return;
        }
        
        //扩展信息为空
        if(TextUtils.isEmpty(notifiShowedRlt.getCustomContent())){
            // Only notifications without custom content reach here; those carrying custom content
            // are neither stored nor announced.
            XGNotification notific = new XGNotification();
            notific.setMsg_id(notifiShowedRlt.getMsgId());
            notific.setTitle(notifiShowedRlt.getTitle());
            notific.setContent(notifiShowedRlt.getContent());
            //消息是点击打开app还是打开浏览器
            notific.setNotificationActionType(notifiShowedRlt.getNotificationActionType());
            //打开activity或app的intent
            notific.setActivity(notifiShowedRlt.getActivity());
            // Stamps the local time at which the notification was shown, in the device's default
            // time zone.
            notific.setUpdate_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
            
            NotificationService.getInstance(context).save(notific);
            
            context.sendBroadcast(intent);
            
            for(MessageReceiverListener item : mListeners){
                item.onMessageReceiver(notific);
            }
            
        }
        
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        if (context == null) {
            return;
        }
        
        for(OnPushChangedListener item : mPushListeners){
            // First argument false marks an unregister result; the second is true only when
            // errorCode is 0.
            item.onPushChanged(false, errorCode == 0);    
        }
        
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"设置成功";
        } else {
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }
    }

    // 通知点击回调 actionType=2为该消息被清除，actionType=0为该消息被点击
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
        if (context == null || message == null) {
            return;
        }
        
        String url = "";
        String title = "";
        
        String customContent = message.getCustomContent();
        // A malformed payload is ignored, leaving url and title empty; keys that are absent or
        // JSON null also keep their empty default.
        if (customContent != null && customContent.length() != 0) {
            JSONObject obj;
            try {
                obj = new JSONObject(customContent);
                
                if (!obj.isNull("push")) {
                    url = obj.optString("push");
                }
                
                if (!obj.isNull("title")) {
                    title = obj.optString("title");
                } 
            } catch (JSONException e) {
                
            }
            
        }
        String text = "";
        if (message.getActionType() == 0L) {
            // 通知在通知栏被点击，有地址时在浏览页打开
            text = "通知被打开 :" + message;
            
            // Without a push address the tap does nothing further here; with one, the address and
            // title go to BrowserActivity as the url and back_text extras.
            if(!TextUtils.isEmpty(url)){
                Intent intent = new Intent(context, BrowserActivity.class);
                intent.putExtra("show_title", false).putExtra("back_text", title).putExtra("url", url)
                        .putExtra("from_notification", true);
                // Required because the receiver's context is not an Activity, and starting an
                // activity from outside one without a new task fails.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else if (message.getActionType() == 2L) {
            // 通知被清除
            text = "通知被清除 :" + message;
        }
    }

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        if (context == null || message == null) {
            return;
        }
        Log.d(LogTag, "get message value:" + message.toString());
        
        for(OnPushChangedListener item : mPushListeners){
            // First argument true marks a register result; success again means errorCode is 0.
            item.onPushChanged(true, errorCode == 0);    
        }
        
    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        String text = "收到消息:" + message.toString();

        // 获取自定义key-value
        String customContent = message.getCustomContent();
        // Only the "key" entry of the custom content is read, and just logged; parse errors print
        // a stack trace.
        if (customContent != null && customContent.length() != 0) {
            JSONObject obj;
            try {
                obj = new JSONObject(customContent);
                // key为前台配置的key
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d(LogTag, "get custom value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        Log.d(LogTag, text);
    }
    
    /**
     * Null and already-present listeners are ignored, so registering twice still yields one
     * callback per event.
     */
    public static void addMessageListener(MessageReceiverListener l){
        if(l != null && !mListeners.contains(l)){
            mListeners.add(l);
        }
    }
    
    public static void removeMessageListener(MessageReceiverListener l){
        if(l != null && mListeners.contains(l)){
            mListeners.remove(l);
        }
    }
    
    /**
     * Same rules as addMessageListener, for push registration listeners.
     */
    public static void addPushListener(OnPushChangedListener l){
        if(l != null && !mPushListeners.contains(l)){
            mPushListeners.add(l);
        }
    }
    
    /**
     * A listener never removed stays reachable from the static list for the life of the process.
     */
    public static void removePushListener(OnPushChangedListener l){
        if(l != null && mPushListeners.contains(l)){
            mPushListeners.remove(l);
        }
    }
    
}
