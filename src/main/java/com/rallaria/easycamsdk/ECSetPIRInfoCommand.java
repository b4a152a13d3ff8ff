/*
 * Sends PIR detection settings from an ECPIRInfoParam to one device session and reports the
 * outcome once via the overridable onCommandSuccess and onCommandFail hooks. The constructor binds
 * the handler to the current thread's Looper and posts a 15-second timeout with code 10.
 * getMessage always sends enable, sensitivity, week bitmap and the seven daily detection times.
 * Other fields are added only when set. A matching reply posts its error code and a send failure
 * posts -2. The handler acts on the first message only and then cancels the timeout.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置紅外参数命令
 */

public class ECSetPIRInfoCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    private int mHandle;
    private ECPIRInfoParam mParam;

    /**
     * Delivers results on the Looper of the thread that built the command, reporting at most once
     * per command.
     */
    private static class CommandHandler extends Handler {
        private ECSetPIRInfoCommand mContext;
        private boolean mFinished;

        public CommandHandler(ECSetPIRInfoCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // After the first outcome, every later message, including a timeout that fires after a
            // reply, is dropped.
            if (mFinished) {
                return;
            }
            mFinished = true;
            int what = msg.what;
            if (what == 0) {
                mContext.onCommandSuccess(mContext, (ECPIRInfoParam) msg.obj);
            } else {
                mContext.onCommandFail(what);
            }

            // remove timeout message
            if (what != 10) {
                removeMessages(10);
            }
        }
    }

    private CommandHandler mCommandHandler;

    public ECSetPIRInfoCommand(int handle, ECPIRInfoParam param) {
        mHandle = handle;

        mParam = param;

        // Handler creation needs a Looper on this thread. The timeout starts counting from
        // construction, not from the send.
        mCommandHandler = new CommandHandler(this);
        // timeout message
        mCommandHandler.sendEmptyMessageDelayed(10, 15000L);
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
            json.put("cmdId", 518);

            // The boolean goes out as the integer 1 or 0, not as a JSON boolean.
            json.put("enable", mParam.isEnable() ? 1 : 0);

            json.put("sensitivity", mParam.getSensitivity());
            json.put("weekBitmap", mParam.getWeekBitmap());

            // -1 is the "not set" marker for area, loitering time, record duration, AI detection
            // type and AI sensitivity. Each of these keys is omitted when its value is -1.
            if (mParam.getArea() != -1)
                json.put("area", mParam.getArea());

            // The value from getLoiteringDetTime is sent under the key loiteringTime.
            if (mParam.getLoiteringDetTime() != -1)
                json.put("loiteringTime", mParam.getLoiteringDetTime());
            // All seven per-day times are sent in Sunday-to-Saturday order, with no -1 check.
            json.put("detectTimeSun", mParam.getDetectTimeSun());
            json.put("detectTimeMon", mParam.getDetectTimeMon());
            json.put("detectTimeTue", mParam.getDetectTimeTue());
            json.put("detectTimeWed", mParam.getDetectTimeWed());
            json.put("detectTimeThu", mParam.getDetectTimeThu());
            json.put("detectTimeFri", mParam.getDetectTimeFri());
            json.put("detectTimeSat", mParam.getDetectTimeSat());

            if (mParam.getRecordDuration() != -1)
                json.put("recordDuration", mParam.getRecordDuration());

            if (mParam.getmAiDetType() != -1)
                json.put("aiDetType", mParam.getmAiDetType());

            if (mParam.getmAiDetSensitivity() != -1)
                json.put("aiDetSensitivity", mParam.getmAiDetSensitivity());

            // A null ROI list omits the key, while an empty list still sends an empty array.
            if (mParam.getmAiDetRoi() != null) {
                JSONArray aiDetRoiArray = new JSONArray();

                for (Long aiDetRoi : mParam.getmAiDetRoi()) {
                    aiDetRoiArray.put(aiDetRoi);

                }
                // This is logged at error level only for tracing. It does not signal a failure.
                Log.e("DevTrace", "mParam.getmAiDetRoi" + aiDetRoiArray.length() + "--" + aiDetRoiArray.toString());
                json.put("aiDetRoi", aiDetRoiArray);
            }
        } catch (JSONException e) {
            // After a failed put, the JSON built up to that point is still returned.
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return json.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {

        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        // The reply content is only logged, and nothing from it is parsed back into mParam.
        Log.e("DevTrace", "set pir info result" + content);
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

    protected void onCommandFail(int result) {
    }

    protected void onCommandSuccess(ECSetPIRInfoCommand cmd, ECPIRInfoParam param) {

    }
}
