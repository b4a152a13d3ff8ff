/*
 * Sends a clear-PIR-status request to a device and reports success or failure through overridable
 * callbacks. ECCommander takes the handle and the JSON message from it. The task's thread later
 * calls onCommandResult or onCommandSendFail, which post the code to CommandHandler. The handler
 * then calls onCommandSuccess on 0 and onCommandFail otherwise, on the Looper of the thread that
 * constructed the command.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECClearPIRStatusCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private ECClearPIRStatusParam mParam;
    private CommandHandler mCommandHandler;

    public ECClearPIRStatusCommand(int handle, ECClearPIRStatusParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
    }

    protected void onCommandSuccess(ECClearPIRStatusCommand command, ECClearPIRStatusParam param) {

    }

    protected void onCommandFail(int errCode) {

    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId", ECCommandId.EC_CMD_ID_CLEAR_PIR_STATUS);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObject.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // With a mismatched handle nothing is posted, so no callback runs.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // The reply content is ignored: only errCode decides the outcome, and the empty param is
        // handed back unchanged.
        Message message = new Message();
        message.what = errCode;
        message.obj = mParam;
        mCommandHandler.sendMessage(message);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message message = new Message();
        // -2 signals that sending failed; the task's own codes are not forwarded.
        message.what = -2;
        mCommandHandler.sendMessage(message);
    }

    private static class CommandHandler extends Handler {
        private ECClearPIRStatusCommand mContext;

        CommandHandler(ECClearPIRStatusCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                mContext.onCommandSuccess(mContext, (ECClearPIRStatusParam) msg.obj);
            } else {
                mContext.onCommandFail(msg.what);
            }
        }
    }
}
