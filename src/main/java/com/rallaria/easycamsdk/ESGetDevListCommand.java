/*
 * Requests a station's sub-device list with a cmdId 4099 request and parses the "devList" array of
 * the reply into the caller's ESDevListParam. A 20 s timeout message is armed in the constructor.
 * The parse result, a -2 send failure or the timeout is posted to a Handler, which calls
 * onCommandSuccess or onCommandFail exactly once, for whichever arrives first.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESGetDevListCommand implements ECCommander.ECCommand,
        ECCommandTask.ECCommandResponse {
    private static class CommandHandler extends Handler {
        private ESGetDevListCommand mContext;
        /**
         * Makes the first handled message final, whether it is a result, a send failure or the
         * timeout. Later ones are ignored.
         */
        private boolean mFinished;

        CommandHandler(ESGetDevListCommand c) {
            mContext = c;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            switch (msg.what) {
                case 0:
                    mContext.onCommandSuccess(mContext, (ESDevListParam) (msg.obj));
                    break;

                default:
                    mContext.onCommandFail(msg.what);
            }

            // 10 is the timeout message
            if (msg.what != 10) {
                // Cancels the queued 20 s timeout once a real outcome has been reported.
                this.removeMessages(10);
            }
        }
    }

    private int mHandle;
    /**
     * The same list object is cleared and refilled on each reply and then passed to
     * onCommandSuccess.
     */
    private ESDevListParam mParam;
    private CommandHandler mCommandHandler;

    public ESGetDevListCommand(int handle, ESDevListParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // This list query waits 20000 ms, longer than the 15000 ms used by the other commands
        // here, before onCommandFail(10).
        mCommandHandler.sendEmptyMessageDelayed(10, 20000);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    /**
     * Result:
     * { "devList": [
     *   {
     *     "devMac": string,
     *     "devSn": string,
     *     "devName": string,
     *     "devType": int,
     *     "versionCode": int,
     *     "newestVersionCode": int,
     *     "online": int
     *   }
     * ] }
     */
    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("cmdId", 4099);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObject.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode,
            String content) {
        // A reply for another session posts nothing, and the timeout still fires later.
        if (handle != mHandle) //check session everytime
        {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // With null content the list keeps its previous entries and the device's errCode passes
        // through, so a 0 yields success with the old list.
        if (content != null) {

            try {
                Log.e("TAN","查询基站子设备"+content);

                // A missing "devList" key throws here, before the clear, so the old list survives
                // and the result is -1.
                JSONArray devListArrays = new JSONObject(content).getJSONArray("devList");

                // Cleared only after the array is found. If entry 2 of 3 lacks a required key, the
                // list ends with one entry and the hook receives onCommandFail(-1).
                mParam.clearDevList();

                for (int i = 0; i < devListArrays.length(); i++) {
                    JSONObject singleDevResultJson = devListArrays
                            .getJSONObject(i);

                    String devMac = singleDevResultJson.getString("devMac");
                    String devSn = singleDevResultJson.getString("devSn");
                    String devName = singleDevResultJson.getString("devName");
                    int devType = singleDevResultJson.getInt("devType");
                    int versionCode = singleDevResultJson
                            .getInt("versionCode");
                    int newestVersionCode = singleDevResultJson.getInt("newestVersionCode");

                    int Online = singleDevResultJson.getInt("online");

                    // Online goes in the fourth position, matching the ESDevListInfo constructor's
                    // order rather than the JSON key order.
                    ESDevListParam.ESDevListInfo info = mParam.new ESDevListInfo(devMac,
                            devSn, devName, Online, devType, versionCode, newestVersionCode);

                    mParam.addDevToDevList(info);
                }

            } catch (Exception e) {
                Log.e("LinkBell", "Parse get station dev list result fail:"
                       + e.getMessage());
                // Replaces the device's code, even a 0, with -1 whenever parsing fails.
                errCode = -1;
            }
        }

        // Posting moves the callback onto the Handler's Looper thread and through the mFinished
        // check.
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

    /**
     * Call when command execute success
     *
     * @param command Execute command
     * @param param   Execute result
     */
    protected void onCommandSuccess(ESGetDevListCommand command, ESDevListParam param) {
    }

    /**
     * Call when command execute fail
     *
     * @param resultCode Error code
     */
    protected void onCommandFail(int resultCode) {
    }
}
