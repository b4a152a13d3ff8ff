package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ESRestoreToFactoryCommand implements ECCommander.ECCommand,
        ECCommandTask.ECCommandResponse {

    /**
     * Used both as the timeout message's what and as the errorCode given to onCommandFail when it
     * fires, so a device errorCode of 10 reaches onCommandFail with the same code.
     */
    private static final int CONNECT_TIME_OUT = 10;

    private int mHandle;

    private CommandHandler mCommandHandler;

    private ECRestoreToFactoryParam mParam;

    public ESRestoreToFactoryCommand(int handle, ECRestoreToFactoryParam param) {
        mHandle = handle;
        mParam = param;
        mCommandHandler = new CommandHandler(this);
        // The timer starts on construction, not when the command is sent. After 15000 ms it
        // delivers onCommandFail(10).
        mCommandHandler.sendEmptyMessageDelayed(CONNECT_TIME_OUT, 15000);
    }

    @Override
    public void onCommandResult(ECCommandTask execTask, int handle,
                                int errCode, String content) {
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        // The result is set to 0 for any response. The content string is not read, and errCode
        // alone decides success.
        mParam.setResult(0);

        Message ms = new Message();

        ms.what = errCode;
        ms.obj = mParam;

        mCommandHandler.sendMessage(ms);
    }

    @Override
    public void onCommandSendFail(ECCommandTask execTask, int errCode,
                                  int cmdErrCode) {
        Message ms = new Message();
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
            jsonObject.put("cmdId", 0x1013);
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }

        return jsonObject.toString();
    }

    /**
     * 恢复出厂命令发送成功
     *
     * @param cmd
     * @param param
     */
    protected void onCommandSuccess(ESRestoreToFactoryCommand cmd,
                                    ECRestoreToFactoryParam param) {

    }

    /**
     *  恢复出厂命令发送失败
     * @param errorCode
     */
    protected void onCommandFail(int errorCode) {
    }

    private static class CommandHandler extends Handler {

        private ESRestoreToFactoryCommand mContext;
        private boolean mFinished;

        public CommandHandler(ESRestoreToFactoryCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            int errorCode = msg.what;
            if (errorCode == 0) {
                mContext.onCommandSuccess(mContext,
                        (ECRestoreToFactoryParam) msg.obj);
            } else {
                mContext.onCommandFail(errorCode);
            }
            // Any other outcome cancels the timer. A response arriving after the timeout is
            // ignored.
            if (errorCode != CONNECT_TIME_OUT || msg.obj != null) {
                removeMessages(CONNECT_TIME_OUT);
            }
        }

    }
}
