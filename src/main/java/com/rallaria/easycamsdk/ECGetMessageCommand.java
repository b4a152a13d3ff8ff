/*
 * Requests a page of device event messages with command id 801 and fills ESGetMessageParam from
 * the reply. getMessage adds start time, end time, page size and page number only when each is not
 * -1. onCommandResult reads the optional cmdRet and msgList, builds one MsgListBean per unique
 * timestamp with a date string, and posts the outcome to CommandHandler. The handler, with the 15
 * s timeout posted in the constructor, lets only the first message through and calls
 * onCommandSuccess for 0 or onCommandFail with the code.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECGetMessageCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
    private int mHandle;
    private ESGetMessageParam mParam;
    private final CommandHandler commandHandler;

    protected void onCommandSuccess(ECGetMessageCommand command, ESGetMessageParam param) {}
    protected void onCommandFail(int reason) {}

    public ECGetMessageCommand(int handle, ESGetMessageParam param) {
        mHandle = handle;
        mParam = param;

        commandHandler = new CommandHandler(this);
        // message 10 signals a timeout after 15 s
        commandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
        // A mismatched handle posts nothing, so the 15 s timeout ends the command instead.
        if (handle != mHandle) {
            Log.e("LinkBell", "Session handle not match");
            return;
        }

        int result = errCode;
        if (content != null){
            Log.e("DevTrace" , "get device message list "+content);
            try {
                JSONObject jObject = new JSONObject(content);
                // Both keys are optional; a reply lacking "msgList" leaves the param's previous
                // list in place.
                if(jObject.has("cmdRet")){
                mParam.setCmdRet(jObject.getInt("cmdRet"));}
               if(jObject.has("msgList")){
                JSONArray remoteServerArr = jObject.getJSONArray("msgList");
                int count = remoteServerArr.length();
                // An empty array sets the list to null rather than to an empty list, so callers
                // must check for null.
                if (count > 0){
                List<ESGetMessageParam.MsgListBean> dataList = new ArrayList<>();
                // SimpleDateFormat.format accepts the Long and treats it as milliseconds since the
                // epoch, formatted in the phone's default time zone.
                SimpleDateFormat mdformat = new SimpleDateFormat("yyyy/MM/dd");

                for (int i = 0; i < remoteServerArr.length(); i++) {
                    ESGetMessageParam.MsgListBean appServerItem = new ESGetMessageParam.MsgListBean();
                    JSONObject jsonRemoteServer = remoteServerArr.getJSONObject(i);

                    appServerItem.setMsgId(jsonRemoteServer.getInt("id"));
                    appServerItem.setMsgTime(jsonRemoteServer.getLong("t"));
                    appServerItem.setRecordId(jsonRemoteServer.getLong("record"));
                    appServerItem.setMsgDate(mdformat.format(jsonRemoteServer.getLong("t")));
                    // skip messages whose time is already in the list
                    if (dataList.size()>0){
                        // For example, items with t 1000, 2000 and 1000 give a list of two,
                        // keeping the first item with t 1000; each check scans the whole list, so
                        // the cost grows with the square of the count.
                        boolean f=false;
                        for (ESGetMessageParam.MsgListBean bean : dataList){
                            if (bean.getMsgTime()==appServerItem.getMsgTime()){
                                f=true;
                            }
                        }
                        if (!f){
                            dataList.add(appServerItem);
                        }
                    }else {
                        dataList.add(appServerItem);
                    }
                }
                Log.e("DevTrace","添加了"+dataList.size()+"数据");
                mParam.setMsgList(dataList);
            }else {
                Log.e("DevTrace", "nothing more data");
                mParam.setMsgList(null);
            }
               }
            } catch (JSONException e) {
                // Only JSONException is caught here; it covers a missing key or a non-numeric
                // value, and cmdRet may already have been written when it is thrown.
                result = -1;
                e.printStackTrace();
            }

        }

        Message msg = new Message();
        msg.what = result;
        msg.obj = mParam;
        commandHandler.sendMessage(msg);
    }

    @Override
    public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
        Message msg = new Message();
        msg.what = -2;
        commandHandler.sendMessage(msg);
    }


    @Override
    public int getHandle() {
        return this.mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId", 801);
            // -1 marks a field as unset; 0 or any other value is sent.
            if (mParam.getStartTime() != -1){
            jsonObject.put("startTime", mParam.getStartTime());}
            if (mParam.getEndTime() != -1){
            jsonObject.put("endTime", mParam.getEndTime());}
            if (mParam.getPageSize() != -1){
            jsonObject.put("pageSize", mParam.getPageSize());}
            if (mParam.getPageNum() != -1) {
                jsonObject.put("pageNum", mParam.getPageNum());
            }
        } catch (JSONException e) {
            Log.e("LinkBell", "Create json fail:" + e.getMessage());
        }
        Log.d("LinkBell", "get device message list:" + jsonObject.toString());
        return jsonObject.toString();
    }

    private static class CommandHandler extends Handler {

        private ECGetMessageCommand mContext;
        private boolean mFinished;
        public CommandHandler(ECGetMessageCommand context){
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            int what = msg.what;
            if (what == 0){
                // On success the timeout is removed before the callback; on failure it is removed
                // after the callback, and only when the failure is not the timeout itself.
                removeMessages(10);
                mContext.onCommandSuccess(mContext, (ESGetMessageParam) msg.obj);
            }else{
                mContext.onCommandFail(what);
                if (what != 10) {
                    removeMessages(10);
                }
            }
        }
    }
}
