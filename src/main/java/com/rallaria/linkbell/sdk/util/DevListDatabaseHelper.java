/*
 * Keeps the list of paired devices in the SQLite table tb_device_list inside the database file
 * DOORBELL_DEVICE_LIST, with the uid column used to find a device. The constructor builds the
 * nested Helper and keeps one writable SQLiteDatabase open. Every insert, update, delete and query
 * then uses that handle until close() is called. Helper creates the table on a fresh install and,
 * for an older file, runs numbered upgrade steps that add columns one version at a time. Errors in
 * the public methods are logged under the LinkBell tag and rethrown to the caller.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DevListDatabaseHelper {
    private SQLiteDatabase db;
    /**
     * Table layout used only when the file is created new at version 7; files from older versions
     * get their later columns from the upgradeToVer steps instead.
     */
    final static String sql_create_device_list_tbl = "CREATE TABLE tb_device_list("
            + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + "devType NUMERIC NULL,"
            + "devName VARCHAR(64) NULL,"
            + "uid VARCHAR(128) NULL,"
            + "userName VARCHAR(64) NULL,"
            + "password VARCHAR(64) NULL,"
            + "notification NUMERIC NULL,"
            + "lockId VARCHAR(64) NULL,"
            + "reserve2 NUMERIC NULL,"
            + "reserve3 NUMERIC NULL,"
            + "reserve4 NUMERIC NULL,"
            + "msgToken VARCHAR(256) NULL,"
            + "productName VARCHAR(256) NULL,"
            + "modelName VARCHAR(256) NULL,"
            + "pairedDevList TEXT,"
            + "subscriptionTime VARCHAR(256) NULL,"
            + "isVThreeDevice INTEGER NULL,"
            + "SortId INTEGER NOT NULL "
            + ")";
    /**
     * IF EXISTS makes a repeated drop a no-op rather than an SQL error.
     */
    private static final String drop_sql = "drop table if EXISTS tb_device_list;";


    /**
     * Opening the writable database may create the file and run Helper.onCreate or onUpgrade on
     * the calling thread before the constructor returns.
     */
    public DevListDatabaseHelper(Context context) {
        Helper helper = new Helper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * Returns the new row's _id, or -1 from SQLiteDatabase.insert when the row cannot be written;
     * SortId is NOT NULL in the create statement, so on such a table values without SortId give
     * -1.
     */
    public long insert(ContentValues contentValues) {
        try {
            return db.insert("tb_device_list", null, contentValues);

        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    /**
     * Rewrites the given columns on every row whose uid equals the argument and returns how many
     * rows changed; 0 means no such device.
     */
    public long update(ContentValues contentValues, String uid) {
        try {
            String[] args = {uid};
            return db.update("tb_device_list", contentValues, " uid = ?", args);

        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    /**
     * Removes every row whose uid matches; nothing is returned, so a device that is not stored is
     * passed over silently.
     */
    public void delete(Context context, String uid) {
        try {
            String[] args = {uid};
            db.delete("tb_device_list", " uid = ?", args);
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    /**
     * Empties the table but keeps its definition, unlike drop, which removes the table itself.
     */
    public void deleteAll() {
        try {
            db.execSQL("DELETE FROM tb_device_list");
            Log.d("LinkBell", "Delete all record in database");
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    public void drop(Context context) {
        try {
            db.execSQL(drop_sql);

        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    public Cursor loadAllName() {
        try {
            // The projection leaves out reserve4 and SortId and puts msgToken before reserve3, so
            // readers should look columns up by name, not by position.
            String[] columns = new String[]{
                    "_id",
                    "devType",
                    "devName",
                    "uid",
                    "userName",
                    "password",
                    "notification",
                    "lockId",
                    "reserve2",
                    "msgToken",
                    "reserve3",
                    "productName",
                    "modelName",
                    "pairedDevList",
                    "subscriptionTime",
                    "isVThreeDevice",
            };
            // Newest insert first by _id; the returned cursor is open and the caller must close
            // it.
            Cursor cursor = db.query("tb_device_list", columns, null, null, null, null, "_id DESC");
            return cursor;
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }


    public Cursor loadAllSortName() {
        try {
            String[] columns = new String[]{
                    "_id",
                    "devType",
                    "devName",
                    "uid",
                    "userName",
                    "password",
                    "notification",
                    "lockId",
                    "reserve2",
                    "msgToken",
                    "reserve3",
                    "productName",
                    "modelName",
                    "pairedDevList",
                    "subscriptionTime",
                    "isVThreeDevice",
            };

            // Same columns as loadAllName but ordered by SortId, highest first; rows with equal
            // SortId come back in no set order.
            Cursor cursor = db.query("tb_device_list", columns, null, null, null, null, "SortId DESC");
            return cursor;
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    public boolean hasDeviceExisted(String uid) {
        Cursor cr = null;
        try {
            String query = "SELECT * FROM tb_device_list WHERE uid=?";
            // String.valueOf turns a null uid into the text "null", so a null argument looks for
            // that literal instead of binding a null.
            cr = db.rawQuery(query, new String[]{String.valueOf(uid)});
            // Only the row count matters; the finally block closes the cursor on both the return
            // and the rethrow path.
            return cr.getCount() > 0;
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        } finally {
            if (cr != null)
                cr.close();
        }
    }

    /**
     * Closes the shared handle; other methods on this instance will throw on the closed database,
     * so build a new helper to reopen it.
     */
    public void close() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * Same projection as loadAllName, limited to one uid and newest _id first; usually zero or one
     * row, though the table does not make uid unique. The caller closes the cursor.
     */
    public Cursor query(String uid) {
        try {
            String[] columns = new String[]{
                    "_id",
                    "devType",
                    "devName",
                    "uid",
                    "userName",
                    "password",
                    "notification",
                    "lockId",
                    "reserve2",
                    "msgToken",
                    "reserve3",
                    "productName",
                    "modelName",
                    "pairedDevList",
                    "subscriptionTime",
                    "isVThreeDevice",
            };
            String[] args = {uid};
            Cursor cursor = db.query("tb_device_list", columns, " uid = ?", args, null, null, "_id DESC");
            return cursor;
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    /**
     * Opens DOORBELL_DEVICE_LIST and brings its stored version up to 7; the SQLiteOpenHelper base
     * class calls onCreate or onUpgrade from getWritableDatabase.
     */
    static class Helper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "DOORBELL_DEVICE_LIST";
        /**
         * Raising this number needs a new upgradeToVer step and a matching branch in onUpgrade, or
         * existing files never get the new columns.
         */
        private static final int DATABASE_VERSION = 7;
        private Context context;
        protected static final String TAG = "DevListDatabaseHelper";

        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // A failed CREATE is logged and not rethrown, so the open still succeeds.
                db.execSQL(sql_create_device_list_tbl);
            } catch (Exception e) {
                Log.d("LinkBell", e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("LinkBell", "Dev list sql tbl upgrade from:"+oldVersion+" to:"+newVersion);
            // Runs one step per version crossed. For example, from 3 to 7, i takes 3, 4, 5 and 6
            // and calls upgradeToVer4 through upgradeToVer7 in order, so each column is added
            // exactly once.
            for( int i = oldVersion; i < newVersion; i++ ){
                if( i == 1 ){
                    upgradeToVer2(db);
                } else if( i == 2 ){
                    upgradeToVer3(db);
                }else if( i == 3 ){
                    upgradeToVer4(db);
                }else if( i == 4 ){
                    upgradeToVer5(db);
                }else if( i == 5 ){
                    upgradeToVer6(db);
                }else if( i == 6 ){
                    upgradeToVer7(db);
                }
            }
        }

        /**
         * ADD COLUMN leaves existing rows with NULL in the new column; the open helper runs
         * onUpgrade inside a transaction, so a failing step rolls back the whole upgrade.
         */
        private void upgradeToVer2(SQLiteDatabase db) {
            Log.d("LinkBell", "Dev list sql tbl upgrade to version 2");
            String upgradeSql2 = "ALTER TABLE tb_device_list ADD COLUMN msgToken VARCHAR";
            db.execSQL(upgradeSql2);
        }

        private void upgradeToVer3(SQLiteDatabase db) {
            Log.d("LinkBell", "Dev list sql tbl upgrade to version 3");
            String upgradeSql3 = "ALTER TABLE tb_device_list ADD COLUMN productName VARCHAR";
            db.execSQL(upgradeSql3);
            String upgradeSql4 = "ALTER TABLE tb_device_list ADD COLUMN modelName VARCHAR";
            db.execSQL(upgradeSql4);
        }

        private void upgradeToVer4(SQLiteDatabase db) {
            Log.d("LinkBell", "Dev list sql tbl upgrade to version 4");
            String upgradeSql5 = "ALTER TABLE tb_device_list ADD COLUMN pairedDevList TEXT";
            db.execSQL(upgradeSql5);
        }

        private void upgradeToVer5(SQLiteDatabase db) {
            Log.d("LinkBell", "Dev list sql tbl upgrade to version 5");
            String upgradeSql6 = "ALTER TABLE tb_device_list ADD COLUMN subscriptionTime VARCHAR";
            db.execSQL(upgradeSql6);
        }

        private void upgradeToVer6(SQLiteDatabase db) {
            Log.d("LinkBell", "Dev list sql tbl upgrade to version 6");
            String upgradeSql7 = "ALTER TABLE tb_device_list ADD COLUMN isVThreeDevice INTEGER";
            db.execSQL(upgradeSql7);
        }

        /**
         * SortId is added here as a nullable INTEGER, so rows carried over from older files hold
         * NULL until they are written.
         */
        private void upgradeToVer7(SQLiteDatabase db) {
            Log.d("LinkBell", "Dev list sql tbl upgrade to version 7");
            String upgradeSql8 = "ALTER TABLE tb_device_list ADD COLUMN SortId INTEGER";
            db.execSQL(upgradeSql8);
        }
    }
}
