/*
 * Sends debug settings (cmdId 1285) taken from an ECDebugInfoParam and reports the outcome through
 * two overridable hooks. Result and send-failure callbacks post the error code as a Message, and
 * CommandHandler delivers it on the thread that built the command. No timer is armed, and every
 * posted message reaches a hook.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECDebugInfoSetCommand implements ECCommandTask.ECCommandResponse, ECCommander.ECCommand {
    /**
     * Code 0 calls the success hook with the param taken from obj; any other code calls the fail
     * hook.
     */
    private static class CommandHandler extends Handler {
        private ECDebugInfoSetCommand mContext;
        public CommandHandler(ECDebugInfoSetCommand context) {
            mContext = context;
        }
        @Override
        public void handleMessage(Message paramMessage) {
            int ret = paramMessage.what;
            if (ret == 0) {
                mContext.onCommandSuccess(mContext, (ECDebugInfoParam) paramMessage.obj);
            } else {
                mContext.onCommandFail(ret);
            }

        }
    }

    private int mHandle = 0;
    private CommandHandler mCommandHandler = null;
    private ECDebugInfoParam mParam = null;

    public ECDebugInfoSetCommand(int handle, ECDebugInfoParam param) {
        mHandle = handle;
        mParam = param;
        // Handler() binds to the constructing thread's Looper, so the command must be built on a
        // thread that has one, and the hooks run there.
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
            obj.put("cmdId", 1285);

            // -1 means unset, so the key is left out of the message.
            if (mParam.getLogLevel() != -1) {
                obj.put("log_level", mParam.getLogLevel());
            }

            if (mParam.getSaveLog() != -1) {
                obj.put("save_log", mParam.getSaveLog());
            }

        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" +e.getMessage());
        }

        return obj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int errCode, String content) {
        // A reply for another session is dropped without posting anything.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // No timeout is scheduled here. Without a result or send failure, ECCommandTask reports 10
        // after its 20 s wait.
        Message msg = new Message();
        msg.what = errCode;
        msg.obj = mParam;
        mCommandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int errCode, int cmdErrCode) {
        Message msg = new Message();
        // -2 marks a send failure; obj stays null and both transport codes are discarded.
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
    }

    /**
     * Empty here; a subclass overrides these to receive the outcome on the handler's thread.
     */
    protected void onCommandSuccess(ECDebugInfoSetCommand command, ECDebugInfoParam param) {

    }

    protected void onCommandFail(int errCode) {

    }
}
