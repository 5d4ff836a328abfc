// Stand-in for Umeng social's UMServiceFactory. There is no real share target here: every share is
// reported to its listener as done (code 200), on the main thread, and written to the log when
// com.umeng.socialize.utils.Log.LOG is on.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.utils.Log;

public class UMServiceFactory {

    /**
     * @param descriptor names the share (for example the share board's title)
     */
    public static UMSocialService getUMSocialService(String descriptor) {
        return new Service(descriptor);
    }

    private static class Service implements UMSocialService {

        private static final String TAG = "UMSocialService";

        private final String mDescriptor;
        private final SocializeEntity mEntity;
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        private String mTitle;
        private String mText;
        private String mTargetUrl;
        private String mImageUrl;

        Service(String descriptor) {
            mDescriptor = descriptor;
            mEntity = new SocializeEntity(descriptor);
        }

        @Override
        public void setShareTitle(String title) {
            mTitle = title;
        }

        @Override
        public void setShareContent(String text) {
            mText = text;
        }

        @Override
        public void setTargetUrl(String url) {
            mTargetUrl = url;
        }

        @Override
        public void setShareImage(String imageUrl) {
            mImageUrl = imageUrl;
        }

        @Override
        public void openShare(Activity activity, boolean forceLogin) {
            // Umeng's SDK shows a share board here for the user to pick a platform; this stub
            // shows nothing on screen and only logs the content.
            log("board", null);
        }

        @Override
        public void openShare(Activity activity, SnsPostListener listener) {
            // No board is shown, so no platform is chosen.
            share(null, listener);
        }

        @Override
        public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
            share(platform, listener);
        }

        @Override
        public void dismissShareBoard() {
        }

        private void share(final SHARE_MEDIA platform, final SnsPostListener listener) {
            log("share", platform);
            if (listener == null) {
                return;
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart();
                    listener.onComplete(platform, 200, mEntity);
                }
            });
        }

        private void log(String what, SHARE_MEDIA platform) {
            if (Log.LOG) {
                android.util.Log.d(TAG, what + " " + mDescriptor + " to " + platform + ": title=" + mTitle
                        + ", text=" + mText + ", url=" + mTargetUrl + ", image=" + mImageUrl);
            }
        }
    }
}
