/*
 * Plugs into a WebView as its chrome client; the console-message hook defers to the base
 * behaviour, and the flag is exposed as a public constant.
 */
package com.jalrevex.sun.widget;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class JYWebChromeClient extends WebChromeClient {
    public static final String TAG = "JYWebChromeClient";
    public static final boolean ENABLE_CONSOLE_LOG = false;

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return super.onConsoleMessage(consoleMessage);
    }
}
