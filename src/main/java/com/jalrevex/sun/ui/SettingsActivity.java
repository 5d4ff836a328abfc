/*
 * Runs the settings screen: sharing the app, checking for a newer version, the about page,
 * clearing cached photos, a help page and a push-notification switch. Clicks are routed through
 * onClick by view id. The version check and the cache clearing run asynchronously and report back
 * into this activity, closing a blocking progress dialog or refreshing the cache-size label. The
 * push switch forms a loop with MessageReceiver: toggling the checkbox asks the push service to
 * register or unregister, and onPushChanged later stores the outcome in preferences or flips the
 * checkbox back.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.sun.R;
import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.module.VerInfo;
import com.jalrevex.sun.push.MessageReceiver;
import com.jalrevex.sun.request.JYVolley;
import com.jalrevex.sun.ui.listeners.OnPushChangedListener;
import com.jalrevex.sun.util.FileUtils;
import com.jalrevex.sun.util.UMShareHelper;
import com.jalrevex.sun.util.UpdateManager;
import com.jalrevex.sun.util.Utils;
import com.jalrevex.sun.widget.CloudDialog;
import com.jalrevex.sun.widget.JYToast;
import com.jalrevex.sun.widget.MessageBox;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.zyt.common.content.TrackAsyncTask;

import java.io.File;

import org.json.JSONObject;

public class SettingsActivity extends SwipableActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, OnPushChangedListener {

    private Context mContext;
    private TextView mTvClearPicCache;
    private MessageBox mClearPicMsgBox;
    /**
     * Size in bytes of the uncropped photos found by computeCacheSize; zero means there is nothing
     * to clear, and onClick checks it before offering deletion.
     */
    private float mFileSize;
    /**
     * Progress dialog shown while a version check runs; it is made non-cancelable, so only the
     * request callbacks close it.
     */
    private CloudDialog mCloudPushDialog;

    private Request mUpdateVersionRequest;
    private boolean isUpdateClick;

    private CheckBox mPushCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        mContext = this;
        super.initGestures();
        super.initHeader();
        View shareApp = findView(R.id.btn_share_app);
        shareApp.setOnClickListener(this);
        View checkApp = findView(R.id.btn_check_app);
        checkApp.setOnClickListener(this);
        // 关于精优数学
        View aboutApp = findView(R.id.btn_about_app);
        aboutApp.setOnClickListener(this);
        // 清空缓存
        View clearPicCatch = findView(R.id.btn_clear_pic_catch);
        clearPicCatch.setOnClickListener(this);
        // 拍题秘籍
        mTvClearPicCache = (TextView) findViewById(R.id.tv_clear_pic_cache);
        View searchCheats = findView(R.id.btn_search_cheats);
        searchCheats.setOnClickListener(this);

        mPushCheckBox = (CheckBox) findView(R.id.checkbox_push);
        // The switch starts from the stored preference and defaults to on; the listener is
        // attached afterwards, so this initial setChecked triggers no register or unregister call.
        mPushCheckBox.setChecked(getPreferences().getBoolean("xg_push_switch", true));
        mPushCheckBox.setOnCheckedChangeListener(this);

        initUmeng();
        // Subscribes to push results; onDestroy removes the listener so the receiver stops calling
        // into a finished activity.
        MessageReceiver.addPushListener(this);
    }

    @Override
    protected void onResume() {
        // Recomputed on every resume so the label reflects files added or removed while another
        // screen was in front.
        computeCacheSize();
        super.onResume();
    }

    private void computeCacheSize() {
        File photoDirectory = FileUtils.getPhotoDirectory(this);
        mFileSize = FileUtils.getUnCropImgSize(photoDirectory);
        String strSize = "";
        if (mFileSize == 0) { // 无缓存
            strSize = "0KB";
        } else if (mFileSize < 1024 * 1024) { // 小于1M
            strSize = mFileSize / 1024 + "";
            // Keeps the decimal point plus one digit when any fractional digit exists; for
            // example, 1536 bytes gives 1.5, which stays 1.5.
            if (strSize.substring(strSize.lastIndexOf(".")).length() >= 2) {
                strSize = strSize.substring(0, strSize.lastIndexOf(".") + 2);
            }
            strSize = strSize + "KB";
        } else { // 大于1M显示 单位MB
            // From 1 MB up the same cut is applied in MB; for example, 5,000,000 bytes gives
            // 4.768... and shows as 4.7MB.
            strSize = (mFileSize / 1024) / 1024 + "";
            if (strSize.substring(strSize.lastIndexOf(".")).length() >= 2) {
                strSize = strSize.substring(0, strSize.lastIndexOf(".") + 2);
            }
            strSize = strSize + "MB";
        }
        mTvClearPicCache.setText(getResources().getString(R.string.setting_clear_pic_catch) + "(" + strSize + ")");
    }

    @Override
    protected void onDestroy() {
        MessageReceiver.removePushListener(this);
        // A version check still pending answers nothing once the screen is gone.
        if (mUpdateVersionRequest != null) {
            mUpdateVersionRequest.cancel();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share_app:
                MobclickAgent.onEvent(getActivityContext(), "menu_click", getString(R.string.setting_share_app));
                // mController is set only by initUmeng; mShareBoardShow marks the share board as
                // open so onBackPressed closes it instead of leaving the screen.
                if (mController != null) {
                    mController.openShare((Activity) getActivityContext(), mPostListener);
                    mShareBoardShow = true;
                }
                break;
            case R.id.btn_check_app:
                // 数据报表
                DailyReporter.getInstance().getDrawerReport().onVersionCheckClick();
                MobclickAgent.onEvent(getActivityContext(), "menu_click"
                        , getString(R.string.setting_new_version));
                MobclickAgent.onEvent(getActivityContext(), "sidebar_button_all"
                        , getString(R.string.setting_new_version));
                isUpdateClick = true;
                checkUpdateAction();
                break;
            case R.id.btn_about_app: // 关于精优数学
                // 数据报表
                DailyReporter.getInstance().getDrawerReport().onAboutAppClick();
                MobclickAgent.onEvent(getActivityContext(), "menu_click"
                        , getString(R.string.setting_jalrevex_math));
                MobclickAgent.onEvent(getActivityContext(), "sidebar_button_all"
                        , getString(R.string.setting_jalrevex_math));
                Intent aboutAppIntent = new Intent(getActivityContext(), AboutActivity.class);
                startActivity(aboutAppIntent);
                this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.btn_clear_pic_catch: // 清空缓存数据
                // 数据报表
                DailyReporter.getInstance().getDrawerReport().onClearCacheClick();
                MobclickAgent.onEvent(getActivityContext(), "sidebar_button_all"
                        , "清空缓存");
                // With an empty cache only a toast appears; otherwise the confirmation box is
                // built on the first click and reused on later ones.
                if (mFileSize == 0) { // 无缓存
                    JYToast.makeText(getActivityContext(), "暂无缓存", Toast.LENGTH_SHORT).show();
                } else {
                    if (mClearPicMsgBox == null) {
                        mClearPicMsgBox = new MessageBox(getActivityContext(),
                                MessageBox.ButtonStyle.CANCEL_OK, "提示", "确定要删除所有缓存?",
                                new MessageBox.OnButtonClickListener() {

                                    @Override
                                    public void positiveClicked() {
                                    }

                                    // Deletion runs on the negative button, which is labelled with
                                    // the delete string below; the positive button is labelled to
                                    // keep the files and does nothing.
                                    @Override
                                    public void negativeClicked() {
                                        // The files are removed on a background task, and the size
                                        // label is refreshed only when that task reports success.
                                        new ClearCacheTask().executeParallel();
                                        JYToast.makeText(getApplicationContext(), "已清空", Toast.LENGTH_LONG).show();
                                    }
                                });
                        mClearPicMsgBox.setPositive(R.string.remain);
                        mClearPicMsgBox.setNegative(R.string.delete);
                    }
                    mClearPicMsgBox.show();
                }
                break;
            case R.id.btn_search_cheats: // 拍题秘籍
                // 数据报表
                DailyReporter.getInstance().getDrawerReport().onSearchGuideClick();
                MobclickAgent.onEvent(getActivityContext(), "sidebar_button_all"
                        , "拍题秘籍");

                Intent intent = new Intent(getActivityContext(), BrowserActivity.class);
                String url = "http://www.app-site.example/html/app-capture-help.html?";
                intent.putExtra("url", url);
                intent.putExtra("show_title", false);
                startActivity(intent);
                this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }

    private void checkUpdateAction() {
        // Starting a new check cancels the previous one so only the latest response drives the
        // dialog.
        if (mUpdateVersionRequest != null) {
            mUpdateVersionRequest.cancel();
        }

        // A dialog that is still showing is reused, so repeated taps do not stack dialogs.
        if (mCloudPushDialog == null || !mCloudPushDialog.isShowing()) {
            mCloudPushDialog = new CloudDialog(getActivityContext(),
                    CloudDialog.ButtonStyle.PUSH_MESSAGE,
                    null, "正在检测新版本", null, null);
            mCloudPushDialog.setCancelable(false);
            mCloudPushDialog.show();
        }

        mUpdateVersionRequest = JYVolley.getInstance().appUpdateVersion(new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError e) {
                String msg = "请求新版本异常，请稍后重试";
                JYToast.makeText(getActivityContext(), msg, Toast.LENGTH_SHORT).show();
                // Clearing the field lets onDestroy skip cancelling a request that has already
                // answered.
                mUpdateVersionRequest = null;

                if (mCloudPushDialog != null)
                    mCloudPushDialog.cancel();
            }

            @Override
            public void onResponse(JSONObject response) {
                // A code of 1 marks success; any other code, including a missing one, counts as a
                // failure.
                int code = response.optInt("code");
                if (code == 1) { // 请求成功
                    VerInfo info = new VerInfo();
                    info.url = response.optString("url");
                    info.version = response.optString("version");
                    info.info = response.optString("info");

                    // Both version strings are turned into numbers by Utils.loadClientVersion and
                    // compared, so the update flow starts only when the server version is strictly
                    // greater than the installed one; an equal or older version shows the
                    // up-to-date dialog.
                    boolean isNewer = Utils.loadClientVersion(info.version) > Utils.loadClientVersion(Utils.getVersionName(SettingsActivity.this.getActivityContext()));
                    boolean hasVersion = info != null && info.version != null;

                    if (isNewer && hasVersion) {
                        new UpdateManager(SettingsActivity.this.mContext, SettingsActivity.this).checkUpdateInfo();
                    } else {
                        showNowNewVersionDialog();
                    }
                    if (mCloudPushDialog != null)
                        mCloudPushDialog.cancel();
                } else { // 请求出错，显示对应的错误消息
                    // A non-empty server message is toasted first; onErrorResponse(null) then adds
                    // the generic failure toast and closes the progress dialog, so that method
                    // must tolerate a null error.
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        JYToast.makeText(getActivityContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                    onErrorResponse(null);
                }
            }
        });
        JYVolley.getInstance().getRequestQueue().add(mUpdateVersionRequest);
    }

    private void showNowNewVersionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(R.string.current_new_version);
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private UMSocialService mController;

    private void initUmeng() {
        mController = UMShareHelper.getUMController(this,
                getResources().getString(R.string.share_box_title),
                getResources().getString(R.string.share_app_title),
                getResources().getString(R.string.share_app_text),
                "http://www.app-site.example/html/share.html?from=android", null);
    }

    private boolean mShareBoardShow;
    /**
     * Passed to openShare; any callback means the board has left the screen, so both onStart and
     * onComplete clear mShareBoardShow.
     */
    private SocializeListeners.SnsPostListener mPostListener = new SocializeListeners.SnsPostListener() {
        @Override
        public void onStart() {
            mShareBoardShow = false;
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
            mShareBoardShow = false;
            // Code 200 is reported as success; any other code shows the cancel text, with the
            // no-permission text appended for -101.
            if (eCode == 200) {
                JYToast.makeText(getActivityContext(), R.string.share_success, Toast.LENGTH_SHORT).show();
            } else {
                String eMsg = "";
                if (eCode == -101) {
                    eMsg = getResources().getString(R.string.share_no_permission);
                }
                JYToast.makeText(getActivityContext(),
                        getResources().getString(R.string.share_cancel) + eMsg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back first closes an open share board and leaves the screen only on a later press.
        if (mShareBoardShow) {
            mController.dismissShareBoard();
            mShareBoardShow = false;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A non-static inner class, so onSuccess can call computeCacheSize on this activity once the
     * files are removed in the background.
     */
    class ClearCacheTask extends TrackAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            FileUtils.clearImgcache();
            return null;
        }

        @Override
        protected void onSuccess(Void result) {
            super.onSuccess(result);
            computeCacheSize();
        }
    }

    /**
     * isChanged records that the user has touched the switch, so push results arriving before then
     * are neither saved nor toasted; isError marks the next checkbox change as the rollback made
     * by onPushChanged.
     */
    private boolean isChanged = false;
    private boolean isError = false;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        isChanged = true;
        // When onPushChanged reverts the checkbox after a failure, this method runs again with
        // isError set, skips a second register or unregister call, and then resets the flag. For
        // example, if turning push on fails, the box goes back to off and no unregister is sent.
        if (!isError) {
            if (isChecked) XGPushManager.registerPush(this);
            else XGPushManager.unregisterPush(this);
        }
        isError = false;
    }

    @Override
    public void onPushChanged(boolean isRegister, boolean success) {
        // The analytics events are sent for every push result, even when the switch was never
        // touched.
        MobclickAgent.onEvent(this, "sidebar_button_all", "消息推送");

        // 数据报表
        DailyReporter.getInstance().getDrawerReport().onPushSwitchClicks();
        if (isChanged) {
            SharedPreferences.Editor editor = getPreferences().edit();
            // Only a successful result is written to the preference; on failure the checkbox is
            // set back to its previous state, which re-enters onCheckedChanged as described there.
            isError = !success;
            String msg;
            if (isRegister) {
                if (success) {
                    editor.putBoolean("xg_push_switch", true);
                    msg = getResources().getString(R.string.open_success);
                } else {
                    msg = getResources().getString(R.string.open_failed);
                    mPushCheckBox.setChecked(false);
                }
            } else {
                if (success) {
                    editor.putBoolean("xg_push_switch", false);
                    msg = getResources().getString(R.string.close_success);
                } else {
                    msg = getResources().getString(R.string.close_failed);
                    mPushCheckBox.setChecked(true);
                }
            }
            editor.apply();
            JYToast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

}
