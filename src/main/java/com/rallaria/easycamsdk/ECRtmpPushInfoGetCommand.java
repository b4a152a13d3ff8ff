/*
 * Asks the device for its RTMP push URL and reports through callbacks a subclass overrides, run on
 * the constructing thread's Handler. getMessage sends only the command id. onCommandResult copies
 * the reply's url into the param when present and posts the error code, and a send failure posts
 * -2. CommandHandler keeps no finished flag, so each posted message reaches a callback.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*客户端发送：json 获取设备RTMP推流地址 设备返回结果值到app的回调函数中*/
public class ECRtmpPushInfoGetCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    /*当前使用的句柄*/
    private int mHandle;
    /*输入输出参数*/
    private ECRtmpInfoParam mParam;
    /*异步发送的Handler处理*/
    private CommandHandler mCommandHandler;

    /**
     * 消息发送结果给app上层
     */
    private static class CommandHandler extends Handler {
        /*设备对象*/
        private ECRtmpPushInfoGetCommand mContext;

        public CommandHandler(ECRtmpPushInfoGetCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // 0 selects onCommandSuccess. -1 from a parse error, -2 from a send failure and any
            // other code go to onCommandFail.
            if (msg.what == 0) {
                mContext.onCommandSuccess(mContext, (ECRtmpInfoParam) msg.obj);
            } else {
                mContext.onCommandFail(msg.what);
            }
        }
    }


    public ECRtmpPushInfoGetCommand(int handle, ECRtmpInfoParam param) {
        mHandle = handle;
        mParam = param;
        // No timeout message is posted here. If the device never replies, ECCommandTask reports 10
        // after 20 s.
        mCommandHandler = new CommandHandler(this);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject obj = new JSONObject();

        int cmd = 526;
        try {
            obj.put("cmdId", cmd);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return obj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A reply for another session ends here without any callback.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        /*接收到了设备端的返回结果 需要解析json*/
        if (null != content) {
            try {
                JSONObject resultObj = new JSONObject(content);
                // A reply without url still succeeds and keeps whatever URL the param already
                // held.
                if (resultObj.has("url")) {
                    mParam.setPushUrl(resultObj.getString("url"));
                }
            } catch (Exception e) {
                Log.e("LinkBell", "Parse get dev info result fail:" + e.getMessage());
                // Malformed JSON fails the call with -1 even when errCode was 0.
                errCode = -1;
            }
        }
        Message msg = new Message();
        msg.what = errCode;
        msg.obj = mParam;
        mCommandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message msg = new Message();
        // Neither errCode nor cmdErrCode is forwarded; every send failure reads -2.
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
    }

    // 用户可以在派生出的类中实现这两个函数，获取到推流地址结果和命令处理结果。
    // 设备命令处理结果，成功或失败。
    protected void onCommandSuccess(ECRtmpPushInfoGetCommand command, ECRtmpInfoParam param) {

    }

    protected void onCommandFail(int ret) {

    }
}
