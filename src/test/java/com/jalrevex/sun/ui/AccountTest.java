/*
 * Walks through ProfileActivity's account screens end to end against the test backend. The tests
 * cover the login input checks and a successful login, registration with a code sent to the
 * number, a password reset followed by a fresh login, and logout. Success is judged by the
 * activity finishing, by the user row stored through the content provider, and by the session id
 * kept in the app's preferences. The static helpers open the activity, find a fragment's view by
 * tag, then fill fields and click.
 */
package com.jalrevex.sun.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalrevex.sun.AppTestCase;
import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.module.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestCase {

    static User storedUser() {
        // Reads the user row with id 0, returning null when no user is stored; the cursor is
        // closed either way.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"), User.queryProjections(), null, null, null);
        try {
            return c.moveToFirst() ? new User(c) : null;
        } finally {
            c.close();
        }
    }

    /** The view of the fragment shown under tag (fragments added over others share their ids). */
    static View screen(ProfileActivity a, String tag) {
        // Idling first commits pending fragment transactions, so findFragmentByTag can see a
        // fragment that was just added.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Types into the fields and clicks, past the app's double-click guard. */
    static void fillAndClick(View screen, int button, Object... idAndText) {
        // idAndText alternates view ids and texts, so its length must be even; an odd length
        // throws at i + 1.
        for (int i = 0; i < idAndText.length; i += 2) {
            ((TextView) screen.findViewById((Integer) idAndText[i])).setText((String) idAndText[i + 1]);
        }
        // Advancing the clock three seconds also runs any work posted by earlier steps before the
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.findViewById(button).performClick();
    }

    /** ProfileActivity as the app starts it: bare for the login, or with the stored user for the profile. */
    static ProfileActivity open(User user) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ProfileActivity.class);
        // With a user, the row is inserted before launch, so the stored row and the intent extra
        // agree.
        if (user != null) {
            app.getContentResolver().insert(JYContract.Users.CONTENT_URI, user.contentValues());
            intent.putExtra(ProfileActivity.ARGS_USER_INFO, user);
        }
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private static String sid() {
        // Returns an empty string when no session id is stored, which the tests check with
        // isEmpty.
        return JalrevexApplication.getInstance().getPreferences().getString("sid", "");
    }

    @Test
    public void loginChecksTheInputThenStoresTheUserAndSession() throws Exception {
        final ProfileActivity a = open(null);
        View login = screen(a, "LoginFragment");
        // A 5-digit number triggers the mobile check tip even though a password is filled.
        fillAndClick(login, R.id.login, R.id.tel_view, "12345", R.id.password_view, "123456");
        assertEquals(a.getString(R.string.mobile_check_tips), toastText());
        // A valid number with an empty password triggers the password prompt instead.
        fillAndClick(login, R.id.login, R.id.tel_view, "13800000000", R.id.password_view, "");
        assertEquals(a.getString(R.string.please_input_password), toastText());
        // Only the password field changes and the number typed before stays; the backend refuses
        // this password, so no user is stored.
        fillAndClick(login, R.id.login, R.id.password_view, "000000");
        waitFor("refusal", () -> "密码错误".equals(toastText()));
        assertNull(storedUser());

        // The correct password finishes the activity with RESULT_OK and stores both the user and
        // the session.
        fillAndClick(login, R.id.login, R.id.password_view, "123456");
        waitFor("login", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("小明", storedUser().mNickName);
        assertFalse(sid().isEmpty());
    }

    /** From the login screen, opens the register screen through link and has a code sent to number. */
    private static View codeSent(final ProfileActivity a, int link, String number) throws Exception {
        // No field pairs are given, just a click on link.
        fillAndClick(screen(a, "LoginFragment"), link);
        View register = screen(a, "RegisterFragment");
        fillAndClick(register, R.id.btn_getvcode, R.id.tel_view, number);
        // The code button is disabled right after the click while its countdown runs.
        assertFalse(register.findViewById(R.id.btn_getvcode).isEnabled()); // counting down
        waitFor("code", () -> a.getString(R.string.codev_send_pls_check).equals(toastText()));
        return register;
    }

    @Test
    public void registerSendsACodeThenCreatesTheUser() throws Exception {
        final ProfileActivity a = open(null);
        View register = codeSent(a, R.id.register, "13900000000");
        // The backend keeps the last code it sent for each number, so the test can type it.
        String code = BackendServer.shared().lastCode("13900000000");
        // Appending a digit makes the code wrong; the backend refuses it and the activity stays
        // open.
        fillAndClick(register, R.id.register, R.id.vcode_view, code + "1", R.id.password_view, "abc123");
        waitFor("refusal", () -> "验证码错误".equals(toastText()));
        // Only the code field is corrected, and the password typed before stays.
        fillAndClick(register, R.id.register, R.id.vcode_view, code);
        waitFor("register", a::isFinishing);
        assertEquals("13900000000", storedUser().mMobile);
        assertFalse(sid().isEmpty());
    }

    @Test
    public void forgotPasswordSetsTheNewPasswordForTheNextLogin() throws Exception {
        final ProfileActivity a = open(null);
        // The forgot-password link opens the fragment tagged RegisterFragment, and its register
        // button submits the new password.
        View change = codeSent(a, R.id.tv_forget_pwd, "13800000001");
        fillAndClick(change, R.id.register, R.id.vcode_view, BackendServer.shared().lastCode("13800000001"),
                R.id.password_view, "654321");
        waitFor("change", a::isFinishing);

        // A second activity logs in with the new password, which shows the reset reached the
        // backend.
        final ProfileActivity b = open(null);
        fillAndClick(screen(b, "LoginFragment"), R.id.login, R.id.tel_view, "13800000001", R.id.password_view, "654321");
        waitFor("login", b::isFinishing);
        assertEquals("小红", storedUser().mNickName);
    }

    @Test
    public void logoutDeletesTheUserAndShowsTheLogin() throws Exception {
        // A stored session id that the logout should clear.
        JalrevexApplication.getInstance().getPreferences().edit().putString("sid", "s1").apply();
        final ProfileActivity a = open(new User(new JSONObject().put("mobile", "13800000000")));
        fillAndClick(screen(a, "ProfileFragment"), R.id.logout);
        // Clicking tv_negative in the latest dialog goes on with the logout, as the assertions
        // below show.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_negative).performClick();
        // Logout ends by showing the login fragment; only after that are the user row and session
        // id checked to be gone.
        waitFor("login screen", () -> a.getSupportFragmentManager().findFragmentByTag("LoginFragment") != null);
        assertNull(storedUser());
        assertTrue(sid().isEmpty());
    }
}
