/*
 * Records shown push notifications in a private SQLite database, through one lazily created
 * instance per process. The constructor only defines the open helper. The table is created on the
 * first getWritableDatabase call, made by save or deleteAll. save copies each field of a
 * notification into a new row, and deleteAll empties the table.
 */
package com.jalrevex.sun.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the push notifications that were shown, in a database of its own.
 */
public class NotificationService {

    private static final String DATABASE_NAME = "XGNotification.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, and the
     * onUpgrade below leaves the table as it is.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE_NOTIFICATION = "notification";

    private static NotificationService sInstance;

    private final SQLiteOpenHelper mHelper;

    private NotificationService(Context context) {
        mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // SQLite assigns _id; the remaining columns line up with the keys that save puts.
                db.execSQL("CREATE TABLE notification(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                        + "msg_id INTEGER,"
                        + "title TEXT,"
                        + "content TEXT,"
                        + "activity TEXT,"
                        + "notificationActionType INTEGER,"
                        + "update_time TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Built from the application context, so no Activity is held.
     */
    public static synchronized NotificationService getInstance(Context context) {
        // The method is synchronized, so only one instance is built even when the first calls come
        // from several threads.
        if (sInstance == null) {
            sInstance = new NotificationService(context.getApplicationContext());
        }
        return sInstance;
    }

    public void save(XGNotification notification) {
        ContentValues values = new ContentValues();
        values.put("msg_id", notification.getMsg_id());
        values.put("title", notification.getTitle());
        values.put("content", notification.getContent());
        values.put("activity", notification.getActivity());
        values.put("notificationActionType", notification.getNotificationActionType());
        values.put("update_time", notification.getUpdate_time());
        // Each call adds a new row; saving the same msg_id twice yields two rows, since msg_id
        // carries no unique constraint.
        mHelper.getWritableDatabase().insert(TABLE_NOTIFICATION, null, values);
    }

    public void deleteAll() {
        // A null where-clause deletes every row; with AUTOINCREMENT, new rows still get ids above
        // any used before.
        mHelper.getWritableDatabase().delete(TABLE_NOTIFICATION, null, null);
    }
}
