/*
 * Screen with a single follow button that opens the WeChat app if it is installed and shows a
 * toast otherwise. It registers a WeChat API client in onCreate; the click handler logs an
 * analytics event, checks for the WeChat package, and either launches its main screen or shows the
 * message.
 */
package com.jalrevex.sun.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jalrevex.sun.R;
import com.jalrevex.sun.widget.JYToast;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

public class InviteWechatActivity extends SwipableActivity implements View.OnClickListener {

    private View btnFollow;

    private IWXAPI wxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_wechat);
        super.initGestures();
        super.initHeader();
        btnFollow = findViewById(R.id.btn_follow);
        btnFollow.setOnClickListener(this);

        regToWX();
    }

    private void regToWX() {
        // Creates the WeChat API client with signature checking on and registers this app with it.
        wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxapi.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    public void onClick(View v) {
        // Analytics label; the only handled button id sets the same value as the default.
        String type = "马上关注微信";
        switch (v.getId()) {
            case R.id.btn_follow:
                type = "马上关注微信";
                break;

            default:
                break;
        }
        MobclickAgent.onEvent(this, "common_click", type);

        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws when WeChat is not installed; the catch leaves packageInfo
            // null, which leads to the toast below.
            packageInfo = getPackageManager().getPackageInfo("com.tencent.mm", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            JYToast.makeText(this, "您还没有安装微信软件", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            // Opens WeChat's launcher screen directly by explicit component, in a new task.
            intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }
}
