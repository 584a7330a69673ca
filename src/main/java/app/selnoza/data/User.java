/*
 * Holds one stored user account and converts it between a database cursor row, a server JSON
 * object and ContentValues for writing. The cursor constructor reads every column named in
 * UserContract and then closes the cursor. The JSON constructor fills only the server-side fields,
 * so id stays 0 and google, current, needSync and fullSync stay false. toContentValues writes
 * every column except _ID, leaving the row id to the database.
 */
package app.selnoza.data;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class User
{
	private long id;
	private String serverId;
	private String username;
	private String app;
	private String appName;
	private String metaId;
	private String server;
	private String authToken;
	private int apiVersion;
	private boolean google;
	private boolean current;
	private boolean needSync;
	private boolean fullSync;

	/**
	 * Reads the row the cursor currently points at, so the caller must move it to a row first; the
	 * cursor is closed here and cannot be used for further rows afterwards.
	 */
	public User(Cursor cursor)
	{
		this.id = cursor.getLong(cursor.getColumnIndex(UserContract.UserEntry._ID));
		this.serverId = cursor.getString(cursor.getColumnIndex(UserContract.UserEntry.SERVER_ID));
		this.username = cursor.getString(cursor.getColumnIndex(UserContract.UserEntry.USERNAME));
		this.app = cursor.getString(cursor.getColumnIndex(UserContract.UserEntry.APP));
		this.appName = cursor.getString(cursor.getColumnIndex(UserContract.UserEntry.APP_NAME));
		this.metaId = cursor.getString(cursor.getColumnIndex(UserContract.UserEntry.META_ID));
		this.server = cursor.getString(cursor.getColumnIndex(UserContract.UserEntry.SERVER));
		this.authToken = cursor.getString(cursor.getColumnIndex(UserContract.UserEntry.AUTH_TOKEN));
		this.apiVersion = cursor.getInt(cursor.getColumnIndex(UserContract.UserEntry.API_VERSION));
		// Booleans are stored as integers; only exactly 1 counts as true and any other value as
		// false.
		this.current = cursor.getInt(cursor.getColumnIndex(UserContract.UserEntry.CURRENT)) == 1;
		this.google = cursor.getInt(cursor.getColumnIndex(UserContract.UserEntry.GOOGLE)) == 1;
		this.needSync = cursor.getInt(cursor.getColumnIndex(UserContract.UserEntry.NEED_SYNC)) == 1;
		this.fullSync = cursor.getInt(cursor.getColumnIndex(UserContract.UserEntry.FULL_SYNC)) == 1;
		cursor.close();
	}

	/**
	 * optString and optInt fall back to an empty string and 0 for missing keys, so absent fields
	 * do not throw.
	 */
	public User(JSONObject data)
	{
		// The server's "_id" goes to serverId, not to id, which holds the local row id.
		this.serverId = data.optString("_id");
		this.username = data.optString("username");
		this.app = data.optString("app");
		this.appName = data.optString("appName");
		this.metaId = data.optString("metaId");
		this.server = data.optString("server");
		this.authToken = data.optString("authToken");
		this.apiVersion = data.optInt("apiVersion");
	}

	/**
	 * _ID is left out so the values can be used for an insert where the database assigns the id;
	 * booleans are written as 1 or 0 to match how the cursor constructor reads them.
	 */
	public ContentValues toContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put(UserContract.UserEntry.SERVER_ID, this.serverId);
		cv.put(UserContract.UserEntry.USERNAME, this.username);
		cv.put(UserContract.UserEntry.APP, this.app);
		cv.put(UserContract.UserEntry.APP_NAME, this.appName);
		cv.put(UserContract.UserEntry.META_ID, this.metaId);
		cv.put(UserContract.UserEntry.SERVER, this.server);
		cv.put(UserContract.UserEntry.AUTH_TOKEN, this.authToken);
		cv.put(UserContract.UserEntry.API_VERSION, this.apiVersion);
		cv.put(UserContract.UserEntry.GOOGLE, this.google ? 1 : 0);
		cv.put(UserContract.UserEntry.CURRENT, this.current ? 1 : 0);
		cv.put(UserContract.UserEntry.NEED_SYNC, this.needSync ? 1 : 0);
		cv.put(UserContract.UserEntry.FULL_SYNC, this.fullSync ? 1 : 0);
		return cv;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getServerId()
	{
		return serverId;
	}

	public void setServerId(String serverId)
	{
		this.serverId = serverId;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getApp()
	{
		return app;
	}

	public void setApp(String app)
	{
		this.app = app;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getMetaId()
	{
		return metaId;
	}

	public void setMetaId(String metaId)
	{
		this.metaId = metaId;
	}

	public String getServer()
	{
		return server;
	}

	public void setServer(String server)
	{
		this.server = server;
	}

	public String getAuthToken()
	{
		return authToken;
	}

	public void setAuthToken(String authToken)
	{
		this.authToken = authToken;
	}

	public int getApiVersion()
	{
		return apiVersion;
	}

	public void setApiVersion(int apiVersion)
	{
		this.apiVersion = apiVersion;
	}

	public boolean isGoogle()
	{
		return google;
	}

	public void setGoogle(boolean google)
	{
		this.google = google;
	}

	public boolean isCurrent()
	{
		return current;
	}

	public void setCurrent(boolean current)
	{
		this.current = current;
	}

	public boolean isNeedSync()
	{
		return needSync;
	}

	public void setNeedSync(boolean needSync)
	{
		this.needSync = needSync;
	}

	public boolean isFullSync()
	{
		return fullSync;
	}

	public void setFullSync(boolean fullSync)
	{
		this.fullSync = fullSync;
	}
}
