/*
 * Asks a device to start playing a recording file by name. It parses the reply's video size,
 * totals, start result and session-number support into the given ECStartPlayRecordParam. The
 * constructor binds the handler to the current thread's Looper and arms a 25-second timeout that
 * reports code 10. The handler reports only the first message it gets, so whichever comes first
 * among a reply, a send failure or the timeout decides the outcome. A real outcome cancels the
 * pending timeout.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开始播放录像命令
 */

public class ECStartPlayRecordCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    private int mHandle;
    private ECStartPlayRecordParam mParam;
    private CommandHandler mCommandHandler;

    private static class CommandHandler extends Handler {

        private ECStartPlayRecordCommand mContext;
        private boolean mFinished;

        public CommandHandler(ECStartPlayRecordCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Example: a reply with errCode 0 at 3 s calls onCommandSuccess and removes the
            // timeout. If the timeout fires first at 25 s, onCommandFail(10) runs and the later
            // reply is dropped here.
            if (mFinished) {
                return;
            }
            mFinished = true;
            int what = msg.what;
            if (what == 0) {
                mContext.onCommandSuccess(mContext, (ECStartPlayRecordParam) msg.obj);
                // Success always cancels the timeout. The failure branch cancels it only when the
                // failure is not the timeout itself.
                removeMessages(10);
            } else {
                mContext.onCommandFail(what);
                // remove timeout message
                if (what != 10) {
                    removeMessages(10);
                }
            }
        }

    }

    public ECStartPlayRecordCommand(int handle, ECStartPlayRecordParam param) {
        mHandle = handle;

        mParam = param;

        // This needs a Looper on the calling thread. The timeout here is 25 s, longer than the 15
        // s used by the settings commands.
        mCommandHandler = new ECStartPlayRecordCommand.CommandHandler(this);
        // timeout message
        mCommandHandler.sendEmptyMessageDelayed(10, 25000L);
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
            json.put("cmdId", 771);

            // Only the file name is sent in the request.
            json.put("pbFileName", mParam.getFileName());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return json.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A reply for another session is dropped, and the timeout stays armed.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // A null body skips parsing and the session's errCode is used as is.
        if (content != null) {
            Log.e("DevTrace", "start play record success " + content);
            try {
                JSONObject json = new JSONObject(content);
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

                // The reply key is spelled supportSessioNo. Only the value 1 gives true.
                if (json.has("supportSessioNo")) {
                    mParam.setSupportSessionNo(json.getInt("supportSessioNo") == 1);
                }

            } catch (Exception e) {
                Log.e("LinkBell", "Parse result fail:" + e.getMessage());
                // A parse error reports -1 instead of the session's code. Fields set before the
                // error remain on mParam.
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
        // -2 marks a send failure, and the task's errCode and cmdErrCode are dropped.
        message.what = -2;
        mCommandHandler.sendMessage(message);
    }

    /**
     * Runs on the handler's thread after a reply with errCode 0. The parsed startPbRet is not
     * checked before this call.
     */
    protected void onCommandSuccess(ECStartPlayRecordCommand cmd, ECStartPlayRecordParam param) {

    }

    protected void onCommandFail(int result) {
    }

}
