/*
 * Sends a new RTMP push URL to the device and reports through callbacks a subclass overrides.
 * getMessage places the param's URL next to the command id. onCommandResult posts the reply's
 * error code with the param, and a send failure posts -2. The Handler has no finished flag, so
 * every message it receives becomes its own callback.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *设置设备rtmp推流地址
 */
public class ECRtmpPushInfoSetCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
	
    private int mHandle;
    /**
     * The caller's param object, read when the request is built and passed to onCommandSuccess.
     */
    private ECRtmpInfoParam mParam;
    private CommandHandler mCommandHandler;

    private static class CommandHandler extends Handler {
        private ECRtmpPushInfoSetCommand mContext;

        public CommandHandler(ECRtmpPushInfoSetCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // 0 is success; any other code, including -2, goes to onCommandFail.
            if (msg.what == 0) {
                mContext.onCommandSuccess(mContext, (ECRtmpInfoParam) msg.obj);
            } else {
                mContext.onCommandFail(msg.what);
            }
        }
    }

    public ECRtmpPushInfoSetCommand(int handle, ECRtmpInfoParam param) {
        mHandle = handle;
        mParam = param;
        // The Handler binds to the current thread's looper. No timeout is scheduled here; a device
        // that never replies gets ECCommandTask's 10 after 20 s.
        mCommandHandler = new CommandHandler(this);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject obj = new JSONObject();

        int cmd = 525;
        try {
            obj.put("cmdId", cmd);
            // A null URL makes put drop the key, so the request then carries only cmdId.
            obj.put("url", mParam.getPushUrl());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return obj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A mismatched handle is logged and produces no callback.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        // The reply body is ignored. Success depends only on errCode, and mParam is returned
        // unchanged.
        Message msg = new Message();
        msg.what = errCode;
        msg.obj = mParam;
        mCommandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message msg = new Message();
        // The sender's codes are not forwarded; every send failure reads -2.
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
    }

    // 用户可以在派生出的类中实现这两个函数，获取发送结果。
    // 设备命令处理结果，成功或失败。
    protected void onCommandSuccess(ECRtmpPushInfoSetCommand command, ECRtmpInfoParam param) {

    }

    protected void onCommandFail(int ret) {

    }


}
