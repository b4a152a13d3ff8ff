package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends cmdId 515 with no arguments. The param is handed to the callback unchanged and is never
 * read or written here.
 */
public class ECMirrorVideoCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse
{
	public ECMirrorVideoCommand(int session_handle, ECVideoMirrorFlipParam param)
	{
		mHandle = session_handle;
		mParam = param;
		mCommandHandler = new CommandHandler(this);
		
		// reports a timeout (what = 10) if no result arrives within 15 s
		mCommandHandler.sendEmptyMessageDelayed(10, 15000L);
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
			json.put("cmdId", 515);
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

        // The response body is ignored; success depends only on errCode being 0.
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
	
	protected void onCommandSuccess(ECMirrorVideoCommand command, ECVideoMirrorFlipParam param) {}
	protected void onCommandFail(int error) { }
	
    /**
     * Command handler use to process command result message in specified thread.
     * */
    private static class CommandHandler extends Handler
    {
    	
        public CommandHandler(ECMirrorVideoCommand context)
        {
            mContext = context;
        }
        
    	@Override
        public void handleMessage(Message msg)
        {
    		if(mFinished)
    			return;
    		mFinished = true;
    		
    		if(msg.what == 0) {
    			mContext.onCommandSuccess(mContext, (ECVideoMirrorFlipParam)msg.obj);
    		}else {
    			mContext.onCommandFail(msg.what);
    		}
    		
    		// Non-timeout messages cancel the pending 15 s timeout. Any message arriving after the
    		// first one is ignored.
    		if(msg.what != 10)
    			this.removeMessages(10);
        }
    	
    	private ECMirrorVideoCommand mContext;
    	private boolean mFinished;
    }

    private ECVideoMirrorFlipParam mParam;
    private int mHandle;
    private CommandHandler mCommandHandler;
}
