package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends command 4146 with mParam's MAC and an optional delMsg list of Long values, then stores the
 * reply's cmdRet in mParam.
 */
public class ESstationDeleteAppointCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private MessageDeleteParam mParam;
    private CommandHandler commandHandler;

    public ESstationDeleteAppointCommand(int mHandle, MessageDeleteParam mParam) {
        this.mHandle = mHandle;
        this.mParam = mParam;
        commandHandler = new CommandHandler(this);
        // Message 10 acts as a timeout if no response arrives within 15 seconds
        commandHandler.sendEmptyMessageDelayed(10, 15000);
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        // cmdRet is stored before the message is posted, so onCommandSuccess reads it from param.
        // If the key is absent, the earlier value is kept.
        if (content != null) {
            Log.e("DevTrace", "delete station message" + content);
            try {
                JSONObject jsonObject = new JSONObject(content);
                if (jsonObject.has("cmdRet")) {
                    mParam.setmCmdRet(jsonObject.getInt("cmdRet"));
                }
            } catch (JSONException e) {
                // A reply that is not a JSON object, or a non-integer cmdRet, turns even an errCode
                // of 0 into -1.
                errCode = -1;
                Log.i("linkBell", "get delete station message exception" + e.getMessage());
            }
        }
        Message msg = new Message();
        msg.what = errCode;
        msg.obj = mParam;
        commandHandler.sendMessage(msg);
    }

    /**
     * Invoked when command send fail
     *
     * @param task Command task
     * @param handle Command handle
     * @param error Send error
     */
    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message msg = new Message();
        // -2 marks a send failure; msg.obj stays null and the errCode is not checked.
        msg.what = -2;
        commandHandler.sendMessage(msg);
    }

    /**
     * Get the command handle
     *
     * @return The command handle
     */
    @Override
    public int getHandle() {
        return mHandle;
    }

    /**
     * Get the command content
     *
     * @return The command content
     */
    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId", 4146);
            jsonObject.put("devMac", mParam.getmMac());
            // A null list leaves delMsg out. An empty list sends an empty array, and a list of 5
            // and 7 becomes "delMsg":[5,7].
            if (mParam.getmTimeList() != null) {
                JSONArray jsonArray = new JSONArray();
                for (Long temp : mParam.getmTimeList()) {
                    jsonArray.put(temp);
                }
                Log.e("DevTrace", "delete messages: " + jsonArray.toString());
                jsonObject.put("delMsg", jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    protected void onCommandSuccess(ESstationDeleteAppointCommand command, MessageDeleteParam param) {

    }

    protected void onCommandFail(int result) {

    }

    private static class CommandHandler extends Handler {
        private ESstationDeleteAppointCommand mContext;
        private boolean mFinished;

        public CommandHandler(ESstationDeleteAppointCommand context) {
            this.mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            int result = msg.what;
            if (result == 0) {
                // The timeout is cancelled before the success callback. On failure it is cancelled
                // only when the failure is not the timeout itself.
                removeMessages(10);
                mContext.onCommandSuccess(mContext, (MessageDeleteParam) msg.obj);
            } else {
                mContext.onCommandFail(result);
                if (result != 10) {
                    removeMessages(10);
                }
            }
        }
    }
}
