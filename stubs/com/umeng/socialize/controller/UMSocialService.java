// Stand-in for Umeng social's UMSocialService: the share calls the app makes, plus the content setters
// util.UMShareHelper uses. Get one from UMServiceFactory.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;

public interface UMSocialService {

    void setShareTitle(String title);

    void setShareContent(String text);

    void setTargetUrl(String url);

    /** @param imageUrl the image to share, or null for none */
    void setShareImage(String imageUrl);

    /**
     * Opens the share board. No listener is given, so nobody hears of the outcome.
     */
    void openShare(Activity activity, boolean forceLogin);

    /**
     * Opens the share board; the listener hears onStart and then onComplete, on the main thread.
     */
    void openShare(Activity activity, SnsPostListener listener);

    /**
     * Shares the content to one platform; the listener (may be null) hears onStart and then onComplete,
     * on the main thread.
     */
    void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener);

    void dismissShareBoard();
}
