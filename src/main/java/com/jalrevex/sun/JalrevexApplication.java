/*
 * Sets up the app process once at start: it keeps a static reference to itself, installs the crash
 * handler, and on a background task unpacks the first entry of a raw zip resource into a private
 * app directory, keeping the written path for getc345242ae88. It then configures the update agent,
 * the cloud SDK, optional push registration and the image loader, and schedules a daily repeating
 * alarm that wakes DailyReportReceiver. Last, it reads the cached tokens from shared preferences
 * and, if either is missing or stale, queues two Volley requests whose listeners write the new
 * tokens and a fresh timestamp back to the same preferences.
 */
package com.jalrevex.sun;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.avos.avoscloud.AVOSCloud;
import com.jalrevex.sun.analysis.DailyReportReceiver;
import com.jalrevex.sun.request.JYVolley;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.socialize.utils.Log;
import com.umeng.update.UmengUpdateAgent;
import com.zyt.common.ApplicationContext;
import com.zyt.common.BaseApplication;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JalrevexApplication extends BaseApplication implements ApplicationContext {

    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static JalrevexApplication sInstance;
    public static JalrevexApplication getInstance() {
        return sInstance;
    }

    @Override
    protected String getPreferencesName() {
        return "com.jalrevex.sun";
    }

    /**
     * Token lifetime: 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms, which is five days and still fits
     * in an int.
     */
    public static final int TOKEN_VALIDATE_TIME_MILLISE = 5 * 24 * 60 * 60 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the rest of the setup, so getInstance is non-null for the remainder of
        // onCreate and afterwards.
        sInstance = this;

        CrashHandler.getInstance().init(getApplicationContext());

        // The unpack does disk I/O, so it runs off the main thread; mFilePath stays null until it
        // finishes, and getc345242ae88 returns null before then.
        TrackAsyncTask.executeParallel(new Runnable() {
            @Override
            public void run() {
                checkDir();
            }
        });

        UmengUpdateAgent.setUpdateAutoPopup(false);
        Log.LOG = true;

        String applicationId = "YOUR_AVOS_APP_ID";
        String clientKey = "YOUR_AVOS_CLIENT_KEY";
        AVOSCloud.initialize(this, applicationId, clientKey);

        final SharedPreferences sp = getPreferences();
        // Push registration is on by default and is skipped only when the xg_push_switch
        // preference has been stored as false; both callbacks just log the outcome.
        if (sp.getBoolean("xg_push_switch", true)) {
            XGPushManager.registerPush(getApplicationContext(),
                    new XGIOperateCallback() {
                        @Override
                        public void onSuccess(Object data, int flag) {
                            android.util.Log.d("TPush", "注册成功，设备token为：" + data);
                        }

                        @Override
                        public void onFail(Object data, int errCode, String msg) {
                            android.util.Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息："
                                    + msg);
                        }
                    });
        }

        // Image loader settings: thread priority below normal, one cached size per image in
        // memory, disk cache names from an MD5 hash of the image URI, at most 60 files on disk,
        // and the newest queued task served first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())//
                .threadPriority(Thread.NORM_PRIORITY - 2)//
                .denyCacheImageMultipleSizesInMemory()//
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())//
                .diskCacheFileCount(60)//
                .tasksProcessingOrder(QueueProcessingType.LIFO)//
                .build();
        ImageLoader.getInstance().init(config);

        // Called on every launch; the same intent and request code give an equal PendingIntent, so
        // AlarmManager replaces the earlier alarm instead of adding a second one.
        initSendDailyReportAlarm();
        String token = sp.getString("token", "");
        String jyToken = sp.getString("jytoken", "");
        long tokenUpdateTime = sp.getLong("token_update_time", 0);

        // Tokens are requested when either one is empty or the shared timestamp is older than five
        // days; a stored timestamp of 0, meaning never saved, always counts as stale. Both
        // listeners write token_update_time, so the later response sets it.
        long now = System.currentTimeMillis();
        // request token.
        if (TextUtils.isEmpty(token) ||
                TextUtils.isEmpty(jyToken) ||
                (now - tokenUpdateTime > TOKEN_VALIDATE_TIME_MILLISE)) {
            Response.ResponseListener<JSONObject> tokenListener =
                    new Response.SimpleResponseListener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // A missing result field stores an empty string, which makes the next
                            // launch request the token again.
                            String token = response.optString("result", "");
                            sp.edit().putLong("token_update_time", System.currentTimeMillis())
                                    .putString("token", token)
                                    .apply();
                        }
                    };
            Response.ResponseListener<JSONObject> jyTokenListener =
                    new Response.SimpleResponseListener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            String jyToken = response.optString("result", "");
                            // At most one quote is removed from each end, so a result of "abc"
                            // wrapped in quotes is stored as abc; an unquoted value is stored
                            // unchanged.
                            if (jyToken.startsWith("\"")) {
                                jyToken = jyToken.substring(1);
                            }
                            if (jyToken.endsWith("\"")) {
                                jyToken = jyToken.substring(0, jyToken.length() - 1);
                            }
                            sp.edit().putLong("token_update_time", System.currentTimeMillis())
                                    .putString("jytoken", jyToken)
                                    .apply();
                        }
                    };
            // The same device id is sent with both token requests.
            String sn = getDeviceId_2();
            // Both requests are built before either is queued, so a JSONException from either one
            // queues nothing and the old values stay in use until a later launch.
            try {
                Request tRequest = JYVolley.getInstance().newTokenRquest(sn, tokenListener);
                Request jyTRequest = JYVolley.getInstance().newJYTokenRequest(sn, jyTokenListener);
                JYVolley.getInstance().getRequestQueue().add(tRequest);
                JYVolley.getInstance().getRequestQueue().add(jyTRequest);
            } catch (JSONException e) {
            }
        }

    }

    /**
     * Schedules a wake-up broadcast at 01:30:00.000 local time today, repeating every 24 hours;
     * when that time has already passed today, AlarmManager delivers the first broadcast promptly.
     * Any exception is swallowed so a failure here does not stop onCreate.
     */
    private void initSendDailyReportAlarm() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 30);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Intent i = new Intent("com.jalrevex.sun.analysis.DailyReportReceiver.SEND_DAILY_REPORT_ALARM");
            i.setClass(this, DailyReportReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(this, 0,
                    i, 0);
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    DateUtils.DAY_IN_MILLIS, sender);
        } catch (Exception e) {
        }
    }


    /**
     * Writes into the libs app directory, or into lib when libs does not exist; if neither exists,
     * nothing is extracted.
     */
    private void checkDir() {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(getResources()
                    .openRawResource(R.raw.result_xml_pdf_template));
            File libDir = getDir("libs", 0);
            File libDir2 = getDir("lib", 0);
            if (libDir != null && libDir.exists()) {
                checkFile(libDir, zis);
            } else if (libDir2 != null && libDir2.exists()) {
                checkFile(libDir2, zis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The zip stream is closed here whether or not the extraction succeeded.
            try {
                if (zis != null) {
                    zis.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads only the next entry of the stream, which for a single call from checkDir is the first
     * one, and writes it into dir under the entry's own name in 1 KB chunks until read returns -1
     * at the end of that entry. An empty archive returns without writing anything, and an existing
     * file is overwritten because FileOutputStream truncates it.
     */
    private void checkFile(File dir, ZipInputStream in) throws IOException {
        ZipEntry zipEntry = in.getNextEntry();
        if (zipEntry == null) {
            return;
        }
        String zipName = zipEntry.getName();
        File file = new File(dir, zipName);
        file.createNewFile();
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
                os.flush();
            }
            os.close();
            // mFilePath is set only after the whole copy finished without an exception, so a
            // failed write leaves it as it was.
            if (!Strings.isEmpty(file.getAbsolutePath())) {
                try {
                    mFilePath = file.getAbsolutePath();
                } catch (Exception e) {
                }
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Absolute path of the extracted file; written on the background thread by checkFile and
     * returned by getc345242ae88.
     */
    private String mFilePath;

    public String getc345242ae88() {
        return mFilePath;
    }

}
