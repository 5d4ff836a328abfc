/*
 * Checks the entry screens. The launcher intent leads to SplashActivity, which finishes after its
 * display time and opens MainActivity, and each drawer entry and home button on MainActivity
 * starts the expected screen. Some cases run twice, once with no stored user and once after a user
 * row is inserted, to check what the profile and papers screens receive. The last test backs out
 * of the splash and destroys it, then checks that its timer starts nothing.
 */
package com.jalrevex.sun.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalrevex.sun.R;
import com.jalrevex.sun.AppTestCase;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.module.User;
import com.jalrevex.sun.webjs.jsbridge.WebActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestCase {

    /**
     * setup takes MainActivity through create, start and resume.
     */
    private static MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Inserts a user row; only a MainActivity opened after this call sees the user.
     */
    private static void logIn() throws Exception {
        RuntimeEnvironment.getApplication().getContentResolver().insert(JYContract.Users.CONTENT_URI,
                new User(new JSONObject().put("nickName", "小明").put("mobile", "13800000000")).contentValues());
    }

    /**
     * Clicks the view, runs the queued work, and returns openStarted's result as T; a mismatched
     * type surfaces as a ClassCastException at the caller's assignment.
     */
    private static <T extends Activity> T click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return openStarted(activity);
    }

    @Test
    public void launcherShowsTheSplashThenTheHomeScreen() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher component must be the splash.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Advancing the looper by the splash's display time lets its delayed step run, so the
        // splash finishes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_APP_DISPLAY_TIME_MILLIS));
        assertTrue(splash.isFinishing());

        MainActivity main = openStarted(splash);
        // Every home button must be visible.
        for (int id : new int[]{R.id.action_search_photo, R.id.action_search_papers, R.id.action_mingshi_ketang,
                R.id.action_search_composition, R.id.action_learn_circle, R.id.action_favorite}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // The pager must have an adapter once setup is done.
        assertNotNull(((ViewPager) main.findViewById(R.id.pager)).getAdapter());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        MainActivity main = openMain();
        // The drawer is opened first so its entries can be clicked.
        main.findViewById(R.id.ab_drawer_icon).performClick();
        ProfileActivity login = click(main, R.id.drawer_profile);
        // With no stored user, the profile entry opens ProfileActivity without the user extra.
        assertFalse(login.getIntent().hasExtra(ProfileActivity.ARGS_USER_INFO));
        assertTrue(click(main, R.id.drawer_feedback) instanceof FeedbackActivity);
        assertTrue(click(main, R.id.drawer_settings) instanceof SettingsActivity);

        // Share starts no screen; it shows the success toast once the looper is idled.
        main.findViewById(R.id.drawer_share).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.share_success), toastText());

        logIn();
        // Reopened after logIn, the profile entry now carries the stored user as a parcelable
        // extra.
        main = openMain();
        ProfileActivity profile = click(main, R.id.drawer_profile);
        User user = profile.getIntent().getParcelableExtra(ProfileActivity.ARGS_USER_INFO);
        assertEquals("小明", user.mNickName);
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        MainActivity main = openMain();
        assertTrue(click(main, R.id.action_search_photo) instanceof CameraActivity);
        // With no user the papers button opens ProfileActivity, while after logIn the same button
        // opens CommonWebActivity with the user name.
        assertTrue(click(main, R.id.action_search_papers) instanceof ProfileActivity);
        assertTrue(click(main, R.id.action_mingshi_ketang) instanceof CommonWebActivity);
        assertTrue(click(main, R.id.action_learn_circle) instanceof CommonWebActivity);
        assertTrue(click(main, R.id.action_search_composition) instanceof WebActivity);
        assertTrue(click(main, R.id.action_favorite) instanceof FavoriteActivity);

        logIn();
        main = openMain();
        CommonWebActivity papers = click(main, R.id.action_search_papers);
        assertEquals("小明", papers.getIntent().getStringExtra("userName"));
    }

    @Test
    public void backOnTheSplashOpensNoScreenWhenItsTimeIsUp() throws Exception {
        // setup brings the splash to resumed, and back is pressed before its time is up.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        splash.onBackPressed();
        // The splash is fully destroyed before its display time passes, so the assertion holds
        // only if its delayed start was cancelled.
        controller.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_APP_DISPLAY_TIME_MILLIS));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
