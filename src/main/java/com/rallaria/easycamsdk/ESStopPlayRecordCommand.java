/*
 * Tells the device to stop record playback for the param's device mac and reports the outcome
 * through subclass hooks. The constructor arms a 15-second timeout message. A reply or send
 * failure posts a code and the param to the handler, which fires one callback for the first
 * message and ignores the rest.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ESStopPlayRecordCommand implements ECCommandTask.ECCommandResponse, ECCommander.ECCommand {

	private int mHandle;
	private CommandHandler mCommandHandler;
	private ECStopPlayRecordParam mParam;

	public ESStopPlayRecordCommand(int handle, ECStopPlayRecordParam param){
		this.mHandle = handle;
		this.mParam = param;
		
		mCommandHandler = new CommandHandler(this);
		// The what-10 message after 15000 ms is the timeout. The handler binds to the constructing
		// thread's Looper.
		mCommandHandler.sendEmptyMessageDelayed(10, 15000L);
	}
	
	@Override
	public void onCommandResult(ECCommandTask ecCommandTask, int handle, int errCode, String content)
	{
		if(handle == mHandle){
			// A null reply skips the JSON check, so the transport's errCode decides the outcome.
			if(content!=null)
			{
				try {
					// The reply is parsed only to check that it is valid JSON. Empty or malformed
					// text becomes errCode -1.
					new JSONObject(content);
				} catch (Exception e) {
					Log.e("LinkBell", "Parse result fail:"+e.getMessage());
					errCode = -1;
				}
			}
			Message msg = new Message();
			msg.what = errCode;
			msg.obj = mParam;
			mCommandHandler.sendMessage(msg);
		} else {
			Log.e("LinkBell", "Session handle not match");
		}
	}
	
	@Override
	public void onCommandSendFail(ECCommandTask ecCommandTask, int errCode,int cmdErrCode) 
	{
		Message msg = new Message();
		msg.what = -2;
		mCommandHandler.sendMessage(msg);
	}
	
	protected void onCommandSuccess(ESStopPlayRecordCommand command, ECStopPlayRecordParam param) {}
	
	protected void onCommandFail(int errorCode){}

	@Override
	public int getHandle() {
		return mHandle;
	}
	
	@Override
	public String getMessage() 
	{
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cmdId", 0x1024);
			// Only the device mac identifies which playback to stop.
			jsonObject.put("mac", mParam.getMacDev());
		} catch (JSONException ex) {
			Log.e("LinkBell", "Create json fail:" + ex.getMessage());
		}
		
		return jsonObject.toString();
	}
	
	private static class CommandHandler extends Handler
	{
		private ESStopPlayRecordCommand mContext;
		/**
		 * Set on the first handled message, so later messages are ignored.
		 */
		private boolean mFinished;
		public CommandHandler(ESStopPlayRecordCommand context)
		{
			mContext = context;
		}
		@Override
		public void handleMessage(Message msg) 
		{
			if (mFinished)
			{
				return;
			}
			mFinished = true;
			if(msg.what == 0)
			{
				// The success hook runs before the pending timeout is removed. Because mFinished
				// is already set, a timeout firing in between would still be ignored.
				mContext.onCommandSuccess(mContext,(ECStopPlayRecordParam) msg.obj);
				this.removeMessages(10);
			}
			else
			{
				mContext.onCommandFail(msg.what);
				if(msg.what != 10)
				{
					this.removeMessages(10);
				}
			}
		}
	}

}
