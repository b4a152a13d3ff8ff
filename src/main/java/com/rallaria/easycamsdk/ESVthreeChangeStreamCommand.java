/*
 * Asks the device to switch its video stream to the param's stream type and reports only the
 * transport's result code. The constructor arms a 15-second timeout message, getMessage sends the
 * stream type, and a reply or send failure posts a code to the handler. The handler fires a single
 * callback for the first message.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件描述：切换视频码流
 */

public class ESVthreeChangeStreamCommand implements ECCommandTask.ECCommandResponse, ECCommander.ECCommand {

    private int mHandle;
    private CommandHandler commandHandler;
    private ECVthreeChangeStreamParam mParam;

    public ESVthreeChangeStreamCommand(int handle, ECVthreeChangeStreamParam param) {
        this.mHandle = handle;
        this.mParam = param;
        commandHandler = new CommandHandler(this);
        // The 15000 ms what-10 message serves as the timeout. Callbacks run on the constructing
        // thread's Looper.
        commandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask ecCommandTask, int handle, int errCode, String content) {
        if (handle == mHandle) {
            // The reply body is only logged, never parsed, so errCode alone decides success,
            // even when content is null.
            if (content != null) {
                Log.e("DevTrace","设置分辨率成功"+ content);
            }
            Message msg = new Message();
            msg.what = errCode;
            // The param goes back exactly as it was passed in, because the reply is never parsed
            // into it.
            msg.obj = mParam;
            commandHandler.sendMessage(msg);
        } else {
            Log.e("LinkBell", "Session handle not match");
        }
    }

    @Override
    public void onCommandSendFail(ECCommandTask ecCommandTask, int errCode, int cmdErrCode) {
        Message msg = new Message();
        // Send failures are always reported as -2.
        msg.what = -2;
        commandHandler.sendMessage(msg);
    }

    protected void onCommandSuccess(ESVthreeChangeStreamCommand command, ECVthreeChangeStreamParam param) {/* 重写该函数，实现自己的事物 */ }

    protected void onCommandFail(int errorCode) {
    }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId",0x1008);
            // The stream type is sent as stored. This code applies no check or mapping to it.
            jsonObject.put("streamType", mParam.getmStreamType());
        } catch (JSONException ex) {
            Log.e("LinkBell", "Create json fail:" + ex.getMessage());
        }
        Log.e("DevTrace", "开始发送切换分辨率命令" + jsonObject.toString());
        return jsonObject.toString();
    }


    private static class CommandHandler extends Handler {

        private ESVthreeChangeStreamCommand mContext;
        /**
         * First-wins flag shared by the reply, send-failure and timeout paths.
         */
        private boolean mFinished;

        public CommandHandler(ESVthreeChangeStreamCommand mContext) {
            this.mContext = mContext;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            if (msg.what == 0) {
                // The success hook is called before the timeout is cancelled. mFinished already
                // blocks a timeout that fires in between.
                mContext.onCommandSuccess(mContext, (ECVthreeChangeStreamParam) msg.obj);
                this.removeMessages(10);
            } else {
                mContext.onCommandFail(msg.what);
                if (msg.what != 10) {
                    this.removeMessages(10);
                }
            }
        }
    }
}
