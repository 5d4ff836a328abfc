/*
 * Counts camera-page events in nine int counters: three entry sources, three capture-page actions
 * and three crop-page actions. Each on... method adds one to its own counter. toJson writes all
 * nine into one object nested under KEY_BASE. fromJson reads them back from there, replacing the
 * values in memory.
 */
package com.jalrevex.sun.analysis.report;

import com.zyt.common.util.Jsons;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p><pre>
 * 作文相机页面埋点，包括：
* 访问次数 ：用户从首页访问相机
* 访问次数 ：用户从搜索结果页面访问相机
* 访问次数	：用户从作文详情访问相机
* 点击次数 ：相机页面点击关闭
* 点击次数	：相机页面点击相册
* 点击次数	：相机页面点击拍照
* 点击次数	：图片裁剪页面关闭
* 点击次数	：图片裁剪页面确定
* 点击次数	：图片裁剪页面旋转
 * </pre></p>
 */
public class CameraReport extends Report {
    private static final String KEY_BASE = "134";
    private static final String KEY_HOME = "135";
    private static final String KEY_RESULT = "136";
    private static final String KEY_DETAIL = "137";
    private static final String KEY_CAPTURE_CLICK = "138";
    private static final String KEY_CAPTURE_CLOSE = "139";
    private static final String KEY_GALLERY_CLICK = "13A";

    private static final String KEY_CROP_CLICK = "13B";
    private static final String KEY_CROP_CLOSE = "13C";
    private static final String KEY_CROP_ROTATION = "13D";

    /**
     * One counter per source page. Each matching onEntryFrom... call adds one.
     */
    private int mEntryHomeTimes;
    private int mEntryResultTimes;
    private int mEntryDetailTimes;

    /**
     * Counters for the close, gallery and capture buttons on the capture page.
     */
    private int mCaptureClicks;
    private int mCaptureCloseClicks;
    private int mCaptureGalleryClicks;

    /**
     * Counters for the crop page. mCropClicks is written under KEY_CROP_CLICK.
     */
    private int mCropClicks;
    private int mCropCloseClicks;
    private int mCropRotateClicks;

    public CameraReport(Report parent) {
        super(parent);
    }

    /* 入口上报 */

    public void onEntryFromHome() {
        ++mEntryHomeTimes;
    }

    public void onEntryFromDetail() {
        ++mEntryDetailTimes;
    }

    public void onEntryFromResult() {
        ++mEntryResultTimes;
    }

    /* 拍摄上报 */

    public void onCaptureClick() {
        ++mCaptureClicks;
    }

    public void onCaptureCloseClick() {
        ++mCaptureCloseClicks;
    }

    public void onCaptureGalleryClick() {
        ++mCaptureGalleryClicks;
    }

    /* 编辑上报 */

    public void onCropCloseClick() {
        ++mCropCloseClicks;
    }

    public void onCropClick() {
        ++mCropClicks;
    }

    public void onCropRotationClick() {
        ++mCropRotateClicks;
    }

    @Override
    public void fromJson(JSONObject jo) {
        // Superclass fields are restored first, from the same top-level object.
        super.fromJson(jo);

        JSONObject jsonBase = Jsons.opt(jo, KEY_BASE);
        // optInt returns 0 for a missing key, so a partial payload sets that counter to 0 instead
        // of keeping its current value.
        mEntryHomeTimes = jsonBase.optInt(KEY_HOME);
        mEntryResultTimes = jsonBase.optInt(KEY_RESULT);
        mEntryDetailTimes = jsonBase.optInt(KEY_DETAIL);
        mCaptureClicks = jsonBase.optInt(KEY_CAPTURE_CLICK);
        mCaptureCloseClicks = jsonBase.optInt(KEY_CAPTURE_CLOSE);
        mCaptureGalleryClicks = jsonBase.optInt(KEY_GALLERY_CLICK);
        mCropClicks = jsonBase.optInt(KEY_CROP_CLICK);
        mCropCloseClicks = jsonBase.optInt(KEY_CROP_CLOSE);
        mCropRotateClicks = jsonBase.optInt(KEY_CROP_ROTATION);
    }

    @Override
    public JSONObject toJson(JSONObject jo) throws JSONException {
        // Superclass data goes into jo first. The counters then go into a fresh nested object.
        super.toJson(jo);

        final JSONObject jsonBase = new JSONObject()
                .put(KEY_HOME, mEntryHomeTimes)
                .put(KEY_RESULT, mEntryResultTimes)
                .put(KEY_DETAIL, mEntryDetailTimes)
                .put(KEY_CAPTURE_CLICK, mCaptureClicks)
                .put(KEY_CAPTURE_CLOSE, mCaptureCloseClicks)
                .put(KEY_GALLERY_CLICK, mCaptureGalleryClicks)
                .put(KEY_CROP_CLICK, mCropClicks)
                .put(KEY_CROP_CLOSE, mCropCloseClicks)
                .put(KEY_CROP_ROTATION, mCropRotateClicks);

        // Returns the caller's object so the result can be nested further.
        return jo.put(KEY_BASE, jsonBase);
    }
}
