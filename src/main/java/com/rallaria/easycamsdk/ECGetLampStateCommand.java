/*
 * Asks the device for the lamp's on/off state with command id 536, stores the reply's "onoff"
 * integer into the shared ECSetOpenLampParam, and reports once through overridable callbacks.
 * Results and send failures are posted to CommandHandler. Together with the 15 s timeout posted at
 * construction, the handler lets only the first message through: 0 calls onCommandSuccess, and any
 * other code calls onCommandFail with that code.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECGetLampStateCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    private CommandHandler mCommandHandler;
    private ECSetOpenLampParam mParam;
    private int mHandle;

    protected void onCommandSuccess(ECGetLampStateCommand command, ECSetOpenLampParam param) {}
    protected void onCommandFail(int reason) {}

    public ECGetLampStateCommand(int handle, ECSetOpenLampParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // message 10 signals a timeout after 15 s
        mCommandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    /**
     * A reply for another session handle is dropped without posting a message, so the timeout then
     * ends the command with onCommandFail(10).
     */
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        if (handle != mHandle){
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // A null content leaves the lamp state untouched and reports errCode as is.
        int result = errCode;
        if (content != null){
            Log.e("DevTag","获取灯的状态成功"+content);
            try{
                JSONObject jsonObject = new JSONObject(content);
                int jResult = jsonObject.getInt("onoff");


                // The raw integer is stored unchanged; no range check is made on it.
                mParam.setmLampState(jResult);
            }catch (Exception e){
                Log.e("LinkBell", "Parse set factory data result fail:" + e.getMessage());
                // A missing or non-integer "onoff" turns the result into -1 even when errCode was 0.
                result = -1;
            }
        }


        Message msg = new Message();
        msg.what = result;
        msg.obj = mParam;
        mCommandHandler.sendMessage(msg);
    }


    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message msg = new Message();
        // Neither errCode nor cmdErrCode is forwarded; onCommandFail gets -2 for every send
        // failure.
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
    }


    public int getHandle() {
        return mHandle;
    }


    public String getMessage() {
        Log.e("DevTag","开始获取灯状态");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId", 536);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return jsonObject.toString();
    }

    private static class CommandHandler extends Handler {

        private ECGetLampStateCommand mContext;
        private boolean mFinished;

        CommandHandler(ECGetLampStateCommand context){
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            // Setting the flag before the callback means a timeout or late reply arriving
            // afterwards is ignored, so each command yields at most one callback.
            mFinished = true;
            int what = msg.what;
            if (what == 0){
                mContext.onCommandSuccess(mContext, (ECSetOpenLampParam) msg.obj);
            }else{
                mContext.onCommandFail(what);
            }
            if (what != 10) {
                // A real result cancels the pending timeout; when the timeout itself fired, there
                // is nothing left to remove.
                removeMessages(10);
            }
        }
    }
}
