/*
 * Single-method callback that delivers a string result to its caller.
 */
package com.jalrevex.sun.webjs.jsbridge;

public interface CallBackFunction {
    public void onCallBack(String data);
}
