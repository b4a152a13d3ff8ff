package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the device's remote log list (cmdId 1283). No timeout is armed here; without a result or
 * a send failure, ECCommandTask reports 10 after 20 s.
 */
public class ECGetRemoteLogListCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse
{
	public ECGetRemoteLogListCommand(int session_handle, ECRemoteLogListParam param)
	{
		mHandle = session_handle;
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
		JSONObject json = new JSONObject();
		
		try {
			json.put("cmdId", 1283);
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
		
		if(content != null) {
			try {
				
				JSONObject result = new JSONObject(content);
				// Both getLogListRet and logList are required; either one missing turns the result
				// into -1, possibly after setResult has run.
				mParam.setResult(result.getInt("getLogListRet"));
				JSONArray array = result.getJSONArray("logList");
				
				// Entries are appended in array order after whatever the param already holds.
				for(int i=0;i<array.length();++i) {
					mParam.addLogToList(array.get(i).toString());
				}
				
			} catch (Exception e) {
				Log.e("LinkBell", "Parse get remote log list result fail:" + e.getMessage());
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
		mCommandHandler.sendMessage(msg);
	}
	
	protected void onCommandSuccess(ECGetRemoteLogListCommand command, ECRemoteLogListParam param) {}
	protected void onCommandFail(int error) { }
	
    /**
     * Command handler use to process command result message in specified thread.
     * */
    private static class CommandHandler extends Handler
    {
    	
        public CommandHandler(ECGetRemoteLogListCommand context)
        {
            mContext = context;
        }
        
    	@Override
        public void handleMessage(Message msg)
        {
    		// 0 is the only success code. -1 means the reply failed to parse, -2 means a send
    		// failure, and any other value is the errCode passed to onCommandResult.
    		if(msg.what == 0) {
    			mContext.onCommandSuccess(mContext, (ECRemoteLogListParam)msg.obj);
    		}else {
    			mContext.onCommandFail(msg.what);
    		}
        }
    	
    	private ECGetRemoteLogListCommand mContext;
    }

    private ECRemoteLogListParam mParam;
    private int mHandle;
    private CommandHandler mCommandHandler;
}
