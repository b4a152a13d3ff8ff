/*
 * Sends a stop-siren request, cmdId 530 with no other fields, and reports the result once through
 * the overridable onCommandSuccess or onCommandFail. Reply errCodes and send failures (-2) are
 * posted to CommandHandler, which runs on the constructing thread's Looper. A delayed message 10
 * due after 15 s stands in for a missing reply. Only the first message is acted on, and the reply
 * content is not read.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECStopPlaySirenCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse
{
	private int mHandle;
	private ECStopPlaySirenParam mParam;
	private CommandHandler mCommandHandler;

	public ECStopPlaySirenCommand(int handle, ECStopPlaySirenParam param)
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
			cmd.put("cmdId", 530);

		} catch (JSONException e)
		{
			Log.e("LinkBell","Create json fail:" + e.getMessage());
		}

		return cmd.toString(); 
	}

	@Override
	public void onCommandResult(ECCommandTask task, int handle, int errCode, String content)
	{
		if (handle != mHandle)
		{
			Log.e("LinkBell","Session handle not match");
			return;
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
		mCommandHandler.sendMessage(msg);
	}

	protected void onCommandSuccess(ECStopPlaySirenCommand command, ECStopPlaySirenParam param)
	{
		
	}

	protected void onCommandFail(int result)
	{
	
	}

	private static class CommandHandler extends Handler
	{
		private ECStopPlaySirenCommand mContext;
		private boolean mFinished;

		public CommandHandler(ECStopPlaySirenCommand context)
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
			// Set before the callback runs, so a timeout, a late reply or a second failure that
			// arrives afterwards is ignored.
			mFinished = true;
			int result = msg.what;

			
			if (result == 0)
			{
				mContext.onCommandSuccess(mContext, (ECStopPlaySirenParam) msg.obj);
			}
			else
			{
				mContext.onCommandFail(result);
			}
			// Cancels the pending timeout for any other outcome; when the timeout itself fired,
			// none is left queued.
			if (result != 10)
			{
				this.removeMessages(10);
			}
		}
	}
}
