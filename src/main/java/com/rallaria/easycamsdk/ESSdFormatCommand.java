/*
 * Sends the SD card format request and reports the outcome once, through onCommandSuccess or
 * onCommandFail. The constructor arms a 15-second message with what 10 on a handler bound to its
 * own thread. onCommandResult fills an ECSdFormatParam from the JSON response and posts errCode,
 * and onCommandSendFail posts -2. The handler acts on the first message only. So if the timer
 * fires first, onCommandFail gets 10 and a later response is ignored.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 执行SD卡格式化命令
 */
public class ESSdFormatCommand implements ECCommander.ECCommand,
        ECCommandTask.ECCommandResponse {

    private int mHandle;

    private CommandHandler mCommandHandler;

    private ECSdFormatParam mParam;

    public ESSdFormatCommand(int handle, ECSdFormatParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // Arms the timeout. Its what value 10 is also the code onCommandFail receives when it
        // fires.
        mCommandHandler.sendEmptyMessageDelayed(10, 15000);
    }

    @Override
    public void onCommandResult(ECCommandTask execTask, int handle,
                                int errCode, String content) {
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // A null content keeps the given errCode and leaves the param untouched.
        if (content != null) {
            Log.e("TAN", "ESSdFormatCommand message " + content);

            try {
                JSONObject jsonObj = new JSONObject(content);
                // A missing "formatRet" throws, so errCode becomes -1.
                int formatRet = jsonObj.getInt("formatRet");
                mParam.setFormatRet(formatRet);


                // Capacity and record-day fields are read only when the format succeeded. If one
                // of them is missing, errCode becomes -1 even though formatRet is already stored.
                if (formatRet == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                    final int sdTotal = jsonObj.getInt("sdTotalMB");
                    mParam.setSdTotalMB(sdTotal);

                    final int sdFree = jsonObj.getInt("sdFreeMB");
                    mParam.setSdFreeMB(sdFree);

                    final int recordDays = jsonObj
                            .getInt("estimateRecordDays");
                    mParam.setEstimateRecordDays(recordDays);
                }

            } catch (Exception e) {
                Log.e("LinkBell",
                        "Parse get dev info result fail:" + e.getMessage());
                errCode = -1;
            }

        }

        Message ms = new Message();

        // errCode 0 reaches onCommandSuccess even when formatRet reports a failure, so callers
        // must check formatRet.
        ms.what = errCode;
        ms.obj = mParam;

        mCommandHandler.sendMessage(ms);
    }

    @Override
    public void onCommandSendFail(ECCommandTask execTask, int errCode,
                                  int cmdErrCode) {
        Message ms = new Message();
        // -2 marks a send failure.
        ms.what = -2;

        mCommandHandler.sendMessage(ms);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId", 0x1005);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObject.toString();
    }

    /**
     * 成功
     *
     * @param esSdFormatCommand
     * @param param
     */
    protected void onCommandSuccess(ESSdFormatCommand esSdFormatCommand,
                                    ECSdFormatParam param) {
    }

    /**
     * 失败
     *
     * @param errorCode
     */
    protected void onCommandFail(int errorCode) {
    }

    private static class CommandHandler extends Handler {

        private ESSdFormatCommand mContext;

        /**
         * Set by the first message, so only one hook runs per command.
         */
        private boolean mCompleted;

        public CommandHandler(ESSdFormatCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mCompleted) {
                return;
            }
            mCompleted = true;
            int errorCode = msg.what;
            if (errorCode == 0) {
                mContext.onCommandSuccess(mContext,
                        (ECSdFormatParam) msg.obj);
            } else {
                mContext.onCommandFail(errorCode);
            }
            // Any outcome other than code 10 clears the pending timer. For example, a response
            // with errCode 0 after 3 seconds removes the 15-second message.
            if (errorCode != 10) {
                removeMessages(10);
            }
        }

    }
}
