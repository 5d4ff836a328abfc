package com.jalrevex.sun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrevex.sun.ui.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.BackendServer;

/**
 * The start command's host part (README): starts the backend stand-in, lets Robolectric start the
 * app as Android would (the Application, then the launcher activity of the manifest, on to the
 * home screen) and prints each screen it reaches. Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestCase {

    @BeforeClass
    public static void backend() {
        System.out.println("backend stand-in: " + BackendServer.shared().base());
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // The launcher comes from the manifest, so this follows whichever activity it marks.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Loaded by name because the launcher class is known only at run time.
        Activity screen = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        print(screen);
        // Follows the chain of started screens until the home screen is reached.
        while (!(screen instanceof MainActivity)) {
            while (shadowOf(screen).peekNextStartedActivity() == null) {
                // Advances the looper clock in 100 ms steps until the screen starts the next one,
                // e.g. after a splash delay.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            screen = openStarted(screen);
            print(screen);
        }
    }

    private static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("screen: " + screen.getClass().getSimpleName() + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Hidden views and everything below them are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView (a Button included) with text is printed as one entry; empty ones add
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
