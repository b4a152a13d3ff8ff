/*
 * Starts device setup with an optional serial number and reports once, through onCommandSuccess or
 * onCommandFail, on the looper of the constructing thread. The constructor arms a 30-second
 * CONNECT_TIME_OUT message. A response stores any devMac it carries in the ESStartSetupDevParam
 * and posts errCode, while a send failure posts -2. Only the first message the handler receives
 * decides the hook.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ESStartSetupDevCommand implements ECCommander.ECCommand,
        ECCommandTask.ECCommandResponse {

    private int mHandle;

    private ESStartSetupDevParam mParam;

    /**
     * The what of the timeout message, and the code onCommandFail receives when the timer fires.
     */
    private static final int CONNECT_TIME_OUT = 10;

    private CommandHandler mCommandHandler;

    public ESStartSetupDevCommand(int handle, ESStartSetupDevParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // Setup gets 30000 ms from construction before it fails with code 10.
        mCommandHandler.sendEmptyMessageDelayed(CONNECT_TIME_OUT, 30000);
    }

    @Override
    public void onCommandResult(ECCommandTask execTask, int handle,
                                int errCode, String content) {
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // A null content skips parsing and keeps the given errCode.
        Log.e("TAN", "配网的完成：" + content);
        if (content != null) {
            try {

                JSONObject jsonObject = new JSONObject(content);

                final String DEV_MAC = "devMac";

                // devMac is optional. Without it the param keeps its earlier value and errCode is
                // unchanged.
                if (jsonObject.has(DEV_MAC)) {
                    String devMac = jsonObject.getString(DEV_MAC);

                    mParam.setDevMac(devMac);

                }

            } catch (Exception e) {
                Log.e("LinkBell", "Parse result fail:" + e.getMessage());

                // Malformed JSON makes errCode -1, but the param is still posted.
                errCode = -1;
            }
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
        // -2 marks a send failure.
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
            jsonObject.put("cmdId", 0x1000);
            // devSn is sent only when it is set. Otherwise the request holds cmdId alone.
            if (mParam.getDevSn() != null) {
                jsonObject.put("devSn", mParam.getDevSn());
            }
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        Log.e("TAN", "开始发送配网的信息：" + jsonObject.toString());

        return jsonObject.toString();
    }

    /**
     * 完成配对
     *
     * @param setupDevCommand
     * @param param
     */

    protected void onCommandSuccess(ESStartSetupDevCommand setupDevCommand,
                                    ESStartSetupDevParam param) {

    }

    /**
     * 失败
     *
     * @param errorCode
     */
    protected void onCommandFail(int errorCode) {
    }

    private static class CommandHandler extends Handler {

        private ESStartSetupDevCommand mContext;
        /**
         * Set by the first message handled, so one hook runs per command.
         */
        private boolean mFinished;

        CommandHandler(ESStartSetupDevCommand context) {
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
                mContext.onCommandSuccess(mContext,
                        (ESStartSetupDevParam) msg.obj);
            } else {
                mContext.onCommandFail(errorCode);
            }
            // Every outcome except the timeout clears the pending timer. For example, a success
            // after 5 seconds removes the 30-second message.
            if (errorCode != CONNECT_TIME_OUT) {

                removeMessages(CONNECT_TIME_OUT);
            }
        }

    }
}
