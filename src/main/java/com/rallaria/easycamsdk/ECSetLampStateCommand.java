/*
 * Sends a lamp on/off request for one device session and reports the outcome once, through the
 * onCommandSuccess or onCommandFail hooks that subclasses override. getMessage builds the JSON
 * body from the param's lamp state. Replies arrive through onCommandResult or onCommandSendFail,
 * and each posts a message to CommandHandler. The handler delivers only the first message it
 * receives. A 15-second timeout posted at construction reports code 10 if nothing else arrives
 * first.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开关灯命令协议
 */
public class ECSetLampStateCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    /**
     * Session this command belongs to. Replies that carry any other handle are dropped.
     */
    private int mHandle;
    private ECSetOpenLampParam mParam;

    private static class CommandHandler extends Handler {

        private ECSetLampStateCommand mContext;
        private boolean mFinished;

        CommandHandler(ECSetLampStateCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Guards against reporting twice, so later replies or a late timeout are ignored.
            // Example: the timeout fires at 15 s and calls onCommandFail(10), then a reply at 16 s
            // is discarded here.
            if (mFinished) {
                return;
            }
            mFinished = true;
            int what = msg.what;
            // Only code 0 counts as success. Every other code goes to onCommandFail, including 10
            // from the timeout, -2 from a send failure, and any nonzero device code.
            if (what == 0) {
                mContext.onCommandSuccess(mContext, (ECSetOpenLampParam) msg.obj);
            } else {
                mContext.onCommandFail(what);
            }

            // remove timeout message
            if (what != 10) {
                removeMessages(10);
            }
        }
    }

    private ECSetLampStateCommand.CommandHandler mCommandHandler;

    public ECSetLampStateCommand(int handle, ECSetOpenLampParam param) {
        mHandle = handle;

        mParam = param;

        // new Handler() binds to the calling thread's Looper. The command must therefore be built
        // on a thread that has one, and both hooks run on that thread.
        mCommandHandler = new ECSetLampStateCommand.CommandHandler(this);
        // timeout message
        mCommandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A reply for another session is logged and dropped without reaching the handler, so the
        // timeout stays armed.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        if (null != content) {
            Log.d("LinkBell", "开关灯发送成功 " + content);
        }

        Message msg = new Message();
        msg.what = errCode;
        // The constructor's param is passed back to onCommandSuccess unchanged. Nothing from the
        // reply body is copied into it.
        msg.obj = mParam;
        mCommandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message msg = new Message();
        // -2 marks a send failure; the task's errCode and cmdErrCode are not passed on.
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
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
            json.put("cmdId", 532);

            // The lamp state int is sent unchanged under the key onoff.
            json.put("onoff", mParam.getmLampState());

        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        // If a put throws, the error is logged and the object built so far is still returned.
        return json.toString();
    }

    protected void onCommandSuccess(ECSetLampStateCommand cmd, ECSetOpenLampParam param) {
    }

    protected void onCommandFail(int result) {
    }
}
