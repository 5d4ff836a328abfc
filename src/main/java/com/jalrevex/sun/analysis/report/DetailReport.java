/*
 * Counts detail-page actions (camera, keyboard input, share and favorite) and visits per subject
 * across ten subject counters. onAccessItem classifies an int subject code with Utils predicates,
 * while each click method adds one to its own counter. Every event method returns this for
 * chaining. toJson nests all fourteen counters under KEY_BASE. fromJson reads them back, replacing
 * the values in memory.
 */
package com.jalrevex.sun.analysis.report;

import com.jalrevex.sun.util.Utils;
import com.zyt.common.util.Jsons;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p><pre>function: 详情页埋点
 * * 相机点击
 * * 键盘输入点击
 * * 分享文章点击
 * * 收藏作文点击
 * * 各学科文章访问量
 * </pre></p>
 */
public class DetailReport extends Report {
    private static final String KEY_BASE = "16E";
    private static final String KEY_CAMERA_CLICKS = "16F";
    private static final String KEY_KEYBOARD_INPUT_CLICKS = "170";
    private static final String KEY_SHARE_CLICKS = "171";
    private static final String KEY_FAVORITE_CLICKS = "172";

    private static final String KEY_MATH_ACCESS_TIMES = "173";
    private static final String KEY_PHYSISCS_ACCESS_TIMES = "174";
    private static final String KEY_CHEMISTRY_ACCESS_TIMES = "175";
    private static final String KEY_BIOLOGY_ACCESS_TIMES = "176";
    private static final String KEY_GEOGRAPHY_ACCESS_TIMES = "177";
    private static final String KEY_COMPOSITION_ACCESS_TIMES = "178";
    private static final String KEY_ENGLISH_ACCESS_TIMES = "179";
    private static final String KEY_POLITICS_ACCESS_TIMES = "17A";
    private static final String KEY_HISTORY_ACCESS_TIMES = "17B";
    private static final String KEY_CHINESE_ACCESS_TIMES = "17C";

    private int mCameraClicks;
    /**
     * Keyboard-input clicks, stored under KEY_KEYBOARD_INPUT_CLICKS.
     */
    private int mTextClicks;
    private int mShareClicks;
    private int mFavoriteClicks;

    /**
     * One visit counter per subject. onAccessItem bumps them and fromJson restores them.
     */
    private int mMathAccessTimes;
    private int mPhysicsAccessTimes;
    private int mChemistryAccessTimes;
    private int mBiologyAccessTimes;
    private int mGeographyAccessTimes;
    private int mCompositionAccessTimes;
    private int mEnglishAccessTimes;
    private int mPoliticsAccessTimes;
    private int mHistoryAccessTimes;
    private int mChineseAccessTimes;

    public DetailReport(Report parent) {
        super(parent);
    }

    /**
     * A plain increment that returns this. Example: onShareClick().onFavoriteClick() adds one to
     * each of the two counters.
     */
    public DetailReport onCameraClick() {
        ++mCameraClicks;
        return this;
    }

    public DetailReport onTextClick() {
        ++mTextClicks;
        return this;
    }

    public DetailReport onShareClick() {
        ++mShareClicks;
        return this;
    }

    public DetailReport onFavoriteClick() {
        ++mFavoriteClicks;
        return this;
    }

    /**
     * Tests the subject code against ten Utils predicates in a fixed order and bumps only the
     * first that matches. A code matching none changes no counter, but the call still returns
     * this.
     */
    public DetailReport onAccessItem(int subject) {
        // If a code satisfies more than one predicate, the earlier branch wins, so reordering
        // these branches changes which counter moves.
        if (Utils.isMath(subject)) {
            ++mMathAccessTimes;
        } else if (Utils.isPhysics(subject)) {
            ++mPhysicsAccessTimes;
        } else if (Utils.isChemistry(subject)) {
            ++mChemistryAccessTimes;
        } else if (Utils.isBiology(subject)) {
            ++mBiologyAccessTimes;
        } else if (Utils.isGeography(subject)) {
            ++mGeographyAccessTimes;
        } else if (Utils.isComposition(subject)) {
            ++mCompositionAccessTimes;
        } else if (Utils.isEnglish(subject)) {
            ++mEnglishAccessTimes;
        } else if (Utils.isPolitics(subject)) {
            ++mPoliticsAccessTimes;
        } else if (Utils.isHistory(subject)) {
            ++mHistoryAccessTimes;
        } else if (Utils.isChinese(subject)) {
            ++mChineseAccessTimes;
        }
        return this;
    }

