/*
 * Drives the push receiver declared in the manifest with broadcasts shaped like the push
 * service's, then checks the effects. Shown notifications must be stored in a local SQLite
 * database and announced by broadcast. Clicked notifications must open a browser screen whose back
 * action leads home. Register and unregister feedback must reach the registered listeners. Each
 * broadcast is followed by idling the main looper, so the receiver has run before any assertion.
 */
package com.jalrevex.sun.push;

import static com.tencent.android.tpush.XGPushBaseReceiver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;

import com.jalrevex.sun.AppTestCase;
import com.jalrevex.sun.R;
import com.jalrevex.sun.ui.BrowserActivity;
import com.jalrevex.sun.ui.MainActivity;
import com.jalrevex.sun.ui.listeners.OnPushChangedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest extends AppTestCase {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Sends what the push service sends, to the receiver the manifest declares. */
    private void push(String action, int type, String customContent, Intent extras) {
        // Setting the package makes the broadcast explicit to this app. The caller's extras intent
        // is reused, so its action, type and custom content are set here.
        mApp.sendBroadcast(extras.setAction(action).setPackage(mApp.getPackageName())
                .putExtra(EXTRA_TYPE, type).putExtra(EXTRA_CUSTOM_CONTENT, customContent));
        // Delivery happens on the main looper, so idling it runs onReceive before push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shownNotificationIsSavedAndBroadcast() {
        // Message id 7 with a title and content and no custom content; this is the one expected to
        // be stored.
        push(ACTION_PUSH_MESSAGE, TYPE_NOTIFICATION_SHOWED, null, new Intent().putExtra(EXTRA_MSG_ID, 7L)
                .putExtra(EXTRA_TITLE, "新功能").putExtra(EXTRA_CONTENT, "作文搜索上线"));
        // The same shown type but with custom content; the count below expects it not to be
        // stored.
        push(ACTION_PUSH_MESSAGE, TYPE_NOTIFICATION_SHOWED, "{\"push\":\"http://a.example\"}", new Intent());
        // Opens the receiver's database file directly, and concatenating the three columns checks
        // them in one string.
        Cursor c = SQLiteDatabase.openDatabase(mApp.getDatabasePath("XGNotification.db").getPath(), null, 0)
                .rawQuery("SELECT msg_id || title || content FROM notification", null);
        assertEquals(1, c.getCount()); // one with custom content is left to its click
        c.moveToFirst();
        assertEquals("7新功能作文搜索上线", c.getString(0));
        // At least one broadcast with this action must have been sent.
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(i -> "com.jalrevex.sun.activity.UPDATE_LISTVIEW".equals(i.getAction())));
    }

    @Test
    public void clickedNotificationOpensItsPageAndBackGoesHome() throws Exception {
        // A click with a cleared action type and a click with no push field are both expected to
        // start nothing.
        push(ACTION_PUSH_MESSAGE, TYPE_NOTIFICATION_CLICKED, "{\"push\":\"www.app-site.example/news\"}",
                new Intent().putExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_CLEARED));
        push(ACTION_PUSH_MESSAGE, TYPE_NOTIFICATION_CLICKED, "{\"title\":\"x\"}", new Intent());
        assertNull(shadowOf(mApp).getNextStartedActivity());

        push(ACTION_PUSH_MESSAGE, TYPE_NOTIFICATION_CLICKED, "{\"push\":\"www.app-site.example/news\"}", new Intent());
        // The started intent is handed to a real BrowserActivity so its WebView load can be
        // inspected.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup().get();
        assertEquals("http://www.app-site.example/news",
                shadowOf((WebView) browser.findViewById(R.id.wv_browser)).getLastLoadedUrl());
        // Back finishes the browser and starts MainActivity.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerResultsReachTheListeners() {
        // Idles first so that work queued during setup has run before the listener is added.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> heard = new ArrayList<String>();
        // Records each callback as flag/result in arrival order.
        OnPushChangedListener listener = (isRegist, result) -> heard.add(isRegist + "/" + result);
        MessageReceiver.addPushListener(listener);
        // Register with error code 1 is expected to report failure, and unregister with no error
        // code reports success.
        push(ACTION_FEEDBACK, TYPE_REGISTER, null, new Intent().putExtra(EXTRA_ERROR_CODE, 1));
        push(ACTION_FEEDBACK, TYPE_UNREGISTER, null, new Intent());
        // Removed before asserting, because the listener list is static and would otherwise
        // outlive this test.
        MessageReceiver.removePushListener(listener);
        assertEquals("[true/false, false/true]", heard.toString());
    }
}
