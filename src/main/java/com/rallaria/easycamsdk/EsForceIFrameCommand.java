/*
 * Sends a force-I-frame request to a device session and reports the outcome once through
 * overridable hooks. A Handler holds a 15-second timeout, the result and send-failure callbacks
 * post messages to it, and only the first message handled reaches onCommandSuccess or
 * onCommandFail.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EsForceIFrameCommand implements ECCommander.ECCommand,ECCommandTask.ECCommandResponse {

    private CommandHandler mCommandHandler;
    private int mHandle;
    private EsForceIFrameParam mParam;

    public EsForceIFrameCommand(int handle, EsForceIFrameParam param){
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // message 10 signals a timeout after 15 seconds
        mCommandHandler.sendEmptyMessageDelayed(10,15000L);
    }
    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A mismatched handle is ignored, so the command then ends by timeout unless a send
        // failure arrives.
        if (handle != mHandle){
            Log.e("LinkBell","Session handle not match");
            return;
        }
        Log.e("LinkBell", "FORCE_I_FRAME errCode "+errCode+"--message"+content);
        Message msg = new Message();
        // Response content is only logged; errCode 0 alone means success.
        msg.what = errCode;
        msg.obj = mParam;
        mCommandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask ecCommandTask, int errCode, int cmdErrCode) {
        Message message = new Message();
        message.what = -2;
        mCommandHandler.sendMessage(message);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject json = new JSONObject();
        try{
            // The request carries only the command id, since EsForceIFrameParam has no fields to
            // add.
            json.put("cmdId",0x282);
        }catch (JSONException e){
            Log.e("LinkBell", "Create json fail:"+e.getMessage());
        }
        return json.toString();
    }

    protected void onCommandSuccess(EsForceIFrameCommand command, EsForceIFrameParam param){

    }

    protected void onCommandFail(int errCode){

    }

    private static class CommandHandler extends Handler{

        private EsForceIFrameCommand mContext;
        /**
         * Guards against reporting twice when a result and the timeout both arrive.
         */
        private boolean mDone;

        public CommandHandler(EsForceIFrameCommand command){
            mContext = command;
        }
        @Override
        public void handleMessage(Message msg) {
            if (mDone){
                return;
            }
            mDone = true;
            int errCode = msg.what;
            switch (errCode) {
                case 0:
                    mContext.onCommandSuccess(mContext, (EsForceIFrameParam) msg.obj);
                    break;
                default:
                    mContext.onCommandFail(errCode);
                    break;
            }
            // Success also lands here because 0 differs from 10, so any real result cancels the
            // timeout.
            if (errCode != 10){
                removeMessages(10);
            }
        }
    }
}
