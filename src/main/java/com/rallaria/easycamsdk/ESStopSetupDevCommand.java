/*
 * Sends a request to stop a device's Wi-Fi setup and reports the transport's result code through
 * subclass hooks. The request carries only the command id, and ESStopSetupDevParam has no fields;
 * it only travels back to onCommandSuccess. The constructor arms no timeout and the handler keeps
 * no finished flag, so each message posted from a reply or a send failure fires its own callback.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 停止给设备配置wifi
 */
public class ESStopSetupDevCommand implements ECCommandTask.ECCommandResponse, ECCommander.ECCommand {

    private ESStopSetupDevParam mParam;
    private int mHandle;
    private CommandHandler mCommandHandler;

    public ESStopSetupDevCommand(int handle, ESStopSetupDevParam param){
        mHandle = handle;
        mParam = param;

        // No delayed message is posted, so an outcome is reported only when the transport calls
        // back.
        mCommandHandler = new CommandHandler(this);
    }

    @Override
    public void onCommandResult(ECCommandTask ecCommandTask, int handle, int errCode, String content) {

        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        // The content text is only logged. Success or failure depends on errCode alone.
        Log.e("DevTrace", "ESStopSetupDevCommand 停止配网的信息：" + content);

        Message msg = new Message();
        msg.what = errCode;
        msg.obj = mParam;
        mCommandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask ecCommandTask, int errCode, int cmdErrCode) {
        Message msg = new Message();
        msg.what = -2;
        // -2 marks a send failure, as distinct from the reply's own errCode.
        mCommandHandler.sendMessage(msg);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The request has no fields besides cmdId.
            jsonObject.put("cmdId", 0x1001);

        } catch (JSONException ex) {
            Log.e("LinkBell", "Create json fail:" + ex.getMessage());
        }
        return jsonObject.toString();
    }

    protected void onCommandSuccess(ESStopSetupDevCommand command, ESStopSetupDevParam param) {
    }

    protected void onCommandFail(int errorCode) {
    }

    private static class CommandHandler extends Handler {
        private ESStopSetupDevCommand mContext;
        CommandHandler(ESStopSetupDevCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Each delivered message triggers exactly one callback: code 0 calls the success hook,
            // and any other code calls the failure hook with that code.
            if (msg.what == 0) {

                mContext.onCommandSuccess(mContext,(ESStopSetupDevParam) msg.obj);
            } else {
                mContext.onCommandFail(msg.what);

            }
        }
    }
}
