/*
 * Builds a delete-all request from the MAC in a shared MessageDeleteParam and turns the session's
 * reply into one outcome callback. onCommandResult drops replies for other session handles, copies
 * any integer cmdRet into that same param object and posts errCode to a Handler, while
 * onCommandSendFail posts -2. The Handler acts only on the first message it receives: a reply, a
 * send failure or the delayed timeout. Later messages are ignored. Subclasses override
 * onCommandSuccess and onCommandFail to receive the result.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ESstationDeleteAllCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private MessageDeleteParam mParam;
    private CommandHandler commandHandler;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so construct this on such
     * a thread; the 15-second timer starts here, not when the command is sent.
     */
    public ESstationDeleteAllCommand(int mHandle, MessageDeleteParam mParam) {
        this.mHandle = mHandle;
        this.mParam = mParam;
        commandHandler = new CommandHandler(this);
        // Message 10 acts as a timeout if no response arrives within 15 seconds
        commandHandler.sendEmptyMessageDelayed(10, 15000);
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A mismatched reply posts nothing, so the timeout stays armed.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        if (content != null) {
            Log.e("DevTrace", "deleteALL station message " + content);
            try {
                JSONObject jsonObject = new JSONObject(content);
                // A reply without cmdRet leaves whatever value the param already held.
                if (jsonObject.has("cmdRet")) {
                    mParam.setmCmdRet(jsonObject.getInt("cmdRet"));
                }
            } catch (JSONException e) {
                // A reply that is not a JSON object, or a non-integer cmdRet, turns even an errCode
                // of 0 into -1.
                errCode = -1;
                Log.i("linkBell", "get deleteAll station message exception" + e.getMessage());
            }
        }
        Message msg = new Message();
        msg.what = errCode;
        // The caller's own param object is passed back, so onCommandSuccess sees the updated
        // cmdRet.
        msg.obj = mParam;
        commandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message msg = new Message();
        // -2 marks a send failure; msg.obj stays null and the errCode is not checked.
        msg.what = -2;
        commandHandler.sendMessage(msg);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The MAC is sent as devMac beside command id 4147.
            jsonObject.put("cmdId", 4147);
            jsonObject.put("devMac", mParam.getmMac());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    protected void onCommandSuccess(ESstationDeleteAllCommand command, MessageDeleteParam param) {

    }

    protected void onCommandFail(int result) {

    }

    private static class CommandHandler extends Handler {
        private ESstationDeleteAllCommand mContext;
        /**
         * Set on the first message, so a reply arriving after the timeout fired is ignored.
         */
        private boolean mFinished;

        public CommandHandler(ESstationDeleteAllCommand context) {
            this.mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            int result = msg.what;
            if (result == 0) {
                // Cancel the pending timeout before reporting success.
                removeMessages(10);
                mContext.onCommandSuccess(mContext, (MessageDeleteParam) msg.obj);
            } else {
                mContext.onCommandFail(result);
                // When the timeout itself is handled it has already been consumed; a reply whose
                // errCode is 10 also skips the removal.
                if (result != 10) {
                    removeMessages(10);
                }
            }
        }
    }
}
