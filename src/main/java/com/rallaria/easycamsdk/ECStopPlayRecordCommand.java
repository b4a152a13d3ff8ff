/*
 * Sends a stop-playback request, cmdId 772, and reports the outcome once through the overridable
 * onCommandSuccess or onCommandFail. A matching reply is checked for valid JSON, and then its
 * errCode, or -1 on a parse failure, is posted to CommandHandler. A send failure posts -2, and a
 * delayed message 10, due 15 s after construction, ends the wait. CommandHandler acts on the first
 * message only, on the Looper of the thread that built the command.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECStopPlayRecordCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse
{
	private int mHandle;
	private ECStopPlayRecordParam mParam;
	private CommandHandler mCommandHandler;

	public ECStopPlayRecordCommand(int handle, ECStopPlayRecordParam param)
	{
		mHandle = handle;
		mParam = param;

		mCommandHandler = new CommandHandler(this);
		// message 10 is the command timeout
		mCommandHandler.sendEmptyMessageDelayed(10, 15000);
	}

	@Override
	public int getHandle()
	{
		return mHandle;
	}

	@Override
	public String getMessage()
	{
		JSONObject cmd = new JSONObject();
		try
		{
			cmd.put("cmdId", 772);
		} catch (JSONException e)
		{
			Log.e("LinkBell","Create json fail:" + e.getMessage());
		}

		return cmd.toString(); 
	}

	@Override
	public void onCommandResult(ECCommandTask task, int handle, int errCode, String content)
	{
		// A reply for another handle is logged and dropped, so unless another message arrives, the
		// timeout ends the command after 15 s with onCommandFail(10).
		if (handle != mHandle)
		{
			Log.e("LinkBell","Session handle not match");
			return;
		}
		
		// A reply that is not valid JSON turns the errCode into -1, even if the device reported 0.
		// A null reply keeps the device's errCode.
		if (content != null)
		{
			try
			{
				// only checks that the reply is valid JSON
				new JSONObject(content);
			} 
			catch (Exception e) 
			{
				Log.e("LinkBell","Parse result fail:" + e.getMessage());
				errCode = -1;
			}
		}
		
		Message msg = new Message();
		msg.what = errCode;
		msg.obj = mParam;
		
		mCommandHandler.sendMessage(msg);
	}

	@Override
	public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode)
	{
		Message msg = new Message();
		msg.what = -2;
		// -2 marks a send failure; the send error codes are not passed on.
		mCommandHandler.sendMessage(msg);
	}

	protected void onCommandSuccess(ECStopPlayRecordCommand command, ECStopPlayRecordParam param)
	{
		
	}

	protected void onCommandFail(int result)
	{
	
	}

	private static class CommandHandler extends Handler
	{
		private ECStopPlayRecordCommand mContext;
		private boolean mFinished;

		public CommandHandler(ECStopPlayRecordCommand context)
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
			// Example: a reply with errCode 0 and valid JSON calls onCommandSuccess and cancels
			// the timeout. When the timeout fires, it calls onCommandFail(10) and leaves nothing
			// queued to cancel.
			int result = msg.what;

			if (result == 0)
			{
				mContext.onCommandSuccess(mContext, (ECStopPlayRecordParam) msg.obj);
				this.removeMessages(10);
			}
			else
			{
				mContext.onCommandFail(result);
				if (result != 10)
				{
					this.removeMessages(10);
				}
			}
		}
	}
}
