/*
 * Keeps alarm messages in one SQLite table, tb_message_list, in the DOORBELL_MESSAGE_LIST
 * database. The nested SQLiteOpenHelper creates that table, and recreates it empty on any version
 * change. The constructor opens one writable connection, and every method then uses that db field.
 * Each operation other than close() logs a failure under the LinkBell tag and rethrows it. No
 * method reopens the connection once close() has run.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rallaria.linkbell.sdk.model.MsgItemInfo;

/**
 * 存储报警信息的数据库
 */
public class MessageDatabaseHelper {

    protected SQLiteDatabase db;

    /**
     * query maps msg back to MsgItemInfo.mEventId and recordId to mRecordId, and reads time as a
     * long.
     */
    static final String sql_create_message_list_tbl = "CREATE TABLE tb_message_list(_id INTEGER NOT NULL PRIMARY KEY " +
            "AUTOINCREMENT," + "devName VARCHAR(64) NULL," + "uid VARCHAR(128) NULL,"
            + "time INTEGER NULL," + "msg INTEGER NULL," + "recordId INTEGER NULL,"
            + "reserve2 NUMERIC NULL," + "reserve3 NUMERIC NULL,"
            + "reserve4 NUMERIC NULL)";

    static final String drop_message_list_tbl = "drop table if EXISTS tb_message_list;";

    static class Helper extends SQLiteOpenHelper {
        protected static final String TAG = "MessageDatabaseHelper";
        private Context context;
        private static final String DATABASE_NAME = "DOORBELL_MESSAGE_LIST";
        private static final int DATABASE_VERSION = 2;

        public Helper(Context context) {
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
            // Any version change drops the table before recreating it, so all stored messages are
            // lost on upgrade.
            db.execSQL(drop_message_list_tbl);
            this.onCreate(db);
        }
    }

    public MessageDatabaseHelper(Context context) {
        // getWritableDatabase runs onCreate for a new file, or onUpgrade for an older version,
        // before returning, and throws if the database cannot be opened.
        this.db = (new Helper(context)).getWritableDatabase();
    }

    // ---insert a message into the database---
    public long insert(ContentValues val) {
        try {
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails without
            // throwing.
            return this.db.insert("tb_message_list", null, val);
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    // ---update a message---
    public long update(ContentValues val, int aff2id) {
        try {
            int id = Integer.valueOf(aff2id);
            String where = " _id = ?";
            String[] whereArgs = {String.valueOf(id)};
            // Returns the number of rows changed: 1 when a row with _id equal to aff2id exists, 0
            // otherwise.
            int updateRet = this.db.update("tb_message_list", val, where, whereArgs);
            return updateRet;
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    public MsgItemInfo query(int id) throws Exception {
        try {
            String[] args = {String.valueOf(id)};
            String[] cols = {"devName", "uid", "time", "msg", "recordId"};
            Cursor cursor = this.db.query("tb_message_list", cols, " _id = ?", args, null, null, null);
            // An unknown id is reported by throwing rather than by returning null, so callers must
            // catch; for id 7 the message reads "ID7Not exist".
            if (cursor.getCount() == 0) {
                cursor.close();
                throw new Exception("ID" + String.valueOf(id) + "Not exist");
            }

            cursor.moveToFirst();
            MsgItemInfo item = new MsgItemInfo();
            // The indexes follow the order of cols: 0 is devName through 4 is recordId.
            item.mDevName = cursor.getString(0);
            item.mUid = cursor.getString(1);
            item.mTime = cursor.getLong(2);
            item.mEventId = cursor.getInt(3);
            item.mRecordId = cursor.getInt(4);
            cursor.close();

            return item;
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    // ---delete a message---
    public void delete(int msg, long time) {
        try {
            // Rows are matched by event id and exact timestamp, not by _id, so every row that
            // shares both values is removed.
            String where = " msg = ? AND time = ?";
            String[] whereArgs = {String.valueOf(msg), String.valueOf(time)};
            this.db.delete("tb_message_list", where, whereArgs);
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    public void deleteAll() {
        try {
            this.db.execSQL("DELETE FROM tb_message_list");
            Log.d("LinkBell", "Delete all record in database");
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    /**
     * Removes the table itself, not just its rows, so later inserts, queries and deletes on this
     * object fail until the table exists again.
     */
    public void drop(Context context) {
        try {
            this.db.execSQL(drop_message_list_tbl);
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    // query all messages, newest first.
    // need to use a cursor to traverse all datas
    public Cursor loadAllName() {
        // Ordering by _id DESC gives newest first because AUTOINCREMENT ids only grow; the caller
        // owns the returned cursor and must close it.
        String[] columns = {"_id", "devName", "uid", "time", "msg", "recordId"};
        String orderBy = "_id DESC";
        try {
            return db.query("tb_message_list", columns, null, null, null, null, orderBy);
        } catch (Exception e) {
            Log.d("LinkBell", e.getMessage());
            throw e;
        }
    }

    // close the database
    public void close() {
        if (db != null) {
            db.close();
        }
    }
}
