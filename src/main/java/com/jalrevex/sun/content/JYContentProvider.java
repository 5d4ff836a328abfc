/*
 * Exposes the user and search_history tables through a content provider, taking table names, sort
 * orders and projection maps from JYContract. A UriMatcher sorts each URI into either a table path
 * or a single-row path ending in a numeric id. Insert, update and delete run the matching table
 * helper on the superclass's mDb. Query builds its own SQLiteQueryBuilder against the database
 * from getDatabaseHelper(). Each write that changes rows notifies observers of the request URI,
 * and each query cursor is registered on that URI, so open cursors hear of later changes.
 */
package com.jalrevex.sun.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zyt.common.content.SQLiteContentProvider;

public class JYContentProvider extends SQLiteContentProvider {

	public final static int USER = 1;
	public final static int USER_ID = 2;

	public final static int HISTORY = 3;
	public final static int HISTORY_ID = 4;

	/**
	 * Built once in the static block. '#' matches only a numeric segment, so user/7 gives USER_ID
	 * but user/abc gives NO_MATCH, which the switches below reject.
	 */
	private static final UriMatcher sUriMatcher;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(JYContract.AUTHORITY, "user", USER);
		sUriMatcher.addURI(JYContract.AUTHORITY, "user/#", USER_ID);
		sUriMatcher.addURI(JYContract.AUTHORITY, "search_history", HISTORY);
		sUriMatcher.addURI(JYContract.AUTHORITY, "search_history/#", HISTORY_ID);
	}

	@Override
	protected SQLiteOpenHelper getDatabaseHelper(Context dbcontext) {
		// The context argument is not used; the helper always comes from DBHelper.getInstance().
		return DBHelper.getInstance();
	}

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values) {
		// Only the two table URIs can insert. An id URI or an unmatched one leaves rowId at -1, so
		// the method returns null instead of throwing.
		long rowId = -1;
		Uri newUri = null;
		switch (sUriMatcher.match(uri)) {
		case USER:
			rowId = insertUserInfo(values);
			break;

		case HISTORY:
			rowId = insertHistoryInfo(values);
			break;
		}

		if (rowId != -1) {
			getContext().getContentResolver().notifyChange(uri, null);
			newUri = Uri.withAppendedPath(uri, String.valueOf(rowId));
		}
		return newUri;
	}

	@Override
	protected int updateInTransaction(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		int updateCount = -1;

		// The id variants get the same handling as the plain table paths, with the id in the URI
		// added to the selection, so only that row can change.
		int match = sUriMatcher.match(uri);
		if (match == USER_ID || match == HISTORY_ID) {
			// concatenateWhere wraps both parts. Selection "name = ?" with args ["a"] on user/7
			// becomes "(name = ?) AND (_id = ?)" with args ["a", "7"], and a null selection
			// becomes just the id clause.
			selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		}
		switch (match) {
		case USER:
		case USER_ID:
			updateCount = updateUserInfo(uri, values, selection, selectionArgs);
			break;
		case HISTORY:
		case HISTORY_ID:
			updateCount = updateHistoryInfo(uri, values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Nothing is notified when no row matched.
		if (updateCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return updateCount;
	}

	@Override
	protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
		int deleteCount = -1;
		// As with update, an id URI deletes only the row with the id in its path, within selection.
		int match = sUriMatcher.match(uri);
		if (match == USER_ID || match == HISTORY_ID) {
			selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		}
		switch (match) {
		case USER:
		case USER_ID:
			deleteCount = deleteUserInfo(uri, selection, selectionArgs);
			break;
		case HISTORY:
		case HISTORY_ID:
			deleteCount = deleteHistoryInfo(uri, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (deleteCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return deleteCount;
	}

	/**
	 * Left empty; notifications are sent per URI from the insert, update and delete methods
	 * instead.
	 */
	@Override
	protected void notifyChange() {
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String orderby) {
		Cursor c = null;
		switch (sUriMatcher.match(uri)) {
		case USER:
			c = queryUserInfo(uri, projection, selection, selectionArgs,
					orderby, false);
			break;

		case USER_ID:
			c = queryUserInfo(uri, projection, selection, selectionArgs,
					orderby, true);
			break;

		case HISTORY:
			c = queryHistoryInfo(uri, projection, selection, selectionArgs,
					orderby, false);
			break;

		case HISTORY_ID:
			c = queryHistoryInfo(uri, projection, selection, selectionArgs,
					orderby, true);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Watching the request URI lets observers of this cursor hear the notifyChange calls the
		// write methods send for that URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Unmatched URIs yield null here rather than an exception.
		String contentType = null;
		switch (sUriMatcher.match(uri)) {
		case USER:
			contentType = JYContract.Users.CONTENT_TYPE;
			break;
		case USER_ID:
			contentType = JYContract.Users.CONTENT_ITEM_TYPE;
			break;
		case HISTORY:
			contentType = JYContract.Histories.CONTENT_TYPE;
			break;
		case HISTORY_ID:
			contentType = JYContract.Histories.CONTENT_ITEM_TYPE;
			break;
		}
		return contentType;
	}

	private long insertUserInfo(ContentValues values) {
		// Returns SQLiteDatabase.insert's row id, or -1 on failure, which insertInTransaction
		// turns into a null URI.
		return mDb.insert(JYContract.Users.TABLE_NAME, null, values);
	}

	private Cursor queryUserInfo(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sort,
			boolean single) {
		// The projection map translates requested column names to table columns. A single-row
		// query adds the path id as a raw WHERE term, which holds only digits because the id
		// pattern matched '#'.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(JYContract.Users.TABLE_NAME);
		qb.setProjectionMap(JYContract.Users.projectionMap());
		if (single) {
			qb.appendWhere(JYContract.Users._ID + "=" + uri.getLastPathSegment());
		}

		String orderBy;
		// A null or empty sort falls back to _id ASC.
		if (TextUtils.isEmpty(sort)) {
			orderBy = JYContract.Users.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sort;
		}

		SQLiteOpenHelper dbHelper = getDatabaseHelper();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
	}

	private int updateUserInfo(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		// For id URIs, updateInTransaction has already narrowed selection and args; the uri
		// argument is not read here.
		return mDb.update(JYContract.Users.TABLE_NAME, values, selection, selectionArgs);
	}

	private int deleteUserInfo(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(JYContract.Users.TABLE_NAME, selection, selectionArgs);
	}


	private long insertHistoryInfo(ContentValues values) {
		return mDb.insert(JYContract.Histories.TABLE_NAME, null, values);
	}

	private int updateHistoryInfo(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		return mDb.update(JYContract.Histories.TABLE_NAME, values, selection, selectionArgs);
	}

	private int deleteHistoryInfo(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(JYContract.Histories.TABLE_NAME, selection, selectionArgs);
	}

	private Cursor queryHistoryInfo(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sort,
			boolean single) {
		// Same steps as queryUserInfo, against search_history with the Histories projection map
		// and default sort.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(JYContract.Histories.TABLE_NAME);
		qb.setProjectionMap(JYContract.Histories.projectionMap());
		if (single) {
			qb.appendWhere(JYContract.Histories._ID + "=" + uri.getLastPathSegment());
		}

		String orderBy;
		if (TextUtils.isEmpty(sort)) {
			orderBy = JYContract.Histories.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sort;
		}

		SQLiteOpenHelper dbHelper = getDatabaseHelper();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
	}
}
