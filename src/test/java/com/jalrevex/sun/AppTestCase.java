package com.jalrevex.sun;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.content.DBHelper;
import com.jalrevex.sun.push.MessageReceiver;
import com.jalrevex.sun.push.NotificationService;
import com.jalrevex.sun.util.ClickTimeSpanUtil;
import com.jalrevex.sun.util.ImageUploadHelper;
import com.jalrevex.sun.util.SharedConstants;
import com.zyt.common.content.AsyncHandler;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * What the tests share: the backend stand-in, a fresh app "process" for each test (Robolectric
 * keeps one class loader, so the app's own singletons would carry one test's database and files into
 * the next), and waiting for work that runs on other threads and answers on the main one.
 */
public abstract class AppTestCase {

    /**
     * A test in another sandbox (another graphics mode) starts its own stand-in and points the
     * setting there; each class points it back at the one of its own sandbox.
     */
    @BeforeClass
    public static void backend() {
        System.setProperty(SharedConstants.SERVER_PROPERTY, BackendServer.shared().base());
    }

    @After
    public void endProcess() throws Exception {
        // Closing and dropping the database singleton makes the next test open a fresh one.
        DBHelper db = (DBHelper) clearStatic(DBHelper.class, "sInstance");
        if (db != null) {
            db.close();
        }
        Handler async = (Handler) clearStatic(AsyncHandler.class, "sHandler");
        if (async != null) {
            // Quitting ends the background thread; the next AsyncHandler.post starts a new one.
            async.getLooper().quit();
        }
        clearStatic(DailyReporter.class, "sInstance");
        clearStatic(NotificationService.class, "sInstance");
        clearStatic(ImageUploadHelper.class, "sInstance");
        // The listener list is static and stays, so it is emptied: the finished test's screens
        // must not get the next test's pushes.
        Field pushListeners = MessageReceiver.class.getDeclaredField("mPushListeners");
        pushListeners.setAccessible(true);
        ((List<?>) pushListeners.get(null)).clear();
        Field click = ClickTimeSpanUtil.class.getDeclaredField("sLastClickTime");
        click.setAccessible(true);
        // Reset to 0 so a click time from the previous test does not carry into the next.
        click.set(null, 0L);
    }

    private static Object clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        // The old value is returned so the caller can release it.
        field.set(null, null);
        return value;
    }

    /**
     * Runs the main looper, with the clock following real time, until the condition holds; fails
     * after ten seconds.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The limit is real time: ten seconds from now.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // 20 ms of looper time per round, then 20 ms real sleep, so background threads get to
            // post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper for the given time, for answers that must not come.
     */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Opens, as Android would, the next screen that the given one started (in the order it
     * started them); fails when there is none.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openStarted(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent, so repeated calls walk the started screens
        // in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail(from.getClass().getSimpleName() + " started no screen");
        }
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The text of the latest toast, the app's own JYToast included; null when none was shown.
     */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // JYToast shows its text in R.id.tv_msg; plain toasts fall back to Robolectric's recorded
        // text.
        TextView message = toast.getView() == null ? null : (TextView) toast.getView().findViewById(R.id.tv_msg);
        return message != null ? message.getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
