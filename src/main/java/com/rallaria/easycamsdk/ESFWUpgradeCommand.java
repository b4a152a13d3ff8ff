package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the device to upgrade its firmware from a URL (cmdId 4102). No timeout is armed here, so
 * if neither a result nor a send failure arrives, ECCommandTask reports 10 after 20 s.
 */
public class ESFWUpgradeCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ESFWUpgradeCommand mContext;

        public CommandHandler(ESFWUpgradeCommand c) {
            mContext = c;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The param passed here is the same object that was sent, unchanged by the
                    // reply.
                    mContext.onCommandSuccess(mContext, (ECFWUpgradeParam) (msg.obj));
                    break;

                default:
                    mContext.onCommandFail(msg.what);
            }
        }
    }

    private int mHandle;
    private ECFWUpgradeParam mParam;
    private CommandHandler mCommandHandler;

    public ESFWUpgradeCommand(int handle, ECFWUpgradeParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A reply for another session is dropped.
        if (handle != mHandle) //check session everytime
        {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // The reply text is ignored. Only errCode decides between success and failure.
        Message m = new Message();
        m.what = errCode;
        m.obj = mParam;
        mCommandHandler.sendMessage(m);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message m = new Message();
        // -2 marks a send failure, whatever code the task reported.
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
            jsonObject.put("cmdId", 4102);
            // If the URL is null, JSONObject.put removes the key, so "url" is left out of the
            // request.
            jsonObject.put("url", mParam.getFWDownloadUrl());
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
    protected void onCommandSuccess(ESFWUpgradeCommand command, ECFWUpgradeParam param) {
    }

    /**
     * Call when command execute fail
     *
     * @param resultCode Error code
     */
    protected void onCommandFail(int resultCode) {
    }
}
