/*
 * Opens or closes a talk session: getMessage sends cmdId 256 when the param's enable flag is set
 * and 257 otherwise. A matching reply may carry openTalkResult, which is copied into the shared
 * param before the errCode is posted. Send failures post -2, and a delayed message 10 due after 5
 * s ends the wait. CommandHandler, on the constructing thread's Looper, acts on the first message
 * only. It calls onCommandSuccess or onCommandFail, the latter always with the command's param,
 * and subclasses override both.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECTalkControlCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private ECTalkControlParam mParam = null;
    private int mHandle;
    private CommandHandler mCommandHandler;


    public ECTalkControlCommand(int mHandle, ECTalkControlParam param) {
        this.mHandle = mHandle;
        mParam = param;
        this.mCommandHandler = new CommandHandler(this);
        // message 10 is the command timeout
        this.mCommandHandler.sendEmptyMessageDelayed(10, 5000L);
    }

    public int getHandle() {
        return this.mHandle;
    }

    public String getMessage() {
        JSONObject object = new JSONObject();

        try {
            // Only the enable flag picks the command; a null param would throw
            // NullPointerException here.
            if (mParam.getIsEnable()) {
                object.put("cmdId", 256);
            } else {
                object.put("cmdId", 257);
            }
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return object.toString();
    }

    public final void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        if (handle != this.mHandle) {
            Log.e("LinkBell", "Session handle not match, handle:" + handle + ", mHandle" + this.mHandle);
        } else {
            // openTalkResult is copied only when the reply carries it, otherwise the param keeps
            // its earlier value (-1 by default). Unparseable JSON or a non-int value forces the
            // errCode to -1.
            if (null != content) {
                try {
                    JSONObject object = new JSONObject(content);
                    // Example: a reply of {"openTalkResult":0} with errCode 0 stores 0 in the
                    // param and leads to onCommandSuccess.
                    if (object.has("openTalkResult")) {
                        mParam.setOpenTalkResult(object.getInt("openTalkResult"));
                    }
                } catch (Exception e) {
                    Log.e("LinkBell", "Parse Open talk result fail:" + e.getMessage());
                    errCode = -1;
                }
            }
            Message msg = new Message();
            msg.what = errCode;
            msg.obj = mParam;
            this.mCommandHandler.sendMessage(msg);
        }
    }


    public final void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        // obtainMessage ties the message to this handler; obj is set, but onCommandFail reads
        // mParam from the command instead.
        Message msg = this.mCommandHandler.obtainMessage();
        msg.what = -2;
        msg.obj = mParam;
        this.mCommandHandler.sendMessage(msg);
    }

    protected void onCommandSuccess(ECTalkControlCommand command, ECTalkControlParam param) {
    }

    protected void onCommandFail(int result, ECTalkControlParam param) {
    }

    private static class CommandHandler extends Handler {
        private ECTalkControlCommand mContext;
        private boolean mFinished;

        public CommandHandler(ECTalkControlCommand context) {
            this.mContext = context;
        }

        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            int result = msg.what;
            if (result == 0) {
                this.mContext.onCommandSuccess(this.mContext, (ECTalkControlParam) msg.obj);
            } else {
                // Passes the command's own param, so timeouts and send failures still hand back
                // the talk state.
                this.mContext.onCommandFail(result, this.mContext.mParam);
            }

            if (result != 10) {
                this.removeMessages(10);
            }

        }
    }

}
