/*
 * Asks a station to start playback of one recorded event and gathers the stream's properties into
 * the param for the success hook. These are frame size, total frames and time, the playback result
 * and session-number support. The constructor arms a 15-second timeout message. getMessage sends
 * the event's time, record id and mac, and the reply or a send failure posts a code to the
 * handler. The handler reports only the first outcome it sees.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ESStationPlayEventRecordCommand implements ECCommandTask.ECCommandResponse, ECCommander.ECCommand {
  private int mHandle;
    private CommandHandler commandHandler;
    /**
     * Carries the event to play in the request and receives the stream details parsed from the
     * reply.
     */
    private ECStartPlayEventRecordParam mParam;

    public ESStationPlayEventRecordCommand(int handle, ECStartPlayEventRecordParam param){
        this.mHandle = handle;
        this.mParam = param;

        commandHandler = new ESStationPlayEventRecordCommand.CommandHandler(this);
        // The delayed what-10 message is the timeout. The handler runs its callbacks on the
        // constructing thread's Looper.
        commandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask ecCommandTask, int handle,int errCode, String content)
    {
        if(handle == mHandle){
            // TextUtils.isEmpty also skips parsing for an empty string, and errCode is passed on
            // unchanged.
            if(!TextUtils.isEmpty(content)){
                Log.e("DevTrace", "play station event success: "+content);
                try {
                    JSONObject jsonObject=new JSONObject(content);
                    if(jsonObject.has("videoWidth"))
                        mParam.setVideoWidth(jsonObject.getInt("videoWidth"));
                    if(jsonObject.has("videoHeight"))
                        mParam.setVideoHeight(jsonObject.getInt("videoHeight"));
                    if(jsonObject.has("totalFrame"))
                        mParam.setTotalFrame(jsonObject.getInt("totalFrame"));
                    if(jsonObject.has("totalTime"))
                        mParam.setTotalTime(jsonObject.getInt("totalTime"));
                    // startPbRet is stored in mParam's result, separately from the errCode sent
                    // to the handler.
                    if(jsonObject.has("startPbRet"))
                        mParam.setResult(jsonObject.getInt("startPbRet"));
                    // The reply key is read with this exact spelling. A value of 1 sets support to
                    // true, and any other integer sets it to false.
                    if(jsonObject.has("supportSessioNo"))
                        mParam.setSupportSessionNo(jsonObject.getInt("supportSessioNo") == 1);
                } catch (Exception e) {
                    Log.e("LinkBell", "Parse result fail:" + e.getMessage());
                    // Any exception, including a key holding a non-integer, turns the code into
                    // -1. Fields set before the failing key stay in the param.
                    errCode = -1;
                }
            }
            Message msg = new Message();
            msg.what = errCode;
            msg.obj = mParam;
            commandHandler.sendMessage(msg);
        } else {
            Log.e("LinkBell", "Session handle not match");
        }
    }

    @Override
    public void onCommandSendFail(ECCommandTask ecCommandTask, int errCode,int cmdErrCode)
    {
        Message msg = new Message();
        // Send failures are always reported as -2, whatever errCode and cmdErrCode hold.
        msg.what = -2;
        commandHandler.sendMessage(msg);
    }

    protected void onCommandSuccess(com.rallaria.easycamsdk.ESStationPlayEventRecordCommand command, ECStartPlayEventRecordParam param) {}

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
            // The param's event time and event id go out under the names eventTimeUTC and
            // recordId.
            jsonObject.put("cmdId", 0x1022);
            jsonObject.put("eventTimeUTC", mParam.getEventTime());//发生时间 UTC
            jsonObject.put("recordId", mParam.getEventId());//记录ID
            jsonObject.put("mac", mParam.getmMac());//ipc基站地址
        } catch (JSONException ex) {
            Log.e("LinkBell", "Create json fail:" + ex.getMessage());
        }
        Log.d("LinkBell", "play station event:" + jsonObject.toString());
        return jsonObject.toString();
    }

    private static class CommandHandler extends Handler {

        private com.rallaria.easycamsdk.ESStationPlayEventRecordCommand mContext;
        /**
         * Ensures only the first message yields a callback.
         */
        private boolean mFinished;

        public CommandHandler(com.rallaria.easycamsdk.ESStationPlayEventRecordCommand mContext) {
            this.mContext = mContext;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            if (msg.what == 0) {
                this.removeMessages(10);
                mContext.onCommandSuccess(mContext, (ECStartPlayEventRecordParam) msg.obj);
            } else {
                mContext.onCommandFail(msg.what);
                // The timeout message needs no removal of itself; any other failure cancels the
                // pending timeout.
                if (msg.what != 10) {
                    this.removeMessages(10);
                }
            }
        }
    }
}
