/*
 * Requests auto-exposure readings from a device and reports them back through overridable
 * callbacks. ECCommander calls getHandle and getMessage to build a task. The task's thread later
 * calls onCommandResult or onCommandSendFail, which fill the shared ECAEInfosParam and post the
 * outcome code to CommandHandler. The handler then calls onCommandSuccess on code 0 and
 * onCommandFail otherwise, on the Looper it was bound to at construction.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECAEInfosGetCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private ECAEInfosParam mParam;
    private CommandHandler mCommandHandler;

    public ECAEInfosGetCommand(int handle, ECAEInfosParam param) {
        mHandle = handle;
        mParam = param;
        // Handler() binds to the constructing thread's Looper, so the command must be built on a
        // thread that has one, and the callbacks run there.
        mCommandHandler = new CommandHandler(this);
    }

    /**
     * Empty by default; subclasses override these to receive the outcome, and param is the
     * constructor's object after it has been filled.
     */
    protected void onCommandSuccess(ECAEInfosGetCommand command, ECAEInfosParam param) {

    }

    protected void onCommandFail(int errCode) {

    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId", ECCommandId.EC_CMD_ID_GET_AE_INFOS);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObject.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A reply for another session is dropped without posting anything, so neither callback
        // fires.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        if (content != null) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                // Any missing key or wrong type turns the whole result into failure -1, though
                // fields set before the bad key stay in mParam.
                mParam.setSensorType(jsonObject.getString("sensorType"));
                mParam.setLum(jsonObject.getInt("lumVal"));
                mParam.setExpTime(jsonObject.getInt("expTime"));
                mParam.setExpVal(jsonObject.getInt("expVal"));
                mParam.setStableTime(jsonObject.getInt("stableTime"));
                // The regs array is kept as its JSON text; for example [1,2] is stored as the
                // string "[1,2]".
                mParam.setRegs(jsonObject.getJSONArray("regs").toString());
            } catch (Exception e) {
                Log.e("LinkBell", "Parse get AE infos result fail:" + e.getMessage());
                errCode = -1;
            }
        }

        Message message = new Message();
        message.what = errCode;
        message.obj = mParam;
        mCommandHandler.sendMessage(message);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message message = new Message();
        // -2 marks a send failure; the task's errCode and the device's cmdErrCode are not passed
        // on.
        message.what = -2;
        mCommandHandler.sendMessage(message);
    }

    private static class CommandHandler extends Handler {
        private ECAEInfosGetCommand mContext;

        CommandHandler(ECAEInfosGetCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                mContext.onCommandSuccess(mContext, (ECAEInfosParam) msg.obj);
            } else {
                mContext.onCommandFail(msg.what);
            }
        }
    }
}
