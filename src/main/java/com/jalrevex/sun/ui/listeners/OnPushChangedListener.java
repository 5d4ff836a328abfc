package com.jalrevex.sun.ui.listeners;

/**
 * Hears the outcome of a push register (isRegister true) or unregister (false) request.
 */
public interface OnPushChangedListener {
    /**
     * success tells whether the request named by isRegister worked.
     */
    void onPushChanged(boolean isRegister, boolean success);
}
