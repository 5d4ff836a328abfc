/*
 * Drives the search screens under Robolectric from the user's side, opening each activity with the
 * intent another screen would send and then clicking, tapping or typing into its views. After each
 * action a test checks the intent the screen started, web view URLs, report counters or rows of
 * the history content provider. The helpers work as one chain: open builds and sets up a screen,
 * next takes the next started intent and checks its target class, historyRows counts matching
 * history rows, and tap sends a down and up touch pair. Tests that load pages use the backend
 * whose base URL BackendServer.shared() gives, and they wait on asynchronous work through waitFor
 * before they assert.
 */
package com.jalrevex.sun.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevex.sun.AppTestCase;
import com.jalrevex.sun.R;
import com.jalrevex.sun.analysis.DailyReporter;
import com.jalrevex.sun.analysis.report.ReportContract;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.module.History;
import com.jalrevex.sun.module.Language;
import com.jalrevex.sun.widget.ContentView;
import com.jalrevex.sun.widget.HeaderSearchView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest extends AppTestCase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setClass overwrites any component already in the intent, so callers pass only an action and
     * extras; setup() takes the activity through create, start and resume before get() returns it.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup().get();
    }

    /** The input screen as the result screen's search box opens it. */
    private static InputActivity openInput() {
        // These extras are the ones the result screen's search box sends; the tests that press
        // keys look those keys up by tag under mathkeyboardview.
        return open(InputActivity.class, new Intent(Intent.ACTION_SEND).putExtra("isShowMathKeypad", true)
                .putExtra("search_key", "").putExtra("isFromResult", true));
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
     * following start, and a later null check can prove no second screen started. If nothing was
     * started, getComponent() is called on null and the test fails with a NullPointerException
     * here.
     */
    private static Intent next(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Only typed history (search_type=1) with an exact keyword and subject match is counted. The
     * subject goes in as a string because selection arguments are strings, so 99 becomes "99".
     */
    private static int historyRows(String keyword, int subject) {
        Cursor c = app().getContentResolver().query(JYContract.Histories.CONTENT_URI, null,
                "search_type=1 AND keyword=? AND subject=?", new String[]{keyword, "" + subject}, null);
        int n = c.getCount();
        // The cursor is closed before returning so that conditions re-evaluated inside waitFor
        // leave no cursors open.
        c.close();
        return n;
    }

    /**
     * A real touch at (1,1) goes through the view's touch handling, unlike performClick, so code
     * that checks where the touch lands, such as a hit test on a left drawable at the top-left
     * corner, sees it.
     */
    private static void tap(View v) {
        // The MotionEvent arguments are down time, event time, action, x, y and meta state; both
        // events use zero times.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void typedQuestionInsertsKeysAndSearchesOnceWithHistory() throws Exception {
        InputActivity input = openInput();
        EditText box = input.findViewById(R.id.search);
        View keypad = input.findViewById(R.id.mathkeyboardview);
        box.setText("x1");
        // Selection 1 puts the cursor between x and 1, so each key inserts in the middle and moves
        // the cursor on: ζ gives xζ1, then the square-root key gives xζ√1.
        box.setSelection(1);
        keypad.findViewWithTag("ζ").performClick();
        keypad.findViewWithTag("IMG-sqrtroot").performClick();
        assertEquals("xζ√1", box.getText().toString());

        // One tap on the search icon (the left drawable) searches once.
        tap(box);
        // A typed question carries subject 0. The null check on the next line shows that the
        // single tap started one screen, not two.
        Intent result = next(input, ResultActivity.class);
        assertEquals("xζ√1", result.getStringExtra("search_key"));
        assertEquals(0, result.getIntExtra("subjectID", -1));
        assertNull(shadowOf(input).getNextStartedActivity());
        // The history row is written after the screen starts, so the test waits for it; a count of
        // exactly 1 shows the search was recorded once.
        waitFor("the history row", () -> historyRows("xζ√1", 0) == 1);
    }

    @Test
    public void articleTopicsSearchAtOnceAndChangeDrawsOthers() throws Exception {
        InputActivity input = openInput();
        // The article tab is confirmed by its hint, which replaces the question hint.
        input.findViewById(R.id.rl_tab_search_artical).performClick();
        assertEquals(input.getString(R.string.search_artical_hint), ((EditText) input.findViewById(R.id.search)).getHint());
        View keypad = input.findViewById(R.id.mathkeyboardview);
        input.findViewById(R.id.tv_artical_change).performClick();
        // After the change button, the keypad view no longer holds a view with this tag, which
        // shows a different set of topics was drawn.
        assertNull(keypad.findViewWithTag("梦想"));

        // The topic is the first child of the first row of the article container. Its text is read
        // rather than fixed because the change button draws topics afresh.
        TextView topic = (TextView) ((ViewGroup) ((ViewGroup) input.findViewById(R.id.ll_artical_container))
                .getChildAt(0)).getChildAt(0);
        topic.performClick();
        Intent result = next(input, ResultActivity.class);
        assertEquals(topic.getText().toString(), result.getStringExtra("search_key"));
        // Article searches carry subject 99, and the history check below looks under that subject.
        assertEquals(99, result.getIntExtra("subjectID", -1));
        waitFor("the history row", () -> historyRows(topic.getText().toString(), 99) == 1);
    }

    @Test
    public void emptyBoxDoesNotSearchAndNoNetworkOpensTheErrorScreen() throws Exception {
        InputActivity input = openInput();
        input.findViewById(R.id.btn_search).performClick();
        // With an empty box the search button starts nothing.
        assertNull(shadowOf(input).getNextStartedActivity());

        ((EditText) input.findViewById(R.id.search)).setText("1+1");
        // Clearing the active network info makes the app see no connection. The error screen then
        // receives error_code no_network and no history row is written.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        input.findViewById(R.id.btn_search).performClick();
        assertEquals("no_network", next(input, ErrorActivity.class).getStringExtra("error_code"));
        assertEquals(0, historyRows("1+1", 0));
    }

    @Test
    public void textResultLoadsTheListPageOfTheKeyword() throws Exception {
        ResultActivity result = open(ResultActivity.class, new Intent(Intent.ACTION_SEND)
                .putExtra("search_key", "方程").putExtra("subjectID", 20));
        // Idling the main looper lets the load the screen posted run before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf((WebView) result.findViewById(R.id.web)).getLastLoadedUrl();
        // Any query after list? passes; only the page path is fixed.
        assertTrue(url, url.startsWith(BackendServer.shared().base() + "list?"));
    }

    @Test
    public void typedArticleSearchListsCompositionsAndOpensOne() throws Exception {
        InputActivity input = openInput();
        input.findViewById(R.id.rl_tab_search_artical).performClick();
        ((EditText) input.findViewById(R.id.search)).setText("妈妈");
        input.findViewById(R.id.btn_search).performClick();
        ResultActivity result = openStarted(input);
        assertEquals(99, result.getSubject());
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = result.findViewById(R.id.web);
        String url = shadowOf(web).getLastLoadedUrl();
        String page; // what the web view shows of that URL
        // The test fetches the same URL itself to see the HTML the web view would show. The \A
        // delimiter makes Scanner return the whole stream as one token.
        try (InputStream in = new URL(url).openStream()) {
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // Takes the first href with /article/ in it. The HTML escapes & as &amp;, so it is turned
        // back before the link is offered to the client.
        Matcher link = Pattern.compile("href=\"([^\"]+/article/[^\"]+)\"").matcher(page);
        assertTrue(page, link.find());
        String article = link.group(1).replace("&amp;", "&");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client is driven the way the web view would drive it: first the page finishes, then
        // the link is offered. True means the client handled the link itself, here by starting
        // DetailActivity with subject 99 and the link as srcUrl.
        client.onPageFinished(web, url);
        assertTrue(client.shouldOverrideUrlLoading(web, article));
        Intent detail = next(result, DetailActivity.class);
        assertEquals(99, detail.getIntExtra("subjectID", 0));
        assertEquals(article, detail.getStringExtra("srcUrl"));
        waitFor("the history row", () -> historyRows("妈妈", 99) == 1);
    }

    @Test
    public void compositionSearchOpensTheListOrShowsEmpty() throws Exception {
        // As the detail screen and the portal open it.
        SearchActivity search = open(SearchActivity.class, new Intent().putExtra("args-start-composition-once", true));
        HeaderSearchView header = search.findViewById(R.id.header_search_view);
        ContentView content = search.findViewById(R.id.content_container);
        search.findViewById(R.id.right_view).performClick();
        // With no keyword, the right button shows the not-null toast and starts no search.
        assertEquals(search.getString(R.string.input_keyword_not_null), toastText());

        header.setSearchKeyword("火星");
        search.findViewById(R.id.right_view).performClick();
        // The test expects this keyword to find nothing, so the screen stays open and shows its
        // empty view.
        waitFor("the empty view", content::isEmptyViewShown);

        header.setSearchKeyword("妈妈");
        search.findViewById(R.id.right_view).performClick();
        // A keyword with results finishes the search screen and starts the composition list. That
        // intent carries args-count 2 and the grade, subject and words extras, and reopening it
        // shows the same 2 rows.
        waitFor("the result", search::isFinishing);
        Intent list = next(search, CompositionActivity.class);
        assertEquals("妈妈", list.getStringExtra("search_key"));
        assertEquals(2, list.getIntExtra("args-count", 0));
        assertTrue(list.hasExtra("args-grade-key") && list.hasExtra("args-subject-key") && list.hasExtra("args-words-key"));
        waitFor("the history row", () -> historyRows("妈妈", 99) == 1);
        CompositionActivity screen = open(CompositionActivity.class, list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ListView) screen.findViewById(R.id.content)).getAdapter().getCount());
    }

    @Test
    public void enterInTheSearchBoxSearchesOnce() throws Exception {
        SearchActivity search = open(SearchActivity.class, new Intent().putExtra("args-start-composition-once", true)
                .putExtra("search_key", "妈妈"));
        EditText box = search.findViewById(R.id.search);
        // Both key actions are sent because an editor may act on either one. A report count of
        // exactly 1 shows the pair searched once.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor("the result", search::isFinishing);
        assertEquals(1, DailyReporter.getInstance().getCompositionReport().toJson(new JSONObject())
                .getJSONObject(ReportContract.CompositionReports.COMPOSITION)
                .getInt(ReportContract.CompositionReports.SYS_IMS_SEARCH_CLICKS));
        waitFor("the history row", () -> historyRows("妈妈", 99) == 1);
    }

    @Test
    public void compositionListPagesFiltersAndOpensDetail() throws Exception {
        // As the history screen opens it: the list asks for its first page itself.
        CompositionActivity screen = open(CompositionActivity.class, new Intent(Intent.ACTION_SEND)
                .putExtra("subjectID", 99).putExtra("search_key", "的"));
        ListView list = screen.findViewById(R.id.content);
        // At least 10 rows is the first page. Selecting position 9, the last row of ten, reaches
        // the end, and a total of 11 shows that one more row arrived.
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 10);
        list.setSelection(9);
        waitFor("the next page", () -> list.getAdapter().getCount() == 11);

        screen.findViewById(R.id.filter_grade).performClick();
        ((ListView) screen.findViewById(R.id.filter_list)).performItemClick(null, 1, 1); // primary school
        // The grade filter replaces the list contents, leaving 4 rows for this keyword.
        waitFor("the grade filter", () -> list.getAdapter().getCount() == 4);

        // performItemClick with a null view still runs the item listener, so position 0 opens its
        // detail with its title and an article/1 URL.
        list.performItemClick(null, 0, 0);
        Intent detail = next(screen, DetailActivity.class);
        assertEquals(99, detail.getIntExtra("subjectID", 0));
        assertEquals("我的妈妈", detail.getStringExtra("title"));
        assertTrue(detail.getStringExtra("srcUrl").contains("article/1?"));
    }

    @Test
    public void portalLoadsAndOpensSearchAndArticles() throws Exception {
        CompositionSearchActivity portal = open(CompositionSearchActivity.class, new Intent());
        WebView web = portal.findViewById(R.id.webview);
        // The portal page is loaded as data with a base URL rather than by URL, so the test reads
        // getLastLoadDataWithBaseURL.
        waitFor("the portal page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals(CompositionSearchActivity.TOPIC_URL, page.baseUrl);
        Matcher link = Pattern.compile("href=\"([^\"]*article/1\\?[^\"]*)\"").matcher(page.data);
        assertTrue(link.find());

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, page.baseUrl);
        // A bare article path with no query stays in the web view (false). The link taken from the
        // page, which has a query, is handled by the client, which starts DetailActivity with a
        // title and subject 99.
        assertFalse(client.shouldOverrideUrlLoading(web, BackendServer.shared().base() + "article/1"));
        assertTrue(client.shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&")));
        Intent detail = next(portal, DetailActivity.class);
        assertEquals("我的妈妈", detail.getStringExtra("title"));
        assertEquals(99, detail.getIntExtra("subjectID", 0));

        portal.findViewById(R.id.search).performClick();
        // The search button opens SearchActivity with the same flag the composition search tests
        // pass in.
        assertTrue(next(portal, SearchActivity.class).getBooleanExtra("args-start-composition-once", false));
    }

    @Test
    public void homeOpensHistoryWhichReplaysAndDeletesRows() throws Exception {
        long now = System.currentTimeMillis();
        // There are three rows: a photo search a day old (type 2, an image path, subject 20), a
        // subject-99 keyword 1 ms old and a subject-20 keyword made now. The list groups these
        // into two day rows.
        for (History h : new History[]{new History(2, "解方程", "/none.jpg", "", 0, now - 86400000L, 20, Language.NONE),
                new History(1, "妈妈", "", "", 0, now - 1, 99, Language.NONE),
                new History(1, "方程", "", "", 0, now, 20, Language.NONE)}) {
            app().getContentResolver().insert(JYContract.Histories.CONTENT_URI, h.contentValues());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.action_history).performClick();
        // One click on the history action counts once in the home report.
        assertEquals(1, DailyReporter.getInstance().getHomeReport().toJson(new JSONObject())
                .getJSONObject(ReportContract.HomeReports.HOME).getInt(ReportContract.HomeReports.HISTORY_CLICKS));
        HistoryActivity history = openStarted(main);
        ListView days = history.findViewById(R.id.content);
        // Today's two searches share one list row. The newest is in first_item and the one before
        // it in second_item.
        waitFor("a row per day", () -> days.getChildCount() == 2);

        View today = days.getChildAt(0);
        tap(today.findViewById(R.id.first_item));
        // Each row opens the screen for its subject: subject 20 opens ResultActivity and subject
        // 99 opens CompositionActivity.
        assertEquals("方程", next(history, ResultActivity.class).getStringExtra("search_key"));
        tap(today.findViewById(R.id.second_item));
        assertEquals("妈妈", next(history, CompositionActivity.class).getStringExtra("search_key"));
        tap(days.getChildAt(1).findViewById(R.id.first_item));
        // A photo row passes its stored image path and the from-history flag instead of a keyword.
        Intent photo = next(history, ResultActivity.class);
        assertEquals("/none.jpg", photo.getStringExtra(ResultActivity.ARGS_IMAGE_PATH));
        assertTrue(photo.getBooleanExtra(ResultActivity.ARGS_FROM_HISTORY, false));

        // A long click opens a popup whose del_panel deletes only that row, so the other keyword
        // from today stays.
        today.findViewById(R.id.first_item).performLongClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.del_panel).performClick();
        waitFor("the row deleted", () -> historyRows("方程", 20) == 0 && historyRows("妈妈", 99) == 1);

        // The right button asks to clear everything, and the dialog's positive button empties the
        // list.
        history.findViewById(R.id.right_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        waitFor("the empty list", ((ContentView) history.findViewById(R.id.content_container))::isEmptyViewShown);
    }

    @Test
    public void historyListShowsColourPhotosSampledAndDeletesAKeyword() throws Exception {
        File photo = new File(app().getCacheDir(), "history.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 2000×1500 JPEG is large enough that the large view must be decoded at a reduced
            // size.
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        long now = System.currentTimeMillis();
        app().getContentResolver().insert(JYContract.Histories.CONTENT_URI,
                new History(2, "解方程", photo.getPath(), "", 0, now - 1, 20, Language.NONE).contentValues());
        app().getContentResolver().insert(JYContract.Histories.CONTENT_URI,
                new History(1, "方程", "", "", 0, now, 20, Language.NONE).contentValues());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get(); // a list of the adapter's own
        ListView list = new ListView(host);
        host.setContentView(list);
        HistoryAdapter adapter = new HistoryAdapter(host);
        list.setAdapter(adapter);
        // The adapter is given no activity of its own, so images are switched on and the load is
        // started by hand.
        adapter.toggleImages(true);
        adapter.forceLoad();
        waitFor("the day's row", () -> list.getChildCount() == 1);

        View image = list.getChildAt(0).findViewById(R.id.first_item);
        ImageView thumbnail = image.findViewById(R.id.iv_content);
        waitFor("the thumbnail", () -> thumbnail.getDrawable() instanceof BitmapDrawable);
        // An ALPHA_8 bitmap would keep only transparency, so any other config shows the thumbnail
        // was decoded in colour.
        assertNotEquals(Bitmap.Config.ALPHA_8, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getConfig());
        image.performLongClick();
        // source_panel shows the photo in a dialog. A width under 2000 shows it was sampled down
        // rather than decoded at full size.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.source_panel).performClick();
        ImageView large = ShadowDialog.getLatestDialog().findViewById(R.id.iv_large_image);
        assertTrue(((BitmapDrawable) large.getDrawable()).getBitmap().getWidth() < 2000);
        ShadowDialog.getLatestDialog().dismiss();

        list.getChildAt(0).findViewById(R.id.second_item).performLongClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.del_panel).performClick();
        // Deleting the keyword leaves only the photo row: a total count of 1, and no history row
        // for that keyword.
        waitFor("the keyword gone from the list", () -> adapter.getTotalCount() == 1);
        assertEquals(0, historyRows("方程", 20));
    }
}
