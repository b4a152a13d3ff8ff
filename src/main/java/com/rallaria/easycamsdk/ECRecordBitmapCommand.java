/*
 * Queries the device for its recording bitmap for one month and reports once through callbacks a
 * subclass overrides. getMessage sends the year and month from the param. onCommandResult parses
 * the reply's bitmap back into that param and posts the error code, and a send failure posts -2. A
 * code-10 message is scheduled 15 s after construction, and CommandHandler passes only its first
 * message on, so the command ends in one success, failure or timeout.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*客户端发送：json 查询设备录像位图 设备返回结果值到app的回调函数中*/
public class ECRecordBitmapCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    /*当前使用的句柄*/
    private int mHandle;
    /*输入输出参数*/
    private ECRecordBitmapParam mParam;
    /*异步发送的Handler处理*/
    private CommandHandler mCommandHandler;

    /**
     * 消息发送结果给app上层
     */
    private static class CommandHandler extends Handler {
        /*设备对象*/
        private ECRecordBitmapCommand mContext;
        /*是否已经回调过结果*/
        private boolean mFinished;

        public CommandHandler(ECRecordBitmapCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // The first message latches mFinished, so a reply after the timeout, or a second
            // reply, is dropped.
            if (mFinished) {
                return;
            }
            mFinished = true;
            // 0 is success. 10 from the timeout, -1 from a parse error, -2 from a send failure and
            // any other code go to onCommandFail.
            if (msg.what == 0) {
                mContext.onCommandSuccess(mContext, (ECRecordBitmapParam) msg.obj);
            } else {
                mContext.onCommandFail(msg.what);
            }
            if (msg.what != 10) {//10为超时消息，收到其他结果时移除超时消息
                removeMessages(10);
            }
        }
    }


    /**
     * 发送录像位图相关指令
     *
     * @param handle 设备的session句柄
     * @param param  存储结果参数
     */
    public ECRecordBitmapCommand(int handle, ECRecordBitmapParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // The Handler binds to the constructing thread's looper, which receives the callbacks; the
        // 15 s count starts here.
        mCommandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmdId", 768);
            obj.put("year", mParam.getYear());
            obj.put("month", mParam.getMonth());
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        return obj.toString();
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // Nothing is posted for another session's reply, so the scheduled timeout reports 10
        // instead.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        /*接收到了设备端的返回结果 需要解析json*/
        if (null != content) {
            Log.e("DebugUser", "get bitmap command message" + content);
            try {
                JSONObject resultObj = new JSONObject(content);
                // A missing or non-numeric bitmap throws, and the catch below turns the result
                // into -1 even when errCode was 0.
                mParam.setBitmap(resultObj.getInt("bitmap"));

            } catch (Exception e) {
                Log.e("LinkBell", "Parse get dev info result fail:" + e.getMessage());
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
        msg.what = -2;
        mCommandHandler.sendMessage(msg);
    }

    // 用户可以在派生出的类中实现这两个函数，获取到设备录像位图结果和命令处理结果。
    // 设备命令处理结果，成功或失败。
    protected void onCommandSuccess(ECRecordBitmapCommand command, ECRecordBitmapParam param) {

    }

    protected void onCommandFail(int ret) {

    }
}
