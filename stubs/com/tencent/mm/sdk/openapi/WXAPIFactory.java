// Stand-in for the WeChat SDK's WXAPIFactory: gives an IWXAPI whose registration succeeds locally.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                // Always true here, unlike the WeChat SDK, which returns false when registration
                // fails.
                return true;
            }
        };
    }
}
