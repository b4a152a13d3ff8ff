/*
 * Requests a stream change by sending cmdId 535 with the streamType from the param. It reports the
 * outcome once through the overridable onCommandSuccess or onCommandFail. A matching reply posts
 * its errCode, a send failure posts -2, and a delayed message 10 scheduled at construction fires
 * after 15 s. CommandHandler handles these on the constructing thread's Looper and acts only on
 * the first.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vthree设置分辨率的类
 */
public class ECVthreeChangeStreamCommand implements ECCommandTask.ECCommandResponse, ECCommander.ECCommand {
    private int mHandle;
    private ECVthreeChangeStreamParam mParam;
    private ECVthreeChangeStreamCommand.CommandHandler commandHandler;

    public ECVthreeChangeStreamCommand(int handle, ECVthreeChangeStreamParam param) {
	    this.mHandle = handle;
		this.mParam = param;

		this.commandHandler = new ECVthreeChangeStreamCommand.CommandHandler(this);
		// message 10 is the command timeout
		this.commandHandler.sendEmptyMessageDelayed(10, 15000L);

    }


	@Override
	public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
		if(handle != this.mHandle){
			Log.e("LinkBell", "Session handle not match");
		} else {
			// The reply content is only logged, never parsed, so errCode alone decides success.
			if(content != null){
				Log.e("StreamDebug","设置分辨率成功"+content);
			}
			Message msg = new Message();
			msg.what = errCode;
			msg.obj = this.mParam;
			this.commandHandler.sendMessage(msg);
		}
	}
	@Override
	public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
		Message msg = new Message();
		msg.what = -2;
		this.commandHandler.sendMessage(msg);
	}

	@Override
	public int getHandle() {
		return this.mHandle;
	}

	@Override
	public String getMessage() {
		JSONObject cmd = new JSONObject();
		try {
			cmd.put("cmdId", 535);
			cmd.put("streamType",mParam.getmStreamType());
		} catch (JSONException e) {
			Log.e("LinkBell", "Create json fail:" + e.getMessage());
		}
		// Logged at error level on each call, so every send leaves a log line.
		Log.e("StreamDebug","开始发送切换分辨率命令"+cmd.toString());
		return cmd.toString();
	}

	protected void onCommandSuccess(ECVthreeChangeStreamCommand command, ECVthreeChangeStreamParam param) {
	}

	protected void onCommandFail(int result) {
	}

	private static class CommandHandler extends Handler {
        private ECVthreeChangeStreamCommand mContext;
        private boolean mFinished;

        public CommandHandler(ECVthreeChangeStreamCommand context) {
            this.mContext = context;
        }

        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            // From here on, later messages, such as a reply arriving after the timeout, are
            // dropped.
            mFinished = true;
            int result = msg.what;
            if(result == 0) {
               //设置成功
				this.mContext.onCommandSuccess(this.mContext, (ECVthreeChangeStreamParam)msg.obj);
				this.removeMessages(10);
            } else {
               //设置错误
				this.mContext.onCommandFail(result);
                // Skipped when the timeout itself fired, since message 10 has already left the
                // queue; for example, errCode -2 cancels the pending timeout.
                if(result != 10) {
                    this.removeMessages(10);
                }

            }
        }
    }
}
