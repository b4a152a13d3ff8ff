/*
 * Requests a device's log configuration and reports it through overridable callbacks. The task's
 * thread calls onCommandResult or onCommandSendFail; these fill the shared ECDebugInfoParam and
 * post the code to CommandHandler. The handler runs onCommandSuccess on 0 and onCommandFail
 * otherwise, on the constructing thread's Looper. This command has no timer of its own, unlike the
 * password command, so a silent device is reported as 10 by the task's 20-second wait.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECDebugInfoGetCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private ECDebugInfoParam mParam;
    private CommandHandler mCommandHandler;

    public ECDebugInfoGetCommand(int handle, ECDebugInfoParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
    }

    protected void onCommandSuccess(ECDebugInfoGetCommand command, ECDebugInfoParam param) {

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
            jsonObject.put("cmdId", ECCommandId.EC_CMD_ID_GET_LOG_CONFIG);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObject.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // With a mismatched handle no message is posted, so neither callback runs.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        if (content != null) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                // log_level and save_log are required; productName is read only when present, so
                // otherwise the param keeps whatever product name it already held.
                mParam.setLogLevel(jsonObject.getInt("log_level"));
                mParam.setSaveLog(jsonObject.getInt("save_log"));
                if (jsonObject.has("productName")) {
                    mParam.setProductName(jsonObject.getString("productName"));
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse get dev info result fail:" + e.getMessage());
                // A parse failure overrides even a nonzero device code with -1, and fields read
                // before the failing key stay set.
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
        // -2 marks a send failure; the task's codes are not passed on.
        message.what = -2;
        mCommandHandler.sendMessage(message);
    }

    private static class CommandHandler extends Handler {
        private ECDebugInfoGetCommand mContext;

        public CommandHandler(ECDebugInfoGetCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                mContext.onCommandSuccess(mContext, (ECDebugInfoParam) msg.obj);
            } else {
                mContext.onCommandFail(msg.what);
            }
        }
    }
}
