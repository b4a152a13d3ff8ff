/*
 * Stores per-device event messages in the table devices_message_list, inside its own database file
 * DOORBELL_DEVICES_MESSAGE_LIST, separate from the device list. The constructor opens one writable
 * handle through StaHelper, and every method shares it until close(). A message is identified by
 * the pair of uid and time, which delete, query, isExistMessage and updateMessage all match on;
 * deleteDeviceMessage clears a whole device. insert, both deletes and queryMessageList log and
 * rethrow errors, while query, isExistMessage and updateMessage log them and return null, false or
 * -1.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

public class DevMessageDatabaseHelper {

    private static final String tableName = "devices_message_list";
    private SQLiteDatabase db;

    /**
     * Nothing makes uid and time unique, so inserting the same pair twice leaves two rows that
     * later matches all hit; isExistMessage lets a caller check first.
     */
    final static String sql_create_device_message_list_tbl = "CREATE TABLE " + tableName + "("
            + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + "uid VARCHAR(128) NULL,"
            + "record BIGINT NULL,"
            + "url TEXT NULL,"
            + "time BIGINT NULL,"
            + "videoUrl TEXT NULL,"
            + "audioUrl TEXT NULL,"
            + "videoLength VARCHAR(128) NULL,"
            + "videoWidth VARCHAR(128) NULL,"
            + "videoHeight VARCHAR(128) NULL"
            + ")";

    public DevMessageDatabaseHelper(Context context) {
        StaHelper staHelper = new StaHelper(context);
        db = staHelper.getWritableDatabase();
    }

    /**
     * Returns the new _id, or -1 when SQLite rejects the row.
     */
    public long insert(ContentValues contentValues) {
        try {
            return db.insert(tableName, null, contentValues);

        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }


    public void delete(String uid, long time) {
        try {
            // time is bound as its decimal text, for example 12345 as "12345"; the integer
            // affinity of the BIGINT column converts it back, so it matches stored numbers.
            String[] args = {uid, String.valueOf(time)};
            db.delete(tableName, "uid = ? AND time = ?", args);
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    /**
     * Removes every message of the device, whatever its time.
     */
    public void deleteDeviceMessage(String uid){
        try {
            String[] args = {uid};
            db.delete(tableName, "uid = ?", args);
        } catch (Exception e) {
            Log.d("LinkBell", "delete device message exception" + e.getMessage());
            throw e;
        }
    }

    public Cursor queryMessageList(String uid, String limit) {
        // Returns null instead of throwing once close() has run.
        if (!db.isOpen()) {
            return null;
        }
        try {
            String[] args = {uid};
            String[] columns = new String[]{
                    "_id",
                    "uid",
                    "record",
                    "url",
                    "time",
                    "videoUrl",
                    "audioUrl",
                    "videoLength",
                    "videoWidth",
                    "videoHeight",
            };

            // limit goes into SQL LIMIT, so "20" gives the 20 newest by time and null gives all;
            // the caller closes the cursor.
            Cursor cursor = db.query(tableName, columns, " uid = ?",
                    args, null, null, "time DESC", limit);
            return cursor;
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    /**
     * Swallows errors and returns null, so callers must null-check; on success the cursor holds
     * every row with that uid and time, newest _id first.
     */
    public Cursor query(String uid, long time) {
        try {
            String[] args = {uid, String.valueOf(time)};
            String[] columns = new String[]{
                    "_id",
                    "uid",
                    "record",
                    "url",
                    "time",
                    "videoUrl",
                    "audioUrl",
                    "videoLength",
                    "videoWidth",
                    "videoHeight",
            };
            Cursor cursor = db.query(tableName, columns, " uid = ? AND time = ?",
                    args, null, null, "_id DESC");
            return cursor;
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            return null;
        }
    }


    public boolean isExistMessage(String uid, long time) {
        try {
            String[] args = {uid, String.valueOf(time)};
            String[] columns = new String[]{
                    "_id",
                    "uid",
                    "record",
                    "url",
                    "time",
                    "videoUrl",
                    "audioUrl",
                    "videoLength",
                    "videoWidth",
                    "videoHeight",
            };
            Cursor cursor = db.query(tableName, columns, " uid = ? AND time = ?",
                    args, null, null, "_id DESC");
            try {
                // Counts matches, and the inner finally closes the cursor; any error, including
                // one from the query itself, becomes false, so false can also mean the lookup
                // failed.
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
     * Returns the number of rows changed, 0 when none match, or -1 after a logged error.
     */
    public long updateMessage(ContentValues contentValues, String uid, long time) {
        try {
            String[] args = {uid, String.valueOf(time)};
            return db.update(tableName, contentValues, " uid = ? AND time = ?", args);
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            return -1;
        }
    }

    public void close() {
        if (db != null) {
            db.close();
        }
    }


    /**
     * Version 1 with no migration steps; the helper creates the table the first time the file is
     * opened.
     */
    static class StaHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "DOORBELL_DEVICES_MESSAGE_LIST";
        private static final int DATABASE_VERSION = 1;
        private Context context;
        protected static final String TAG = "DevicesMessageDatabaseHelper";

        public StaHelper(@Nullable Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(sql_create_device_message_list_tbl);
            } catch (Exception e) {
                Log.d("LinkBell", e.getMessage());
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // With nothing in the loop, the upgrade path consists only of calling onCreate.
            for (int i = oldVersion; i < newVersion; i++) {
            }
            onCreate(db);
        }
    }
}
