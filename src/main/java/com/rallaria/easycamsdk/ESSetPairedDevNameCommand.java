/*
 * Sends a request to name a paired device and reports the outcome once, through onCommandSuccess
 * or onCommandFail, on the looper of the constructing thread. The constructor arms a 15-second
 * CONNECT_TIME_OUT message. A response posts its errCode and a send failure posts -2. Whichever
 * message the handler sees first decides the hook, and later ones are ignored.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ESSetPairedDevNameCommand implements ECCommander.ECCommand,
        ECCommandTask.ECCommandResponse {

    private int mHandle;

    private CommandHandler mCommandHandler;

    /**
     * Used both as the what of the timeout message and as the code onCommandFail gets when the
     * timer fires.
     */
    private static final int CONNECT_TIME_OUT = 10;

    private ESsetPairedDevNameParam mParam;

    public ESSetPairedDevNameCommand(int handle, ESsetPairedDevNameParam param) {
        mHandle = handle;
        mCommandHandler = new CommandHandler(this);
        mParam = param;
        // The 15000 ms timer starts when the object is constructed.
        mCommandHandler.sendEmptyMessageDelayed(CONNECT_TIME_OUT, 15000);
    }

    @Override
    public void onCommandResult(ECCommandTask execTask, int handle,
                                int errCode, String content) {
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // The response body is only logged. errCode alone decides success.
        if (content != null) {
            Log.d("TAN", "ESSetPairedDevNameCommand message " + content);
        }

        Message ms = new Message();

        ms.what = errCode;
        ms.obj = mParam;

        mCommandHandler.sendMessage(ms);
    }

    @Override
    public void onCommandSendFail(ECCommandTask execTask, int errCode,
                                  int cmdErrCode) {
        Message ms = new Message();
        ms.what = -2;

        mCommandHandler.sendMessage(ms);
    }

    @Override
    public int getHandle() {

        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId", 0x1004);
            // devMac, devName and devType are sent together or not at all. If either the mac or
            // the name is null, the request carries only cmdId.
            if (mParam.getDevMac() != null && mParam.getDevName() != null) {
                jsonObject.put("devMac", mParam.getDevMac());
                jsonObject.put("devName", mParam.getDevName());
                jsonObject.put("devType", mParam.getDevType());
            }
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        Log.d("TAN", "ESSetPairedDevNameCommand : " + jsonObject.toString());

        return jsonObject.toString();
    }

    /**
     * 成功
     *
     * @param essetPairedDevNameCommand
     * @param esSetPairedDevNameParam
     */
    protected void onCommandSuccess(
            ESSetPairedDevNameCommand essetPairedDevNameCommand,
            ESsetPairedDevNameParam esSetPairedDevNameParam) {

    }

    /**
     * 失败
     *
     * @param errorCode
     */
    protected void onCommandFail(int errorCode) {
    }

    private static class CommandHandler extends Handler {

        private ESSetPairedDevNameCommand mContext;
        /**
         * Set by the first message handled, so one hook runs per command.
         */
        private boolean mFinished;

        CommandHandler(ESSetPairedDevNameCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            int errorCode = msg.what;
            if (errorCode == 0) {
                // Success clears the pending timeout before the hook runs.
                removeMessages(CONNECT_TIME_OUT);
                mContext.onCommandSuccess(mContext,
                        (ESsetPairedDevNameParam) msg.obj);
            } else {
                mContext.onCommandFail(errorCode);
                // When the timeout itself is the failure there is nothing left to remove. Any
                // other failure clears the pending timer.
                if (errorCode != CONNECT_TIME_OUT) {
                    removeMessages(CONNECT_TIME_OUT);
                }
            }

        }

    }
}
