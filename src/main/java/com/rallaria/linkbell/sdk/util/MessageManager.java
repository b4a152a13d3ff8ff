/*
 * Records alarm messages, labelling each with the device name looked up by uid in the device list
 * database, then writes it to the message table. Both database helpers are opened in the
 * constructor and must be released with release() when done.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rallaria.linkbell.sdk.model.MsgItemInfo;

/**
 * 管理包装数据库
 */
public class MessageManager {
    private MessageDatabaseHelper mDBHelper = null;
    private DevListDatabaseHelper mDevDBHelper = null;

    public MessageManager(Context context) {
        mDBHelper = new MessageDatabaseHelper(context);
        mDevDBHelper = new DevListDatabaseHelper(context);
    }

    public void insertMessage(MsgItemInfo item)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("uid", item.mUid);

        String devName = null;
        Cursor cursor = null;
        try {
            // Column 2 of the returned cursor becomes devName; any failure, such as no row for the
            // uid, leaves devName null, and the message is stored as Unknown.
            cursor = this.mDevDBHelper.query(item.mUid);
            cursor.moveToFirst();
            devName = cursor.getString(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
        if (devName != null) {
            contentValues.put("devName", devName);
        } else {
            contentValues.put("devName", "Unknown");
        }

        contentValues.put("time", item.mTime);
        contentValues.put("msg", item.mEventId);
        contentValues.put("recordId", item.mRecordId);

        try {
            this.mDBHelper.insert(contentValues);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Nulling the fields makes a second release() do nothing.
     */
    public void release() {
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
        if (mDevDBHelper != null) {
            mDevDBHelper.close();
            mDevDBHelper = null;
        }
    }
}
