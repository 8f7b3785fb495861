package com.almero.app.apkmanager.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The one table that keeps every download, install and firmware job (see DBControl for the
 * columns and their states). CONTENT_URI addresses the whole table and CONTENT_URI/# one row.
 * Each change notifies the row's Uri, so observers registered on CONTENT_URI with
 * notifyForDescendants see it.
 */
public class DBProvider extends ContentProvider {

	private static final String AUTHORITY		= "com.almero.app.apkmanager.database.DBProvider";
	private static final String TABLE_NAME		= "pkglist";
	public static final Uri CONTENT_URI			= Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	private static final String DATABASE_NAME	= "station.db";
	private static final int DATABASE_VERSION	= 1;

	private static final int MATCH_ALL			= 1;
	private static final int MATCH_ID			= 2;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, TABLE_NAME, MATCH_ALL);
		sMatcher.addURI(AUTHORITY, TABLE_NAME + "/#", MATCH_ID);
	}

	private DatabaseHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "_appname TEXT,"
					+ "_packagename TEXT,"
					+ "_versioncode TEXT,"
					+ "_versionname TEXT,"
					+ "_pkgsize INTEGER,"
					+ "_server_pkg_id TEXT,"
					+ "_pkgcreatedate TEXT,"
					+ "_process_id INTEGER,"
					+ "_is_shortcut INTEGER,"
					+ "_savepath TEXT,"
					+ "_state INTEGER,"
					+ "_currentbyte INTEGER,"
					+ "_network INTEGER,"
					+ "_unzip_size INTEGER,"
					+ "_md5_check TEXT,"
					+ "_pkgdescription TEXT,"
					+ "_datainit INTEGER"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	/** The row id of uri as the first argument, followed by the caller's selection arguments. */
	private static String[] idArgs(Uri uri, String[] selectionArgs) {
		String[] id = new String[] { Long.toString(ContentUris.parseId(uri)) };
		if (selectionArgs == null || selectionArgs.length == 0) {
			return id;
		}
		return DatabaseUtils.appendSelectionArgs(id, selectionArgs);
	}

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sMatcher.match(uri)) {
		case MATCH_ALL:
			return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_NAME;
		case MATCH_ID:
			return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE_NAME;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = sMatcher.match(uri);
		if (match == MATCH_ID) {
			selection = DatabaseUtils.concatenateWhere("_id = ?", selection);
			selectionArgs = idArgs(uri, selectionArgs);
		} else if (match != MATCH_ALL) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (sortOrder == null) {
			sortOrder = "_id ASC";
		}

		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		if (c != null) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sMatcher.match(uri) != MATCH_ALL) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long rowId = db.insert(TABLE_NAME, null, values);
		if (rowId < 0) {
			return null;
		}
		Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		switch (sMatcher.match(uri)) {
		case MATCH_ALL:
			count = db.update(TABLE_NAME, values, selection, selectionArgs);
			break;
		case MATCH_ID:
			count = db.update(TABLE_NAME, values,
					DatabaseUtils.concatenateWhere("_id = ?", selection),
					idArgs(uri, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		switch (sMatcher.match(uri)) {
		case MATCH_ALL:
			count = db.delete(TABLE_NAME, selection, selectionArgs);
			break;
		case MATCH_ID:
			count = db.delete(TABLE_NAME,
					DatabaseUtils.concatenateWhere("_id = ?", selection),
					idArgs(uri, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}
