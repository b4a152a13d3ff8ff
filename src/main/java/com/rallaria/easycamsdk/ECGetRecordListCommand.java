/*
 * Requests one day's record list with cmdId 769 and fills the caller's ECRecordListParam from the
 * reply. The reply, a send failure and the delayed timeout each become a Message for
 * CommandHandler, and whichever it handles first decides the single onCommandSuccess or
 * onCommandFail call on the handler's thread. The handler uses the no-argument Handler
 * constructor, so it binds to the Looper of the thread that creates the command.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECGetRecordListCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse
{
	public ECGetRecordListCommand(int session_handle, ECRecordListParam param)
	{
		mHandle = session_handle;
		mParam = param;
		// The handler must exist before the timeout is posted to it, and the 15 s count from
		// construction.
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
			json.put("cmdId", 769);
			json.put("year", mParam.getYear());
			json.put("month", mParam.getMonth());
			json.put("day", mParam.getDay());
			// A page of -1 leaves the key out, so the request then carries only cmdId, year, month
			// and day.
			if(mParam.getPage()!=-1)
				json.put("page", mParam.getPage());
			Log.e("devlog","ECGetRecordListCommand getMessage"+json.toString());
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
				// getRecordListRet is required, while recordTotalNums and recordList are read only
				// when present.
				mParam.setResult(result.getInt("getRecordListRet"));
				if(result.has("recordTotalNums"))
					mParam.setTotalNum(result.getInt("recordTotalNums"));
				if(result.has("recordList")) {
					JSONArray array = result.getJSONArray("recordList");
					// Old entries are cleared only when a new recordList arrives, and each element
					// is stored as its JSON text.
					mParam.clearRecordList();
					
					for(int i=0;i<array.length();++i) {
						mParam.addRecordToList(array.get(i).toString());
					}
				}
				
			} catch (Exception e) {
				Log.e("LinkBell", "Parse get dev info result fail:" + e.getMessage());
				// Any parse error turns into -1, but values set before the failing key stay in the
				// param.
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
		// Both incoming error codes are dropped, and no param is attached.
		msg.what = -2;
		mCommandHandler.sendMessage(msg);
	}
	
	protected void onCommandSuccess(ECGetRecordListCommand command, ECRecordListParam param) {}
	protected void onCommandFail(int error) { }
	
    /**
     * Command handler use to process command result message in specified thread.
     * */
    private static class CommandHandler extends Handler
    {
    	
        public CommandHandler(ECGetRecordListCommand context)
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
    			mContext.onCommandSuccess(mContext, (ECRecordListParam)msg.obj);
    		}else {
    			mContext.onCommandFail(msg.what);
    		}
    		
    		// Any non-timeout message cancels the pending 15 s timeout. Any message arriving after
    		// the first one is ignored.
    		if(msg.what != 10)
    			this.removeMessages(10);
        }
    	
    	private ECGetRecordListCommand mContext;
    	/**
    	 * Only read and written by handleMessage on the handler's thread.
    	 */
    	private boolean mFinished;
    }

    private ECRecordListParam mParam;
    private int mHandle;
    private CommandHandler mCommandHandler;
}
