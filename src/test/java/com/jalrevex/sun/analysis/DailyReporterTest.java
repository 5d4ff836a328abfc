/*
 * Checks the daily report cycle under Robolectric. Counters recorded on the singleton reporter are
 * written to a file in the crash directory that is named by today's date. When the scheduled daily
 * alarm fires, yesterday's file is sent to the test backend and then removed. Both tests build
 * file names with DailyReporter.SDF, so they match the names the reporter itself uses. Saving and
 * uploading finish after the triggering call returns, so each check first polls with waitFor.
 */
package com.jalrevex.sun.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.text.format.DateUtils;

import com.jalrevex.sun.AppTestCase;
import com.jalrevex.sun.analysis.report.ReportContract;
import com.jalrevex.sun.util.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DailyReporterTest extends AppTestCase {

    @Test
    public void savedCountersLandInTodaysReportWithItsDate() throws Exception {
        String today = DailyReporter.SDF.format(new Date());
        final File file = new File(FileUtils.getCrashDir(), today + ".report");
        DailyReporter reporter = DailyReporter.getInstance();
        // The first load of the day finds no file yet.
        reporter.init();
        // Two chained camera clicks, so the saved home section should count 2.
        reporter.getHomeReport().onCameraClick().onCameraClick();
        reporter.saveReport();

        // Waits until the file has content before parsing it, since the save may still be in
        // progress when saveReport returns.
        waitFor("the report file", () -> file.length() > 0);
        JSONObject saved = DailyReporter.readAsJson(file);
        assertEquals(today, saved.getJSONObject(ReportContract.BaseReports.BASE)
                .getString(ReportContract.BaseReports.DATE));
        assertEquals(2, saved.getJSONObject(ReportContract.HomeReports.HOME)
                .getInt(ReportContract.HomeReports.CAMERA_CLICKS));
    }

    @Test
    public void dailyAlarmPostsYesterdaysReportAndDeletesIt() throws Exception {
        // One day in milliseconds before now, formatted the same way, gives the file name the
        // alarm job should pick up.
        String yesterday = DailyReporter.SDF.format(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
        final File file = new File(FileUtils.getCrashDir(), yesterday + ".report");
        FileWriter writer = new FileWriter(file);
        // A minimal JSON report whose only value is yesterday's date, so the upload can be
        // recognized in the backend's list below.
        writer.write("{\"110\":{\"111\":\"" + yesterday + "\"}}");
        writer.close();
        // The count is taken before the alarm fires, so exactly one new report is expected, at
        // index before.
        int before = BackendServer.shared().reports().size();

        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Sending the next scheduled alarm's PendingIntent runs the daily job at once instead of
        // waiting for real time; the alarm must already be scheduled for getNextScheduledAlarm to
        // return it.
        shadowOf(am).getNextScheduledAlarm().operation.send();

        // The file disappearing marks the end of the job, and only then are the backend counts
        // checked.
        waitFor("the report to be taken", () -> !file.exists());
        assertEquals(before + 1, BackendServer.shared().reports().size());
        assertTrue(BackendServer.shared().reports().get(before).contains(yesterday));
    }
}
