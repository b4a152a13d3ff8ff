/*
 * Asks a station for the thumbnails of a set of times and reports the device's cmdRet through
 * subclass hooks. The constructor arms a 15-second timeout message, getMessage builds the request
 * from the param, and a reply or send failure posts a code and the param to the handler. The
 * handler fires a single callback for whichever of these messages arrives first.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件描述： 获取基站缩略图命令
 *
 * @ClassName ESStationGetThumbnailsCommand
 */
public class ESStationGetThumbnailsCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {


    private int mHandle;
    private CommandHandler commandHandler;
    /**
     * Holds the request inputs (mac, thumbnail type, time list) and receives cmdRet from the
     * reply. It is handed back unchanged by identity to the success hook.
     */
    private EsMessageGetThumbnailsParam mParam;
    public ESStationGetThumbnailsCommand(int handle, EsMessageGetThumbnailsParam mParam) {
        this.mHandle = handle;
        this.mParam = mParam;
        commandHandler = new CommandHandler(this);
        // The 15000 ms what-10 message is the timeout. The handler binds to the constructing
        // thread's Looper.
        commandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask ecCommandTask, int handle, int errCode, String content) {
        if (handle == mHandle) {
            // Only cmdRet is read. A null content passes errCode on unchanged.
            if (null != content) {
                Log.e("DevTrace","get station thumbnails result"+ content);
                try {
                    JSONObject jsonObject=new JSONObject(content);
                    if (jsonObject.has("cmdRet"))
                        mParam.setCmdRet(jsonObject.getInt("cmdRet"));
                } catch (JSONException e) {
                    // A malformed reply is reported as -1 even when the transport passed 0.
                    errCode = -1;
                    Log.i("linkBell","get delete station message exception"+e.getMessage());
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
    public void onCommandSendFail(ECCommandTask ecCommandTask, int errCode, int cmdErrCode) {
        Message msg = new Message();
        // -2 marks a send failure, as distinct from -1 for a parse failure and 10 for the timeout.
        msg.what = -2;
        commandHandler.sendMessage(msg);
    }

    /**
     * 重写该函数，实现自己的事物
     */
    protected void onCommandSuccess(ESStationGetThumbnailsCommand command, EsMessageGetThumbnailsParam param) {

    }

    /**
     * 重写该函数，实现自己的事物
     */
    protected void onCommandFail(int errorCode) {

    }


    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId",0x1034);
            jsonObject.put("devMac",mParam.getmMac());
            jsonObject.put("thumbnailType",mParam.getThumbnailType());
            // The thumbnails array is added only when the time list is non-null, and its strings
            // keep the list order. An empty list sends an empty array.
            if(mParam.getmTimeList()!=null){
                JSONArray array=new JSONArray();
                for(String s:mParam.getmTimeList()){
                    array.put(s);
                }
                Log.e("DevTrace","GET Station Thumbnails: "+array.toString());
                jsonObject.put("thumbnails", array );
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonObject.toString();
    }

    private static class CommandHandler extends Handler
    {
        private ESStationGetThumbnailsCommand mContext;
        /**
         * First-wins flag: once one message has been handled, all others are dropped.
         */
        private boolean mFinished;
        public CommandHandler(ESStationGetThumbnailsCommand context)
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
            if(msg.what == 0)
            {
                this.removeMessages(10);
                mContext.onCommandSuccess(mContext,(EsMessageGetThumbnailsParam) msg.obj);
            }
            else
            {
                mContext.onCommandFail(msg.what);
                // The timeout message needs no removal of itself; every other failure code cancels
                // the still-pending timeout.
                if(msg.what != 10)
                {
                    this.removeMessages(10);
                }
            }
        }
    }

}
