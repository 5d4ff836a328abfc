/*
 * Counts taps on eleven drawer entries and stores them as one JSON section. Each on...Click method
 * raises one int counter and returns this, so calls can be chained. fromJson loads every counter
 * from the nested object found under ReportContract.DrawerReports.DRAWER, and toJson writes them
 * all back under the same key. Both methods first let the parent report, if one was given, read or
 * write the same root object, so a chain of reports shares one container and each report fills its
 * own key.
 */
package com.jalrevex.sun.analysis.report;

import com.zyt.common.util.Jsons;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抽屉条目点击量统计
 * @see ReportContract.DrawerReports
 */
public class DrawerReport extends Report {

    /**
     * Every counter starts at 0 and grows by one per matching call. fromJson replaces a counter
     * rather than adding to it, and an increment past Integer.MAX_VALUE wraps to a negative value.
     */
    private int mMessagesClicks;
    private int mProfileClicks;
    private int mLoginClicks;
    private int mShareClicks;
    private int mFeedbackClicks;
    private int mSettingsClicks;
    private int mPushSwitcherClicks;
    private int mClearCacheClicks;
    private int mVersionCheckClicks;
    private int mSearchGuideClicks;
    private int mAboutAppClicks;

    /**
     * parentNode may be null, in which case fromJson and toJson handle only the drawer section.
     */
    public DrawerReport(Report parentNode) {
        super(parentNode);
    }

    /**
     * 消息按钮点击
     * @see ReportContract.DrawerReports#MESSAGE_CLICKS
     */
    public DrawerReport onMessageClick() {
        // Returning this allows chaining: for example, onMessageClick().onShareClick() leaves both
        // counters one higher.
        mMessagesClicks++;
        return this;
    }

    /**
     * 用户中心点击
     * @see ReportContract.DrawerReports#PROFILE_CLICKS
     */
    public DrawerReport onProfileClick() {
        mProfileClicks++;
        return this;
    }
    
    /**
     * 登录按钮点击
     * @see ReportContract.DrawerReports#LOGIN_CLICKS
     */
    public DrawerReport onLoginClick() {
    	mLoginClicks++;
    	return this;
    }

    /**
     * 分享按钮点击
     * @see ReportContract.DrawerReports#SHARE_CLICKS
     */
    public DrawerReport onShareClick() {
        mShareClicks++;
        return this;
    }

    /**
     * 反馈按钮点击
     * @see ReportContract.DrawerReports#FEEDBACK_CLICKS
     */
    public DrawerReport onFeedbackClick() {
        mFeedbackClicks++;
        return this;
    }

    /**
     * 设置按钮点击
     * @see ReportContract.DrawerReports#SETTINGS_CLICKS
     */
    public DrawerReport onSettingsClick() {
        mSettingsClicks++;
        return this;
    }

    /**
     * 推送开关切换
     * @see ReportContract.DrawerReports#PUSH_SWITCHER_CLICKS
     */
    public DrawerReport onPushSwitchClicks() {
        mPushSwitcherClicks++;
        return this;
    }

    /**
     * 版本检测点击
     * @see ReportContract.DrawerReports#VERSION_CHECK_CLICKS
     */
    public DrawerReport onVersionCheckClick() {
        mVersionCheckClicks++;
        return this;
    }

    /**
     * 关于点击
     * @see ReportContract.DrawerReports#ABOUT_APP_CLICKS
     */
    public DrawerReport onAboutAppClick() {
        mAboutAppClicks++;
        return this;
    }

    /**
     * 清除缓存点击
     * @see ReportContract.DrawerReports#CLEAR_CACHE_CLICKS
     */
    public DrawerReport onClearCacheClick() {
        mClearCacheClicks++;
        return this;
    }

    /**
     * 搜题引导点击
     * @see ReportContract.DrawerReports#SEARCH_GUIDE_CLICKS
     */
    public DrawerReport onSearchGuideClick() {
        mSearchGuideClicks++;
        return this;
    }

    @Override
    public void fromJson(JSONObject rootNodes) {
        // The parent reads first from the same root object; the drawer fields are then overwritten
        // regardless of what the parent loaded.
        super.fromJson(rootNodes);
        final JSONObject drawer = Jsons.opt(rootNodes, ReportContract.DrawerReports.DRAWER);
        // optInt yields 0 when the key is absent or not numeric, so a stored section missing
        // LOGIN_CLICKS resets that counter to 0.
        mLoginClicks = drawer.optInt(ReportContract.DrawerReports.LOGIN_CLICKS);
        mProfileClicks = drawer.optInt(ReportContract.DrawerReports.PROFILE_CLICKS);
        mMessagesClicks = drawer.optInt(ReportContract.DrawerReports.MESSAGE_CLICKS);
        mShareClicks = drawer.optInt(ReportContract.DrawerReports.SHARE_CLICKS);
        mFeedbackClicks = drawer.optInt(ReportContract.DrawerReports.FEEDBACK_CLICKS);
        mSettingsClicks = drawer.optInt(ReportContract.DrawerReports.SETTINGS_CLICKS);
        mPushSwitcherClicks = drawer.optInt(ReportContract.DrawerReports.PUSH_SWITCHER_CLICKS);
        mClearCacheClicks = drawer.optInt(ReportContract.DrawerReports.CLEAR_CACHE_CLICKS);
        mVersionCheckClicks = drawer.optInt(ReportContract.DrawerReports.VERSION_CHECK_CLICKS);
        mSearchGuideClicks = drawer.optInt(ReportContract.DrawerReports.SEARCH_GUIDE_CLICKS);
        mAboutAppClicks = drawer.optInt(ReportContract.DrawerReports.ABOUT_APP_CLICKS);
    }

    @Override
    public JSONObject toJson(JSONObject container) throws JSONException {
        // The parent writes its own keys into container before the drawer object is added beside
        // them.
        super.toJson(container);
        // put returns container itself, which is what the method hands back; any earlier value
        // under DRAWER is replaced by this fresh object.
        return container.put(ReportContract.DrawerReports.DRAWER, new JSONObject()
                .put(ReportContract.DrawerReports.MESSAGE_CLICKS, mMessagesClicks)
                .put(ReportContract.DrawerReports.SHARE_CLICKS, mShareClicks)
                .put(ReportContract.DrawerReports.FEEDBACK_CLICKS, mFeedbackClicks)
                .put(ReportContract.DrawerReports.SETTINGS_CLICKS, mSettingsClicks)
                .put(ReportContract.DrawerReports.PUSH_SWITCHER_CLICKS, mPushSwitcherClicks)
                .put(ReportContract.DrawerReports.CLEAR_CACHE_CLICKS, mClearCacheClicks)
                .put(ReportContract.DrawerReports.VERSION_CHECK_CLICKS, mVersionCheckClicks)
                .put(ReportContract.DrawerReports.SEARCH_GUIDE_CLICKS, mSearchGuideClicks)
                .put(ReportContract.DrawerReports.ABOUT_APP_CLICKS, mAboutAppClicks)
                .put(ReportContract.DrawerReports.LOGIN_CLICKS, mLoginClicks)
                .put(ReportContract.DrawerReports.PROFILE_CLICKS, mProfileClicks));
    }
}
