/*
 * Asks a device to start sending a named file, then reports the device's start result and the file
 * size back through the overridable hooks. getMessage sends the directory and file name.
 * onCommandResult parses startDownloadRet and fileSize from the reply into the same
 * ECStartFileDownloadParam, then posts the error code to a handler on the constructing thread's
 * Looper. Unlike the lamp and settings commands, this handler keeps no finished flag, so every
 * posted message produces a callback.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开始下载文件命令
 */

public class ECStartFileDownloadCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    private int mHandle;
    private ECStartFileDownloadParam mParam;

    /**
     * No timeout is armed here. Callbacks fire only after a matching onCommandResult (ECCommandTask's
     * 10 after 20 s without a reply) or an onCommandSendFail.
     */
    public ECStartFileDownloadCommand(int handle, ECStartFileDownloadParam param) {
        mHandle = handle;

        mParam = param;

        mCommandHandler = new ECStartFileDownloadCommand.CommandHandler(this);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject json = new JSONObject();
        try {
            // commend id and message
            json.put("cmdId", 1286);

            json.put("fileDir", mParam.getDirName());
            json.put("fileName", mParam.getFileName());

        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return json.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A reply for another session produces no callback at all.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // A null body skips parsing and passes errCode through. mParam then keeps its previous
        // result and size, which are 0 unless set earlier.
        if (null != content) {
            try {
                JSONObject json = new JSONObject(content);
                // Both keys are optional, and a missing key leaves its field unchanged.
                if (json.has("startDownloadRet")) {
                    mParam.setResult(json.getInt("startDownloadRet"));
                }
                if (json.has("fileSize")) {
                    mParam.setFileSize(json.getInt("fileSize"));
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse result fail:" + e.getMessage());
                // Malformed JSON or a non-integer value turns the outcome into -1 even when the
                // session reported 0. Fields parsed before the error stay set. Example:
                // {"startDownloadRet":0,"fileSize":"x"} sets the result to 0 and then reports -1.
                errCode = -1;
            }
        }

        Message message = new Message();
        message.what = errCode;
        message.obj = mParam;
        mCommandHandler.sendMessage(message);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message message = new Message();
        // -2 marks a send failure; cmdErrCode is not forwarded.
        message.what = -2;
        mCommandHandler.sendMessage(message);
    }

    private ECStartFileDownloadCommand.CommandHandler mCommandHandler;

    private static class CommandHandler extends Handler {

        private ECStartFileDownloadCommand mContext;

        public CommandHandler(ECStartFileDownloadCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message is delivered, so two replies give two callbacks.
            int what = msg.what;
            if (what == 0) {
                // Success is decided by errCode 0 alone. The parsed startDownloadRet is not
                // checked here and is visible only through param.getResult().
                mContext.onCommandSuccess(mContext, (ECStartFileDownloadParam) msg.obj);
            } else {
                mContext.onCommandFail(what);
            }
        }
    }

    protected void onCommandSuccess(ECStartFileDownloadCommand cmd, ECStartFileDownloadParam param) {

    }

    protected void onCommandFail(int result) {
    }

}
