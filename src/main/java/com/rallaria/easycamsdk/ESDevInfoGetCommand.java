/*
 * Asks the device for its information with a cmdId 4112 request and parses the JSON reply into the
 * caller's ECDevInfoParam. The constructor arms a 15 s timeout message on a Handler.
 * onCommandResult and onCommandSendFail turn the outcome into a Message whose what is the error
 * code: 0 for success, -1 for a parse failure, -2 for a send failure and 10 for the timeout.
 * handleMessage then calls onCommandSuccess or onCommandFail on the Handler's thread. Subclasses
 * override those two empty hooks to receive the result.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ESDevInfoGetCommand implements ECCommander.ECCommand,
        ECCommandTask.ECCommandResponse {
    /**
     * Handler() binds to the Looper of the thread that constructs the command, so both hooks run
     * on that thread, and the constructor must run on a thread that has a Looper.
     */
    private static class CommandHandler extends Handler {
        private ESDevInfoGetCommand mContext;
        /**
         * Becomes true only when the timeout message itself has been handled, after
         * onCommandFail(10) has already run.
         */
        private boolean mTimedOut;

        public CommandHandler(ESDevInfoGetCommand c) {
            mContext = c;
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the timeout has been handled, later results are ignored.
            if (mTimedOut) {
                return;
            }
            // Every nonzero code, including -1, -2 and 10, goes to onCommandFail unchanged.
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ECDevInfoParam) msg.obj);
                    break;

                default:
                    mContext.onCommandFail(msg.what);
            }
            // 10 is the timeout message
            if (msg.what != 10) {
                // Cancels the pending timeout once a real result has been handled, so that a reply
                // after 3 s does not also produce onCommandFail(10) at 15 s.
                this.removeMessages(10);
            } else {
                mTimedOut = true;
            }
        }
    }

    private int mHandle;
    /**
     * Filled in place by the parser and handed back as the success result, so the caller's own
     * object carries the values.
     */
    private ECDevInfoParam mParam;
    private CommandHandler mCommandHandler;

    /**
     * @param handle
     *            Session handle
     */
    public ESDevInfoGetCommand(int handle, ECDevInfoParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // If neither a result nor a send failure arrives within 15000 ms, what 10 reaches
        // handleMessage and the hook receives onCommandFail(10).
        mCommandHandler.sendEmptyMessageDelayed(10, 15000);
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode,
            String content) {
        // A reply for another session posts nothing, so the timeout armed in the constructor stays
        // pending.
        if (handle != mHandle) //check session everytime
        {
            Log.e("LinkBell", "Session handle not match");
            return;
        }


        Log.e("TAN", "基站信息列表: " + content);

        // With a null content nothing is parsed, and the device's errCode is passed on
        // unchanged.
        if (content != null) {
            try {
                // The keys read with getString or getInt without a has() check are required. If
                // one is missing, the exception jumps to the catch, and the setters that already
                // ran keep their values. For example, a reply without "sdFreeMB" still fills in
                // the version, names and time zone but reports -1.
                JSONObject jsonResult = new JSONObject(content);

                // fw info
                mParam.setFWVerName(jsonResult.getString("versionName"));
                mParam.setFWVerCode(jsonResult.getInt("versionCode"));

                // product name
                mParam.setProductName(jsonResult.getString("productName"));

                // model name
                mParam.setModelName(jsonResult.getString("modelName"));

                // power frequency
                if (jsonResult.has("powerFreq"))
                    mParam.setPwrFreq(jsonResult.getInt("powerFreq"));

                // battery percent
                if (jsonResult.has("batPercent"))
                    mParam.setBatPercent(jsonResult.getInt("batPercent"));

                // time zone
                mParam.setTimeZone(jsonResult.getInt("timeZone"));

                // dst
                if (jsonResult.has("timeDst"))
                    mParam.setTimeDst(jsonResult.getInt("timeDst"));

                // Language
                if (jsonResult.has("langCode"))
                    mParam.setLangCode(jsonResult.getInt("langCode"));

                // sdTotalMB
                mParam.setSdTotalMB(jsonResult.getInt("sdTotalMB"));

                // sdFreeMB
                mParam.setSdFreeMB(jsonResult.getInt("sdFreeMB"));

                // EstimateRecordDays
                mParam.setEstimateRecordDays(jsonResult.getInt("estimateRecordDays"));

                // RecordMode
                mParam.setRecordMode(jsonResult.getInt("recordMode"));

                // TalkVol
                if (jsonResult.has("talkVol"))
                    mParam.setTalkVol(jsonResult.getInt("talkVol"));

                //removeAlarm
                if (jsonResult.has("removeAlarm")) {
                    mParam.setRemoveAlarmEnable(jsonResult.getInt("removeAlarm"));
                }

                if (jsonResult.has("batType"))
                    mParam.setBatType(jsonResult.getInt("batType"));

                if (jsonResult.has("disableChargingBlink")) {
                    mParam.setDisableChargingBlink(jsonResult.getInt("disableChargingBlink"));

                }

                if (jsonResult.has("ledSwitch")) {
                    mParam.setIndicatorEnable(jsonResult.getInt("ledSwitch"));
                }

                //ringVolume
                if (jsonResult.has("ringVolume")) {
                    mParam.setRingVolume(jsonResult.getInt("ringVolume"));
                }

                //micVolume
                if (jsonResult.has("micVolume")) {
                    mParam.setMicVolume(jsonResult.getInt("micVolume"));
                }

            } catch (Exception e) {
                Log.e("LinkBell", "Parse get dev info result fail:"
                        + e.getMessage());
                // Overrides the device's code, so a reply with errCode 0 but malformed JSON ends
                // in onCommandFail(-1) rather than success.
                errCode = -1;
            }
        }

        // Posting a Message instead of calling the hooks directly moves the callback onto the
        // Handler's thread and routes it through the mTimedOut check.
        Message m = new Message();
        m.what = errCode;
        m.obj = mParam;
        mCommandHandler.sendMessage(m);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message m = new Message();
        // -2 marks a send failure. The task's own cmdErrCode is not passed on.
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
            // The request holds only the command id. All device data comes back in the reply
            // parsed by onCommandResult.
            jsonObject.put("cmdId", 4112);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObject.toString();
    }


    /**
     * Call when command execute success
     *
     * @param command Execute command
     * @param param   Execute result
     */
    protected void onCommandSuccess(ESDevInfoGetCommand command, ECDevInfoParam param) {
    }

    /**
     * Call when command execute fail
     *
     * @param resultCode Error code
     */
    protected void onCommandFail(int resultCode) {
    }
}
