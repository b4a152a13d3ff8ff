/*
 * Sends an old/new password change to the device and stores its verdict (changePswRet) and
 * optional eventChannel in the param. The constructor arms a 15-second timeout message, getMessage
 * builds the request, and a reply or send failure posts a code and the param to the handler. The
 * handler reports only the first outcome.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码命令
 *
 * @ClassName ESchangePassswordCommand
 */


public class ESchangePassswordCommand implements ECCommandTask.ECCommandResponse, ECCommander.ECCommand {

    private int mHandle;
    private CommandHandler mCommandHandler;
    private ECChangePasswordParam mParam;

    public ESchangePassswordCommand(int handle, ECChangePasswordParam param){
        this.mHandle = handle;
        this.mParam = param;

        this.mCommandHandler = new CommandHandler(this);
        // The delayed what-10 message is the timeout. The handler uses the constructing thread's
        // Looper.
        this.mCommandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask ecCommandTask, int handle, int errCode, String content)
    {
        if(handle == mHandle){
            if(content!=null)
            {
                Log.e("DevTrace","修改密码成功 "+content);
                try {
                    JSONObject object=new JSONObject(content);
                    // changePswRet is required: without it the parse throws and errCode becomes
                    // -1. eventChannel is optional. The device's own verdict is kept in
                    // changeResult, apart from errCode.
                    mParam.setChangeResult(object.getInt("changePswRet"));
                    if(object.has("eventChannel")){
                        mParam.setEventChannel(object.getInt("eventChannel"));
                    }

                } catch (Exception e) {
                    Log.e("LinkBell", "Parse get dev info result fail:"+e.getMessage());
                    // A parse failure is reported as -1 even when the transport said 0. A
                    // changeResult set before the failure stays in the param.
                    errCode = -1;
                }

            }
            Message msg = new Message();
            msg.what = errCode;
            msg.obj = mParam;
            mCommandHandler.sendMessage(msg);
        }
        else {
            Log.e("LinkBell", "Session handle not match");
        }
    }

    @Override
    public void onCommandSendFail(ECCommandTask ecCommandTask, int errCode, int cmdErrCode) {
        Message msg = new Message();
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
    }

    protected void onCommandSuccess(com.rallaria.easycamsdk.ESchangePassswordCommand command, ECChangePasswordParam param) {}

    protected void onCommandFail(int errorCode){}

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId", 0x1012);
            // Null passwords are left out. For example, a param with only a new password sends
            // just cmdId and newPsw.
            if(mParam.getOldPassword()!=null)
                jsonObject.put("oldPsw", mParam.getOldPassword());
            if(mParam.getNewPassword()!=null)
                jsonObject.put("newPsw",mParam.getNewPassword());

        } catch (JSONException ex) {
            Log.e("LinkBell", "Create json fail:"+ex.getMessage());
        }
        // passwords stay out of the log
        Log.d("LinkBell", "Change password command created");
        return jsonObject.toString();
    }

    private static class CommandHandler extends Handler {

        private com.rallaria.easycamsdk.ESchangePassswordCommand mContext;
        /**
         * Set by the first handled message so that only one callback is ever made.
         */
        private boolean mFinished;

        public CommandHandler(com.rallaria.easycamsdk.ESchangePassswordCommand mContext) {
            this.mContext = mContext;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            if (msg.what == 0) {
                mContext.onCommandSuccess(mContext,(ECChangePasswordParam) msg.obj);
            } else{
                mContext.onCommandFail(msg.what);
            }
            // One removal serves both branches. It is skipped only for the timeout message itself,
            // or for a reply whose errCode equals 10.
            if(msg.what != 10)
                this.removeMessages(10);
        }
    }
}
