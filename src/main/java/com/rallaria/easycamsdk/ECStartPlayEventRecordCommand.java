/*
 * Asks a device to start playing an event recording, identified by event time and record id. It
 * then parses the reply's video size, frame and time totals, start result and session-number
 * support into the ECStartPlayEventRecordParam it was given. The outcome code is posted to a
 * handler on the constructing thread's Looper. The handler calls onCommandSuccess for 0 and
 * onCommandFail for anything else. With no finished flag, every posted message yields a callback.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开始播放事件记录命令
 */

public class ECStartPlayEventRecordCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    private int mHandle;
    private ECStartPlayEventRecordParam mParam;

    /**
     * No timeout is armed here. Only a matching result (ECCommandTask's 10 after 20 s without a
     * reply) or a send failure triggers a callback.
     */
    public ECStartPlayEventRecordCommand(int handle, ECStartPlayEventRecordParam param) {
        mHandle = handle;

        mParam = param;

        mCommandHandler = new ECStartPlayEventRecordCommand.CommandHandler(this);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject json = new JSONObject();
        try {
            // commend id and message
            json.put("cmdId", 770);

            // The int event time goes out as eventTimeUTC and the long event id as recordId.
            json.put("eventTimeUTC", mParam.getEventTime());
            json.put("recordId", mParam.getEventId());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return json.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A reply whose handle does not match is logged and never reaches the hooks.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // A null body skips parsing, so errCode is reported as received and mParam keeps its
        // earlier values.
        if (content != null) {

            try {
                JSONObject json = new JSONObject(content);

                // Each key is optional, and a missing key leaves the matching field unchanged.
                if (json.has("videoWidth")) {
                    mParam.setVideoWidth(json.getInt("videoWidth"));
                }

                if (json.has("videoHeight")) {
                    mParam.setVideoHeight(json.getInt("videoHeight"));
                }

                if (json.has("totalFrame")) {
                    mParam.setTotalFrame(json.getInt("totalFrame"));
                }

                if (json.has("totalTime")) {
                    mParam.setTotalTime(json.getInt("totalTime"));
                }

                if (json.has("startPbRet")) {
                    mParam.setResult(json.getInt("startPbRet"));
                }

                // The reply key is spelled supportSessioNo. Only the value 1 gives true, and any
                // other integer sets false.
                if (json.has("supportSessioNo")) {
                    mParam.setSupportSessionNo(json.getInt("supportSessioNo") == 1);
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse result fail:" + e.getMessage());
                // Bad JSON or a non-integer value reports -1 in place of the session's code.
                // Fields already copied before the error stay on mParam.
                errCode = -1;
            }
        }

        Message message = new Message();
        message.what = errCode;
        message.obj = mParam;
        mCommandHandler.sendMessage(message);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message message = new Message();
        // -2 marks a send failure; cmdErrCode is not forwarded.
        message.what = -2;
        mCommandHandler.sendMessage(message);
    }

    private ECStartPlayEventRecordCommand.CommandHandler mCommandHandler;

    private static class CommandHandler extends Handler {

        private ECStartPlayEventRecordCommand mContext;

        public CommandHandler(ECStartPlayEventRecordCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Every posted message is handled, so nothing stops a second reply from firing the
            // hooks again.
            int what = msg.what;
            if (what == 0) {
                // Chosen on errCode 0 alone. The device's startPbRet is not checked and is read
                // from param.getResult().
                mContext.onCommandSuccess(mContext, (ECStartPlayEventRecordParam) msg.obj);
            } else {
                mContext.onCommandFail(what);
            }
        }
    }

    protected void onCommandSuccess(ECStartPlayEventRecordCommand cmd, ECStartPlayEventRecordParam param) {

    }

    protected void onCommandFail(int result) {
    }

}
