/*
 * Robolectric tests of what the app's Application does at start: it fetches and stores two tokens
 * with their time, sets up the image loader, schedules the daily report alarm and registers push.
 * The second test reruns onCreate() by hand to check that fresh tokens are kept and that push
 * registration follows the stored switch.
 */
package com.jalrevex.sun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.jalrevex.sun.analysis.DailyReportReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest extends AppTestCase {

    /**
     * The app's main preferences file, where the tokens, their update time and the push switch are
     * read.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.jalrevex.sun", Context.MODE_PRIVATE);
    }

    @Test
    public void startStoresTokensSetsTheDailyAlarmAndTheImageLoader() throws Exception {
        final SharedPreferences sp = prefs();
        waitFor("tokens", () -> !sp.getString("token", "").isEmpty() && !sp.getString("jytoken", "").isEmpty());
        assertTrue(sp.getLong("token_update_time", 0) > 0);
        assertTrue(ImageLoader.getInstance().isInited());

        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DailyReportReceiver.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void restartAsksForTokensOnlyWhenOldAndRegistersPushOnlyWhenSwitchedOn() throws Exception {
        final SharedPreferences sp = prefs();
        waitFor("first tokens", () -> !sp.getString("token", "").isEmpty() && !sp.getString("jytoken", "").isEmpty());
        // commit() writes synchronously, so the values are in place before onCreate() reads them.
        sp.edit().putString("token", "fresh").putString("jytoken", "fresh")
                .putLong("token_update_time", System.currentTimeMillis())
                .putBoolean("xg_push_switch", false).commit();
        int registrations = pushRegistrations();

        RuntimeEnvironment.getApplication().onCreate();
        // A check that nothing changes cannot wait for a condition, so it just runs the looper for
        // half a second.
        idleFor(500);
        assertEquals("fresh", sp.getString("token", ""));
        assertEquals("fresh", sp.getString("jytoken", ""));
        assertEquals(registrations, pushRegistrations());

        // Tokens dated six days back count as old, so the next start must fetch new ones.
        sp.edit().putLong("token_update_time", System.currentTimeMillis() - 6 * DateUtils.DAY_IN_MILLIS)
                .putBoolean("xg_push_switch", true).commit();
        RuntimeEnvironment.getApplication().onCreate();
        waitFor("new tokens", () -> !"fresh".equals(sp.getString("token", "")) && !"fresh".equals(sp.getString("jytoken", "")));
        assertEquals(registrations + 1, pushRegistrations());
    }

    /**
     * Counts broadcasts carrying the push library's feedback action, taken here as one per push
     * registration.
     */
    private int pushRegistrations() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (XGPushBaseReceiver.ACTION_FEEDBACK.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
