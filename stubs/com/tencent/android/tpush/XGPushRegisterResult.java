// Stand-in for Tencent XG push's XGPushRegisterResult: the result of a registration, read from the
// broadcast the push service sends.
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushRegisterResult {

    private final String mToken;

    XGPushRegisterResult(Intent intent) {
        mToken = intent.getStringExtra(XGPushBaseReceiver.EXTRA_TOKEN);
    }

    @Override
    public String toString() {
        return "XGPushRegisterResult [token=" + mToken + "]";
    }
}
