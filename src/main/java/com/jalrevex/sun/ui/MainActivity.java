/*
 * Hosts the home page in a drawer layout whose side panel holds the profile entry, share, feedback
 * and settings. Each resume reloads the logged-in user from the content provider and the feedback
 * badge flag from preferences. HomeFragment reads both back through the Callback methods. Each
 * drawer click logs an event in the daily report, saves it, usually starts the matching screen
 * with a slide animation, and closes the drawer.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.sun.R;
import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.module.User;
import com.jalrevex.sun.util.UMShareHelper;
import com.jalrevex.sun.widget.JYToast;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.zyt.common.BaseActivity;

/**
 * Home screen: hosts {@link HomeFragment} and the side drawer with profile (or login), share,
 * feedback and settings.
 */
public class MainActivity extends BaseActivity implements HomeFragment.Callback,
        View.OnClickListener {

    private DrawerLayout mDrawerLayout;
    private View mDrawerView;
    private TextView mProfileView;
    /**
     * Visible only while the feedback_new preference is true.
     */
    private View mFeedbackNewView;

    /**
     * The stored user row, re-read on every resume; null while nobody is logged in.
     */
    private User mUser;

    private UMSocialService mController;
    /**
     * True from opening the share board until the post listener's onStart or onComplete; back uses
     * it to dismiss the board first.
     */
    private boolean mShareBoardShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = findView(R.id.drawer_layout);
        mDrawerView = findView(R.id.drawer);
        mProfileView = findView(R.id.drawer_profile);
        mFeedbackNewView = findView(R.id.drawer_feedback_new);
        mProfileView.setOnClickListener(this);
        findView(R.id.drawer_share).setOnClickListener(this);
        findView(R.id.drawer_feedback).setOnClickListener(this);
        findView(R.id.drawer_settings).setOnClickListener(this);

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the first HomeFragment itself and a second would be stacked on it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, HomeFragment.newInstance(), HomeFragment.TAG)
                    .commit();
        }

        // Built once with the share box title, the app title and text, and the landing page; the
        // share click checks it for null before use.
        mController = UMShareHelper.getUMController(this,
                getResources().getString(R.string.share_box_title),
                getResources().getString(R.string.share_app_title),
                getResources().getString(R.string.share_app_text),
                "http://www.app-site.example/html/share.html?from=android", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login, logout and profile edits happen in other screens, so the row is read again here.
        mUser = loadUser();
        if (mUser != null) {
            // Shows the nickname, or the mobile number when the nickname is empty.
            mProfileView.setText(TextUtils.isEmpty(mUser.mNickName) ? mUser.mMobile
                    : mUser.mNickName);
        } else {
            mProfileView.setText(R.string.drawer_login);
        }
        mFeedbackNewView.setVisibility(hasNewTips() ? View.VISIBLE : View.GONE);
    }

    private User loadUser() {
        User user = null;
        // Asks the users provider for the row at path "0" under its content URI; a null cursor or
        // an empty one leaves user null, which means nobody is logged in.
        Cursor c = getContentResolver().query(
                Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"),
                User.queryProjections(), null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                user = new User(c);
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }
        return user;
    }

    @Override
    public void onTitleViewClick() {
        if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
            mDrawerLayout.closeDrawer(mDrawerView);
        } else {
            mDrawerLayout.openDrawer(mDrawerView);
        }
    }

    @Override
    public boolean hasNewTips() {
        // The same flag onResume uses for the badge; it is false when unset.
        return getPreferences().getBoolean("feedback_new", false);
    }

    @Override
    public boolean isLogin() {
        return mUser != null;
    }

    @Override
    public User getLoginUser() {
        return mUser;
    }

    @Override
    public void onClick(View v) {
        DailyReporter reporter = DailyReporter.getInstance();
        switch (v.getId()) {
            case R.id.drawer_profile:
                Intent profile = new Intent(getActivityContext(), ProfileActivity.class);
                // With a user, the user is passed as an extra; without one, the same
                // ProfileActivity opens with no user extra and the click is logged as a login.
                if (mUser != null) {
                    reporter.getDrawerReport().onProfileClick();
                    profile.putExtra(ProfileActivity.ARGS_USER_INFO, mUser);
                } else {
                    reporter.getDrawerReport().onLoginClick();
                }
                startActivity(profile);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;

            case R.id.drawer_share:
                reporter.getDrawerReport().onShareClick();
                if (mController != null) {
                    mController.openShare((Activity) getActivityContext(), mPostListener);
                    mShareBoardShow = true;
                }
                break;

            case R.id.drawer_feedback:
                reporter.getDrawerReport().onFeedbackClick();
                startActivity(new Intent(getActivityContext(), FeedbackActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;

            case R.id.drawer_settings:
                reporter.getDrawerReport().onSettingsClick();
                startActivity(new Intent(getActivityContext(), SettingsActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
        // The report is saved and the drawer closed after every click, including ids that no case
        // matches.
        reporter.saveReport();
        mDrawerLayout.closeDrawer(mDrawerView);
    }

    private final SocializeListeners.SnsPostListener mPostListener =
            new SocializeListeners.SnsPostListener() {
        @Override
        public void onStart() {
            // The board is gone once posting starts, so back no longer needs to dismiss it.
            mShareBoardShow = false;
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
            mShareBoardShow = false;
            // A code of 200 shows the success toast; any other code shows the cancel text, with
            // the no-permission text appended only for -101.
            if (eCode == 200) {
                JYToast.makeText(getActivityContext(), R.string.share_success,
                        Toast.LENGTH_SHORT).show();
            } else {
                String eMsg = "";
                if (eCode == -101) {
                    eMsg = getResources().getString(R.string.share_no_permission);
                }
                JYToast.makeText(getActivityContext(),
                        getResources().getString(R.string.share_cancel) + eMsg,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The order matters: an open share board is dismissed first, then an open drawer is
        // closed, and only when neither is open does back leave the screen.
        if (mShareBoardShow) {
            // mController is non-null here, because the flag is set only after the null check in
            // the share click.
            mController.dismissShareBoard();
            mShareBoardShow = false;
        } else if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
            mDrawerLayout.closeDrawer(mDrawerView);
        } else {
            super.onBackPressed();
        }
    }
}
