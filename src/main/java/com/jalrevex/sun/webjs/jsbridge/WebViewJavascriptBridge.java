/*
 * A JavaScript bridge that sends data, optionally with a response callback.
 */
package com.jalrevex.sun.webjs.jsbridge;

public interface WebViewJavascriptBridge {

    public void send(String data);

    public void send(String data, CallBackFunction responseCallback);
}
