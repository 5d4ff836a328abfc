package com.jalrevex.sun.util;

import android.app.Activity;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

public class UMShareHelper {

    /**
     * A share service holding one piece of content: a title, a text, the link it opens and an
     * image url (null for no image). boardTitle names the share board.
     */
    public static UMSocialService getUMController(Activity activity, String boardTitle, String title,
            String content, String targetUrl, String imageUrl) {
        UMSocialService controller = UMServiceFactory.getUMSocialService(boardTitle);
        // Every call sets all four share fields on the service the factory gives for boardTitle,
        // even when a value is null.
        controller.setShareTitle(title);
        controller.setShareContent(content);
        controller.setTargetUrl(targetUrl);
        controller.setShareImage(imageUrl);
        return controller;
    }
}
