/*
 * Writes device settings with a cmdId 4113 request built from the caller's ECDevInfoParam. The
 * request holds only the fields whose value is not -1. A 15 s timeout is armed in the constructor.
 * The device's errCode, -2 for a send failure, or 10 for the timeout reaches a Handler, and the
 * first of these to arrive decides whether onCommandSuccess or onCommandFail runs. The reply's
 * content is never read.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ESDevInfoSetCommand implements ECCommander.ECCommand,
        ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ESDevInfoSetCommand mContext;
        /**
         * Guarantees one callback per command: whichever of result, send failure or timeout is
         * handled first wins, and every later message is dropped.
         */
        private boolean mFinished;

        public CommandHandler(ESDevInfoSetCommand c) {
            mContext = c;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            // Set before dispatch, so a hook that posts further messages cannot cause a second
            // callback.
            mFinished = true;
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ECDevInfoParam) msg.obj);
                    break;

                default:
                    mContext.onCommandFail(msg.what);
            }
            // 10 is the timeout message
            if (msg.what != 10) {
                // Removes the queued timeout after a real outcome. The mFinished check would also
                // drop it, but this keeps it from sitting in the queue.
                this.removeMessages(10);
            }
        }
    }

    /**
     * Read by getMessage to build the request and returned unchanged to onCommandSuccess, so
     * success reports the values that were sent.
     */
    private ECDevInfoParam mParam;
    private int mHandle;
    private CommandHandler mCommandHandler;

    public ESDevInfoSetCommand(int handle, ECDevInfoParam param) {
        mParam = param;
        mHandle = handle;
        mCommandHandler = new CommandHandler(this);

        // Without a result or send failure within 15000 ms, the caller gets onCommandFail(10).
        mCommandHandler.sendEmptyMessageDelayed(10, 15000);
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle,
            int errCode, String content) {
        // A mismatched session posts nothing, so the pending timeout stays armed.
        if (handle != mHandle) // check session everytime
        {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // The content is ignored: errCode alone selects success (0) or failure (any other value,
        // passed through).
        Message m = new Message();
        m.what = errCode;
        m.obj = mParam;
        mCommandHandler.sendMessage(m);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message m = new Message();
        // -2 marks a send failure. The task's cmdErrCode is dropped.
        m.what = -2;
        mCommandHandler.sendMessage(m);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("cmdId", 4113);

            // -1 means "not set" for every field below, so -1 can never be sent as a real value.
            // For example, a param with only timeZone set to 8 produces
            // {"cmdId":4113,"timeZone":8}.
            if (mParam.getUtcTimeSec() != -1)
                jsonObject.put("utcTime", mParam.getUtcTimeSec());

            if (mParam.getTimeZone() != -1)
                jsonObject.put("timeZone", mParam.getTimeZone());

            if (mParam.getTimeDst() != -1)
                jsonObject.put("timeDst", mParam.getTimeDst());

            if (mParam.getPwrFreq() != -1)
                jsonObject.put("powerFreq", mParam.getPwrFreq());

            if (mParam.getLangCode() != -1)
                jsonObject.put("lang_code", mParam.getLangCode());

            if (mParam.getRecordMode() != -1)
                jsonObject.put("recordMode", mParam.getRecordMode());

            if (mParam.getTalkVol() != -1)
                jsonObject.put("talkVol", mParam.getTalkVol());

            if (mParam.getRemoveAlarmEnable() != -1)
                jsonObject.put("removeAlarm", mParam.getRemoveAlarmEnable());

            if (mParam.getBatType() != -1)
                jsonObject.put("batType", mParam.getBatType());

            if (mParam.getDisableChargingBlink() != -1) {
                jsonObject.put("disableChargingBlink", mParam.getDisableChargingBlink());

            }

            if(mParam.getIndicatorEnable() != -1){
                jsonObject.put("ledSwitch", mParam.getIndicatorEnable());
            }

            if(mParam.getRingVolume() != -1){
                jsonObject.put("ringVolume", mParam.getRingVolume());
            }

            //micVolume
            if(mParam.getMicVolume() != -1){
                jsonObject.put("micVolume", mParam.getMicVolume());
            }

        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        // Logs the complete request, including every optional field that was added.
        Log.d("LinkBell", "SetDevInfo:" + jsonObject.toString());

        return jsonObject.toString();
    }

    /**
     * Call when command execute success
     *
     * @param command Execute command
     * @param param   Execute result
     */
    protected void onCommandSuccess(ESDevInfoSetCommand command,
            ECDevInfoParam param) {
    }

    /**
     * Call when command execute fail
     *
     * @param resultCode Error code
     */
    protected void onCommandFail(int resultCode) {
    }
}
