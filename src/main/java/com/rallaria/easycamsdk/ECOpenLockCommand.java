package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends cmdId 524 with the param's lock value. No timeout is armed here; ECCommandTask reports 10
 * after 20 s without a reply.
 */
public class ECOpenLockCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse
{
	public ECOpenLockCommand(int session_handle, ECOpenLockParam para)
	{
		mHandle = session_handle;
		mParam = para;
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
		JSONObject json = new JSONObject();
		
		try {
			json.put("cmdId", 524);
			// The lock value is read when getMessage runs, not in the constructor.
			json.put("lock", mParam.getLock());
		} catch (JSONException e) {
			Log.e("LinkBell", "Create json fail:" + e.getMessage());
		}
		
		return json.toString();
	}

	@Override
	public void onCommandResult(ECCommandTask task, int handle, int errCode, String content)
	{
		if(handle != mHandle) {
			Log.e("LinkBell", "Session handle not match");
			return;
		}

        // The reply body is ignored. errCode 0 alone means success, and the same param object is
        // passed back.
        Message msg = new Message();
		msg.what = errCode;
		msg.obj = mParam;
		mCommandHandler.sendMessage(msg);
	}

	@Override
	public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode)
	{
		// -2 signals a send failure, regardless of the errCode.
		Message msg = new Message();
		msg.what = -2;
		mCommandHandler.sendMessage(msg);
	}
	
	protected void onCommandSuccess(ECOpenLockCommand command, ECOpenLockParam param) {}
	protected void onCommandFail(int error) { }
	
    /**
     * Command handler use to process command result message in specified thread.
     * */
    private static class CommandHandler extends Handler
    {
    	
        public CommandHandler(ECOpenLockCommand context)
        {
            mContext = context;
        }
        
    	@Override
        public void handleMessage(Message msg)
        {
    		if(msg.what == 0) {
    			mContext.onCommandSuccess(mContext, (ECOpenLockParam)msg.obj);
    		}else {
    			mContext.onCommandFail(msg.what);
    		}
        }
    	
    	private ECOpenLockCommand mContext;
    }

    private ECOpenLockParam mParam;
    private int mHandle;
    private CommandHandler mCommandHandler;
}
