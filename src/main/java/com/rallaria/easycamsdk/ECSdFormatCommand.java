/*
 * Asks the device to format its SD card and reports once through callbacks a subclass overrides,
 * on the constructing thread's Handler. The request holds only the command id. onCommandResult
 * stores formatRet from the reply; only when it equals SD_FORMAT_RESULT_SUCCESS does it also store
 * the card's total and free MB and estimated recording days. A code-10 message posted 15 s after
 * construction ends the command if nothing else has. The handler's finished flag lets only the
 * first message through.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*客户端发送：json 格式化设备SD卡 设备返回结果值到app的回调函数中*/
public class ECSdFormatCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    /*当前使用的句柄*/
    private int mHandle;
    /*输入输出参数*/
    private ECSdFormatParam mParam;
    /*异步发送的Handler处理*/
    private CommandHandler mCommandHandler;

    /**
     * 消息发送结果给app上层
     */
    private static class CommandHandler extends Handler {
        /*设备对象*/
        private ECSdFormatCommand mContext;
        /**
         * Set by the first message handled; a later reply or a late timeout is ignored.
         */
        private boolean mFinished;

        public CommandHandler(ECSdFormatCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            // This code is the transport or parse result, not formatRet. A reply with formatRet -1
            // arrives as 0 and reaches onCommandSuccess, so getFormatRet must be checked there.
            if (msg.what == 0) {
                mContext.onCommandSuccess(mContext, (ECSdFormatParam) msg.obj);
            } else {
                mContext.onCommandFail(msg.what);
            }
            if (msg.what != 10) {//10为超时消息，收到其他结果时移除超时消息
                removeMessages(10);
            }
        }
    }


    /**
     * 发送SD卡格式化指令
     *
     * @param handle 设备的session句柄
     * @param param  存储的参数
     */
    public ECSdFormatCommand(int handle, ECSdFormatParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        mCommandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject obj = new JSONObject();
        int cmd = 520;


        try {
            obj.put("cmdId", cmd);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return obj.toString();

    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A reply for another session posts nothing, so the timeout reports 10 instead.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }


        /*接收到了设备端的返回结果 需要解析json*/
        if (null != content) {
            try {
                JSONObject resultObj = new JSONObject(content);
                int formatRet = resultObj.getInt("formatRet");
                mParam.setFormatRet(formatRet);
                // On any other formatRet the size fields keep their old values, which are 0 for a
                // new param.
                if (formatRet == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                    // A missing key here throws, turning the result into -1 even though formatRet
                    // was already stored.
                    mParam.setSdTotalMB(resultObj.getInt("sdTotalMB"));
                    mParam.setSdFreeMB(resultObj.getInt("sdFreeMB"));
                    mParam.setEstimateRecordDays(resultObj.getInt("estimateRecordDays"));
                }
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

    // 用户可以在派生出的类中实现这两个函数，获取到格式化结果和命令处理结果。
    // 设备命令处理结果，成功或失败。
    protected void onCommandSuccess(ECSdFormatCommand command, ECSdFormatParam param) {

    }

    protected void onCommandFail(int ret) {

    }

}
