/*
 * Builds a JSON request that writes factory data from an ECFactoryDataParam to a device session,
 * and turns the reply or a send failure into one of two protected callbacks that do nothing unless
 * overridden. Replies arrive through onCommandResult or onCommandSendFail, which post a Message to
 * CommandHandler. Its handleMessage then calls onCommandSuccess when what is 0 and onCommandFail
 * otherwise, on the thread whose Looper the handler was bound to at construction. The param object
 * is shared: the reply's "result" is written into it, and that same object is handed to
 * onCommandSuccess.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes factory data to the device on session mHandle. No timeout message is scheduled here, so
 * a reply, a send failure or ECCommandTask's 20 s wait ends the command.
 */
public class ECFactoryDataSetCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    private int mHandle;
    private ECFactoryDataParam mParam;
    private CommandHandler mCommandHandler;

    protected void onCommandSuccess(ECFactoryDataSetCommand command, ECFactoryDataParam param) {};
    protected void onCommandFail(int reason) {};

    public ECFactoryDataSetCommand(int handle, ECFactoryDataParam param) {
        mHandle = handle;
        mParam = param;
        // Handler's no-argument constructor binds to the constructing thread's Looper, so the
        // command must be built on a thread that has one, such as the main thread.
        mCommandHandler = new CommandHandler(this);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId", 1280);
            // Each null field is left out of the request rather than sent as JSON null.
            if (mParam.getP2PUid() != null) {
                jsonObject.put("uid", mParam.getP2PUid());
            }
            if (mParam.getP2PPwd() != null) {
                jsonObject.put("p2p_pwd", mParam.getP2PPwd());
            }
            if (mParam.getWiPNKey() != null) {
                jsonObject.put("wipn_key", mParam.getWiPNKey());
            }
            if (mParam.getLicense() != null) {
                jsonObject.put("license", mParam.getLicense());
            }
            // These two keys are always sent as empty strings, whatever the param holds.
            jsonObject.put("tuya_uuid", "");
            jsonObject.put("tuya_key", "");
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        Log.d("LinkBell", "SetFactoryData:" + jsonObject.toString());
        return jsonObject.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        if (handle != mHandle){
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // Success is decided by errCode alone and the device's own result goes into mParam, so
        // onCommandSuccess callers must still check getResult().
        int result = errCode;
        if (content != null){
            try{
                JSONObject jsonObject = new JSONObject(content);
                int jResult = jsonObject.getInt("result");
                mParam.setResult(jResult);
            }catch (Exception e){
                Log.e("LinkBell", "Parse set factory data result fail:" + e.getMessage());
                // A reply without an integer "result" becomes -1 even when errCode was 0, and
                // mParam keeps its earlier result.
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
        // The send-failure cmdErrCode is not passed on; callers always see -2.
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
    }

    private static class CommandHandler extends Handler {

        private ECFactoryDataSetCommand mContext;
        public CommandHandler(ECFactoryDataSetCommand context){
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 0){
                mContext.onCommandSuccess(mContext, (ECFactoryDataParam) msg.obj);
            }else{
                mContext.onCommandFail(what);
            }
        }
    }

}
