/*
 * Sends the param's list of Long times under delMsg (cmdId 802) and reports the result once. The
 * constructor arms a 15 s timeout as a delayed what=10 message. A reply, a send failure or that
 * timeout each post to CommandHandler, whose mDone flag lets only the first reach onCommandSuccess
 * or onCommandFail. The reply's cmdRet is copied into the MessageDeleteParam that the success hook
 * receives.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECDeleteAppointCommand implements ECCommandTask.ECCommandResponse, ECCommander.ECCommand {
    private int mHandle = 0;
    private final CommandHandler commandHandler;
    private MessageDeleteParam mParam = null;

    public ECDeleteAppointCommand(int handle, MessageDeleteParam param) {
        mHandle = handle;
        mParam = param;
        commandHandler = new CommandHandler(this);
        // The 15000 ms window starts at construction, not when the message is sent.
        this.commandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int errCode, String content)
    {
        if (handle != this.mHandle)
        {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        else if(content != null){
            Log.e("DevTag","delete device message" + content);
            try {
                JSONObject obj = new JSONObject(content);
                if (obj.has("cmdRet"))
                    this.mParam.setmCmdRet(obj.getInt("cmdRet"));
            }
            catch(JSONException e) {
                // Malformed reply JSON turns even a transport success into failure -1.
                errCode = -1;
                Log.i("linkBell", "get delete station message exception" + e.getMessage());
            }
        }

        Message msg = new Message();
        msg.what = errCode;
        msg.obj = this.mParam;

        this.commandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int errCode, int cmdErrCode)
    {
        Message msg = new Message();
        // -2 marks a send failure; obj stays null and the pending timeout is removed when this is
        // handled.
        msg.what = -2;
        this.commandHandler.sendMessage(msg);
    }
    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmdId", 802);
            // A null list leaves delMsg out, while an empty list sends an empty array.
            if (mParam.getmTimeList() != null){
                JSONArray array = new JSONArray();
                for (Long time : mParam.getmTimeList()) {
                    array.put(time);
                }
                Log.e("DevTag","delete device messages: " + array.toString());
                obj.put("delMsg",array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    protected void onCommandFail(int errCode) {

    }

    protected void onCommandSuccess(ECDeleteAppointCommand command, MessageDeleteParam param) {

    }
    private static class CommandHandler extends Handler {
        private ECDeleteAppointCommand mContext;
        /**
         * Set by the first message handled, so a late reply after the timeout, or the timeout
         * after a reply, is ignored.
         */
        private boolean mDone = false;
        public CommandHandler(ECDeleteAppointCommand context) {
            mContext = context;
        }
        @Override
        public void handleMessage(Message paramMessage) {
            int ret = paramMessage.what;
            if (mDone)
                return;
            mDone = true;
            if (ret == 0) {
                // Drops the pending timeout message; mDone would ignore it anyway.
                removeMessages(10);
                this.mContext.onCommandSuccess(this.mContext, (MessageDeleteParam) paramMessage.obj);
            } else {
                this.mContext.onCommandFail(ret);
                // When ret is 10 the timeout itself is being handled, so nothing is left to
                // remove.
                if (ret != 10)
                    removeMessages(10);
            }
        }
    }
}
