// Stand-in for Umeng social's SocializeListeners: the share listener the app implements.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

    public interface SnsPostListener {

        void onStart();

        /**
         * @param code 200 on success; -101 means no permission; anything else is a failure or cancel
         */
        void onComplete(SHARE_MEDIA platform, int code, SocializeEntity entity);
    }
}
