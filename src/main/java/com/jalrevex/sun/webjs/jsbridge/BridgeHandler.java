/*
 * Receives a string payload and answers through the supplied callback.
 */
package com.jalrevex.sun.webjs.jsbridge;

public interface BridgeHandler {
    public void handler(String data, CallBackFunction function);
}
