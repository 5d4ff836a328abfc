/*
 * Keeps the app's local SQLite store, which holds search history, favorited questions and a user
 * table, and creates or upgrades its schema step by step according to DB_VERSION. One lazily built
 * instance opens a single writable database in its constructor, and every favorite method reads or
 * writes through that shared handle. addFavoriteExam stores a question's answer options as a JSON
 * array string. The query methods differ only in filtering and paging; each turns rows into
 * FavoriteExam objects and parses the options back into a list. Read and delete methods catch
 * errors and report them as false or null instead of throwing.
 */
package com.jalrevex.sun.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.module.FavoriteExam;

import java.util.ArrayList;

import org.json.JSONArray;

public class DBHelper extends SQLiteOpenHelper {
    public final static String TAG = "DBHelper";

    private final static String DATABASE_NAME = "JalreVexMath.db";
    private final static String TABLE_HISTORY = "search_history";
    private final static String TABLE_FAVORITE = "favorite";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so every
     * schema change needs a matching step in onUpgrade.
     */
    private static final int DB_VERSION = 6;

    private static DBHelper sInstance;

    /**
     * Opened once in the constructor and used by all query, insert and delete methods. The
     * database passed to onCreate and onUpgrade is only used while the schema is being built. If
     * opening fails, this stays null, and the methods wrapped in try report false or null.
     */
    @Deprecated
    private SQLiteDatabase db;


    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);

        // Calling getWritableDatabase here runs onCreate or onUpgrade right away, so the schema is
        // ready before any favorite method runs.
        try {
            db = this.getWritableDatabase();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized, so threads that call at the same moment still share one helper and one open
     * handle. The object returned by JalrevexApplication.getInstance() is used as the context.
     */
    public synchronized static DBHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DBHelper(JalrevexApplication.getInstance());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets the full current search_history layout, including subject,
        // is_search_ok and language. onUpgrade adds those columns only to older databases.
        db.execSQL("CREATE TABLE search_history(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "search_type INTEGER NOT NULL DEFAULT 1,"
                + "keyword TEXT,"
                + "img_url TEXT,"
                + "img_raw_url TEXT,"
                + "is_search_ok TINYINT NOT NULL DEFAULT 0,"
                + "timeline INTEGER NOT NULL DEFAULT 0,"
                + "subject INTEGER NOT NULL DEFAULT 20,"
                + "language INTEGER NOT NULL DEFAULT 1)");
        createFavoriteTable(db);
        createUserTable(db);

    }

    /**
     * Each step checks only oldVersion, so an old database passes through every later step in one
     * call. For example, upgrading from 3 adds is_search_ok and language, then creates favorite,
     * then creates user. Upgrading from 5 only creates user.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions up to 2 had no subject column. Existing rows get the default of 20.
        if (oldVersion <= 2) {
            db.execSQL("ALTER TABLE search_history ADD COLUMN subject INTEGER NOT NULL DEFAULT 20");
        }
        if (oldVersion <= 4) {
            db.execSQL("ALTER TABLE search_history ADD COLUMN is_search_ok TINYINT NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE search_history ADD COLUMN language INTEGER NOT NULL DEFAULT 1");
        }

        // The favorite table first appears at version 4, so only databases below 4 need it created
        // here.
        if (oldVersion < 4) {
            createFavoriteTable(db);
        }

        if (oldVersion < 6) {
            createUserTable(db);
        }
    }

    /**
     * The schema has no unique constraint on question_id, so the same question can be stored more
     * than once.
     */
    private void createFavoriteTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE favorite(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "question_id VARCHAR NOT NULL,"
                + "question_content VARCHAR NOT NULL,"
                + "question_options VARCHAR,"
                + "question_cate INTEGER NOT NULL,"
                + "question_subject INTEGER NOT NULL,"
                + "question_subject_name VARCHAR NOT NULL DEFAULT 'math',"
                + "favorite_time INTEGER NOT NULL,"
                + "favorite_user VARCHAR)");
    }

    private void createUserTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "country TEXT,"
                + "province TEXT,"
                + "city TEXT,"
                + "district TEXT,"
                + "school TEXT,"
                + "grade TEXT,"
                + "name TEXT,"
                + "nickName TEXT,"
                + "gender TEXT,"
                + "avatar TEXT,"
                + "mobile TEXT,"
                + "email TEXT,"
                + "birthday TEXT,"
                + "areaCode TEXT)");
    }

    /**
     * The count is of rows whose question_id equals entryId, so duplicates still count as one
     * favorite. A null cursor or any exception gives false.
     */
    public boolean isFavorite(String entryId) {
        Cursor c = null;
        try {
            String sql = "SELECT COUNT(0) FROM favorite WHERE question_id = ? ";
            c = db.rawQuery(sql, new String[]{entryId});
            if (c == null) return false;

            // COUNT always returns exactly one row, so the first row can be read without checking
            // the result of the move.
            c.moveToFirst();
            int count = c.getInt(0);
            return count > 0 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return false;
    }

    /**
     * Deletes by the row's _id. It returns true only when at least one row was removed; an
     * exception or no match gives false.
     */
    public boolean deleteFavoriteById(long id) {
        boolean ret = false;
        try {
            String whereCause = "_id = ?";
            int deleteCount = db.delete(TABLE_FAVORITE, whereCause, new String[]{String.valueOf(id)});
            return deleteCount > 0 ? true : false;
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Matches on question_id, so every duplicate row for that question is removed in one call.
     */
    public boolean deleteFavoritByEntryId(String entryId) {
        boolean ret = false;
        try {
            String whereCause = "question_id = ?";
            int deleteCount = db.delete(TABLE_FAVORITE, whereCause, new String[]{entryId});
            return deleteCount > 0 ? true : false;
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * A null subject selects every favorite, newest first.
     */
    public ArrayList<FavoriteExam> getFavoriteExams() {
        return getFavoriteBySubjectName(null);
    }

    /**
     * Although the parameter is called id, it is compared with question_id and not with _id. Only
     * the first matching row is read. The result is null when nothing matches or an error occurs.
     */
    public FavoriteExam getFavoriteById(String id) {
        Cursor c = null;
        FavoriteExam entity = null;
        try {
            // The column order here fixes the cursor indexes used below, and options come at index
            // 5. Adding or reordering columns means updating every index.
            String sql = "SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM favorite WHERE question_id=?";
            c = db.rawQuery(sql, new String[]{id});
            if (c != null && c.moveToNext()) {
                entity = new FavoriteExam();
                entity.id = c.getLong(0);
                entity.questionId = c.getString(1);
                entity.questionContent = c.getString(2);
                entity.category = c.getInt(3);
                entity.subjectId = c.getInt(4);
                entity.subjectName = c.getString(6);
                entity.favoriteTime = c.getLong(7);

                // Options are stored as a JSON array of strings. If the text is missing, empty or
                // fails to parse, entity.options is left unset and the error is ignored, so the
                // rest of the entity is still returned.
                String options = c.getString(5);
                if (!TextUtils.isEmpty(options)) {
                    try {
                        JSONArray array = new JSONArray(options);
                        if (array != null) {
                            ArrayList<String> optionList = new ArrayList<>();
                            for (int i = 0; i < array.length(); ++i) {
                                optionList.add(array.getString(i));
                            }
                            entity.options = optionList;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c!=null) c.close();
        }
        return entity;
    }

    /**
     * A null or empty subjectName returns every favorite. Otherwise only rows whose
     * question_subject_name equals it exactly are returned. Either way rows are ordered by
     * favorite_time, newest first.
     */
    public ArrayList<FavoriteExam> getFavoriteBySubjectName(String subjectName) {
        Cursor c = null;
        ArrayList<FavoriteExam> list = null;
        try {
            if (TextUtils.isEmpty(subjectName)) {
                String sql = "SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM favorite ORDER BY favorite_time DESC";
                c = db.rawQuery(sql, null);
            } else {
                String sql = "SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM favorite WHERE question_subject_name= ? ORDER BY favorite_time DESC";
                c = db.rawQuery(sql, new String[]{subjectName});
            }

            // When no rows match, the result is null rather than an empty list, so callers must
            // check for null.
            if (c == null || c.getCount() <= 0) return list;
            list = new ArrayList<FavoriteExam>();
            while (c.moveToNext()) {
                FavoriteExam entity = new FavoriteExam();
                entity.id = c.getLong(0);
                entity.questionId = c.getString(1);
                entity.questionContent = c.getString(2);
                entity.category = c.getInt(3);
                entity.subjectId = c.getInt(4);
                entity.subjectName = c.getString(6);
                entity.favoriteTime = c.getLong(7);
                String options = c.getString(5);
                if (!TextUtils.isEmpty(options)) {
                    try {
                        JSONArray array = new JSONArray(options);
                        if (array != null) {
                            ArrayList<String> optionList = new ArrayList<>();
                            for (int i = 0; i < array.length(); ++i) {
                                optionList.add(array.getString(i));
                            }
                            entity.options = optionList;
                        }
                    } catch (Exception e) {
                    }
                }
                list.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c!=null) c.close();
        }
        return list;
    }

    /**
     * Page numbers start at 1. A page or pageSize of zero or less is reset to 1 or 20.
     */
    public ArrayList<FavoriteExam> getFavoriteByPage(String subjectName, int page, int pageSize) {
        Cursor c = null;
        ArrayList<FavoriteExam> list = null;
        if (page <= 0) page = 1;
        if (pageSize <= 0) pageSize = 20;

        try {
            // The offset comes from page and pageSize. For example, page 3 with pageSize 20 gives
            // an offset of 40, so rows 41 to 60 in newest-first order are returned. The product is
            // int arithmetic.
            int row = (page-1) * pageSize;

            if (TextUtils.isEmpty(subjectName)) {
                String sql = "SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM favorite ORDER BY favorite_time DESC LIMIT ?,?";
                c = db.rawQuery(sql, new String[]{String.valueOf(row), String.valueOf(pageSize)});
            } else {
                String sql = "SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM favorite WHERE question_subject_name= ? ORDER BY favorite_time DESC LIMIT ?,?";
                c = db.rawQuery(sql, new String[]{subjectName, String.valueOf(row), String.valueOf(pageSize)});
            }

            // A page past the end gives an empty cursor, so the result is null, not an empty list.
            if (c == null || c.getCount() <= 0) return list;
            list = new ArrayList<FavoriteExam>();
            while (c.moveToNext()) {
                FavoriteExam entity = new FavoriteExam();
                entity.id = c.getLong(0);
                entity.questionId = c.getString(1);
                entity.questionContent = c.getString(2);
                entity.category = c.getInt(3);
                entity.subjectId = c.getInt(4);
                entity.subjectName = c.getString(6);
                entity.favoriteTime = c.getLong(7);
                String options = c.getString(5);
                if (!TextUtils.isEmpty(options)) {
                    try {
                        JSONArray array = new JSONArray(options);
                        if (array != null) {
                            ArrayList<String> optionList = new ArrayList<>();
                            for (int i = 0; i < array.length(); ++i) {
                                optionList.add(array.getString(i));
                            }
                            entity.options = optionList;
                        }
                    } catch (Exception e) {
                    }
                }
                list.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c!=null) c.close();
        }
        return list;
    }


    /**
     * Offers cursor-style paging: maxId null loads the first pageSize rows, otherwise only rows
     * with _id below maxId are considered. Rows are still ordered by favorite_time descending, and
     * the _id filter does not depend on that order. A pageSize of zero or less becomes 20.
     */
    public ArrayList<FavoriteExam> getFavorites(String subjectName, Long maxId , int pageSize) {
        Cursor c = null;
        ArrayList<FavoriteExam> list = null;
        try {
            if (pageSize <= 0)
                pageSize = 20;
            if (TextUtils.isEmpty(subjectName)) {
                // The four queries cover subject absent or present, crossed with maxId absent or
                // present. Each one binds its arguments in the order the placeholders appear.
                if (maxId == null) {
                    String sql = "SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM favorite ORDER BY favorite_time DESC LIMIT 0,?";
                    c = db.rawQuery(sql, new String[]{String.valueOf(pageSize)});
                } else {
                    String sql = "SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM favorite WHERE  _id < ? ORDER BY favorite_time DESC LIMIT 0,?";
                    c = db.rawQuery(sql, new String[]{String.valueOf(maxId), String.valueOf(pageSize)});
                }
            } else {
                if (maxId == null) {
                    String sql = "SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM favorite WHERE question_subject_name= ? ORDER BY favorite_time DESC LIMIT 0,?";
                    c = db.rawQuery(sql, new String[]{subjectName, String.valueOf(pageSize)});
                } else {
                    String sql = "SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM favorite WHERE question_subject_name= ? AND _id < ? ORDER BY favorite_time DESC LIMIT 0,?";
                    c = db.rawQuery(sql, new String[]{subjectName, String.valueOf(maxId), String.valueOf(pageSize)});
                }
            }

            if (c == null || c.getCount() <= 0) return list;
            list = new ArrayList<FavoriteExam>();
            while (c.moveToNext()) {
                FavoriteExam entity = new FavoriteExam();
                entity.id = c.getLong(0);
                entity.questionId = c.getString(1);
                entity.questionContent = c.getString(2);
                entity.category = c.getInt(3);
                entity.subjectId = c.getInt(4);
                entity.subjectName = c.getString(6);
                entity.favoriteTime = c.getLong(7);
                String options = c.getString(5);
                if (!TextUtils.isEmpty(options)) {
                    try {
                        JSONArray array = new JSONArray(options);
                        if (array != null) {
                            ArrayList<String> optionList = new ArrayList<>();
                            for (int i = 0; i < array.length(); ++i) {
                                optionList.add(array.getString(i));
                            }
                            entity.options = optionList;
                        }
                    } catch (Exception e) {
                    }
                }
                list.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c!=null) c.close();
        }
        return list;
    }

    /**
     * Works like getFavorites(subjectName, maxId, pageSize) with no subject filter.
     */
    public ArrayList<FavoriteExam> getFavorites(Long maxId, int pageSize) {
        Cursor c = null;
        ArrayList<FavoriteExam> list = null;
        try {
            if (pageSize <= 0)
                pageSize = 20;

            if (maxId == null) {
                String sql = "SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM favorite ORDER BY favorite_time DESC LIMIT 0,?";
                c = db.rawQuery(sql, new String[]{ String.valueOf(pageSize)});
            } else {
                String sql = "SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM favorite WHERE _id < ? ORDER BY favorite_time DESC LIMIT 0,?";
                c = db.rawQuery(sql, new String[]{String.valueOf(maxId), String.valueOf(pageSize)});
            }
            if (c == null || c.getCount() <= 0) return list;
            list = new ArrayList<FavoriteExam>();
            while (c.moveToNext()) {
                FavoriteExam entity = new FavoriteExam();
                entity.id = c.getLong(0);
                entity.questionId = c.getString(1);
                entity.questionContent = c.getString(2);
                entity.category = c.getInt(3);
                entity.subjectId = c.getInt(4);
                entity.subjectName = c.getString(6);
                entity.favoriteTime = c.getLong(7);
                String options = c.getString(5);
                if (!TextUtils.isEmpty(options)) {
                    try {
                        JSONArray array = new JSONArray(options);
                        if (array != null) {
                            ArrayList<String> optionList = new ArrayList<>();
                            for (int i = 0; i < array.length(); ++i) {
                                optionList.add(array.getString(i));
                            }
                            entity.options = optionList;
                        }
                    } catch (Exception e) {
                    }
                }
                list.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c!=null) c.close();
        }
        return list;
    }

    /**
     * A null entity inserts nothing and returns false. No duplicate check is done, so saving a
     * question already in the table adds another row.
     */
    public boolean addFavoriteExam(FavoriteExam entity) {
        boolean ret = false;
        if (entity != null) {

            ContentValues values  = new ContentValues();
            values.put("question_id", entity.questionId);
            values.put("question_content", entity.questionContent);
            values.put("question_cate", entity.category);
            values.put("question_subject", entity.subjectId);
            values.put("question_subject_name", entity.subjectName);
            // The stored time is always the moment of insertion; any favoriteTime already set on
            // the entity is ignored.
            values.put("favorite_time", System.currentTimeMillis());
            // An empty or null options list leaves question_options NULL. Reading that row back
            // then leaves options unset, not an empty list.
            if (entity.options != null && entity.options.size() > 0) {
                try {
                    JSONArray array = new JSONArray(entity.options);
                    values.put("question_options", array.toString());
                }catch (Exception e) {
                }

            }

            // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
            // success.
            long rowId = db.insert(TABLE_FAVORITE, null, values);
            if (rowId > 0) {
                ret = true;
            }
        }
        return ret;
    }

}
