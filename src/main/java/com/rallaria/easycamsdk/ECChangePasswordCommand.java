/*
 * Sends old and new passwords to a device and reports the outcome once, through overridable
 * callbacks run on the constructing thread's Looper. The constructor starts a 15-second timer by
 * posting message 10. A device result, a send failure or the timer each post a message to
 * CommandHandler, and whichever is handled first wins. The reply's changePswRet and optional
 * eventChannel are written into the shared ECChangePasswordParam before the result message is
 * posted.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECChangePasswordCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private ECChangePasswordParam mParam;
    private CommandHandler mCommandHandler;

    public ECChangePasswordCommand(int handle, ECChangePasswordParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // The timer starts at construction, not at send, so time spent queued behind other
        // commands on ECCommander's single thread counts against the 15000 ms.
        mCommandHandler.sendEmptyMessageDelayed(10, 15000);
    }

    protected void onCommandSuccess(ECChangePasswordCommand command, ECChangePasswordParam param) {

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
            jsonObject.put("cmdId", ECCommandId.EC_CMD_ID_CHANGE_PASSWORD);

            // A null password is left out of the JSON rather than sent as null.
            if (mParam.getOldPassword() != null) {
                jsonObject.put("oldPsw", mParam.getOldPassword());
            }

            if (mParam.getNewPassword() != null) {
                jsonObject.put("newPsw", mParam.getNewPassword());
            }
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        Log.d("LinkBell", "Change password");
        return jsonObject.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A mismatched handle posts nothing, so the caller then receives only the timeout code 10.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        if (content != null) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                // changePswRet is required and eventChannel is optional; a missing changePswRet
                // makes errCode -1.
                mParam.setChangeResult(jsonObject.getInt("changePswRet"));
                if (jsonObject.has("eventChannel")) {
                    mParam.setEventChannel(jsonObject.getInt("eventChannel"));
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse get dev info result fail:" + e.getMessage());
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
        message.what = -2;
        mCommandHandler.sendMessage(message);
    }

    private static class CommandHandler extends Handler {
        private ECChangePasswordCommand mContext;
        private boolean mFinished;

        public CommandHandler(ECChangePasswordCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only the first outcome (result, send failure or timeout) is reported
            if (mFinished) {
                return;
            }
            mFinished = true;

            if (msg.what == 0) {
                mContext.onCommandSuccess(mContext, (ECChangePasswordParam) msg.obj);
            } else {
                mContext.onCommandFail(msg.what);
            }

            // Message 10 is the delayed timeout; any other result cancels it
            if (msg.what != 10) {
                // Example: a result of 0 handled at 3 s runs onCommandSuccess, and the message 10
                // still queued for 15 s is removed here.
                removeMessages(10);
            }
        }
    }
}