    @Override
    public void fromJson(JSONObject jo) {
        // Superclass fields are restored first, from the same top-level object.
        super.fromJson(jo);

        // Reads from the nested object that toJson writes under KEY_BASE.
        JSONObject jsonBase = Jsons.opt(jo, KEY_BASE);

        // optInt yields 0 for a missing key. Each counter is replaced, never added to.
        mCameraClicks = jsonBase.optInt(KEY_CAMERA_CLICKS);
        mTextClicks = jsonBase.optInt(KEY_KEYBOARD_INPUT_CLICKS);
        mShareClicks = jsonBase.optInt(KEY_SHARE_CLICKS);
        mFavoriteClicks = jsonBase.optInt(KEY_FAVORITE_CLICKS);

        mMathAccessTimes = jsonBase.optInt(KEY_MATH_ACCESS_TIMES);
        mPhysicsAccessTimes = jsonBase.optInt(KEY_PHYSISCS_ACCESS_TIMES);
        mChemistryAccessTimes = jsonBase.optInt(KEY_CHEMISTRY_ACCESS_TIMES);
        mBiologyAccessTimes = jsonBase.optInt(KEY_BIOLOGY_ACCESS_TIMES);
        mGeographyAccessTimes = jsonBase.optInt(KEY_GEOGRAPHY_ACCESS_TIMES);
        mCompositionAccessTimes = jsonBase.optInt(KEY_COMPOSITION_ACCESS_TIMES);
        mEnglishAccessTimes = jsonBase.optInt(KEY_ENGLISH_ACCESS_TIMES);
        mPoliticsAccessTimes = jsonBase.optInt(KEY_POLITICS_ACCESS_TIMES);
        mHistoryAccessTimes = jsonBase.optInt(KEY_HISTORY_ACCESS_TIMES);
        mChineseAccessTimes = jsonBase.optInt(KEY_CHINESE_ACCESS_TIMES);
    }

    @Override
    public JSONObject toJson(JSONObject jo) throws JSONException {
        // Superclass data goes into jo first. The counters then go into a fresh nested object.
        super.toJson(jo);

        final JSONObject jsonBase = new JSONObject()
                .put(KEY_CAMERA_CLICKS, mCameraClicks)
                .put(KEY_KEYBOARD_INPUT_CLICKS, mTextClicks)
                .put(KEY_SHARE_CLICKS, mShareClicks)
                .put(KEY_FAVORITE_CLICKS, mFavoriteClicks)
                .put(KEY_MATH_ACCESS_TIMES, mMathAccessTimes)
                .put(KEY_PHYSISCS_ACCESS_TIMES, mPhysicsAccessTimes)
                .put(KEY_CHEMISTRY_ACCESS_TIMES, mChemistryAccessTimes)
                .put(KEY_BIOLOGY_ACCESS_TIMES, mBiologyAccessTimes)
                .put(KEY_GEOGRAPHY_ACCESS_TIMES, mGeographyAccessTimes)
                .put(KEY_COMPOSITION_ACCESS_TIMES, mCompositionAccessTimes)
                .put(KEY_ENGLISH_ACCESS_TIMES, mEnglishAccessTimes)
                .put(KEY_POLITICS_ACCESS_TIMES, mPoliticsAccessTimes)
                .put(KEY_HISTORY_ACCESS_TIMES, mHistoryAccessTimes)
                .put(KEY_CHINESE_ACCESS_TIMES, mChineseAccessTimes);

        // Returns the caller's object with the nested counters added.
        return jo.put(KEY_BASE, jsonBase);
    }
}
