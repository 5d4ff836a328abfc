package com.jalrevex.sun.callback;

/**
 * H5页面回调接口
 */
public interface IH5Callback {
    /**
     * Variant without nickname; mobileNo is the mobile number handed over by the H5 page.
     */
    void zuoYeTongAppLogin(String mobileNo);

    void zuoYeTongAppLogin(String mobileNo, String nickName);

}
