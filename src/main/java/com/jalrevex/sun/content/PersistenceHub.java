package com.jalrevex.sun.content;

import android.net.Uri;
import android.provider.BaseColumns;

/*
 * Persistence layer hub 
 * 
 */
public class PersistenceHub {

	/**
	 * This authority is separate from JYContract.AUTHORITY. URIs built here point to whichever
	 * provider is registered under this name, not to JYContentProvider.
	 */
	public static final String AUTHORITY = "com.jalrevex.sun.persistence.History";
	
	public static final class SearchHistory implements BaseColumns {
		public static final String TABLE_NAME = "search_history";

		private static final String SCHEME = "content://";

		private static final String PATH_SEARCH_HISTORY = "/search_history";

		/**
		 * The trailing slash is intentional so a numeric id can be appended directly, for example
		 * ".../search_history/" plus "5".
		 */
		private static final String PATH_SEARCH_HISTORY_ID = "/search_history/";

		private static final String PATH_LIVE_FOLDER = "/live_folders/search_history";

		public static final String COLUMN_NAME_CACHE_FILE = "cachefile";

		public static final String COLUMN_NAME_HISTORY = "history";

		public static final String COLUMN_NAME_CREATE_DATE = "created";

		public static final String COLUMN_NAME_ACCESSED_DATE = "accessed";


		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SEARCH_HISTORY);

		/**
		 * The content URI base for a single entry. Callers must append a numeric
		 * entry id to this Uri to retrieve an entry
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME
				+ AUTHORITY + PATH_SEARCH_HISTORY_ID);

		/**
		 * The content URI match pattern for a single entry, specified by its ID.
		 */
		public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
				+ AUTHORITY + PATH_SEARCH_HISTORY_ID + "/#");

		/**
		 * The URI for live folder for this table
		 */
		public static final Uri LIVE_FOLDER_URI = Uri.parse(SCHEME + AUTHORITY
				+ PATH_LIVE_FOLDER);

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of search history.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.search_history";

		/**
		 * The MIME type of a {@link #CONTENT_URI} subdirectory of a single search history entry.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.search_history";

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "accessed DESC";

		/**
		 * Index into Uri.getPathSegments() where the id sits. For ".../search_history/5" the
		 * segments are ["search_history", "5"], so position 1 gives "5".
		 */
		public static final int SEARCH_HISTORY_ID_PATH_POSITION = 1;

		// Ensure it's non-instantiable.
		private SearchHistory() { }
	}

	public static final class DetailHistory implements BaseColumns {
		public static final String TABLE_NAME = "detail_history";
		
		private static final String SCHEME = "content://";

		private static final String PATH_DETAIL_HISTORY = "/detail_history";

		/**
		 * The trailing slash lets callers append a numeric id directly.
		 */
		private static final String PATH_DETAIL_HISTORY_ID = "/detail_history/";

		private static final String PATH_LIVE_FOLDER = "/live_folders/detail_history";

		/**
		 * This column is in addition to _ID. Nothing shown here ties entry_id to a particular
		 * meaning.
		 */
		public static final String COLUMN_NAME_ENTRY_ID = "entry_id";
		public static final String COLUMN_NAME_CACHE_FILE = "cachefile";
		public static final String COLUMN_NAME_CREATE_DATE = "created";
		public static final String COLUMN_NAME_ACCESSED_DATE = "accessed";

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "accessed DESC";

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
				+ PATH_DETAIL_HISTORY);

		/**
		 * The content URI base for a single entry. Callers must append a numeric
		 * entry id to this Uri to retrieve an entry
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME
				+ AUTHORITY + PATH_DETAIL_HISTORY_ID);

		/**
		 * The content URI match pattern for a single entry, specified by its ID.
		 */
		public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
				+ AUTHORITY + PATH_DETAIL_HISTORY_ID + "/#");

		/**
		 * The URI for live folder
		 */
		public static final Uri LIVE_FOLDER_URI = Uri.parse(SCHEME + AUTHORITY
				+ PATH_LIVE_FOLDER);

		/**
		 * The vnd reference type for a list of detail history
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.detail_history";

		/**
		 * The vnd reference type for a single detail history
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.detail_history";

		/**
		 * Path segment index of the id. For ".../detail_history/9", position 1 gives "9".
		 */
		public static final int DETAIL_HISTORY_ID_PATH_POSITION = 1;

		// Ensure it's non-instantiable.
		private DetailHistory() {
		}
	}
	
	/**
	 * Only holds constants, so it is never instantiated.
	 */
	private PersistenceHub() {
	}

}
