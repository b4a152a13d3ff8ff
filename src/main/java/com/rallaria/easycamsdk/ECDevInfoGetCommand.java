/*
 * Fetches device information (cmdId 512) and parses the JSON reply into the caller's
 * ECDevInfoParam. The constructor arms a 15 s timeout posted as what=10. The reply, a send failure
 * (-2) or that timeout each post a Message to CommandHandler, which passes only the first one on
 * to onCommandSuccess or onCommandFail. A reply that fails to parse is reported as -1, even when
 * the transport reported success.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECDevInfoGetCommand implements ECCommandTask.ECCommandResponse, ECCommander.ECCommand {
    private static class CommandHandler extends Handler {
        private ECDevInfoGetCommand mContext;
        /**
         * False until the first message is handled; after that every message, including a reply
         * that comes after the timeout, is ignored.
         */
        private boolean mFinished;
        public CommandHandler(ECDevInfoGetCommand context) {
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
                mContext.onCommandSuccess(mContext, (ECDevInfoParam) paramMessage.obj);
            } else {
                mContext.onCommandFail(ret);
            }
            // Clears the pending timeout after any non-timeout outcome; when ret is 10, the
            // timeout is the message being handled.
            if (ret != 10)
                removeMessages(10);
        }
    }

    private int mHandle = 0;
    private CommandHandler mCommandHandler = null;
    private ECDevInfoParam mParam = null;


    public ECDevInfoGetCommand(int handle, ECDevInfoParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // The timer starts at construction, and 10 is both the timeout code and the what of this
        // delayed message.
        this.mCommandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject obj = new JSONObject();

        try {
            // The request carries nothing but the command id.
            obj.put("cmdId", 512);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" +e.getMessage());
        }

        return obj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask cmdTask, int handle, int errCode, String content) {
        // A reply for another session is dropped without posting, so this command's timeout still
        // runs.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // A null content skips parsing: errCode passes through and the param is unchanged.
        if (content != null) {
            try {
                JSONObject obj = new JSONObject(content);
                // getString and getInt throw on a missing key, so the unguarded keys are required,
                // and fields written before a throw keep their new values. Example: in a reply
                // lacking langCode, everything through timeZone (and timeDst, if present) is
                // written, then the throw turns errCode into -1.
                mParam.setFWVerName(obj.getString("versionName"));
                mParam.setFWVerCode(obj.getInt("versionCode"));
                mParam.setProductName(obj.getString("productName"));
                mParam.setModelName(obj.getString("modelName"));
                mParam.setPwrFreq(obj.getInt("powerFreq"));
                mParam.setBatPercent(obj.getInt("batPercent"));
                mParam.setTimeZone(obj.getInt("timeZone"));
                // Keys checked with has() are optional; when one is absent the param keeps its
                // previous value, -1 by default.
                if (obj.has("timeDst"))
                    mParam.setTimeDst(obj.getInt("timeDst"));
                mParam.setLangCode(obj.getInt("langCode"));
                mParam.setSdTotalMB(obj.getInt("sdTotalMB"));
                mParam.setSdFreeMB(obj.getInt("sdFreeMB"));
                mParam.setEstimateRecordDays(obj.getInt("estimateRecordDays"));

                mParam.setRecordMode(obj.getInt("recordMode"));
                if (obj.has("talkVol")) {
                    mParam.setTalkVol(obj.getInt("talkVol"));
                }
                if (obj.has("removeAlarm")) {
                    mParam.setRemoveAlarmEnable(obj.getInt("removeAlarm"));
                }
                if (obj.has("batType")) {
                    mParam.setBatType(obj.getInt("batType"));
                }
                if (obj.has("disableChargingBlink")) {
                    mParam.setDisableChargingBlink(obj.getInt("disableChargingBlink"));
                }
                if (obj.has("ledSwitch")) {
                    mParam.setIndicatorEnable(obj.getInt("ledSwitch"));
                }
                if (obj.has("ringVolume")) {
                    mParam.setRingVolume(obj.getInt("ringVolume"));
                }
                if (obj.has("micVolume")) {
                    mParam.setMicVolume(obj.getInt("micVolume"));
                }
                if (obj.has("supportCW2015")) {
                    mParam.setSupportCW2015(obj.getInt("supportCW2015"));
                }
                // Inside capability, platform, devType, dualPir and supportCW2015 are required, so
                // a partial block fails the whole parse; ledType stays 0 when absent.
                if (obj.has("capability")) {
                    JSONObject capability = obj.getJSONObject("capability");
                    ECDevInfoParam.CapabilityBean bean = new ECDevInfoParam.CapabilityBean();
                    bean.setPlatform(capability.getString("platform"));
                    bean.setDevType(capability.getInt("devType"));
                    bean.setDualPir(capability.getInt("dualPir"));
                    bean.setSupportCW2015(capability.getInt("supportCW2015"));
                    if (capability.has("ledType"))
                        bean.setLedType(capability.getInt("ledType"));
                    mParam.setCapability(bean);
                }
                if (obj.has("sdCardFormatErr")) {
                    mParam.setSdCardFormatErr(obj.getInt("sdCardFormatErr"));
                }

            } catch (Exception e) {
                // Any parse failure is reported as -1; the partly filled param is still posted in
                // obj, but the fail hook receives only the code.
                Log.e("LinkBell", "Parse get dev info result fail:" +e.getMessage());
                errCode = -1;
            }
        }

        Message msg = new Message();
        msg.what = errCode;
        msg.obj = mParam;
        mCommandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask cmdTask, int errCode, int cmdErrCode) {
        Message msg = new Message();
        // -2 marks a send failure; obj stays null because the fail hook takes only the code.
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
    }

    protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam param) {

    }

    protected void onCommandFail(int errCode) {

    }
}
