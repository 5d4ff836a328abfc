package com.jalrevex.sun.callback;

/**
 * H5页面回调接口
 */
public interface IH5Callback {
    /**
     * Variant without prompt text; loginCallback is the value handed over by the H5 page.
     */
    void zuoYeTongAppLogin(String loginCallback);

    void zuoYeTongAppLogin(String loginCallback, String promptText);

}
