/*
 * Exercises the settings, help, about, feedback, browser, common web, splash, home banner and
 * invite screens under Robolectric. Each test opens a screen, clicks its views and checks toasts,
 * dialogs, started intents, preferences, log lines or files. The click helper performs a click and
 * then idles the main looper, so work the click posted has already run when the next assertion
 * reads the screen. Some tests call performClick directly and idle later, where they need to see
 * the state before that work runs. Network steps use the backend whose base URL
 * BackendServer.shared() gives, and background work is awaited through waitFor.
 */
package com.jalrevex.sun.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevex.sun.AppTestCase;
import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.push.NotificationService;
import com.jalrevex.sun.push.XGNotification;
import com.jalrevex.sun.util.FileUtils;
import com.jalrevex.sun.widget.MessageBox;
import com.umeng.fb.FeedbackAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest extends AppTestCase {

    /**
     * The running test's application, used to reach system services, preferences, databases and
     * the cache directory.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The intent may be null, in which case Robolectric supplies one that names the activity
        // class.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void click(View view) {
        view.performClick();
        // Idling runs what the click posted to the main looper, such as toasts or dialog changes,
        // so callers can assert right after the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static WebView web(Activity activity, int id) {
        // The return type lets findViewById infer WebView, so the call site needs no cast.
        return activity.findViewById(id);
    }

    @Test
    public void settingsShareAndUpdateCheck() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class, null);
        click(settings, R.id.btn_share_app);
        // Sharing the app ends with the share-success toast.
        assertEquals(settings.getString(R.string.share_success), toastText());

        click(settings, R.id.btn_check_app);
        // The backend offers a newer version, so a MessageBox appears with the title expected
        // here.
        waitFor("the update offer", () -> ShadowDialog.getLatestDialog() instanceof MessageBox);
        assertEquals("发现新版本 1.1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText());
        // The positive button downloads the package and starts the installer with the
        // package-archive MIME type and a non-empty file.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive));
        waitFor("the installer", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);

        // Setting the installed versionName to 1.1 means the same check finds nothing newer, so a
        // plain alert with the up-to-date message appears instead.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = "1.1";
        click(settings, R.id.btn_check_app);
        waitFor("the up-to-date answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(settings.getString(R.string.current_new_version),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void settingsCacheHelpAboutAndPushSwitch() throws Exception {
        File photo = new File(FileUtils.getPhotoDirectory(mApp), "q.jpg");
        // 1536 zero bytes are 1.5 KB, which the clear-cache label shows as (1.5KB).
        Files.write(photo.toPath(), new byte[1536]);
        SettingsActivity settings = open(SettingsActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(toastText()); // the app's own registration at start is not the user's toggle
        assertTrue(text(settings, R.id.tv_clear_pic_cache).endsWith("(1.5KB)"));
        click(settings, R.id.btn_clear_pic_catch);
        // In this dialog the negative button clears the cache: the label drops to (0KB) and the
        // file is deleted.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_negative));
        waitFor("the emptied cache", () -> text(settings, R.id.tv_clear_pic_cache).endsWith("(0KB)"));
        assertFalse(photo.exists());

        click(settings, R.id.btn_search_cheats);
        // The help button opens the browser on the help page with its header title hidden.
        BrowserActivity help = openStarted(settings);
        assertEquals("http://www.app-site.example/html/app-capture-help.html?",
                shadowOf(web(help, R.id.wv_browser)).getLastLoadedUrl());
        assertEquals(View.GONE, help.findViewById(R.id.header_title).getVisibility());

        click(settings, R.id.btn_about_app);
        AboutActivity about = openStarted(settings);
        assertEquals("v1.0", text(about, R.id.version_name));
        // Toasts are reset so that only the about screen's clicks count. Six clicks on the title
        // icon show nothing, and the seventh shows the channel text.
        ShadowToast.reset();
        for (int i = 0; i < 6; i++) {
            click(about, R.id.icon_title);
        }
        assertNull(toastText());
        click(about, R.id.icon_title);
        assertEquals(about.getString(R.string.current_channel) + "zyt", toastText());

        // Each click flips the xg_push_switch preference and shows its toast. The getBoolean
        // defaults are the opposite of the expected values, so neither assert can pass just
        // because the key is missing.
        click(settings, R.id.checkbox_push);
        assertEquals(settings.getString(R.string.close_success), toastText());
        assertFalse(settings.getPreferences().getBoolean("xg_push_switch", true));
        click(settings, R.id.checkbox_push);
        assertEquals(settings.getString(R.string.open_success), toastText());
        assertTrue(settings.getPreferences().getBoolean("xg_push_switch", false));
    }

    @Test
    public void feedbackSendsKeepsAndClears() throws Exception {
        // The line number set here becomes the feedback contact that the agent reports below.
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800000000");
        // One stored notification lets the clear step prove that clearing also empties the
        // notification table.
        NotificationService.getInstance(mApp).save(new XGNotification());
        FeedbackActivity feedback = open(FeedbackActivity.class, null);
        ListView list = feedback.findViewById(R.id.msg_list);
        String opened = feedback.getPreferences().getString("feedback_default_time", ""); // the first open's time
        // The stored time starts with today's MM-dd and a space. Those six characters are why
        // substring(6) leaves only the time part for the greeting check.
        assertTrue(opened, opened.startsWith(new SimpleDateFormat("MM-dd ", Locale.CHINA).format(new Date())));
        TextView greeting = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_message_time);
        String shown = greeting.getText().toString(); // the time, or the day where 1970's day number differs
        assertTrue(shown, shown.equals(opened.substring(6)) || shown.equals(new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date())));
        click(feedback, R.id.btn_commit);
        // Committing an empty box shows the empty-content toast and sends nothing.
        assertEquals("反馈内容不能为空！", toastText());

        ((EditText) feedback.findViewById(R.id.feedback)).setText("拍照识别不准");
        click(feedback, R.id.btn_commit);
        assertEquals("反馈已发送成功，感谢支持！", toastText());
        assertEquals(2, list.getCount()); // the greeting and the message
        // A fresh FeedbackAgent reads back what the screen stored: the contact under "plain" and
        // the message as the first reply.
        FeedbackAgent agent = new FeedbackAgent(mApp);
        assertEquals("13800000000", agent.getUserInfo().getContact().get("plain"));
        assertEquals("拍照识别不准", agent.getDefaultConversation().getReplyList().get(0).getContent());

        click(feedback, R.id.btn_clear);
        // Confirming the clear removes every row from the list, greeting included, and every row
        // from the notification table.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive));
        assertEquals(0, list.getCount());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath("XGNotification.db").getPath(), null, 0);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "notification"));
    }

    @Test
    public void browserShowsSharesAndAnswersItsPage() throws Exception {
        BrowserActivity browser = open(BrowserActivity.class, new Intent(mApp, BrowserActivity.class)
                .putExtra("url", "https://www.app-site.example/a.html").putExtra("show_title", true));
        WebView web = web(browser, R.id.wv_browser);
        assertEquals("https://www.app-site.example/a.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "学习报告");
        assertEquals("学习报告", text(browser, R.id.header_title));

        browser.findViewById(R.id.btn_share).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gv_share);
        // Clicks the share dialog's item at position 2 using its own view; idling lets the success
        // toast post.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(browser.getString(R.string.share_success), toastText());

        // The web view's JYTouch interface is the activity itself, so the test calls the
        // page-facing methods directly. Hiding the title makes it INVISIBLE, not GONE.
        BrowserActivity page = (BrowserActivity) shadowOf(web).getJavascriptInterface("JYTouch");
        page.showTitle(false);
        page.setBackText("返回活动");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, browser.findViewById(R.id.header_title).getVisibility());
        assertEquals("返回活动", text(browser, R.id.header_text));
        page.openShare("http://s.example/p", "分享标题", "内容");
        // The share URL is found in the UMSocialService log, which is how the test sees the share
        // was built.
        assertTrue(ShadowLog.getLogsForTag("UMSocialService").stream().anyMatch(l -> l.msg.contains("url=http://s.example/p")));
        assertEquals(JalrevexApplication.getInstance().getDeviceId_2(), page.getDeviceId_2());
        page.close();
        // The page's close call finishes the activity.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void browserBridgeStaysOnItsSiteAndSharesOnTheUiThread() throws Exception {
        BrowserActivity browser = open(BrowserActivity.class, new Intent(mApp, BrowserActivity.class)
                .putExtra("url", "https://www.app-site.example/a.html"));
        WebView web = web(browser, R.id.wv_browser);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.app-site.example/b.html")); // the view follows it
        // The bridge is present only while the view stays on the site's host. A link to another
        // host removes JYTouch and returning to the site adds it back, and each link returns false
        // so the view loads it itself.
        assertSame(browser, shadowOf(web).getJavascriptInterface("JYTouch"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://news.example/c.html"));
        assertNull(shadowOf(web).getJavascriptInterface("JYTouch"));
        client.shouldOverrideUrlLoading(web, "https://www.app-site.example/a.html");
        assertSame(browser, shadowOf(web).getJavascriptInterface("JYTouch"));

        List<Thread> boards = new ArrayList<Thread>(); // the threads that open a share board
        // ShadowLog.stream is swapped for a stream that records the thread of each line mentioning
        // board. The original stream is restored once the work has run.
        PrintStream log = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override public void println(String line) {
                if (line.contains("board")) boards.add(Thread.currentThread());
            }
        };
        Thread page = new Thread(() -> { // the page's script calls the bridge on a WebView thread
            browser.openShare("http://s.example/p", "分享标题", "内容");
            browser.openShare();
        });
        page.start();
        // join runs before idling, so both bridge calls are made from the other thread. Both
        // recorded threads being the main looper's thread shows the share boards were moved onto
        // the UI thread.
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.stream = log;
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread()), boards);
    }

    @Test
    public void commonWebPagesLoadGoBackAndOpenLkmeOutside() throws Exception {
        JalrevexApplication.getInstance().getPreferences().edit().putString("sid", "s42").apply();
        CommonWebActivity papers = open(CommonWebActivity.class, new Intent(mApp, CommonWebActivity.class)
                .putExtra("userName", "小明").putExtra("url", "http://m.papers.example/tk/?partner=wechat")
                .putExtra("page_type", "0"));
        WebView web = web(papers, R.id.adv_detail_webview);
        // The sid preference is appended as zytSid, then the URL-encoded user name, each joined to
        // the page's own query with &.
        assertEquals("http://m.papers.example/tk/?partner=wechat&zytSid=s42&userName=%E5%B0%8F%E6%98%8E", shadowOf(web).getLastLoadedUrl());
        // page_type 0 picks this title; page_type 2 below picks another.
        assertEquals("找试卷", text(papers, R.id.title_view));

        WebViewClient client = shadowOf(web).getWebViewClient();
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl()); // as the page loads
        assertFalse(client.shouldOverrideUrlLoading(web, "http://m.papers.example/tk/2")); // the view follows it, redirects too
        shadowOf(web).pushEntryToHistory("http://m.papers.example/tk/2");
        // Links to this short-link host are handed to an outside app through ACTION_VIEW with the
        // link as data, and the client returns true.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://lkme.cc/AbC"));
        Intent outside = shadowOf(papers).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://lkme.cc/AbC", outside.getDataString());

        // With two history entries the left button goes back once and keeps the screen open. The
        // second press, with nothing left to go back to, finishes it.
        click(papers, R.id.left_view);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(papers.isFinishing());
        click(papers, R.id.left_view);
        assertTrue(papers.isFinishing());
        assertEquals("学习圈", text(open(CommonWebActivity.class, new Intent().putExtra("page_type", "2")), R.id.title_view));
    }

    @Test
    public void splashFetchesTheNewImageThatTheNextStartShows() throws Exception {
        SplashActivity splash = open(SplashActivity.class, null);
        // A first start has no stored picture, so there is no splash image view.
        assertNull(splash.findViewById(R.id.splash_img));
        // The screen fetches the new picture in the background, storing splash_version 2 and a
        // non-empty image file, so the next start shows splash_img.
        waitFor("the splash version", () -> mApp.getSharedPreferences("com.jalrevex.sun", 0).getInt("splash_version", 0) == 2);
        assertTrue(FileUtils.getSplashImageFile().length() > 0);
        assertNotNull(open(SplashActivity.class, null).findViewById(R.id.splash_img));
    }

    @Test
    public void homePagerShowsTheBackendBanners() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        ViewPager pager = main.findViewById(R.id.pager);
        PagerAdapter adapter = pager.getAdapter();
        // The pager has 2 pages once the backend's banners have arrived.
        waitFor("the banners", () -> adapter.getCount() == 2);
        // instantiateItem returns the fragment for position 0, and clicking its image opens
        // DetailActivity on a portal URL from the backend.
        click(((BannerFragment) adapter.instantiateItem(pager, 0)).getView().findViewById(R.id.image));
        DetailActivity detail = openStarted(main);
        assertTrue(detail.getIntent().getStringExtra("srcUrl").startsWith(BackendServer.shared().base() + "portal?src=zyt"));
    }

    @Test
    public void inviteTellsWechatIsMissingAndTeddyShowsMetrics() throws Exception {
        click(open(InviteWechatActivity.class, null), R.id.btn_follow);
        // No such app is installed under Robolectric, so the follow button shows the missing-app
        // toast.
        assertEquals("您还没有安装微信软件", toastText());

        TeddyActivity teddy = open(TeddyActivity.class, null);
        // The info text begins with its label and the display width in pixels. The sample's text
        // size in px is appended to its string.
        assertTrue(text(teddy, R.id.info).startsWith("宽高比 " + mApp.getResources().getDisplayMetrics().widthPixels));
        TextView sample = (TextView) ((ViewGroup) teddy.findViewById(R.id.tiny)).getChildAt(0);
        assertEquals("你好，阿福!(" + sample.getTextSize() + "px)", sample.getText().toString());
    }

    @Test
    public void homeBannerPictureKeepsItsColours() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        ViewPager pager = main.findViewById(R.id.pager);
        waitFor("the banners", () -> pager.getAdapter().getCount() == 2);
        ImageView image = ((BannerFragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.image);
        // Height times 3 equalling width means the backend's 3:1 picture is shown, not a
        // placeholder; ALPHA_8 would mean its colour was lost.
        waitFor("the backend's 3:1 picture", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() * 3 == ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertNotEquals(Bitmap.Config.ALPHA_8, ((BitmapDrawable) image.getDrawable()).getBitmap().getConfig());
    }

    @Test
    public void aVersionCheckStillPendingEndsWithTheSettingsScreen() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // performClick without idling leaves the check pending with its dialog showing.
        controller.get().findViewById(R.id.btn_check_app).performClick();
        Dialog checking = ShadowDialog.getLatestDialog();
        assertTrue(checking.isShowing());
        // Destroying the screen while the check runs, then letting the clock advance, must leave
        // the same dialog latest and no longer showing: no new dialog opens for a screen that is
        // gone.
        controller.pause().stop().destroy();
        idleFor(1500);
        assertSame(checking, ShadowDialog.getLatestDialog());
        assertFalse(checking.isShowing());
    }

    @Test
    public void aSplashDownloadThatIsNoPictureKeepsTheOldSplash() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as Android: no picture from other bytes
        File splash = FileUtils.getSplashImageFile();
        // Three old bytes stand for the current splash. A download whose bytes decode to no
        // picture must leave them at length 3 and splash_version at 0.
        Files.write(splash.toPath(), new byte[]{1, 2, 3});
        new LoadImageTask().executeParallel(BackendServer.shared().base() + "app/banners", "3").get();
        assertEquals(3, splash.length());
        assertEquals(0, mApp.getSharedPreferences("com.jalrevex.sun", 0).getInt("splash_version", 0));
    }

    @Test
    public void feedbackMessagesOfTheUserShareOneRowLayout() throws Exception {
        FeedbackActivity feedback = open(FeedbackActivity.class, null);
        ListView list = feedback.findViewById(R.id.msg_list);
        for (String message : new String[]{"拍照识别不准", "还有一题"}) {
            ((EditText) feedback.findViewById(R.id.feedback)).setText(message);
            click(feedback, R.id.btn_commit);
        }
        assertEquals(3, list.getCount()); // the greeting and the two messages
        // Rows 1 and 2 are both the user's messages, so the adapter gives them the same view type
        // and one row layout serves both.
        assertEquals(list.getAdapter().getItemViewType(2), list.getAdapter().getItemViewType(1));
    }
}
