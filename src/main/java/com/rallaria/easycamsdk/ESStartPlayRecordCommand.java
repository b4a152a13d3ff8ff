/*
 * Asks the device to start playback of one recorded file, named by the mac and file name in an
 * ECStartPlayRecordParam, and reports once through onCommandSuccess or onCommandFail. The
 * constructor arms a 20-second message with what 10. A response fills the param with video size,
 * frame and time totals, the start result and session support, then posts errCode. A send failure
 * posts -2. The handler acts only on the first message, so whichever comes first among response,
 * send failure and timeout wins.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ESStartPlayRecordCommand implements ECCommander.ECCommand,
        ECCommandTask.ECCommandResponse {

    private ECStartPlayRecordParam mParam;
    private int mHandle;

    private CommandHandler mCommandHandler;

    public ESStartPlayRecordCommand(int handle, ECStartPlayRecordParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // The 20000 ms timer runs from construction. When it fires, onCommandFail gets 10, the
        // same code a device error of 10 would give.
        mCommandHandler.sendEmptyMessageDelayed(10, 20000);
    }

    @Override
    public void onCommandResult(ECCommandTask execTask, int handle,
                                int errCode, String content) {
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        if (content != null) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                // Response keys are matched exactly as these strings are written.
                final String VIDEO_WIDTH = "videoWidth";
                final String VIDEO_HEIGHT = "videoHeight";
                final String TOTAL_FRAME = "totalFrame";
                final String TOTAL_TIME = "totalTime";
                final String RESULT = "startPbRet";
                final String SESSION_NO = "supportSessioNo";

                // Every field is optional, and absent keys leave mParam's previous values. A
                // present but non-integer value throws and makes errCode -1.
                if (jsonObject.has(VIDEO_WIDTH)) {

                    int width = jsonObject.getInt(VIDEO_WIDTH);
                    mParam.setVideoWidth(width);
                }

                if (jsonObject.has(VIDEO_HEIGHT)) {
                    int height = jsonObject.getInt(VIDEO_HEIGHT);
                    mParam.setVideoHeight(height);
                }

                if (jsonObject.has(TOTAL_FRAME)) {
                    int frame = jsonObject.getInt(TOTAL_FRAME);
                    mParam.setTotalFrame(frame);
                }

                if (jsonObject.has(TOTAL_TIME)) {
                    int time = jsonObject.getInt(TOTAL_TIME);
                    mParam.setTotalTime(time);
                }

                // startPbRet lands in mParam's result. The handler checks only errCode, so a
                // failed start with errCode 0 still reaches onCommandSuccess.
                if (jsonObject.has(RESULT)) {
                    int result2 = jsonObject.getInt(RESULT);

                    mParam.setResult(result2);
                }

                if (jsonObject.has(SESSION_NO)) {
                    int supportSessionNo = jsonObject.getInt(SESSION_NO);

                    // Only the value 1 means supported. 0, 2 or any other number stores false.
                    mParam.setSupportSessionNo(supportSessionNo == 1);
                }

            } catch (Exception e) {
                Log.e("LinkBell", "Parse result fail:" + e.getMessage());
                // Fields parsed before the failure stay in mParam, which is still posted, now with
                // errCode -1.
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
        // -2 marks a send failure. The given codes are not passed on.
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
            jsonObject.put("cmdId", 0x1023);
            jsonObject.put("mac", mParam.getmMacDev());
            jsonObject.put("pbFileName", mParam.getFileName());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        Log.e("TAN","开始发送回放命令," + jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * 回放开始
     *
     * @param cmd
     * @param param
     */

    protected void onCommandSuccess(ESStartPlayRecordCommand cmd,
                                    ECStartPlayRecordParam param) {
    }

    /**
     * 失败
     *
     * @param errorCode
     */
    protected void onCommandFail(int errorCode) {

    }

    private static class CommandHandler extends Handler {

        private ESStartPlayRecordCommand mContext;
        /**
         * Set by the first message handled, so later messages are dropped.
         */
        private boolean mFinished;

        public CommandHandler(ESStartPlayRecordCommand context) {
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
                removeMessages(10);
                mContext.onCommandSuccess(mContext,
                        (ECStartPlayRecordParam) msg.obj);
            } else {
                mContext.onCommandFail(errorCode);
                // When the timeout itself is the failure there is nothing left to remove.
                if (errorCode != 10) {
                    removeMessages(10);
                }
            }
        }

    }
}
