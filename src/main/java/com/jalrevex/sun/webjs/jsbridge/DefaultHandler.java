package com.jalrevex.sun.webjs.jsbridge;

/**
 * Takes the page's calls that no registered handler takes, and answers {"ret":false}.
 */
public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            // The page receives this answer only if it passed a non-empty callbackId.
            function.onCallBack("{\"ret\":false}");
        }
    }
}
