/*
 * Builds a report from an entry date, a location and three timing logs for upload, search and
 * detail. Each timing log is a ReportItem that callers drive by calling start() and then
 * finish(success). toJson nests everything under one base key and also reads device identifiers,
 * app version, brand, model and operator name at the moment of the call. From the first non-empty
 * of four identifiers it derives a user id. fromJson restores only the date, the location and the
 * timing logs. The keys are shared by both directions, so renaming one makes stored payloads
 * unreadable for that field.
 */
package com.jalrevex.sun.analysis.report;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.jalrevex.sun.JalrevexApplication;
import com.zyt.common.log.LogUtils;
import com.zyt.common.util.Jsons;
import com.zyt.common.util.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseReport extends Report {
    public static final String TAG = "BaseReport";

    /**
     * 86,400,000 ms. The product fits in an int, so it is computed without overflow before
     * widening to long. finish drops any duration above it.
     */
    public static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;
    public static final String TIME_LIST_SEPARATOR = ",";

    /**
     * 耗时记录，格式为 "时长:结果"，多条以逗号分隔。
     */
    public static class ReportItem extends Report {
        /**
         * Every ReportItem uses this same key. The three instances stay apart because BaseReport
         * nests each one under its own key.
         */
        private static final String KEY_UPLOAD_RECORDS = "121";

        /**
         * Comma-separated "duration:flag" records, with flag 1 for success and 0 for failure. It
         * stays null until the first accepted finish.
         */
        private String mTimeList;

        /**
         * Wall-clock start of the running measurement. A value of 0 means no measurement is
         * pending.
         */
        private long mStartTimeMs;

        public ReportItem() {
            // Created without a parent. BaseReport serializes it by nesting it inside its own
            // toJson output.
            super(null);
        }

        public void start() {
            // Calling start again before finish restarts the measurement, so only the latest start
            // counts.
            mStartTimeMs = System.currentTimeMillis();
        }

        /**
         * Appends one record when a start is pending. Example: start at 1,000 ms and finish(true)
         * at 3,500 ms gives "2500:1". A later 800 ms failure then makes the list "2500:1,800:0".
         */
        public void finish(boolean success) {
            long startTime = mStartTimeMs;
            // The start is cleared before any check, so every finish uses up the pending start. A
            // second finish without a new start logs an invalid start time and records nothing.
            mStartTimeMs = 0;
            if (startTime <= 0) {
                LogUtils.e(TAG, "Invalid start time %d", startTime);
                return;
            }

            final long finishTime = System.currentTimeMillis();
            // Rejecting here keeps negative durations out of the list.
            if (finishTime < startTime) {
                // 用户改系统时间了
                LogUtils.e(TAG, "System time maybe changed by user.");
                return;
            }

            long duration = finishTime - startTime;
            // A start left pending for more than a day produces no record.
            if (duration > ONE_DAY_MS) {
                LogUtils.e(TAG, "Invalid upload time record, time so long %d", duration);
                return;
            }

            // The first record is written without a leading separator.
            if (Strings.isEmpty(mTimeList)) {
                mTimeList = duration + ":" + (success ? 1 : 0);
            } else {
                mTimeList = mTimeList + TIME_LIST_SEPARATOR + duration + ":" + (success ? 1 : 0);
            }
        }

        @Override
        public void fromJson(JSONObject jo) {
            // Replaces any records held in memory instead of merging with them. A missing key
            // yields an empty string.
            mTimeList = jo.optString(KEY_UPLOAD_RECORDS);
        }

        @Override
        public JSONObject toJson(JSONObject jo) throws JSONException {
            // While mTimeList is still null, org.json's put removes the key, so an item with no
            // records serializes as an empty object.
            jo.put(KEY_UPLOAD_RECORDS, mTimeList);
            return jo;
        }
    }

    private static final String KEY_BASE = "110";
    private static final String KEY_DATE = "111";
    private static final String KEY_USER_ID = "112";
    private static final String KEY_IMSI = "113";
    private static final String KEY_IMEI = "114";
    private static final String KEY_MAC = "115";
    private static final String KEY_DEVICE_ID = "116";
    private static final String KEY_VERSION_NAME = "117";
    private static final String KEY_VERSION_CODE = "118";
    private static final String KEY_BRAND = "119";
    private static final String KEY_MODEL = "11A";
    private static final String KEY_OPERATOR = "11B";
    private static final String KEY_LONGITUDE = "11C";
    private static final String KEY_LATITUDE = "11D";
    private static final String KEY_UPLOAD = "11E";
    private static final String KEY_DETAIL = "11F";
    private static final String KEY_SEARCH = "120";

    /**
     * Stored and written exactly as given; no format check is made.
     */
    private String mDate;

    /**
     * Both default to 0, which is also the fallback fromJson uses when a coordinate is missing.
     */
    private double mLongitude;
    private double mLatitude;

    /**
     * The three logs are final and owned by this report. Callers get them through the getters and
     * call start and finish on them.
     */
    private final ReportItem mUploadReport = new ReportItem();
    private final ReportItem mDetailReport = new ReportItem();
    private final ReportItem mSearchReport = new ReportItem();

    public BaseReport(Report parent) {
        super(parent);
    }

    public ReportItem getSearchReport() {
        return mSearchReport;
    }

    public ReportItem getDetailReport() {
        return mDetailReport;
    }

    public ReportItem getUploadReport() {
        return mUploadReport;
    }

    /**
     * Returns this so that setters can be chained, e.g. setDate(d).setLocation(lng, lat).
     */
    public BaseReport setDate(String date) {
        mDate = date;
        return this;
    }

    /**
     * Arguments are taken longitude first, then latitude.
     */
    public BaseReport setLocation(double longitude, double latitude) {
        mLongitude = longitude;
        mLatitude = latitude;
        return this;
    }

    @Override
    public void fromJson(JSONObject jo) {
        // Superclass fields are read first, from the same top-level object.
        super.fromJson(jo);

        // All of this report's fields sit in one nested object under KEY_BASE, the same layout
        // toJson writes.
        JSONObject jsonBase = Jsons.opt(jo, KEY_BASE);
        {/* 入口信息 */
            // Device, user id and version fields are not read back, because toJson regenerates
            // them on every call.
            mDate = jsonBase.optString(KEY_DATE);
            mLongitude = jsonBase.optDouble(KEY_LONGITUDE, 0);
            mLatitude = jsonBase.optDouble(KEY_LATITUDE, 0);
        }

        /* 上传作文 */
        {
            // Each timing log reads its own nested object, using the keys toJson writes it under.
            mUploadReport.fromJson(Jsons.opt(jsonBase, KEY_UPLOAD));
        }

        /* 查找作文 */
        {
            mSearchReport.fromJson(Jsons.opt(jsonBase, KEY_SEARCH));
        }

        /* 查看作文详情 */
        {
            mDetailReport.fromJson(Jsons.opt(jsonBase, KEY_DETAIL));
        }
    }

    @Override
    public JSONObject toJson(JSONObject jo) throws JSONException {
        // The superclass writes into jo first. This report then adds its single nested object.
        super.toJson(jo);

        // Device data comes from the application context, so it reflects the device at
        // serialization time, not at the time the events were recorded.
        final Context context = JalrevexApplication.getInstance().getApplicationContext();
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        final WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        final String imsi = tm.getSubscriberId();
        final String imei = tm.getDeviceId();
        final String mac = wm.getConnectionInfo().getMacAddress();
        final String device_id = JalrevexApplication.getInstance().getDeviceId_2();

        // Takes IMSI if non-empty, else IMEI, else MAC, else the app's own device id. Example:
        // with no SIM the IMSI is empty, so a present IMEI becomes the user id.
        final String user_id = !Strings.isEmpty(imsi) ? imsi : (!Strings.isEmpty(imei) ? imei
                : (!Strings.isEmpty(mac) ? mac : device_id));

        // Only the value under KEY_MAC goes through Uri.encode. There a colon becomes %3A, while
        // user_id keeps the raw MAC form.
        final JSONObject jsonBase = new JSONObject()
                /* 入口信息 */
                .put(KEY_DATE, mDate)
                .put(KEY_USER_ID, user_id)
                .put(KEY_IMSI, tm.getSubscriberId())
                .put(KEY_IMEI, tm.getDeviceId())
                .put(KEY_MAC, Uri.encode(wm.getConnectionInfo().getMacAddress()))
                .put(KEY_DEVICE_ID, JalrevexApplication.getInstance().getDeviceId_2())
                .put(KEY_VERSION_NAME, JalrevexApplication.getInstance().getVersionName())
                .put(KEY_VERSION_CODE, JalrevexApplication.getInstance().getVersionCode())
                .put(KEY_BRAND, Build.BRAND)
                .put(KEY_MODEL, Build.MODEL)
                .put(KEY_OPERATOR, tm.getSimOperatorName())
                .put(KEY_LONGITUDE, mLongitude)
                .put(KEY_LATITUDE, mLatitude)

                .put(KEY_UPLOAD, mUploadReport.toJson(new JSONObject()))
                .put(KEY_SEARCH, mSearchReport.toJson(new JSONObject()))
                .put(KEY_DETAIL, mDetailReport.toJson(new JSONObject()));

        // Returns the caller's object with the base object added, so the result can be nested
        // further.
        return jo.put(KEY_BASE, jsonBase);
    }

}
