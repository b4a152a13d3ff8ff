/*
 * Sends the factory-restore command to one session and reports once through callbacks a subclass
 * overrides. The request holds just the command id. When the matching reply arrives, the param's
 * result is set to 0 and the error code delivered with it picks the callback; a send failure
 * reports -2. A code-10 message posted 15 s after construction ends the command if nothing else
 * has, and CommandHandler passes only the first message on.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*客户端发送：json 恢复出厂设置 设备返回结果值到app的回调函数中*/
public class ECRestoreToFactoryCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    /*当前使用的句柄*/
    private int mHandle;
    /*输入输出参数*/
    private ECRestoreToFactoryParam mParam;
    /*异步发送的Handler处理*/
    private CommandHandler mCommandHandler;

    /**
     * 消息发送结果给app上层
     */
    private static class CommandHandler extends Handler {
        /*设备对象*/
        private ECRestoreToFactoryCommand mContext;
        /**
         * Latched by the first message, so only one of reply, send failure or timeout reaches the
         * callbacks.
         */
        private boolean mFinished;

        public CommandHandler(ECRestoreToFactoryCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            if (msg.what == 0) {
                mContext.onCommandSuccess(mContext, (ECRestoreToFactoryParam) msg.obj);
            } else {
                mContext.onCommandFail(msg.what);
            }
            if (msg.what != 10) {//10为超时消息，收到其他结果时移除超时消息
                removeMessages(10);
            }
        }
    }


    /**
     * 发送恢复出厂设置指令
     *
     * @param handle 设备的session句柄
     * @param param  存储的参数
     */
    public ECRestoreToFactoryCommand(int handle, ECRestoreToFactoryParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // The Handler binds to the constructing thread's looper; the 15 s count starts at
        // construction, not when the command is sent.
        mCommandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject obj = new JSONObject();
        int cmd = 519;


        try {
            obj.put("cmdId", cmd);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return obj.toString();

    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A reply for another session posts nothing, which leaves the pending timeout to report
        // 10.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        /*设备返回后直接将恢复结果置为0*/
        mParam.setResult(0);
        // The response body is not read. Success or failure depends only on errCode.
        Message msg = new Message();
        // The param reads 0 even when errCode is nonzero, so only the code given to onCommandFail
        // tells a failure apart.
        msg.what = errCode;
        msg.obj = mParam;
        mCommandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message msg = new Message();
        // -2 is reported for every send failure; the cmdErrCode passed in here is not forwarded.
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
    }

    // 用户可以在派生出的类中实现这两个函数，获取命令处理结果。
    // 设备命令处理结果，成功或失败。
    protected void onCommandSuccess(ECRestoreToFactoryCommand command, ECRestoreToFactoryParam param) {

    }

    protected void onCommandFail(int ret) {

    }
}
