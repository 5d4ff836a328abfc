// Stand-in for Tencent XG push's XGIOperateCallback: the outcome of a push operation such as registration.
package com.tencent.android.tpush;

public interface XGIOperateCallback {

    /** @param data for registration, the device token */
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
