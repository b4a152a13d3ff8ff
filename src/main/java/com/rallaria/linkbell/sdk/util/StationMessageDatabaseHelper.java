/*
 * Keeps message records (uid, sn, mac, record, time and media URLs and sizes) in one local SQLite
 * table. The constructor opens a writable database through the nested open helper, which creates
 * the table on first use and adds columns on version upgrades. Every instance method then inserts,
 * updates, deletes or queries rows on that shared handle until close() is called. Insert, delete,
 * queryList and loadAllName log and rethrow exceptions, while query, isExistMessage and
 * updateMessage log them and return null, false or -1.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

public class StationMessageDatabaseHelper {
	private final static String tableName = "station_message_list";
	/**
	 * Single handle opened in the constructor and shared by every method; close() releases it.
	 */
	private SQLiteDatabase db;

	public StationMessageDatabaseHelper(Context context) {
		StationMessageDatabaseHelper.StaHelper staHelper = new StaHelper(context);
		db = staHelper.getWritableDatabase();
	}

	/**
	 * Full current schema, including the columns the upgrade steps add; only onCreate executes it.
	 */
	static final String sql_create_message_list_tbl =
			"CREATE TABLE " + tableName + "("
			+ "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
			+ "uid VARCHAR(128) NULL,"
			+ "sn VARCHAR(128) NULL,"
			+ "mac VARCHAR(128) NULL,"
			+ "record BIGINT NULL,"
			+ "url TEXT NULL,"
			+ "time BIGINT NULL,"
			+ "videoUrl TEXT NULL,"
			+ "audioUrl TEXT NULL,"
			+ "videoLength VARCHAR(128) NULL,"
			+ "videoWidth VARCHAR(128) NULL,"
			+ "videoHeight VARCHAR(128) NULL"
			+ ")";

	static final String drop_message_list_tbl = "drop table if EXISTS station_message_list;";

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert reports a failed insert.
	 */
	public long insert(ContentValues values) {
		try {
			return db.insert(tableName, null, values);
		} catch (Exception e) {
			Log.d("LinkBell", e.getMessage());
			throw e;
		}
	}

	/**
	 * Matches on sn and time only, so rows with any uid are removed; time is bound as its decimal
	 * string.
	 */
	public void delete(String sn, long time) {
		try {
			String[] whereArgs = {sn, String.valueOf(time)};
			db.delete(tableName, "sn = ? AND time = ?", whereArgs);
		} catch (Exception e) {
			Log.d("LinkBell", e.getMessage());
			throw e;
		}
	}

	public void deleteDeviceMessage(String uid, String sn) {
		try {
			String[] whereArgs = {uid, sn};
			db.delete(tableName, "uid = ? AND sn = ?", whereArgs);
		} catch (Exception e) {
			Log.d("LinkBell", "delete device message exception" + e.getMessage());
			throw e;
		}
	}

	public void deleteStationMessage(String uid) {
		try {
			String[] whereArgs = {uid};
			db.delete(tableName, "uid = ?", whereArgs);
		} catch (Exception e) {
			Log.d("LinkBell", "delete station all message exception" + e.getMessage());
			throw e;
		}
	}

	/**
	 * limit is the SQL LIMIT text, e.g. "20" yields the 20 newest rows by time; returns null if
	 * the handle is closed, and the caller must close the returned cursor.
	 */
	public Cursor queryList(String uid, String sn, String limit) {
		if (!db.isOpen()) {
			return null;
		}
		try {
			String[] whereArgs = {uid, sn};
			return db.query(tableName,
					new String[]{"_id", "uid", "sn", "mac", "record", "url", "time", "videoUrl", "audioUrl", "videoLength", "videoWidth", "videoHeight"},
					" uid = ? AND sn = ?", whereArgs,
					null, null, "time DESC", limit);
		} catch (Exception e) {
			Log.d("LinkBell", e.getMessage());
			throw e;
		}
	}

	/**
	 * Rows newest-inserted first; exceptions give null, so callers must check before reading.
	 */
	public Cursor query(String uid, String sn, long time) {
		try {
			String[] whereArgs = {uid, sn, String.valueOf(time)};
			return db.query(tableName,
					new String[]{"_id", "uid", "sn", "mac", "record", "url", "time", "videoUrl", "audioUrl", "videoLength", "videoWidth", "videoHeight"},
					" uid = ? AND sn = ? AND time = ?", whereArgs,
					null, null, "_id DESC");
		} catch (Exception e) {
			Log.d("LinkBell", e.getMessage());
			return null;
		}
	}

	public boolean isExistMessage(String uid, String sn, long time) {
		try {
			String[] whereArgs = {uid, sn, String.valueOf(time)};
			Cursor cursor = db.query(tableName,
					new String[]{"_id", "uid", "sn", "mac", "record", "url", "time", "videoUrl", "audioUrl", "videoLength", "videoWidth", "videoHeight"},
					" uid = ? AND sn = ? AND time = ?", whereArgs,
					null, null, "_id DESC");
			try {
				// Only the row count matters; the finally block closes the cursor on both return
				// and exception.
				return cursor != null && cursor.getCount() > 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			Log.d("LinkBell", e.getMessage());
			return false;
		}
	}

	/**
	 * Returns the number of updated rows, matching sn and time without uid, or -1 on exception.
	 */
	public long updateMessage(ContentValues values, String sn, long time) {
		try {
			String[] whereArgs = {sn, String.valueOf(time)};
			return db.update(tableName, values, " sn = ? AND time = ?", whereArgs);
		} catch (Exception e) {
			Log.d("LinkBell", e.getMessage());
			return -1;
		}
	}

	/**
	 * Every row in the table, newest-inserted first.
	 */
	public Cursor loadAllName() {
		try {
			String[] columnsStr = {"_id", "uid", "sn", "mac", "record", "url", "time", "videoUrl", "audioUrl", "videoLength", "videoWidth", "videoHeight"};
			return db.query(tableName, columnsStr, null, null,
					null, null, "_id DESC");

		} catch (Exception e) {
			Log.d("LinkBell", e.getMessage());
			throw e;
		}

	}

	/**
	 * After this, queryList returns null because the handle is no longer open.
	 */
	public void close() {
		if (db != null) {
			db.close();
		}
	}


	static class StaHelper extends SQLiteOpenHelper {
		protected static final String TAG = StationMessageDatabaseHelper.class.getSimpleName();

		private Context context;
		private static final String DATABASE_NAME = "DOORBELL_STATION_MESSAGE_LIST";
		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open.
		 */
		private static final int DATABASE_VERSION = 3;

		public StaHelper(@Nullable Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(sql_create_message_list_tbl);
			} catch (Exception e) {
				Log.d("LinkBell", e.getMessage());
			}

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Applies one step per old version: 1 runs upgradeToVer1, 2 runs upgradeToVer2, so
			// going from 1 to 3 runs both in order.
			int currentVersion = oldVersion;
			while (currentVersion < newVersion) {
				if (currentVersion == 1) {
					upgradeToVer1(db);
				} else if (currentVersion == 2) {
					upgradeToVer2(db);
				}

				++currentVersion;
			}

			// onCreate is called even though the table already exists; its CREATE error is logged
			// and swallowed there.
			onCreate(db);
		}

		private void upgradeToVer1(SQLiteDatabase db) {
			Log.d("LinkBell", "Dev station message sql tbl upgrade to version 1");
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN videoUrl TEXT";
			db.execSQL(sql);
		}

		private void upgradeToVer2(SQLiteDatabase db) {
			Log.d("LinkBell", "Dev station message sql tbl upgrade to version 2");
			// Adds the audio URL and three video size columns that version 3 expects.
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN audioUrl TEXT";
			db.execSQL(sql);

			sql = "ALTER TABLE " + tableName + " ADD COLUMN videoLength VARCHAR";
			db.execSQL(sql);

			sql = "ALTER TABLE " + tableName + " ADD COLUMN videoWidth VARCHAR";
			db.execSQL(sql);

			sql = "ALTER TABLE " + tableName + " ADD COLUMN videoHeight VARCHAR";
			db.execSQL(sql);
		}
	}
}
