/*
 * Keeps a single in-memory report for the current day, built as a chain of report nodes in which
 * each node is constructed with the one before it, and stores it as one JSON line in a file named
 * by date plus .report under the crash directory. getInstance creates the singleton and loads it
 * from today's file; the node getters mark it dirty, saveReport schedules a delayed background
 * write, and writeToFile serializes the chain through its last node. sendYesterdayReport, run by
 * the daily alarm, uploads the previous day's file with Volley and deletes it once the server
 * responds, first flushing the singleton if it is still bound to that file.
 */
package com.jalrevex.sun.analysis;

import android.text.format.DateUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.jalrevex.sun.analysis.report.BaseReport;
import com.jalrevex.sun.analysis.report.CameraReport;
import com.jalrevex.sun.analysis.report.CompositionReport;
import com.jalrevex.sun.analysis.report.DetailReport;
import com.jalrevex.sun.analysis.report.DrawerReport;
import com.jalrevex.sun.analysis.report.HomeReport;
import com.jalrevex.sun.analysis.report.Jsonable;
import com.jalrevex.sun.analysis.report.Report;
import com.jalrevex.sun.analysis.report.ResultReport;
import com.jalrevex.sun.analysis.report.UserReport;
import com.jalrevex.sun.request.JYVolley;
import com.jalrevex.sun.util.FileUtils;
import com.zyt.common.content.AsyncHandler;
import com.zyt.common.log.LogUtils;
import com.zyt.common.util.Objects;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class that wrap the daily report.
 */
public class DailyReporter implements Jsonable {

    /**
     * volatile so the unlocked null check in getInstance sees a fully set up instance.
     */
    private static volatile DailyReporter sInstance;

    private File mFile;

    public static final String TAG = "DailyReport";

    /**
     * For developers convenient only.
     */
    public static boolean DEBUG = true;

