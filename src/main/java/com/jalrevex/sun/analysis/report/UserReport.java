/*
 * Counts taps in the user module, from verify-code requests and checks to profile edits and
 * logout, and stores them as one JSON object under ReportContract.UserReports.USER. Each
 * on...Click method raises one of eight counters and returns this for chaining. fromJson and
 * toJson first pass the root object to the parent report, then load or store all eight counters.
 */
package com.jalrevex.sun.analysis.report;

import com.zyt.common.util.Jsons;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户模块统计
 * @see ReportContract.UserReports
 */
public class UserReport extends Report {

    /**
     * Each counter starts at 0 and is replaced, not summed, by fromJson.
     */
    private int mVerifyCodeGetClicks;
    private int mVerifyCodeCheckClicks;
    private int mNickNameClicks;
    private int mSchoolClicks;
    private int mGradeClicks;
    private int mGenderClicks;
    private int mMobileChangeClicks;
    private int mLogoutClicks;

    /**
     * parentNode may be null, leaving only the user section in the JSON.
     */
    public UserReport(Report parentNode) {
        super(parentNode);
    }

    /**
     * 验证码获取点击
     * @see ReportContract.UserReports#VERIFY_CODE_GET_CLICKS
     */
    public UserReport onVerifyCodeGetClick() {
        // For example, onVerifyCodeGetClick().onVerifyCodeCheckClick() on a fresh report makes
        // both serialize as 1.
        mVerifyCodeGetClicks++;
        return this;
    }

    /**
     * 验证码验证点击
     * @see ReportContract.UserReports#VERIFY_CODE_CHECK_CLICKS
     */
    public UserReport onVerifyCodeCheckClick() {
        mVerifyCodeCheckClicks++;
        return this;
    }

    /**
     * 修改昵称点击
     */
    public UserReport onNickNameClick() {
        mNickNameClicks++;
        return this;
    }

    /**
     * 修改学校点击
     */
    public UserReport onSchoolClick() {
        mSchoolClicks++;
        return this;
    }

    /**
     * 修改年级点击
     */
    public UserReport onGradeClick() {
        mGradeClicks++;
        return this;
    }

    /**
     * 修改性别点击
     */
    public UserReport onGenderClick() {
        mGenderClicks++;
        return this;
    }

    /**
     * 修改手机点击
     */
    public UserReport onMobileChangeClick() {
        mMobileChangeClicks++;
        return this;
    }

    /**
     * log out
     */
    public UserReport onLogoutClick() {
        mLogoutClicks++;
        return this;
    }

    @Override
    public void fromJson(JSONObject rootNodes) {
        // The parent loads first; the user counters are then set from the USER object, whatever
        // the parent did.
        super.fromJson(rootNodes);
        final JSONObject user = Jsons.opt(rootNodes, ReportContract.UserReports.USER);
        // optInt returns 0 for an absent or non-numeric key, so an older stored object lacking a
        // key resets that counter.
        mVerifyCodeGetClicks = user.optInt(ReportContract.UserReports.VERIFY_CODE_GET_CLICKS);
        mVerifyCodeCheckClicks = user.optInt(ReportContract.UserReports.VERIFY_CODE_CHECK_CLICKS);
        mNickNameClicks = user.optInt(ReportContract.UserReports.NICK_NAME_CLICKS);
        mSchoolClicks = user.optInt(ReportContract.UserReports.SCHOOL_CLICKS);
        mGradeClicks = user.optInt(ReportContract.UserReports.GRADE_CLICKS);
        mGenderClicks = user.optInt(ReportContract.UserReports.GENDER_CLICKS);
        mMobileChangeClicks = user.optInt(ReportContract.UserReports.MOBILE_CHANGE_CLICKS);
        mLogoutClicks = user.optInt(ReportContract.UserReports.LOGOUT_CLICKS);
    }

    @Override
    public JSONObject toJson(JSONObject container) throws JSONException {
        // Parent keys go into container first, and the USER object is then added beside them,
        // replacing any earlier value at that key.
        super.toJson(container);
        return container.put(ReportContract.UserReports.USER, new JSONObject()
                .put(ReportContract.UserReports.VERIFY_CODE_GET_CLICKS,
                        mVerifyCodeGetClicks)
                .put(ReportContract.UserReports.VERIFY_CODE_CHECK_CLICKS,
                        mVerifyCodeCheckClicks)
                .put(ReportContract.UserReports.NICK_NAME_CLICKS,
                        mNickNameClicks)
                .put(ReportContract.UserReports.SCHOOL_CLICKS,
                        mSchoolClicks)
                .put(ReportContract.UserReports.GRADE_CLICKS,
                        mGradeClicks)
                .put(ReportContract.UserReports.GENDER_CLICKS,
                        mGenderClicks)
                .put(ReportContract.UserReports.MOBILE_CHANGE_CLICKS,
                        mMobileChangeClicks)
                .put(ReportContract.UserReports.LOGOUT_CLICKS,
                        mLogoutClicks));
    }
}
