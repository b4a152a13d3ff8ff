package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for removal of the device named by mParam's MAC. Results arrive through onCommandSuccess or
 * onCommandFail, which subclasses override.
 */
public class ESdeleteDevCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private ESdeleteDevParam mParam;
    private CommandHandler mCommandHandler;
    private int mHandle;

    public ESdeleteDevCommand(int sessionHandle, ESdeleteDevParam mParam) {
        mHandle = sessionHandle;
        this.mParam = mParam;
        // The handler binds to the calling thread's Looper, so this must be built on a Looper
        // thread; every callback runs on that thread.
        mCommandHandler = new CommandHandler(this);
        // Message 10 acts as a timeout if no response arrives within 15 seconds
        mCommandHandler.sendEmptyMessageDelayed(10, 15000);
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A reply for another session posts nothing, so the 15 second timeout still stands.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        if (content != null) {
            String log = "删除设备信息" + content;
            Log.e("DEVT", log);
        }
        Message msg = new Message();
        // 0 means success; every other code, including -2 and the timeout 10, reaches
        // onCommandFail.
        msg.what = errCode;
        msg.obj = mParam;
        mCommandHandler.sendMessage(msg);
    }

    /**
     * Invoked when command send fail
     *
     * @param task Command task
     * @param handle Command handle
     * @param error Send error
     */
    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message msg = new Message();
        // -2 marks a send failure; the cmdErrCode value itself is not passed on.
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
    }

    /**
     * Get the command handle
     *
     * @return The command handle
     */
    @Override
    public int getHandle() {
        return mHandle;
    }

    /**
     * Get the command content
     *
     * @return The command content
     */
    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId", 4098);
            jsonObject.put("devMac", mParam.getDevMac());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return jsonObject.toString();

    }

    /**
     * Invoked when command send success
     *
     * @param command Command infos
     * @param param Command params
     */
    protected void onCommandSuccess(ESdeleteDevCommand command, ESdeleteDevParam param) {

    }

    /**
     * Invoked when command send fail
     *
     * @param result Result code
     */
    protected void onCommandFail(int result) {

    }
    private static class CommandHandler extends Handler {
        private ESdeleteDevCommand mContext;
        private boolean mFinished;

        CommandHandler(ESdeleteDevCommand context) {
            mContext = context;
        }

        /**
         * @param msg A {@link Message Message} object
         */
        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            int result = msg.what;
            if (result == 0) {
                mContext.onCommandSuccess(mContext, (ESdeleteDevParam) msg.obj);
            } else {
                mContext.onCommandFail(result);
            }

            // Any message other than the timeout cancels it, after the callback has run.
            if (result != 10) {
                removeMessages(10);
            }
        }
    }
}
