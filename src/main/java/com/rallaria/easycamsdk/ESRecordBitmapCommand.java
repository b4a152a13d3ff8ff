/*
 * Requests the record bitmap for the mac, year and month held in an ECRecordBitmapParam, then
 * reports through onCommandSuccess or onCommandFail on the looper of the constructing thread.
 * getMessage builds the JSON request. onCommandResult stores the parsed bitmap in the param and
 * posts errCode as the message what, and onCommandSendFail posts -2. The handler treats 0 as
 * success and any other code as failure.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ESRecordBitmapCommand implements ECCommander.ECCommand,
        ECCommandTask.ECCommandResponse {

    private ECRecordBitmapParam mParam;
    private int mHandle;

    private CommandHandler mCommandHandler;


    public ESRecordBitmapCommand(int handle, ECRecordBitmapParam param) {
        mParam = param;
        mHandle = handle;
        // The no-argument Handler binds to the constructing thread's looper, so that thread must
        // have one, and the hooks run there.
        mCommandHandler = new CommandHandler(this);
    }

    @Override
    public void onCommandResult(ECCommandTask execTask, int handle,
                                int errCode, String content) {
        // A response for another session handle is dropped, and no hook is called.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        Log.e("TAN", "回放信息" + content);
        // A null content keeps the given errCode. A parse failure, including a missing "bitmap",
        // turns it into -1.
        if (content != null) {
            try {
                JSONObject jsonObject = new JSONObject(content);

                int recordBitmap = jsonObject.getInt("bitmap");
                mParam.setBitmap(recordBitmap);
            } catch (Exception e) {
                Log.e("LinkBell",
                        "Parse get dev info result fail:" + e.getMessage());
                errCode = -1;
            }
        }

        // errCode travels as the message what. obj is the same param instance passed in, now
        // holding the bitmap when parsing succeeded.
        Message ms = new Message();

        ms.what = errCode;
        ms.obj = mParam;

        mCommandHandler.sendMessage(ms);
    }

    @Override
    public void onCommandSendFail(ECCommandTask execTask, int errCode,
                                  int cmdErrCode) {
        Message ms = new Message();
        // -2 marks a send failure. The given errCode and cmdErrCode are not passed on.
        ms.what = -2;

        mCommandHandler.sendMessage(ms);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A JSONException here is only logged, so the request string can go out without the
            // fields that failed.
            jsonObject.put("cmdId", 0x1020);
            jsonObject.put("mac", mParam.getMac());
            jsonObject.put("year", mParam.getYear());
            jsonObject.put("month", mParam.getMonth());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        Log.d("TAN", "发送基站回放命令" + jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * 请求基站录像查询
     *
     * @param esRecordBitmapCommand
     * @param param
     */
    protected void onCommandSuccess(ESRecordBitmapCommand esRecordBitmapCommand,
                                    ECRecordBitmapParam param) {
    }

    /**
     * 失败
     *
     * @param errorCode
     */
    protected void onCommandFail(int errorCode) {
    }

    private static class CommandHandler extends Handler {

        private ESRecordBitmapCommand mContext;

        public CommandHandler(ESRecordBitmapCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int errorCode = msg.what;
            // Only 0 is success. A parse failure (-1), a send failure (-2) or any device code goes
            // to onCommandFail.
            if (errorCode == 0) {
                mContext.onCommandSuccess(mContext,
                        (ECRecordBitmapParam) msg.obj);
            } else {
                mContext.onCommandFail(errorCode);
            }
        }

    }
}
