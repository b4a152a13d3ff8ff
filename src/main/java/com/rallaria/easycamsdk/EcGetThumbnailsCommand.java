/*
 * Requests thumbnails from a device session and reports the outcome once. The constructor arms a
 * 15-second timeout on a Handler. getMessage builds the JSON request. onCommandResult or
 * onCommandSendFail posts a message to that Handler, and the first message handled picks the
 * success or failure hook, cancelling the timeout when a real result wins.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcGetThumbnailsCommand implements  ECCommander.ECCommand, ECCommandTask.ECCommandResponse{

    /**
     * Session handle; a result carrying any other handle is dropped and the timeout keeps running.
     */
    private int mHandler;

    private EsMessageGetThumbnailsParam mParam;

    private final CommandHandler commandHandler;

    public EcGetThumbnailsCommand(int handle,EsMessageGetThumbnailsParam param){
        mParam = param;
        mHandler = handle;
        // Handler() binds to the calling thread's Looper, so the command must be built on a thread
        // that has one.
        commandHandler = new CommandHandler(this);
        // message 10 signals a timeout after 15 seconds
        commandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        if (handle != mHandler){
            Log.e("LinkBell", "Session handle not match");
            return;
        }
        if (content != null){
            Log.e("tanyi","get device thumbnails result"+content);
            try {
                JSONObject jsonObject = new JSONObject(content);
                if (jsonObject.has("cmdRet"))
                    mParam.setCmdRet(jsonObject.getInt("cmdRet"));
            }catch (JSONException e){
                // Malformed JSON turns even a zero transport code into failure -1.
                errCode = -1;
                Log.i("linkBell","get device message exception"+ e.getMessage());
            }
        }
        Message message = new Message();
        // Success is judged by errCode alone; the device's cmdRet reaches the success hook inside
        // mParam.
        message.what = errCode;
        message.obj = mParam;
        commandHandler.sendMessage(message);
    }

    @Override
    public void onCommandSendFail(ECCommandTask ecCommandTask, int errCode, int cmdErrCode) {
        Message message = new Message();
        message.what = -2;
        commandHandler.sendMessage(message);
    }

    @Override
    public int getHandle() {
        return mHandler;
    }

    @Override
    public String getMessage() {
        JSONObject json = new JSONObject();
        try {
            json.put("cmdId", 0x324);
            json.put("thumbnailType", mParam.getThumbnailType());
            // A null list leaves out the thumbnails key; an empty list sends an empty array.
            if (mParam.getmTimeList() !=null){
                JSONArray array = new JSONArray();
                for (String time: mParam.getmTimeList()){
                    array.put(time);
                }
                Log.e("tanyi","GET device Thumbnails: "+ array.toString());
                json.put("thumbnails",array);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Empty hook for subclasses; runs on the Handler's thread with the param whose cmdRet was
     * filled in.
     */
    protected void onCommandSuccess(EcGetThumbnailsCommand command,EsMessageGetThumbnailsParam param){

    }

    /**
     * Receives -2 on send failure, -1 on bad JSON, 10 on timeout, or the task's nonzero code.
     */
    protected void onCommandFail(int errCode){

    }

    private static class CommandHandler extends Handler {
        private EcGetThumbnailsCommand mContext;

        /**
         * Set by the first message, so later ones are ignored, such as a result arriving after the
         * timeout fired.
         */
        private boolean mReported;

        public CommandHandler(EcGetThumbnailsCommand command){
            mContext = command;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mReported){
                return;
            }
            mReported = true;
            int errCode = msg.what;
            switch (errCode){
                case 0:{
                    removeMessages(10);
                    mContext.onCommandSuccess(mContext, (EsMessageGetThumbnailsParam) msg.obj);
                    break;
                }
                default:{
                    mContext.onCommandFail(errCode);
                    break;
                }
            }
            // A result at 3 s, whatever its code, removes the pending timeout. When the timeout
            // itself is handled, there is nothing left to remove.
            if (errCode != 10){
                removeMessages(10);
            }
        }

    }
}
