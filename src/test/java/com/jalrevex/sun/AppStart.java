package com.jalrevex.sun;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * The start command's host part (README): starts the backend stand-in, lets Robolectric start the
 * app as Android would, and prints what the start did. Not a test: its name keeps it out of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @BeforeClass
    public static void backend() {
        System.out.println("backend stand-in: " + BackendServer.shared().base());
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        final SharedPreferences sp = app.getSharedPreferences("com.jalrevex.sun", Context.MODE_PRIVATE);
        Tests.waitFor("tokens", () -> !sp.getString("token", "").isEmpty() && !sp.getString("jytoken", "").isEmpty());
        System.out.println("tokens stored: token=" + sp.getString("token", "")
                + " jytoken=" + sp.getString("jytoken", ""));
    }
}
