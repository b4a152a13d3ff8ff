/*
 * Fetches one day's recording list for a device MAC with a cmdId 4129 request, optionally for a
 * given page, and parses the reply into the caller's ECRecordListParam. A 15 s timeout is armed in
 * the constructor. The parse result, a -2 send failure or timeout code 10 is posted to a Handler,
 * which reports the first of them through onCommandSuccess or onCommandFail and drops the rest.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询录像列表
 */
public class ESGetRecordListCommand implements ECCommander.ECCommand,
        ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ESGetRecordListCommand mContext;
        /**
         * Set on the first handled message, so a result arriving after the timeout is ignored, and
         * the other way round.
         */
        private boolean mFinished;

        public CommandHandler(ESGetRecordListCommand c) {
            mContext = c;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            switch (msg.what) {
                case 0:
                    // Success cancels the pending timeout before the hook runs.
                    removeMessages(10);
                    mContext.onCommandSuccess(mContext, (ECRecordListParam) msg.obj);
                    break;

                default:
                    mContext.onCommandFail(msg.what);
                    // 10 is the timeout message
                    if (msg.what != 10) {
                        // For any failure other than the timeout itself, the queued timeout is
                        // removed after the hook runs.
                        this.removeMessages(10);
                    }
            }

        }
    }

    private int mHandle;
    private ECRecordListParam mParam;
    private CommandHandler mCommandHandler;

    /**
     * @param handle
     *            Session handle
     */
    public ESGetRecordListCommand(int handle, ECRecordListParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // With no reply or send failure within 15000 ms, onCommandFail(10) is delivered.
        mCommandHandler.sendEmptyMessageDelayed(10, 15000);
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode,
            String content) {
        // Mismatched sessions post nothing, and the timeout remains armed.
        if (handle != mHandle) //check session everytime
        {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        Log.e("TAN", "录像列表 message " + content);
        // Null content skips parsing entirely. The param keeps its earlier values and the device's
        // errCode is forwarded as is.
        if (content != null) {
            try {
                JSONObject jsonResult = new JSONObject(content);

                //获取录像列表结果
                int getRecodListResult = jsonResult.getInt("getRecordListRet");
                // getRecordListRet is only stored. The callback still depends on the task's
                // errCode, so a nonzero value here can reach onCommandSuccess.
                mParam.setResult(getRecodListResult);

                /* 录像的总数*/
                if (jsonResult.has("recordTotalNums")) {
                    // "recordTotalNums" is optional. When it is absent, the total count keeps
                    // whatever value it had before.
                    int recordTotalNum = jsonResult.getInt("recordTotalNums");
                    mParam.setTotalNum(recordTotalNum);
                }

                // A missing "recordList" throws after the result code, and possibly the total,
                // have already been stored, and errCode becomes -1.
                JSONArray jsonArray = jsonResult.getJSONArray("recordList");
                // Cleared only once the array exists, so a reply without "recordList" leaves the
                // old records in place.
                mParam.clearRecordList();

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is stored as text: a string element as itself, and an object or
                    // number as its JSON text.
                    String record = jsonArray.get(i).toString();
                    mParam.addRecordToList(record);
                }

            } catch (Exception e) {
                Log.e("LinkBell", "Parse get dev info result fail:"
                        + e.getMessage());
                // Any parse failure replaces the device's code with -1, so the hook receives
                // onCommandFail(-1).
                errCode = -1;

            }
        }

        Message m = new Message();
        m.what = errCode;
        m.obj = mParam;
        mCommandHandler.sendMessage(m);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message m = new Message();
        // -2 marks a send failure, and the task's cmdErrCode is not passed on.
        m.what = -2;
        mCommandHandler.sendMessage(m);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("cmdId", 4129);
            // The MAC, year, month and day are always sent. Page is sent only when it is not -1,
            // so a page of -1 lets the device pick its default.
            jsonObject.put("mac", mParam.getmMac());
            jsonObject.put("year", mParam.getYear());
            jsonObject.put("month", mParam.getMonth());
            jsonObject.put("day", mParam.getDay());
            if (mParam.getPage() != -1)
                jsonObject.put("page", mParam.getPage());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObject.toString();
    }

    /**
     * Call when command execute success
     *
     * @param command Execute command
     * @param param   Execute result
     */
    protected void onCommandSuccess(ESGetRecordListCommand command,
            ECRecordListParam param) {
    }

    /**
     * Call when command execute fail
     *
     * @param resultCode Error code
     */
    protected void onCommandFail(int resultCode) {
    }
}
