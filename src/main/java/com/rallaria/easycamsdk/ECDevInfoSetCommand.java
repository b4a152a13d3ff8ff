/*
 * Writes device settings (cmdId 513) from an ECDevInfoParam and reports the outcome once. The
 * constructor arms a 15 s timeout as a delayed what=10 message. The reply code, a send failure
 * (-2) or the timeout then posts to CommandHandler, and its mFinished flag lets only the first
 * reach a hook. A param with nothing set sends just the command id.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECDevInfoSetCommand implements ECCommandTask.ECCommandResponse, ECCommander.ECCommand {
    private static class CommandHandler extends Handler {
        private ECDevInfoSetCommand mContext;
        /**
         * Once set, later messages are ignored, so a reply that arrives after the timeout never
         * reaches the success hook.
         */
        private boolean mFinished;
        public CommandHandler(ECDevInfoSetCommand context) {
            mContext = context;
        }
        @Override
        public void handleMessage(Message paramMessage) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            int ret = paramMessage.what;
            if (ret == 0) {
                // Removed before the hook runs so the timeout message is discarded; mFinished
                // would drop it anyway.
                removeMessages(10);
                mContext.onCommandSuccess(mContext, (ECDevInfoParam) paramMessage.obj);
            } else {
                mContext.onCommandFail(ret);
                if (ret != 10) {
                    removeMessages(10);
                }
            }
        }
    }

    private int mHandle = 0;
    private CommandHandler mCommandHandler = null;
    private ECDevInfoParam mParam = null;

    public ECDevInfoSetCommand(int handle, ECDevInfoParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // The timer runs from construction, not from the moment the request is sent.
        mCommandHandler.sendEmptyMessageDelayed(10, 15000);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject obj = new JSONObject();

        try {
            // Each key below is added only when its field is not -1; for example, with only
            // talkVol set to 5, the message holds just cmdId 513 and talkVol 5.
            obj.put("cmdId", 513);
            if (mParam.getUtcTimeSec() != -1) {  //UTC time
                obj.put("utcTime", mParam.getUtcTimeSec());
            }

            if (mParam.getTimeZone() != -1) {
                obj.put("timeZone", mParam.getTimeZone());
            }

            if (mParam.getTimeDst() != -1) {
                obj.put("timeDst", mParam.getTimeDst());
            }

            if (mParam.getPwrFreq() != -1) {
                obj.put("powerFreq", mParam.getPwrFreq());
            }

            if (mParam.getLangCode() != -1) {
                // The key here is lang_code, while the get reply is parsed from langCode.
                obj.put("lang_code", mParam.getLangCode());
            }

            if (mParam.getRecordMode() != -1) {
                obj.put("recordMode", mParam.getRecordMode());
            }

            if (mParam.getTalkVol() != -1) {
                obj.put("talkVol", mParam.getTalkVol());
            }

            if (mParam.getRemoveAlarmEnable() != -1) {
                obj.put("removeAlarm", mParam.getRemoveAlarmEnable());
            }

            if (mParam.getBatType() != -1) {
                obj.put("batType", mParam.getBatType());
            }

            if (mParam.getDisableChargingBlink() != -1) {
                obj.put("disableChargingBlink", mParam.getDisableChargingBlink());
            }

            if (mParam.getIndicatorEnable() != -1) {
                // indicatorEnable travels under the ledSwitch key.
                obj.put("ledSwitch", mParam.getIndicatorEnable());
            }

            if (mParam.getRingVolume() != -1) {
                obj.put("ringVolume", mParam.getRingVolume());
            }

            if (mParam.getMicVolume() != -1) {
                obj.put("micVolume", mParam.getMicVolume());
            }

        } catch (JSONException e) {
            // On a JSON failure, the keys added so far are still sent.
            Log.e("LinkBell", "Create json fail:" +e.getMessage());
        }

        Log.d("LinkBell", "SetDevInfo:" + obj.toString());

        return obj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int errCode, String content) {
        // Mismatched handles are dropped, leaving the timeout to report 10 if no matching reply
        // arrives.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // The reply body is not parsed; errCode alone decides the outcome, and obj hands back the
        // same param that was sent.
        Message msg = new Message();
        msg.what = errCode;
        msg.obj = mParam;
        mCommandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int errCode, int cmdErrCode) {
        Message msg = new Message();
        // -2 marks a send failure; the transport codes are not passed on.
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
    }

    protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam param) {

    }

    protected void onCommandFail(int errCode) {

    }
}
