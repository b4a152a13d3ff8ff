/*
 * Sends fill-light settings from an ECLedFillLightParam and reports the outcome once through the
 * overridable onCommandSuccess and onCommandFail hooks. The constructor creates the handler on the
 * current thread's Looper and arms a 15-second timeout that reports code 10. getMessage serialises
 * the mode, an optional light-on time and the intensity. A matching onCommandResult posts the
 * reply's error code, and onCommandSendFail posts -2. The handler reports only the first message
 * and cancels the pending timeout when a real outcome comes first.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置补光灯状态命令
 */

public class ECSetLedFillLightSettingCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    private int mHandle;
    private ECLedFillLightParam mParam;

    public ECSetLedFillLightSettingCommand(int handle, ECLedFillLightParam param) {
        mHandle = handle;

        mParam = param;

        mCommandHandler = new ECSetLedFillLightSettingCommand.CommandHandler(this);
        // timeout message
        mCommandHandler.sendEmptyMessageDelayed(10, 15000L);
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
            json.put("cmdId", 523);

            json.put("mode", mParam.getmMode());
            // -1 means "not set", so the key is left out. Example: a value of 30 adds
            // "lightOnTime":30, while -1 sends only cmdId, mode and intensity.
            if (mParam.getLightOnTime() != -1) {
                json.put("lightOnTime", mParam.getLightOnTime());
            }
            json.put("intensity", mParam.getmIntensity());

        } catch (JSONException e) {
            // The partially built object is still returned after this log.
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return json.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {

        // Replies for another session are dropped and the timeout stays armed.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        Message message = new Message();
        message.what = errCode;
        message.obj = mParam;
        // The reply body is not parsed. Only errCode decides the outcome, with 0 meaning success.
        mCommandHandler.sendMessage(message);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message message = new Message();
        // -2 reports a send failure; cmdErrCode is not forwarded.
        message.what = -2;
        mCommandHandler.sendMessage(message);
    }

    private static class CommandHandler extends Handler {
        private ECSetLedFillLightSettingCommand mContext;
        private boolean mFinished;

        public CommandHandler(ECSetLedFillLightSettingCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // The first message decides the outcome. Anything later, such as a timeout after a
            // reply, is ignored.
            if (mFinished) {
                return;
            }
            mFinished = true;
            int what = msg.what;
            if (what == 0) {
                mContext.onCommandSuccess(mContext, (ECLedFillLightParam) msg.obj);
            } else {
                mContext.onCommandFail(what);
            }

            // remove timeout message
            if (what != 10) {
                // A real outcome cancels the pending timeout. When the message is the timeout
                // itself, nothing is left to remove.
                removeMessages(10);
            }
        }
    }

    private CommandHandler mCommandHandler;

    protected void onCommandFail(int result) {
    }

    protected void onCommandSuccess(ECSetLedFillLightSettingCommand cmd, ECLedFillLightParam param) {

    }
}
