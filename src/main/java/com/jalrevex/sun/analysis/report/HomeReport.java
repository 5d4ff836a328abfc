/*
 * Counts taps on five home-screen entries and keeps them as one JSON section under
 * ReportContract.HomeReports.HOME. Each on...Click method raises a counter and returns this for
 * chaining. fromJson and toJson load and store the five counters after first passing the same root
 * object to the parent report.
 */
package com.jalrevex.sun.analysis.report;

import com.zyt.common.util.Jsons;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页条目点击量统计
 * @see ReportContract.HomeReports
 */
public class HomeReport extends Report {

    /**
     * The banner, camera, composition, favorite and history counters are the ones raised by the
     * methods below and carried in JSON; each starts at 0.
     */
    private int mBannerClicks;
    private int mCameraClicks;
    private int mCompositionClicks;
    private int mFavoriteClicks;
    private int mHistoryClicks;
    private int mMingShiKetangClicks;
    private int mSearchpaperClicks;
    private int mXuexiQuanClicks;

    public HomeReport(Report parentNode) {
        super(parentNode);
    }

    /**
     * banner点击
     * @see ReportContract.HomeReports#BANNER_CLICKS
     */
    public HomeReport onBannerClick() {
        // For example, two onBannerClick calls on a fresh report make BANNER_CLICKS serialize as
        // 2.
        mBannerClicks++;
        return this;
    }

    /**
     * 拍题点击
     * @see ReportContract.HomeReports#CAMERA_CLICKS
     */
    public HomeReport onCameraClick() {
        mCameraClicks++;
        return this;
    }

    /**
     * 作文点击
     * @see ReportContract.HomeReports#COMPOSITION_CLICKS
     */
    public HomeReport onCompositionClick() {
        mCompositionClicks++;
        return this;
    }

    /**
     * 收藏点击
     * @see ReportContract.HomeReports#FAVORITE_CLICKS
     */
    public HomeReport onFavoriteClick() {
        mFavoriteClicks++;
        return this;
    }

    /**
     * 历史点击
     * @see ReportContract.HomeReports#HISTORY_CLICKS
     */
    public HomeReport onHistoryClick() {
        mHistoryClicks++;
        return this;
    }

    @Override
    public void fromJson(JSONObject rootNodes) {
        super.fromJson(rootNodes);
        final JSONObject home = Jsons.opt(rootNodes, ReportContract.HomeReports.HOME);
        // optInt gives 0 for a missing or non-numeric key, so loading overwrites each counter
        // rather than adding to it.
        mBannerClicks = home.optInt(ReportContract.HomeReports.BANNER_CLICKS);
        mCameraClicks = home.optInt(ReportContract.HomeReports.CAMERA_CLICKS);
        mCompositionClicks = home.optInt(ReportContract.HomeReports.COMPOSITION_CLICKS);
        mFavoriteClicks = home.optInt(ReportContract.HomeReports.FAVORITE_CLICKS);
        mHistoryClicks = home.optInt(ReportContract.HomeReports.HISTORY_CLICKS);
    }

    @Override
    public JSONObject toJson(JSONObject container) throws JSONException {
        super.toJson(container);
        // The nested object replaces any earlier value under HOME in container, and container is
        // returned.
        return container.put(ReportContract.HomeReports.HOME, new JSONObject()
                .put(ReportContract.HomeReports.BANNER_CLICKS, mBannerClicks)
                .put(ReportContract.HomeReports.CAMERA_CLICKS, mCameraClicks)
                .put(ReportContract.HomeReports.COMPOSITION_CLICKS, mCompositionClicks)
                .put(ReportContract.HomeReports.FAVORITE_CLICKS, mFavoriteClicks)
                .put(ReportContract.HomeReports.HISTORY_CLICKS, mHistoryClicks));
    }
}
