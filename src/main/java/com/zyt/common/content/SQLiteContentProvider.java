package com.zyt.common.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * ContentProvider over one SQLite database: insert, update and delete each run their
 * *InTransaction method inside a transaction on {@link #mDb}, then notifyChange().
 * The database helper is taken at first use, not in onCreate(): providers are created before
 * Application.onCreate(), and the app's helper needs the Application to be set up.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    private SQLiteOpenHelper mOpenHelper;

    /** The writable database, set for the duration of each *InTransaction call. */
    protected SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        return true;
    }

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    protected abstract void notifyChange();

    /**
     * synchronized so concurrent first calls from the provider's binder threads create only one
     * helper.
     */
    public synchronized SQLiteOpenHelper getDatabaseHelper() {
        if (mOpenHelper == null) {
            mOpenHelper = getDatabaseHelper(getContext());
        }
        return mOpenHelper;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        // mDb is set before the transaction so that insertInTransaction works on it.
        mDb = getDatabaseHelper().getWritableDatabase();
        mDb.beginTransaction();
        try {
            result = insertInTransaction(uri, values);
            // Marked successful only if insertInTransaction returned; an exception makes
            // endTransaction roll back, and notifyChange is then skipped.
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // Called after the commit, so observers re-query committed data; it runs even when nothing
        // was inserted.
        notifyChange();
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        mDb = getDatabaseHelper().getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs);
            // Same rule as insert: a throw rolls back and skips notifyChange.
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // Runs even when count is 0.
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        mDb = getDatabaseHelper().getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // Runs even when no row was deleted.
        notifyChange();
        return count;
    }
}
