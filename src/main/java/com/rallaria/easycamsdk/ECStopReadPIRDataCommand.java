/*
 * Asks the device to stop reading PIR data and tells the caller through onCommandSuccess or
 * onCommandFail, which a subclass overrides. onCommandResult posts a matching reply's errCode, and
 * onCommandSendFail posts -2, to CommandHandler. CommandHandler calls back on the Looper of the
 * thread that built the command, and the reply content is not inspected.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends cmdId 1289. No timeout is scheduled here, so a callback runs only after a reply, a send
 * failure or ECCommandTask's 20 s wait.
 */
public class ECStopReadPIRDataCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse
{
	private int mHandle;
	/**
	 * The param given to the constructor comes back unchanged to onCommandSuccess.
	 */
	private ECPIRDataParam mParam;
	private CommandHandler mCommandHandler;

	public ECStopReadPIRDataCommand(int handle,ECPIRDataParam param)
	{
		mHandle = handle;
		mParam = param;

		mCommandHandler = new CommandHandler(this);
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
			cmd.put("cmdId", 1289);
		} catch (JSONException e)
		{
			Log.e("LinkBell","Create json fail:" + e.getMessage());
		}

		return cmd.toString(); 
	}

	@Override
	public void onCommandResult(ECCommandTask task, int handle, int errCode, String content)
	{
		// Mismatched handles are logged and produce no callback at all.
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

	protected void onCommandSuccess(ECStopReadPIRDataCommand command, ECPIRDataParam param)
	{
		
	}

	protected void onCommandFail(int result)
	{
	
	}

	private static class CommandHandler extends Handler
	{
		private ECStopReadPIRDataCommand mContext;

		public CommandHandler(ECStopReadPIRDataCommand context)
		{
			mContext = context;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// No guard against repeats: each message posted, whether a reply or a send failure,
			// calls a callback, and only result 0 means success.
			int result = msg.what;

			if (result == 0)
			{
				mContext.onCommandSuccess(mContext, (ECPIRDataParam) msg.obj);
			}
			else
			{
				mContext.onCommandFail(result);
			}
		}
	}
}
