/*
 * Reads the LED fill-light setting with command id 522 and copies mode, light-on time and
 * intensity from the reply into the shared ECLedFillLightParam. Replies and send failures post to
 * CommandHandler, and a 15 s timeout message is queued at construction. The handler passes on only
 * the first message, as onCommandSuccess for 0 or as onCommandFail with the code.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECGetLedFillLightSettingCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    private int mHandle;
    private ECLedFillLightParam mParam;
    private CommandHandler mCommandHandler;

    protected void onCommandSuccess(ECGetLedFillLightSettingCommand command, ECLedFillLightParam param) {}
    protected void onCommandFail(int reason) {}

    public ECGetLedFillLightSettingCommand(int handle, ECLedFillLightParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // message 10 signals a timeout after 15 s
        mCommandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId", 522);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return jsonObject.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // Replies for another session are ignored here, which leaves the timeout to end the
        // command.
        if (handle != mHandle){
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        int result = errCode;
        if (content != null){
            Log.e("DevTrace", "get led success "+content);
            try{
                JSONObject jsonObject = new JSONObject(content);

                // Enable is derived from mode: mode 1 gives true, and any other value, such as 0
                // or 2, gives false, while mMode still records the raw value.
                mParam.setEnable(jsonObject.getInt("mode") == 1);
                // Fields are written one by one, so if "lightOnTime" is missing, enable is already
                // updated while intensity and mode keep their old values, and the result becomes
                // -1.
                mParam.setLightOnTime(jsonObject.getInt("lightOnTime"));
                mParam.setmIntensity(jsonObject.getInt("intensity"));
                mParam.setmMode(jsonObject.getInt("mode"));
            }catch (Exception e){
                Log.e("LinkBell", "Parse LED fill light setting result fail:" + e.getMessage());
                result = -1;
            }
        }

        Message msg = new Message();
        msg.what = result;
        msg.obj = mParam;
        mCommandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message msg = new Message();
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
    }

    private static class CommandHandler extends Handler {

        private ECGetLedFillLightSettingCommand mContext;
        private boolean mFinished;
        public CommandHandler(ECGetLedFillLightSettingCommand context){
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            // The flag belongs to this handler, and each command builds its own handler, so one
            // finished command does not block another.
            mFinished = true;
            int what = msg.what;
            if (what == 0){
                mContext.onCommandSuccess(mContext, (ECLedFillLightParam) msg.obj);
            }else{
                mContext.onCommandFail(what);
            }
            if (what != 10) {
                removeMessages(10);
            }
        }
    }

}
