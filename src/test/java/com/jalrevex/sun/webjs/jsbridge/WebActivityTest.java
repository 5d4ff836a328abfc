/*
 * Robolectric tests for WebActivity. They cover the URL it loads for the user passed in its
 * intent, the answers of its JavaScript bridge, how file chooser results reach the page, and which
 * pages keep the "android" JavaScript interface. open builds the activity from a URL and a User
 * extra. tap clicks the first view that shows a text and then drains the main looper.
 * MediaProvider is registered under MediaStore.AUTHORITY for the camera test, and its call returns
 * a fixed image entry.
 */
package com.jalrevex.sun.webjs.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrevex.sun.AppTestCase;
import com.jalrevex.sun.R;
import com.jalrevex.sun.callback.IH5Callback;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.module.User;
import com.jalrevex.sun.util.MD5;
import com.jalrevex.sun.webjs.utils.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends AppTestCase {

    /** The device's media store, which Android asks to scan the camera's output file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Ignores method, path and extras and always returns the external image entry with id 1
         * under EXTRA_STREAM; every other operation returns null or 0.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle(); // the photo's entry in the store, which the camera writes to
            out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    private static WebActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("URL", "http://mobile.miaobi100.com")
                .putExtra("args-user-info", new User(new JSONObject().put("nickName", "小明").put("mobile", "13800000000")));
        // setup() moves the activity through create, start and resume, so its web view has been
        // given its first URL by the time this returns.
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match and throws IndexOutOfBoundsException if no view shows the text;
        // idle() then runs whatever the click posted.
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsWithTheUserAndAnswersTheBridge() throws Exception {
        WebActivity web = open();
        WebView view = web.findViewById(R.id.webView);
        // The login URL carries the mobile number, the URL-encoded nickname and a sign, which is
        // the MD5 of the mobile number joined to a fixed suffix.
        assertEquals("http://mobile.miaobi100.com/unifiedLogin/zuoYeTongSSO?mobileNo=13800000000&nickName=%E5%B0%8F%E6%98%8E"
                + "&sign=" + MD5.compile("13800000000SSO_SIGN_SECRET_PLACEHOLDER"), shadowOf(view).getLastLoadedUrl());

        Object page = shadowOf(view).getJavascriptInterface(BridgeWebView.JS_OBJECT);
        // callHandler takes the handler name, its data and a callback id, and is invoked by
        // reflection on the object the bridge registered.
        Method call = page.getClass().getMethod("callHandler", String.class, String.class, String.class);
        call.setAccessible(true);
        // Pairs of handler name and expected response, with single quotes turned into double
        // quotes before comparing; "none" is a name with no handler and answers {"ret":false}.
        String[] answers = {"getUserInfo", "{'ret':true}", "getUserToken", "{'ret':true,'data':{}}", "getQUA",
                "{'ret':true,'data':{}}", "setNavigationButtonsHidden", "{'ret':true,'data':''}", "none", "{'ret':false}"};
        for (int i = 0; i < answers.length; i += 2) {
            call.invoke(page, answers[i], "", "cb" + i);
            shadowOf(Looper.getMainLooper()).idle();
            // Each response is evaluated as a call to window.onJYBridgeResponse with the callback
            // id and the JSON quoted as a JS string, e.g. for i = 0 the id is "cb0" and the
            // argument is the quoted {"ret":true}.
            assertEquals("window.onJYBridgeResponse&&window.onJYBridgeResponse(\"cb" + i + "\","
                    + JSONObject.quote(answers[i + 1].replace('\'', '"')) + ");", shadowOf(view).getLastEvaluatedJavascript());
        }

        ((IH5Callback) shadowOf(view).getJavascriptInterface("android")).zuoYeTongAppLogin("13900000000", "%E5%B0%8F%E7%BA%A2");
        waitFor("the stored user", () -> {
            Cursor c = web.getContentResolver().query(Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"), null, null, null, null);
            // Both User objects are built from the same cursor row, one read per field.
            boolean stored = c.moveToFirst() && "小红".equals(new User(c).mNickName) && "13900000000".equals(new User(c).mMobile);
            c.close();
            return stored;
        });
    }

    @Test
    public void fileChooserTakesAPhotoOrAGalleryImage() throws Exception {
        // Storage state and media provider are set before the activity opens, which is when the
        // activity first gets to use them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        WebActivity web = open();
        WebView view = web.findViewById(R.id.webView);
        // A one-element array, so the lambda can store each delivery where the assertions can read
        // it.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> page = uris -> chosen[0] = uris;

        shadowOf(view).getWebChromeClient().onShowFileChooser(view, page, null);
        shadowOf(Looper.getMainLooper()).idle();
        tap(web, "选择相片");
        Intent pick = shadowOf(web).getNextStartedActivity();
        // The started intent is a chooser that wraps an ACTION_GET_CONTENT intent under
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri image = Uri.parse("content://media/external/images/media/5");
        // The picked content URI must reach the page's callback unchanged, as the first element.
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, chosen[0][0]);

        shadowOf(view).getWebChromeClient().onShowFileChooser(view, page, null);
        shadowOf(Looper.getMainLooper()).idle();
        tap(web, "拍照");
        Intent camera = shadowOf(web).getNextStartedActivity();
        Files.write(FileUtils.getCaptureFile().toPath(), new byte[1]); // the camera app writes the photo
        shadowOf(web).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(FileUtils.getCaptureFile()), chosen[0][0]);

        // Clearing chosen makes the next assertion prove a fresh delivery and not the one left
        // over from the last pick.
        chosen[0] = null; // a camera app that answers with an empty intent
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, page, null);
        shadowOf(Looper.getMainLooper()).idle();
        tap(web, "拍照");
        camera = shadowOf(web).getNextStartedActivity();
        Files.write(FileUtils.getCaptureFile().toPath(), new byte[1]);
        // A result intent with no data must be handled like a null one and give the page the
        // capture file's URI.
        shadowOf(web).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(Uri.fromFile(FileUtils.getCaptureFile()), chosen[0][0]);
    }

    @Test
    public void loginBridgeStaysWithThePartnerSite() throws Exception {
        WebView view = open().findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A link on the same site returns false, so the WebView loads it itself, and the "android"
        // interface stays registered.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://mobile.miaobi100.com/zuowen/1")); // the view follows it
        assertNotNull(shadowOf(view).getJavascriptInterface("android"));
        // A page on another host also loads in the view but loses the "android" interface. Going
        // back to the site at the next step registers it again.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://news.example/a.html"));
        assertNull(shadowOf(view).getJavascriptInterface("android"));
        client.shouldOverrideUrlLoading(view, "http://mobile.miaobi100.com/");
        assertNotNull(shadowOf(view).getJavascriptInterface("android"));
    }
}
