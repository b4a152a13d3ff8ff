/*
 * Builds the request from an ECFWUpgradeParam and routes the outcome through CommandHandler to
 * onCommandSuccess or onCommandFail. onCommandResult posts the device's error code with the param
 * attached, and onCommandSendFail posts -2. The handler keeps no finished flag, so every posted
 * message reaches a hook on the thread that built the command.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the device to upgrade from the parameter's download URL (cmdId 1024). No timeout is
 * scheduled here, so without a result or send failure the fail hook gets ECCommandTask's 10.
 */
public class ECFWUpgradeCommand implements ECCommandTask.ECCommandResponse, ECCommander.ECCommand {
    /**
     * Maps what 0 to the success hook with the param from obj, and every other code to the fail
     * hook.
     */
    private static class CommandHandler extends Handler {
        private ECFWUpgradeCommand mContext;
        public CommandHandler(ECFWUpgradeCommand context) {
            mContext = context;
        }
        @Override
        public void handleMessage(Message paramMessage) {
            int ret = paramMessage.what;
            if (ret == 0) {
                mContext.onCommandSuccess(mContext, (ECFWUpgradeParam) paramMessage.obj);
            } else {
                mContext.onCommandFail(ret);
            }

        }
    }

    private int mHandle = 0;
    private CommandHandler mCommandHandler = null;
    private ECFWUpgradeParam mParam = null;

    public ECFWUpgradeCommand(int handle, ECFWUpgradeParam param) {
        mHandle = handle;
        mParam = param;
        // Handler() takes the constructing thread's Looper; building the command on a thread
        // without one throws.
        mCommandHandler = new CommandHandler(this);
    }
    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("cmdId", 1024);
            // The URL is put as given, and a null URL makes put drop the key, leaving only cmdId.
            obj.put("url", mParam.getFWDownloadUrl());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" +e.getMessage());
        }

        return obj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int errCode, String content) {
        // A reply for another session handle is ignored without posting.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        Message msg = new Message();
        msg.what = errCode;
        // The reply content is not inspected; errCode alone picks success or failure.
        msg.obj = mParam;
        mCommandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int errCode, int cmdErrCode) {
        Message msg = new Message();
        // -2 marks a send failure; obj is left null.
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
    }

    protected void onCommandSuccess(ECFWUpgradeCommand command, ECFWUpgradeParam param) {

    }

    protected void onCommandFail(int errCode) {

    }
}
