/*
 * Exercises the app's content provider through the application's ContentResolver. It covers
 * insert, query, update and delete on the user and history tables, the URIs the provider rejects,
 * and DBHelper's favourite-exam methods called directly. Rows are built from the module classes'
 * contentValues and read back through their Cursor constructors, so the column mapping is checked
 * in both directions. Counts returned by update and delete are asserted, not just the data.
 */
package com.jalrevex.sun.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.jalrevex.sun.AppTestCase;
import com.jalrevex.sun.module.FavoriteExam;
import com.jalrevex.sun.module.History;
import com.jalrevex.sun.module.Language;
import com.jalrevex.sun.module.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest extends AppTestCase {

    /**
     * The field initializer runs once per test instance, after Robolectric has set up the
     * application.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Reads the first row at uri into a User, or returns null when the cursor is empty. The cursor
     * is closed on both paths, and a null cursor from the provider would throw at moveToFirst.
     */
    private User queryUser(Uri uri) {
        Cursor c = resolver.query(uri, User.queryProjections(), null, null, null);
        try {
            return c.moveToFirst() ? new User(c) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void userRowIsInsertedQueriedUpdatedAndDeleted() throws Exception {
        // The test user is built from JSON with only a nickname and a mobile number set.
        User user = new User(new JSONObject().put("nickName", "小明").put("mobile", "13800000000"));
        assertNotNull(resolver.insert(JYContract.Users.CONTENT_URI, user.contentValues()));
        // The user row is addressed by appending id 0 to the content URI; the queries below expect
        // the insert above to be found there.
        Uri row = ContentUris.withAppendedId(JYContract.Users.CONTENT_URI, 0);
        assertEquals("小明", queryUser(row).mNickName);

        ContentValues values = new ContentValues();
        values.put("nickName", "小红");
        // The update through the row URI reports one row changed, and the query after it confirms
        // the new nickname.
        assertEquals(1, resolver.update(row, values, null, null));
        assertEquals("小红", queryUser(row).mNickName);

        assertEquals(1, resolver.delete(row, null, null));
        // After the delete, queryUser finds no row and returns null.
        assertEquals(null, queryUser(row));
    }

    @Test
    public void historyRowsAreListedNewestFirstAndDeleted() {
        // Two histories of different types are inserted one after the other, the second with the
        // larger values in the same argument positions.
        resolver.insert(JYContract.Histories.CONTENT_URI,
                new History(History.HISTORY_TEXT_TYPE, "三角形", null, null, 1, 1000, 20, Language.CHINESE).contentValues());
        resolver.insert(JYContract.Histories.CONTENT_URI,
                new History(History.HISTORY_IMAGE_TYPE, "圆", "http://img", null, 1, 2000, 99, Language.NONE).contentValues());

        // DESC_SORT_ORDER is expected to return the row inserted second first.
        Cursor c = resolver.query(JYContract.Histories.CONTENT_URI, null, null, null,
                JYContract.Histories.DESC_SORT_ORDER);
        List<String> keywords = new ArrayList<>();
        // moveToNext starts from before the first row, so the loop visits every row in cursor
        // order.
        while (c.moveToNext()) {
            keywords.add(new History(c).mKeyword);
        }
        c.close();
        assertEquals(Arrays.asList("圆", "三角形"), keywords);

        // Deleting the table URI with no selection removes both rows and returns 2.
        assertEquals(2, resolver.delete(JYContract.Histories.CONTENT_URI, null, null));
    }

    @Test
    public void historyIdUriUpdatesAndDeletesOnlyItsRow() {
        // insert returns the new row's URI, and the update and delete below target only that row.
        Uri first = resolver.insert(JYContract.Histories.CONTENT_URI,
                new History(History.HISTORY_TEXT_TYPE, "三角形", null, null, 1, 1000, 20, Language.CHINESE).contentValues());
        resolver.insert(JYContract.Histories.CONTENT_URI,
                new History(History.HISTORY_TEXT_TYPE, "圆", null, null, 1, 2000, 20, Language.CHINESE).contentValues());

        ContentValues values = new ContentValues();
        values.put(JYContract.Histories.KEYWORD, "正方形");
        assertEquals(1, resolver.update(first, values, null, null));
        assertEquals(1, resolver.delete(first, null, null));

        // Once only the first row has been updated and deleted, one row remains, and it is the
        // second insert.
        Cursor c = resolver.query(JYContract.Histories.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("圆", new History(c).mKeyword);
        c.close();
    }

    @Test
    public void providerRefusesUrisItDoesNotServe() {
        // An insert on this id-suffixed path returns null instead of throwing.
        assertEquals(null, resolver.insert(Uri.parse("content://" + JYContract.AUTHORITY + "/search_history/3"),
                new ContentValues()));
        try {
            // A path the provider does not match makes query throw IllegalArgumentException;
            // reaching fail would mean it was served.
            resolver.query(Uri.parse("content://" + JYContract.AUTHORITY + "/composition"), null, null, null, null);
            fail("composition is not served");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void favouritesAreAddedFoundListedAndDeleted() {
        // Fields are set one by one; options is a list, and the read-back below checks that it
        // comes back equal after storage.
        FavoriteExam exam = new FavoriteExam();
        exam.questionId = "q1";
        exam.questionContent = "1+1=?";
        exam.options = Arrays.asList("1", "2");
        exam.category = 1;
        exam.subjectId = 10;
        exam.subjectName = "math";
        DBHelper db = DBHelper.getInstance();
        assertTrue(db.addFavoriteExam(exam));
        assertTrue(db.isFavorite("q1"));

        // Looked up by the subject name set above, the one stored exam comes back with its options
        // list intact.
        List<FavoriteExam> list = db.getFavorites("math", null, 10);
        assertEquals(1, list.size());
        assertEquals(Arrays.asList("1", "2"), list.get(0).options);
        assertEquals("1+1=?", db.getFavoriteById("q1").questionContent);

        // Deleting by the question id returns true, and isFavorite reports false afterwards.
        assertTrue(db.deleteFavoritByEntryId("q1"));
        assertFalse(db.isFavorite("q1"));
    }
}
