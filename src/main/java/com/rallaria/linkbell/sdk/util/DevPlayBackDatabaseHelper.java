/*
 * Records the playback videos known for each device in the table devices_playback_list, kept in
 * its own database file DOORBELL_DEVICES_PlAY_BACK_LIST. The constructor opens one writable handle
 * through StaHelper, which every method shares until close(). A video is identified by uid plus
 * videoName, which delete, query, isExistMessage and updateMessage all match on, while
 * deleteDevicePlayBack drops every video of a device. insert, both deletes and queryPlayBackList
 * log and rethrow errors; query, isExistMessage and updateMessage log them and return null, false
 * or -1.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

public class DevPlayBackDatabaseHelper {
    private static final String tableName = "devices_playback_list";
    private SQLiteDatabase db;

    /**
     * Nothing makes uid and videoName unique, so a repeated insert adds a second row;
     * isExistMessage lets callers check before inserting.
     */
    final static String sql_create_device_playback_list_tb = "CREATE TABLE " + tableName + "("
            + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + "uid VARCHAR(128) NULL,"
            + "videoName VARCHAR(128) NULL,"
            + "time BIGINT NULL,"
            + "photoUrl TEXT NULL,"
            + "videoUrl TEXT NULL,"
            + "audioUrl TEXT NULL,"
            + "videoLength VARCHAR(128) NULL,"
            + "videoWidth VARCHAR(128) NULL,"
            + "videoHeight VARCHAR(128) NULL"
            + ")";

    public DevPlayBackDatabaseHelper(Context context) {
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


    public void delete(String uid, String videoName) {
        try {
            // Both values are bound as arguments, so a videoName containing quotes or spaces is
            // matched literally.
            String[] args = {uid, videoName};
            db.delete(tableName, "uid = ? AND videoName = ?", args);
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    /**
     * Clears every video of one device, whatever its name.
     */
    public void deleteDevicePlayBack(String uid) {
        try {
            String[] args = {uid};
            db.delete(tableName, "uid = ?", args);
        } catch (Exception e) {
            Log.d("LinkBell", "delete device message exception" + e.getMessage());
            throw e;
        }
    }

    public Cursor queryPlayBackList(String uid, String limit) {
        // Returns null instead of throwing once close() has run.
        if (!db.isOpen()) {
            return null;
        }
        try {
            String[] args = {uid};
            String[] columns = new String[]{
                    "_id",
                    "uid",
                    "videoName",
                    "time",
                    "photoUrl",
                    "videoUrl",
                    "audioUrl",
                    "videoLength",
                    "videoWidth",
                    "videoHeight",
            };

            // limit goes into SQL LIMIT, so "10" yields the ten newest by time and null yields
            // all; the caller closes the cursor.
            Cursor cursor = db.query(tableName, columns, " uid = ?",
                    args, null, null, "time DESC", limit);
            return cursor;
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    /**
     * Errors become a logged null return, so check before use; otherwise the cursor lists matching
     * rows, newest _id first.
     */
    public Cursor query(String uid, String videoName) {
        try {
            String[] args = {uid, videoName};
            String[] columns = new String[]{
                    "_id",
                    "uid",
                    "videoName",
                    "time",
                    "photoUrl",
                    "videoUrl",
                    "audioUrl",
                    "videoLength",
                    "videoWidth",
                    "videoHeight",
            };
            Cursor cursor = db.query(tableName, columns, " uid = ? AND videoName = ?",
                    args, null, null, "_id DESC");
            return cursor;
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            return null;
        }
    }


    public boolean isExistMessage(String uid, String videoName) {
        try {
            String[] args = {uid, videoName};
            String[] columns = new String[]{
                    "_id",
                    "uid",
                    "videoName",
                    "time",
                    "photoUrl",
                    "videoUrl",
                    "audioUrl",
                    "videoLength",
                    "videoWidth",
                    "videoHeight",
            };
            Cursor cursor = db.query(tableName, columns, " uid = ? AND videoName = ?",
                    args, null, null, "_id DESC");
            try {
                // True when at least one playback row matches; errors become false, and the inner
                // finally closes the cursor.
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
     * Returns the number of rows changed, 0 when no video matches, or -1 after a logged error.
     */
    public long updateMessage(ContentValues contentValues, String uid, String videoName) {
        try {
            String[] args = {uid, videoName};
            return db.update(tableName, contentValues, " uid = ? AND videoName = ?", args);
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
     * At version 1 the open helper only has to create the table; onUpgrade just calls onCreate
     * again.
     */
    static class StaHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "DOORBELL_DEVICES_PlAY_BACK_LIST";
        private static final int DATABASE_VERSION = 1;
        private Context context;
        protected static final String TAG = "DevicesPlayBackDatabaseHelper";

        public StaHelper(@Nullable Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(sql_create_device_playback_list_tb);
            } catch (Exception e) {
                Log.d("LinkBell", e.getMessage());
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (int i = oldVersion; i < newVersion; i++) {
            }
            onCreate(db);
        }
    }
}
