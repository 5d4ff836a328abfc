// Stand-in for the WeChat SDK's IWXAPI: only registerApp, which the invite screen calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    /**
     * Registers the app id with WeChat; returns whether it succeeded.
     */
    boolean registerApp(String appId);
}
