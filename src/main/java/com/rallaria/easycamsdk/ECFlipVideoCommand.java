/*
 * Sends a request with command id 516 on a session and reports the outcome once through
 * overridable callbacks, with a 15 s timeout posted at construction. onCommandResult and
 * onCommandSendFail post messages to CommandHandler. The first message the handler sees, whether a
 * reply, a send failure or the timeout, decides the single callback.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECFlipVideoCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    private int mHandle;
    private ECVideoMirrorFlipParam mParam;
    private CommandHandler mCommandHandler;

    protected void onCommandSuccess(ECFlipVideoCommand command, ECVideoMirrorFlipParam param) {};
    protected void onCommandFail(int reason) {};

    public ECFlipVideoCommand(int handle, ECVideoMirrorFlipParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // message 10 signals a timeout after 15 s
        mCommandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        // The request holds only the command id; nothing from mParam is sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId", 516);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return jsonObject.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        if (handle != mHandle){
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // Reply content is not read, so onCommandSuccess receives the param exactly as it was
        // passed to the constructor.
        Message msg = new Message();
        msg.what = errCode;
        msg.obj = mParam;
        mCommandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message msg = new Message();
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
    }

    private static class CommandHandler extends Handler {

        private ECFlipVideoCommand mContext;
        private boolean mDone;
        public CommandHandler(ECFlipVideoCommand context){
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // For example, a reply with errCode 0 at 3 s calls onCommandSuccess and removes the
            // pending timeout; with no reply, message 10 at 15 s calls onCommandFail(10), and any
            // later reply is dropped here.
            if (mDone) {
                return;
            }
            mDone = true;
            if (what == 0){
                mContext.onCommandSuccess(mContext, (ECVideoMirrorFlipParam) msg.obj);
            }else{
                mContext.onCommandFail(what);
            }
            if (what != 10) {
                removeMessages(10);
            }
        }
    }

}
