/*
 * Names the SQLite table and column strings for stored users; UserEntry gets _ID and _COUNT from
 * BaseColumns, and User reads and writes its rows through these constants.
 */
package app.selnoza.data;

import android.provider.BaseColumns;

public class UserContract
{
	public static abstract class UserEntry implements BaseColumns
	{
		/**
		 * Table holding one row per stored user account.
		 */
		public static final String TABLE_NAME = "users";
		public static final String SERVER_ID = "server_id";
		public static final String USERNAME = "username";
		public static final String APP = "app";
		public static final String APP_NAME = "app_name";
		public static final String META_ID = "meta_id";
		public static final String SERVER = "server";
		public static final String AUTH_TOKEN = "auth_token";
		public static final String API_VERSION = "api_version";
		public static final String GOOGLE = "google";
		public static final String CURRENT = "current";
		public static final String NEED_SYNC = "need_sync";
		public static final String FULL_SYNC = "full_sync";
	}
}