    /**
     * Four-digit year, month and day joined by hyphens; the same key names today's file in init
     * and finds yesterday's in sendYesterdayReport.
     */
    public static final SimpleDateFormat SDF = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.CHINA);

    private DailyReporter() throws IOException, JSONException {
    }

    public static DailyReporter getInstance() {
        if (sInstance == null) {
            synchronized (DailyReporter.class) {
                if (sInstance == null) {
                    DailyReporter reporter = null;
                    try {
                        // sInstance is assigned only after init(), so no other thread sees it
                        // half set up. If init() throws, the instance is still kept, possibly
                        // with mFile unset and no loaded data.
                        reporter = new DailyReporter();
                        reporter.init();
                    } catch (Exception e) {
                        // do nothing.
                    }
                    sInstance = reporter;
                }
            }
        }
        return sInstance;
    }

    /**
     * Binds mFile to today's file and loads the whole chain from it; when the file is absent,
     * readAsJson returns null and the chain is loaded from an empty object. The date is set on the
     * root node after loading, so any date stored in the file is replaced by today's.
     */
    synchronized void init() throws IOException, JSONException {
        String date = SDF.format(new Date());
        mFile = new File(FileUtils.getCrashDir(), date + REPORT_EXTENSION);
        JSONObject jo = readAsJson(mFile);
        mReport.fromJson(jo != null ? jo : new JSONObject());
        mBaseReport.setDate(date);
    }


    /* The root node.*/
    private final BaseReport mBaseReport = new BaseReport(null);

    /* The second node. */
    private final HomeReport mHomeReport = new HomeReport(mBaseReport);

    /* The third node. */
    private final DrawerReport mDrawerReport = new DrawerReport(mHomeReport);

    private final CameraReport mCameraReport = new CameraReport(mDrawerReport);

    private final DetailReport mDetailReport = new DetailReport(mCameraReport);

    private final UserReport mUserReport = new UserReport(mDetailReport);

    private final ResultReport mResultReport = new ResultReport(mUserReport);

    private final CompositionReport mCompositionReport = new CompositionReport(mResultReport);

    /* The last node of the chain, used to read and write the whole report. */
    private final Report mReport = mCompositionReport;


    /**
     * Each getter sets syncNeeded because callers may change the node they get back; that flag is
     * what lets saveReport schedule a write.
     */
    public BaseReport getBaseReport() {
        syncNeeded = true;
        return mBaseReport;
    }

    public HomeReport getHomeReport() {
        syncNeeded = true;
        return mHomeReport;
    }

    public DrawerReport getDrawerReport() {
        syncNeeded = true;
        return mDrawerReport;
    }

    public CameraReport getCameraReport() {
        syncNeeded = true;
        return mCameraReport;
    }

    public ResultReport getResultReport() {
        syncNeeded = true;
        return mResultReport;
    }

    public DetailReport getDetailReport() {
        syncNeeded = true;
        return mDetailReport;
    }

    public UserReport getUserReport() {
        syncNeeded = true;
        return mUserReport;
    }

    public CompositionReport getCompositionReport() {
        syncNeeded = true;
        return mCompositionReport;
    }

    private static final String REPORT_EXTENSION = ".report";

    /**
     * Calls to saveReport within this window after the first one are merged into the same single
     * write.
     */
    private static final int SAVE_REPORT_DELAY_MILLIS = 50;

    /**
     * Set by every node getter, cleared at the start of writeToFile and checked by saveReport.
     */
    private boolean syncNeeded = false;

    private Runnable mSaveReportRunnable;

    /**
     * Keeps at most one write pending: while mSaveReportRunnable is non-null, further calls return
     * without scheduling, and the runnable clears the field after writing, even when the write
     * failed. If no getter was called since the last write, nothing is scheduled.
     */
    public void saveReport() {
        if (syncNeeded && mSaveReportRunnable == null) {
            mSaveReportRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        writeToFile();
                    } catch (Exception e) {
                        LogUtils.wtf(TAG, "Exception happens when save report.");
                    }
                    mSaveReportRunnable = null;
                }
            };
            AsyncHandler.postDelayed(mSaveReportRunnable, SAVE_REPORT_DELAY_MILLIS);
        }
    }

    /**
     * The dirty flag is cleared before serializing, so a getter call during the write marks the
     * report dirty again for the next save. The whole chain is written as a single JSON line that
     * replaces the file's contents, which is the form readAsJson reads back.
     */
    synchronized void writeToFile() throws IOException, JSONException {
        syncNeeded = false;
        JSONObject jo = new JSONObject();
        mReport.toJson(jo);
        BufferedWriter fw = null;
        try {
            fw = new BufferedWriter(new FileWriter(mFile));
            fw.write(jo.toString());
        } finally {
            if (fw != null) {
                fw.flush();
                fw.close();
                fw = null;
            }
        }
        // With DEBUG on, an indented copy of the written JSON is also logged.
        if (DEBUG) {
            LogUtils.e(TAG, jo.toString(INDENT_SPACES));
        }
    }


    /**
     * Parse file into a json object.
     * @param file The report file.
     * @return A waiting for send json object.
     * @throws JSONException
     */
    public static JSONObject readAsJson(File file) throws JSONException {
        // Returns null when the file does not exist; otherwise only the first line is parsed. Any
        // read or parse failure yields an object that holds just an error entry with the exception
        // message, so a corrupt file still produces something to send.
        JSONObject json = null;
        if (file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                json = new JSONObject(reader.readLine());
            } catch (Exception e) {
                // unreadable report, send the error instead.
                json = new JSONObject();
                json.put("error", e.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return json;
    }


    /**
     * Send yesterday's report to server.
     */
    public static void sendYesterdayReport() {
        // The alarm fires at about 01:30, so going back one day lands on the previous date; a call
        // shortly after midnight formats the date of the day before.
        long earlyMorningTimeInst = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        // Guards against a changed system time.
        if (earlyMorningTimeInst <= 0) {
            LogUtils.wtf(TAG, "System time changed, discard this report.");
            return;
        }
        String date = SDF.format(earlyMorningTimeInst);
        final File reportFile = new File(FileUtils.getCrashDir(), date + REPORT_EXTENSION);
        if (!reportFile.exists()) {
            LogUtils.wtf(TAG, "Report file lost, maybe del by user or sent before.");
            return;
        }
        // The singleton still points at yesterday's file when the process kept it alive across
        // midnight; its unsaved data is written first so that the upload includes it.
        boolean sameFile = false;
        if (sInstance != null && sInstance.mFile != null
                && Objects.equals(sInstance.mFile.getAbsolutePath(), reportFile.getAbsolutePath())) {
            // same file, flush the current data first.
            sameFile = true;
            LogUtils.d(TAG, "Same file as being shown.");
            try {
                sInstance.writeToFile();
            } catch (Exception e) {
            }
        }
        final boolean isSameFile = sameFile;
        Response.ResponseListener<JSONObject> listener = new Response.SimpleResponseListener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // After a successful send, init() rebinds the singleton to today's file and
                // reloads from it, so later saves stop going to the file that is about to be
                // deleted. The file is deleted only on a response; otherwise it stays, and later
                // runs, which each look for the previous day's file, do not pick it up.
                if (isSameFile && sInstance != null) {
                    try {
                        sInstance.init();
                    } catch (Exception e) {
                        // do nothing.
                    }
                }
                if (reportFile.exists()) {
                    reportFile.delete();
                }
            }

        };

        // A failure to read the file or to build or queue the request is ignored, and the file is
        // kept.
        try {
            JSONObject json = readAsJson(reportFile);
            Request request = JYVolley.getInstance().newJYReportRequest(json, listener);
            JYVolley.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            // discard.
        }
    }


    @Override
    public String toString() {
        // Falls back to Object's default string when building the JSON fails.
        JSONObject json = new JSONObject();
        String str;
        try {
            str = toJson(json).toString();
        } catch (JSONException e) {
            str = super.toString();
        }
        return str;
    }

    @Override
    public JSONObject toJson(JSONObject json) throws JSONException {
        // Serializes starting from the root node mBaseReport.
        mBaseReport.toJson(json);
        return json;
    }

}
