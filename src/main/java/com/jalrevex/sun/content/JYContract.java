/*
 * Defines the names the content layer shares: the provider authority and base URI, and for each
 * table its name, content URI, MIME types, sort orders and column names. Each table class takes
 * its column constants from a matching columns interface, which adds _ID through BaseColumns. Each
 * table class also builds a projection map from those names for SQLiteQueryBuilder.
 * JYContentProvider reads the Users and Histories entries to match URIs and to pick tables and
 * default sorts.
 */
package com.jalrevex.sun.content;

import android.net.Uri;
import android.provider.BaseColumns;

import com.zyt.common.content.ProjectionMap;

public class JYContract {

	public static final String AUTHORITY = "com.jalrevex.sun.content";

	/**
	 * Each table's CONTENT_URI is this base plus its table name, so a table name doubles as the
	 * URI path segment.
	 */
	public static final Uri AUTHORITY_URI = Uri.parse("content://"+AUTHORITY);

	public static final class Users implements UserColumns {

		public static final String TABLE_NAME = "user";

		private Users() { }
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/user";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/user";

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
				TABLE_NAME);

		/**
		 * Used by the provider when a query gives no sort order.
		 */
		public static final String DEFAULT_SORT_ORDER = Users._ID + " ASC";

		/**
		 * Each call builds a new map whose entries pair each column name with itself; _ID is not
		 * among the entries.
		 */
		public static final ProjectionMap projectionMap() {
			return new ProjectionMap.Builder()
					.add(COUNTRY, COUNTRY)
					.add(PROVINCE, PROVINCE)
					.add(CITY, CITY)
					.add(DISTRICT, DISTRICT)
					.add(SCHOOL, SCHOOL)
					.add(GRADE, GRADE)
					.add(NAME, NAME)
					.add(NICK_NAME, NICK_NAME)
					.add(AVATAR, AVATAR)
					.add(GENDER, GENDER)
					.add(MOBILE, MOBILE)
					.add(EMAIL, EMAIL)
					.add(BIRTHDAY, BIRTHDAY)
					.add(CODE, CODE)
					.build();
		}
	}

	public interface UserColumns extends BaseColumns {
		public static final String COUNTRY = "country";
		public static final String PROVINCE = "province";
		public static final String CITY = "city";
		public static final String DISTRICT = "district";
		public static final String SCHOOL = "school";
		public static final String GRADE = "grade";
		public static final String NAME = "name";
		public static final String NICK_NAME = "nickName";
		public static final String AVATAR = "avatar";
		public static final String GENDER = "gender";
		public static final String MOBILE = "mobile";
		public static final String EMAIL = "email";
		public static final String BIRTHDAY = "birthday";
		/**
		 * The constant name and the stored column differ: CODE is the column areaCode.
		 */
		public static final String CODE = "areaCode";
	}

	public static final class Compositions implements CompositionColunms {

		public static final String TABLE_NAME = "composition";

		private Compositions() { }
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/composition";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/composition";

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
				TABLE_NAME);

		public static final ProjectionMap projectionMap() {
			return new ProjectionMap.Builder()
					.add(COUNT, COUNT)
					.add(WORDCNT, WORDCNT)
					.add(GRADE, GRADE)
					.add(SUBJECT, SUBJECT)
					.add(TITLE, TITLE)
					.add(URL, URL)
					.add(EXTRACT, EXTRACT)
					.add(SITE, SITE)
					.add(SUBJECT_INDEX)
					.add(TAGS, TAGS)
					.build();
		}
	}

	/**
	 * Column names here begin with a capital letter, and several differ from their constant:
	 * SUBJECT is Genre, EXTRACT is Abstract, SUBJECT_INDEX is Subject.
	 */
	public interface CompositionColunms extends BaseColumns {
		public static final String COUNT = "Count";
		public static final String WORDCNT = "Wordcnt";
		public static final String GRADE = "Grade";
		public static final String SUBJECT = "Genre";
		public static final String TITLE = "Title";
		public static final String URL = "Url";
		public static final String EXTRACT = "Abstract";
		public static final String SITE = "Site";
		public static final String SUBJECT_INDEX = "Subject";
		public static final String TAGS = "Tags";
	}

	/**
	 * TABLE_NAME search_history is also the path segment the provider matches, while the MIME
	 * types below use history instead.
	 */
	public static final class Histories implements HistoryColumns {

		public static final String TABLE_NAME = "search_history";

		private Histories() { }
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/history";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/history";

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
				TABLE_NAME);

		public static final String DEFAULT_SORT_ORDER = Histories._ID + " ASC";
		/**
		 * Orders rows by highest _id first, the reverse of DEFAULT_SORT_ORDER.
		 */
		public static final String DESC_SORT_ORDER = Histories._ID + " DESC";

		public static final ProjectionMap projectionMap() {
			return new ProjectionMap.Builder()
					.add(TYPE, TYPE)
					.add(KEYWORD, KEYWORD)
					.add(IMG_URL, IMG_URL)
					.add(IMG_RAW_URL, IMG_RAW_URL)
					.add(IS_SEARCH_OK, IS_SEARCH_OK)
					.add(TIMELINE, TIMELINE)
					.add(SUBJECT, SUBJECT)
					.add(LANGUAGE, LANGUAGE)
					.build();
		}
	}

	public interface HistoryColumns extends BaseColumns {
		public static final String TYPE = "search_type";
		public static final String KEYWORD = "keyword";
		public static final String SUBJECT = "subject";
		public static final String LANGUAGE = "language";
		public static final String IMG_URL = "img_url";
		public static final String IMG_RAW_URL = "img_raw_url";
		public static final String IS_SEARCH_OK = "is_search_ok";
		public static final String TIMELINE = "timeline";
	}

	public static final class Favorites implements FavoriteColumns {
		
		public static final String TABLE_NAME = "favorite";
		
		private Favorites() { }
		
		public final static String CONTENT_TYPE = "vnd.android.cursor.dir/favorite";
		
		public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/favorite";
		
		public final static String DEFAULT_SORT_ORDER = Favorites._ID + " ASC";
		
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
				TABLE_NAME);
		
		/**
		 * Returns a new array on each call, with _ID first and the remaining columns in a fixed
		 * order.
		 */
		public static final String[] allProjections() {
			return new String[] { _ID, QUESTION_ID, QUESTION_CONTENT, OPTIONS, QUESTION_CATE,
					SUBJECT, SUBJECT_NAME, FAVORITE_TIME, FAVORITE_USER };
		}
		
		/**
		 * Unlike the Users and Histories maps, this one includes _ID as an entry.
		 */
		public static final ProjectionMap projectionMap() {
			return new ProjectionMap.Builder()
					.add(_ID, _ID)
					.add(QUESTION_ID, QUESTION_ID)
					.add(QUESTION_CONTENT, QUESTION_CONTENT)
					.add(QUESTION_CATE, QUESTION_CATE)
					.add(OPTIONS, OPTIONS)
					.add(SUBJECT, SUBJECT)
					.add(SUBJECT_NAME, SUBJECT_NAME)
					.add(FAVORITE_TIME, FAVORITE_TIME)
					.add(FAVORITE_USER, FAVORITE_USER)
					.build();
		}
	}
	
	public static interface FavoriteColumns extends BaseColumns {
		public static final String QUESTION_ID = "question_id";
		public static final String QUESTION_CONTENT = "question_content";
		public static final String QUESTION_CATE = "question_cate";
		public static final String OPTIONS = "question_options";
		/**
		 * This SUBJECT is the column question_subject, distinct from the subject columns of the
		 * other tables.
		 */
		public static final String SUBJECT = "question_subject";  
		public static final String SUBJECT_NAME = "question_subject_name";
		public static final String FAVORITE_TIME = "favorite_time";
		public static final String FAVORITE_USER = "favorite_user";
	}
}
