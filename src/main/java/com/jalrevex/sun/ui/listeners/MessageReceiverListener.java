package com.jalrevex.sun.ui.listeners;

import com.jalrevex.sun.push.XGNotification;

/**
 * Hears each push notification that was shown and stored.
 */
public interface MessageReceiverListener {
    /**
     * Gets the notification as it was stored.
     */
    void onMessageReceiver(XGNotification notification);
}
