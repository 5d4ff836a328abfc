/*
 * Follows a photo question search end to end under Robolectric and the test backend. It covers
 * CameraActivity's capture and crop fragments, the saved crop handed to ResultActivity, the result
 * page and the history row it saves, the detail screen with its favourite, share and search
 * buttons, and the favourites list. Robolectric's shadow camera, sensors and network supply the
 * hardware state, and waitFor polls for work done on other threads. Reflection reads the open
 * Camera and the detail screen's share listener from private fields. One test marks backend paths
 * down and brings them back up in finally.
 */
package com.jalrevex.sun.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrevex.sun.AppTestCase;
import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.content.DBHelper;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.module.FavoriteExam;
import com.jalrevex.sun.util.FileUtils;
import com.jalrevex.sun.widget.CheckedImageView;
import com.jalrevex.sun.widget.ContentView;
import com.umeng.socialize.controller.listener.SocializeListeners;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoSearchTest extends AppTestCase {

    private static final Context APP = RuntimeEnvironment.getApplication();

    /**
     * Runs all work already posted to the main looper without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CameraActivity openCamera() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // setup resumes the activity, and then the clock is advanced so the camera has opened.
        resumeCamera();
        return camera;
    }

    private static void resumeCamera() { // the camera opens 150 ms after the viewfinder resumes
        // 200 ms covers the 150 ms delay with some margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static Camera cameraOf(CameraActivity activity) throws Exception {
        // The fragment keeps its Camera in a private field. The value changes when the camera
        // reopens, so callers fetch it again after a recapture.
        Field field = CaptureFragment.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(activity.getSupportFragmentManager().findFragmentByTag("CaptureFragment"));
    }

    /** The crop screen covers the viewfinder, whose close and tips views have the same ids. */
    private static View cropView(CameraActivity camera, int id) {
        // Throws if no fragment is tagged CropFragment yet.
        return camera.getSupportFragmentManager().findFragmentByTag("CropFragment").getView().findViewById(id);
    }

    private static void pickFromGallery(CameraActivity camera) throws Exception {
        // A 400 by 300 JPEG in the cache directory is returned as the picked image, which gives a
        // 4:3 picture for the size checks.
        File image = new File(APP.getCacheDir(), "question.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        camera.findViewById(R.id.gallery).performClick();
        // The gallery button starts a GET_CONTENT request for a result, and the test answers it
        // with the file URI.
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        idle();
        View mask = cropView(camera, R.id.mask); // drawn once, as on screen
        // The bitmap takes the mask's current size, so the mask must have been laid out with
        // non-zero sides or createBitmap throws.
        mask.draw(new Canvas(Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Done: the crop check's library is only a placeholder, so the crop is saved with no box. */
    private static ResultActivity cropAndSearch(final CameraActivity camera) throws Exception {
        // Polls getc345242ae88 until it returns a value before clicking done.
        waitFor("the unpacked library", () -> JalrevexApplication.getInstance().getc345242ae88() != null);
        cropView(camera, R.id.done).performClick();
        // Either outcome ends the wait: finishing means the crop went through, while a dialog
        // means it did not, and the next line rejects that case.
        waitFor("the crop", () -> camera.isFinishing() || ShadowDialog.getLatestDialog() != null);
        assertNull(ShadowDialog.getLatestDialog());
        return openStarted(camera);
    }

    /** The page a result (web) or detail (content) screen shows. */
    private static WebView page(Activity screen, int id) throws Exception {
        final WebView web = (WebView) screen.findViewById(id);
        // Fetched pages are shown through loadDataWithBaseURL, so the wait is for the first such
        // load.
        waitFor("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return web;
    }

    @Test
    public void captureOpensTheCameraTakesAPictureAndCloses() throws Exception {
        // With flash support declared and an accelerometer registered, the flash button and the
        // orientation tips can respond.
        shadowOf(APP.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        SensorManager sensors = (SensorManager) APP.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        CameraActivity camera = openCamera();
        Camera device = cameraOf(camera);
        // After openCamera the preview must be running.
        assertTrue(shadowOf(device).isPreviewing());
        // One click turns the torch on and a second turns it off.
        camera.findViewById(R.id.flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
        camera.findViewById(R.id.flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, device.getParameters().getFlashMode());

        // held upright: tips to hold it flat, with a help page
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 0}).build());
        // Gravity along y reads as upright; the tips view shown for it opens a help page when
        // tapped.
        View tips = camera.findViewById(R.id.vtips);
        tips.performClick();
        BrowserActivity help = openStarted(camera);
        assertTrue(help.getIntent().getStringExtra("url").contains("app-capture-help"));
        // Closing the tips hides them and brings the toolbar back.
        camera.findViewById(R.id.tips_close).performClick();
        assertEquals(View.GONE, tips.getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.toolbar).getVisibility());

        // the shutter focuses (again 50 ms after a failure), then the picture goes to the crop
        camera.findViewById(R.id.shutter).performClick();
        // Advancing by FOCUS_FAILED_TIME_INTERVALS after the failed callback lets the retry run,
        // and the successful callback then takes the picture.
        shadowOf(device).invokeAutoFocusCallback(false, device);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CaptureFragment.FOCUS_FAILED_TIME_INTERVALS));
        shadowOf(device).invokeAutoFocusCallback(true, device);
        // Idling delivers the picture to the crop screen.
        idle();

        cropView(camera, R.id.close).performClick(); // recapture: back to a reopened camera
        // The reopen is delayed the same way as the first open.
        resumeCamera();
        assertNull(camera.getSupportFragmentManager().findFragmentByTag("CropFragment"));
        // A new Camera object is fetched, since the old one was replaced.
        device = cameraOf(camera);
        assertTrue(shadowOf(device).isPreviewing());
        // Close on the viewfinder releases the camera and finishes the activity.
        camera.findViewById(R.id.close).performClick();
        assertTrue(shadowOf(device).isReleased());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void galleryImageIsRotatedCroppedAndSavedThenSearched() throws Exception {
        CameraActivity camera = openCamera();
        pickFromGallery(camera);
        // The decoded bitmap keeps the 4:3 shape: 4 × 300 = 3 × 400 = 1200.
        Bitmap image = camera.getImageBitmap();
        assertEquals(4 * image.getHeight(), 3 * image.getWidth());
        // Rotating swaps the sides, so the new height equals the old width.
        cropView(camera, R.id.rotate).performClick();
        assertEquals(image.getWidth(), camera.getImageBitmap().getHeight());

        ConnectivityManager network = (ConnectivityManager) camera.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With the network reported as disconnected, done shows the no-network tip in the crop
        // view instead of starting the search.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        cropView(camera, R.id.done).performClick();
        assertEquals(camera.getString(R.string.tips_no_network), ((TextView) cropView(camera, R.id.tips)).getText().toString());
        // The saved network info is restored so the real crop can go ahead.
        shadowOf(network).setActiveNetworkInfo(online);

        ResultActivity result = cropAndSearch(camera);
        // The result screen gives the path of the saved crop, which must be in the app's photo
        // directory.
        File saved = new File(result.getImagePath());
        assertEquals(FileUtils.getPhotoDirectory(APP), saved.getParentFile());
        assertTrue(saved.getName().endsWith("_1.jpg") && result.forceUpload()); // kept without the check
    }

    @Test
    public void resultShowsThePhotoSearchPageSavesHistoryAndOpensAQuestion() throws Exception {
        CameraActivity camera = openCamera();
        pickFromGallery(camera);
        final ResultActivity result = cropAndSearch(camera);
        // Waits for the result page to be loaded into the web view.
        WebView web = page(result, R.id.web);
        String url = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        // The URL doubles as the failure message, so a mismatch shows it.
        assertTrue(url, url.startsWith(BackendServer.shared().base() + "union?"));

        // A one-element array lets the lambda keep the cursor it found for the checks after the
        // wait.
        final Cursor[] history = new Cursor[1];
        // Polls until a history row for this image path exists, with columns in projection order:
        // search_type, keyword, language.
        waitFor("the history row", () -> (history[0] = APP.getContentResolver().query(JYContract.Histories.CONTENT_URI,
                new String[]{"search_type", "keyword", "language"}, "img_url=?", new String[]{result.getImagePath()}, null)).moveToFirst());
        assertEquals(2, history[0].getInt(0));
        assertEquals("解方程：2x + 3 = 11", history[0].getString(1)); // from the page's client_data
        assertEquals(1, history[0].getInt(2));

        // Finishing the page load switches the container from loading to the content view.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle();
        assertTrue(((ContentView) result.findViewById(R.id.content_container)).isContentViewShown());
        // The first href in the loaded HTML is taken as the question link, with &amp; turned back
        // into & so it matches the URL the client receives.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        String question = link.group(1).replace("&amp;", "&");
        // Returning true means the client handled the link itself, here by starting
        // DetailActivity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, question));
        Intent detail = shadowOf(result).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // These values match the sid and n parameters in links of the form questionUrl builds.
        assertEquals(20, detail.getIntExtra("subjectID", 0));
        assertEquals("1", detail.getStringExtra("order"));
        assertEquals("", detail.getStringExtra("search_key"));
        assertEquals(question, detail.getStringExtra("srcUrl"));
    }

    @Test
    public void anUploadOrPageErrorShowsTheErrorViewAndATapRetries() throws Exception {
        BackendServer server = BackendServer.shared();
        // The first two paths are brought back up after the upload error and the last one after
        // the page error.
        String[] down = {"security/7niutoken", "upload/upload.php", "union"};
        for (String path : down) server.setDown(path, true);
        // finally brings every path back up even if an assertion fails, so later tests see a
        // working backend.
        try {
            CameraActivity camera = openCamera();
            pickFromGallery(camera);
            final ResultActivity result = cropAndSearch(camera);
            final ContentView content = (ContentView) result.findViewById(R.id.content_container);
            // With the upload paths down, the error view shows.
            waitFor("the upload error", content::isErrorViewShown);
            server.setDown(down[0], false);
            server.setDown(down[1], false);
            // Tapping the error view retries; idling hides the error view before the page request
            // fails again.
            content.getCurrentView().performClick();
            idle();
            assertFalse(content.isErrorViewShown());
            waitFor("the page error", content::isErrorViewShown);
            server.setDown(down[2], false);
            content.getCurrentView().performClick();
            // With all paths up, the retry loads the page and exactly one history row is saved.
            page(result, R.id.web);
            waitFor("the history row", () -> {
                Cursor c = APP.getContentResolver().query(JYContract.Histories.CONTENT_URI, null, "img_url=?",
                        new String[]{result.getImagePath()}, null);
                try {
                    return c.getCount() == 1;
                } finally {
                    c.close();
                }
            });
        } finally {
            for (String path : down) server.setDown(path, false);
        }
    }

    private static final String QUESTION = "解方程：2x + 3 = 11";
    /**
     * Local broadcasts received while toggling favourites, in arrival order.
     */
    private final List<Intent> mBroadcasts = new ArrayList<Intent>();

    private static String questionUrl() {
        // Built on the backend base, so the detail screen fetches it from the test server.
        return BackendServer.shared().base() + "detail/q1?sid=20&n=1"; // a link of the photo search page
    }

    private void toggleFavorite(Activity detail) throws Exception {
        // An empty list means no toggle has run yet, so the receiver is registered once per test
        // instance.
        if (mBroadcasts.isEmpty()) {
            IntentFilter filter = new IntentFilter(FavoriteFragment.ACTION_ADD_FAVORITE);
            filter.addAction(FavoriteFragment.ACTION_REMOVE_FAVORITE);
            LocalBroadcastManager.getInstance(APP).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    mBroadcasts.add(intent);
                }
            }, filter);
        }
        // Waits for one broadcast more than there were before the click.
        final int before = mBroadcasts.size();
        detail.findViewById(R.id.btn_detail_favo).performClick();
        waitFor("the favourite broadcast", () -> mBroadcasts.size() > before);
    }

    @Test
    public void detailShowsThePageTogglesTheFavouriteSharesAndSearchesAgain() throws Exception {
        String url = questionUrl();
        // The same extras the result screen put on the detail intent above.
        Intent intent = new Intent(APP, DetailActivity.class).putExtra("subjectID", 20).putExtra("order", "1")
                .putExtra("search_key", "").putExtra("srcUrl", url);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        WebView web = page(detail, R.id.content);
        String pageUrl = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        // The page is loaded with the device id appended to the source URL.
        assertTrue(pageUrl, pageUrl.startsWith(url + "&deviceId="));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(QUESTION));
        shadowOf(web).getWebViewClient().onPageFinished(web, pageUrl);
        idle();
        assertTrue(((ContentView) detail.findViewById(R.id.content_container)).isContentViewShown());

        CheckedImageView star = (CheckedImageView) detail.findViewById(R.id.btn_detail_favo);
        // The first toggle adds: its broadcast carries the exam, whose id is the source URL and
        // whose content holds the question.
        toggleFavorite(detail);
        assertEquals(FavoriteFragment.ACTION_ADD_FAVORITE, mBroadcasts.get(0).getAction());
        FavoriteExam added = (FavoriteExam) mBroadcasts.get(0).getSerializableExtra("favorite");
        assertEquals(url, added.questionId);
        assertTrue(added.questionContent.contains(QUESTION) && star.isChecked());
        assertEquals(detail.getString(R.string.favo_join), toastText());
        assertTrue(DBHelper.getInstance().isFavorite(url));
        // The page HTML is saved to a file in the background, so this polls for it.
        waitFor("the saved page", () -> FileUtils.getFavoHtmlByUrl(url).contains(QUESTION));
        // The second toggle removes: the star clears, the row goes, and reading the saved page
        // returns an empty string.
        toggleFavorite(detail);
        assertEquals(FavoriteFragment.ACTION_REMOVE_FAVORITE, mBroadcasts.get(1).getAction());
        assertFalse(star.isChecked() || DBHelper.getInstance().isFavorite(url));
        assertEquals("", FileUtils.getFavoHtmlByUrl(url));

        // Picking the first share target in the dialog ends with the success toast once idled.
        detail.findViewById(R.id.btn_detail_share).performClick();
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv_share)).performItemClick(null, 0, 0);
        idle();
        assertEquals(detail.getString(R.string.share_success), toastText());
        // The camera and text buttons start CameraActivity and InputActivity.
        detail.findViewById(R.id.btn_detail_camera).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        detail.findViewById(R.id.btn_detail_text).performClick();
        assertEquals(InputActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favouritesListTheSavedOnesOpenOneAndDropOneRemovedThere() throws Exception {
        String url = questionUrl();
        String html = "<div class=\"question\" id=\"question\"><p>" + QUESTION + "</p></div>";
        FavoriteExam saved = new FavoriteExam(); // as the detail screen saves one
        saved.questionId = url;
        saved.questionContent = html;
        saved.subjectId = 20;
        // The subject name is derived from id 20 through DetailFragment.
        saved.subjectName = DetailFragment.getSubjectByID(20);
        DBHelper.getInstance().addFavoriteExam(saved);
        // The page saved here is what the detail screen opened from the list shows.
        FileUtils.saveFavoMathHtml(html, url);

        Intent home = new Intent(APP, FavoriteActivity.class).putExtra("favorite", true).setAction(Intent.ACTION_SEND);
        FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class, home).setup().get();
        FavoriteFragment list = (FavoriteFragment) favorites.getSupportFragmentManager().findFragmentByTag("FavoriteFragment");
        final WebView all = (WebView) favorites.findViewById(R.id.favorite_webview);
        // The list page is a bundled asset.
        assertEquals("file:///android_asset/favorite.html", shadowOf(all).getLastLoadedUrl());
        idleFor(3500); // the page loads after the list's 3 s wait
        // Reporting the page as finished makes the list push its entries in through a
        // javascript:callback URL.
        shadowOf(all).getWebViewClient().onPageFinished(all, shadowOf(all).getLastLoadedUrl());
        waitFor("the entries", () -> shadowOf(all).getLastLoadedUrl().startsWith("javascript:callback("));
        String entries = list.getHtmlData(); // what favorite.html pulls through JYTouch
        // The entries hold the saved exam's id and question and no leftover placeholder$ marker.
        assertTrue(entries, entries.contains("data-id=\"" + url + "\"") && entries.contains(QUESTION));
        assertFalse(entries, entries.contains("placeholder$"));

        // showDetail opens the detail with the favorite flag set, which makes it show the saved
        // page.
        list.showDetail(20, url);
        idle();
        DetailActivity detail = openStarted(favorites);
        assertTrue(detail.getIntent().getBooleanExtra("favorite", false));
        assertEquals(html, shadowOf(page(detail, R.id.content)).getLastLoadDataWithBaseURL().data);
        idle();
        // Removing the favourite on the detail screen also updates the list: a delFavor call for
        // this url, then the empty view once none remain.
        toggleFavorite(detail);
        idle();
        assertTrue(shadowOf(all).getLastLoadedUrl().startsWith("javascript:delFavor(\"" + url));
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void anErrorPageStillSavesThePhotoSearchInHistory() throws Exception {
        // Called directly with error-page HTML and an image path; the row is then looked up by
        // that path.
        new ResultFragment.HistorySaveTask().executeParallel("<html><body><p>服务暂不可用</p></body></html>",
                "/error.jpg", 20, "");
        waitFor("the history row", () -> {
            Cursor c = APP.getContentResolver().query(JYContract.Histories.CONTENT_URI, null, "img_url=?",
                    new String[]{"/error.jpg"}, null);
            try {
                return c.getCount() == 1;
            } finally {
                c.close();
            }
        });
    }

    @Test
    public void topicDetailKeepsItsHeaderPaddingAndAShareAnsweredAfterCloseIsQuiet() throws Exception {
        // A topic intent, flagged by args-topic, whose source is on the backend's portal path.
        Intent intent = new Intent(APP, DetailActivity.class).putExtra("args-topic", true).putExtra("title", "亲情")
                .putExtra("content", "亲情").putExtra("search_key", "").putExtra("subjectID", 99)
                .putExtra("srcUrl", BackendServer.shared().base() + "portal?src=zyt&key=artical&title=亲情");
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        DetailActivity detail = controller.get();
        idle();
        // Header pixels are turned into the unit the script uses by dividing by density and
        // rounding; for example, 48 px at density 1.5 gives 32.
        int header = (int) detail.getResources().getDimension(R.dimen.top_header_search_height);
        // The last script the web view ran must set the top padding to that value.
        String padding = shadowOf((WebView) detail.findViewById(R.id.content)).getLastEvaluatedJavascript();
        assertTrue(padding, padding.contains("paddingTop='" + Math.round(header / detail.getResources().getDisplayMetrics().density) + "px'"));

        // The share listener is a private field of the detail fragment, read by reflection so it
        // can be called after the screen closes.
        Field field = DetailFragment.class.getDeclaredField("mPostListener");
        field.setAccessible(true);
        SocializeListeners.SnsPostListener share = (SocializeListeners.SnsPostListener)
                field.get(detail.getSupportFragmentManager().findFragmentByTag(DetailFragment.TAG));
        // The activity is destroyed before the share is answered, and the test passes when that
        // answer throws nothing.
        controller.pause().stop().destroy();
        share.onComplete(null, -101, null); // no permission, answered once the page is closed
    }
}
