/*
 * Reads the device's PIR motion-detection settings with command id 517 and copies them from the
 * reply into the shared ECPIRInfoParam. Eleven keys are required: enable, sensitivity, the week
 * bitmap, one detect time per weekday and record duration. Six more are copied only when present.
 * The outcome goes through CommandHandler, which, with the 15 s timeout posted at construction,
 * delivers only the first message, as onCommandSuccess for 0 or onCommandFail with its code.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECGetPIRInfoCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    private int mHandle;
    private ECPIRInfoParam mParam;
    private CommandHandler mCommandHandler;

    protected void onCommandSuccess(ECGetPIRInfoCommand command, ECPIRInfoParam param) {};
    protected void onCommandFail(int reason) {};

    public ECGetPIRInfoCommand(int handle, ECPIRInfoParam param) {
        mHandle = handle;
        mParam = param;
        // The command must be built on the thread whose Looper should run the callbacks, since the
        // no-argument Handler constructor binds to it.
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
            jsonObject.put("cmdId", 517);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return jsonObject.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A mismatched handle posts nothing; the timeout then ends the command with
        // onCommandFail(10).
        if (handle != mHandle){
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        int result = errCode;
        if (content != null){
            try{
                JSONObject jsonObject = new JSONObject(content);

                Log.d("LinkBell", "GetPIRInfo:" + content);

                // Enable is true only for 1; any other integer, such as 0 or 2, gives false.
                mParam.setEnable(jsonObject.getInt("enable") == 1);
                mParam.setSensitivity(jsonObject.getInt("sensitivity"));
                mParam.setWeekBitmap(jsonObject.getInt("weekBitmap"));
                // A missing required key throws and sets the result to -1, but the fields before
                // it stay written; for example, with no "detectTimeWed", Sun to Tue are updated
                // while Wed onward keep their old values.
                mParam.setDetectTimeSun(jsonObject.getInt("detectTimeSun"));
                mParam.setDetectTimeMon(jsonObject.getInt("detectTimeMon"));
                mParam.setDetectTimeTue(jsonObject.getInt("detectTimeTue"));
                mParam.setDetectTimeWed(jsonObject.getInt("detectTimeWed"));
                mParam.setDetectTimeThu(jsonObject.getInt("detectTimeThu"));
                mParam.setDetectTimeFri(jsonObject.getInt("detectTimeFri"));
                mParam.setDetectTimeSat(jsonObject.getInt("detectTimeSat"));
                mParam.setRecordDuration(jsonObject.getInt("recordDuration"));

                // Absent optional keys leave the param's previous values unchanged, so reusing one
                // param object across calls can mix old and new data.
                if (jsonObject.has("area")){
                    mParam.setArea(jsonObject.getInt("area"));
                }

                if (jsonObject.has("pirSettingVersion")){
                    mParam.setPIRSettingVer(jsonObject.getInt("pirSettingVersion"));
                }

                if (jsonObject.has("loiteringTime")){
                    mParam.setLoiteringDetTime(jsonObject.getInt("loiteringTime"));
                }

                if (jsonObject.has("aiDetType")){
                    mParam.setmAiDetType(jsonObject.getInt("aiDetType"));
                }
                if (jsonObject.has("aiDetSensitivity")){
                    mParam.setmAiDetSensitivity(jsonObject.getInt("aiDetSensitivity"));
                }
                if (jsonObject.has("aiDetRoi")){
                    JSONArray jArray = jsonObject.getJSONArray("aiDetRoi");
                    Log.e("DevTrace","aiDetRoi length "+jArray.length());
                    List<Long> longList = new ArrayList<>();
                    // An empty array still stores an empty list, not null, because the list is
                    // created before the length check; a non-numeric element throws and turns the
                    // whole result into -1.
                    if (jArray.length()>0){
                        for (int i = 0; i < jArray.length(); i++) {
                            longList.add(jArray.getLong(i));
                        }
                    }
                    Log.e("DevTrace","objects length "+longList.size());
                    mParam.setmAiDetRoi(longList);
                }

            }catch (Exception e){
                // Every exception type is caught here, so any parse error is reported as -1 rather
                // than escaping the callback.
                Log.e("LinkBell", "Parse PIR info result fail:" + e.getMessage());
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

        private ECGetPIRInfoCommand mContext;
        private boolean mFinished;
        public CommandHandler(ECGetPIRInfoCommand context){
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            int what = msg.what;
            if (what == 0){
                mContext.onCommandSuccess(mContext, (ECPIRInfoParam) msg.obj);
            }else{
                mContext.onCommandFail(what);
            }
            if (what != 10) {
                removeMessages(10);
            }
        }
    }

}
