/*
 * Sends a start-siren request, cmdId 529 with the siren id and repeat count taken from the param,
 * and reports its outcome once. Replies and send failures become Android messages whose what field
 * is the error code. CommandHandler then calls onCommandSuccess or onCommandFail on the Looper of
 * the thread that built the command. A delayed message 10, due 15 s after construction, ends the
 * wait with onCommandFail(10). Whichever message comes first decides the outcome, later ones are
 * dropped, and subclasses override the two empty callbacks to react.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ECStartPlaySirenCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse
{
	private int mHandle;
	private ECStartPlaySirenParam mParam;
	private CommandHandler mCommandHandler;

	public ECStartPlaySirenCommand(int handle, ECStartPlaySirenParam param)
	{
		mHandle = handle;
		mParam = param;

		// Created here so the timeout counts from construction; the Handler binds to the
		// constructing thread, which needs a Looper.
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
			cmd.put("cmdId", 529);
			cmd.put("sirenId", mParam.getSirenType());
			cmd.put("repeatTimes", mParam.getRepeatTimes());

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
		// -2 marks a send failure; errCode and cmdErrCode are not passed on, and obj stays null.
		msg.what = -2;
		mCommandHandler.sendMessage(msg);
	}

	protected void onCommandSuccess(ECStartPlaySirenCommand command, ECStartPlaySirenParam param)
	{
		
	}

	protected void onCommandFail(int result)
	{
	
	}

	private static class CommandHandler extends Handler
	{
		private ECStartPlaySirenCommand mContext;
		private boolean mFinished;

		public CommandHandler(ECStartPlaySirenCommand context)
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
			int result = msg.what;

			
			if (result == 0)
			{
				mContext.onCommandSuccess(mContext, (ECStartPlaySirenParam) msg.obj);
			}
			else
			{
				mContext.onCommandFail(result);
			}
			if (result != 10)
			{
				this.removeMessages(10);
			}
		}
	}
}
