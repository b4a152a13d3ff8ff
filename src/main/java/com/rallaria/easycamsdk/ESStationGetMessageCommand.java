/*
 * Builds the station message-list request and turns the reply into a list of message records for a
 * subclass callback. The constructor arms a 15-second timeout message (what 10) on a handler.
 * getMessage supplies the outgoing JSON, and the transport then calls onCommandResult or
 * onCommandSendFail, which post a result code together with the shared param to that handler. The
 * handler reports at most one outcome: whichever of the reply, the send failure or the timeout it
 * handles first wins, and it drops any later messages.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取到基站的消息列表命令
 * @ClassName ESStationGetMessageCommand
 */


public class ESStationGetMessageCommand implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {

    /**
     * Session handle that each incoming reply is checked against, so replies belonging to another
     * session are only logged and never reach the handler.
     */
    private int mHandle;
    private CommandHandler commandHandler;
    /**
     * One object carries the request filters going out and the parsed results coming back, so the
     * success hook receives the same instance the caller passed in.
     */
    private ESGetMessageParam mParam;

    public ESStationGetMessageCommand(int handle, ESGetMessageParam param) {
        this.mHandle = handle;
        this.mParam = param;
        commandHandler = new CommandHandler(this);
        // The handler is built with Handler's default constructor, which binds it to the Looper of
        // the constructing thread, so the command must be created on a thread that has one, and
        // all callbacks run there. The delayed what-10 message acts as the timeout.
        commandHandler.sendEmptyMessageDelayed(10, 15000L);
    }

    @Override
    public void onCommandResult(ECCommandTask ecCommandTask, int handle, int errCode, String content) {
        if (handle == mHandle) {
            // A null content skips parsing and passes errCode on unchanged, leaving mParam
            // untouched.
            if (null != content) {
                Log.e("DevTrace","get station messages"+ content);
                try {
                    JSONObject jsonObject=new JSONObject(content);
                    if (jsonObject.has("cmdRet"))
                        mParam.setCmdRet(jsonObject.getInt("cmdRet"));
                    if(jsonObject.has("msgList")){
                        JSONArray array=jsonObject.getJSONArray("msgList");
                        if(array.length()>0){
                            ArrayList<ESGetMessageParam.MsgListBean> list=new ArrayList<>();
                            // SimpleDateFormat.format reads the long t as epoch milliseconds and
                            // renders it as a day string in the default time zone.
                            SimpleDateFormat formater = new SimpleDateFormat("yyyy/MM/dd");
                            for(int i=0;i<array.length();i++){
                                ESGetMessageParam.MsgListBean bean=new ESGetMessageParam.MsgListBean();
                                JSONObject object=array.getJSONObject(i);
                                // Every entry needs mac, id, t and record. If one is missing, the
                                // parse throws and the whole reply becomes errCode -1.
                                bean.setDevMac(object.getString("mac"));
                                bean.setMsgId(object.getInt("id"));
                                bean.setMsgTime(object.getLong("t"));
                                bean.setRecordId(object.getLong("record"));
                                bean.setMsgDate(formater.format(object.getLong("t")));
                                // Entries are deduplicated by msgTime, and the first entry with a
                                // given t is kept. For example, t values 100, 200, 100 give a list
                                // of two, and the second 100 is dropped. Each new entry is checked
                                // against the whole list, so the work grows quadratically with the
                                // array size.
                                if(list.size()>0){//去重
                                    boolean isContain=false;
                                    for(ESGetMessageParam.MsgListBean listBean:list){
                                        if(listBean.getMsgTime()==bean.getMsgTime()){
                                            isContain=true;
                                        }
                                    }
                                    if(!isContain){
                                        list.add(bean);
                                    }
                                }else{
                                    list.add(bean);
                                }
                            }
                            Log.e("DevTrace","添加了"+list.size()+"数据");
                            mParam.setMsgList(list);
                        }else{
                            Log.e("DevTrace","nothing more data");
                            // An empty msgList array clears the param's list to null. A reply with
                            // no msgList key leaves whatever list the param already held.
                            mParam.setMsgList(null);
                        }
                    }
                } catch (JSONException e) {
                    errCode = -1;
                    e.printStackTrace();
                }
            }
            // A code of 0 leads to onCommandSuccess. Any other value, including -1 from a parse
            // failure, reaches onCommandFail.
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
        // Send failures post -2 with no param and do not check the errCode.
        Message msg = new Message();
        msg.what = -2;
        commandHandler.sendMessage(msg);
    }

    /**
     * Empty hooks meant to be overridden. Both run on the handler's thread, and for each command
     * only one of them is called, once.
     */
    protected void onCommandFail(int errorCode) {/* 重写该函数，实现自己的事物 */ }

    protected void onCommandSuccess(ESStationGetMessageCommand command, ESGetMessageParam param) {/* 重写该函数，实现自己的事物 */ }

    @Override
    public int getHandle() {
        return mHandle;
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmdId",0x1031);
            // Null or -1 filters are left out of the request, so -1 means "not set" for the times
            // and paging. For example, pageSize 20 with pageNum -1 sends only cmdId and pageSize,
            // plus devMac if a mac is set.
            if(mParam.getMac()!=null)
                jsonObject.put("devMac", mParam.getMac());
            if(mParam.getStartTime()!=-1)
                jsonObject.put("startTime", mParam.getStartTime());
            if(mParam.getEndTime()!=-1)
                jsonObject.put("endTime",mParam.getEndTime());
            if(mParam.getPageSize()!=-1)
                jsonObject.put("pageSize",mParam.getPageSize());
            if(mParam.getPageNum()!=-1)
                jsonObject.put("pageNum",mParam.getPageNum());
        } catch (JSONException ex) {
            Log.e("LinkBell", "Create json fail:"+ex.getMessage());
        }
        Log.d("LinkBell", "get station message list:" + jsonObject.toString());
        return jsonObject.toString();
    }

    private static class CommandHandler extends Handler {

        private ESStationGetMessageCommand mContext;
        /**
         * Set by the first message handled, so every later reply, failure or timeout is ignored.
         */
        private boolean mFinished;

        public CommandHandler(ESStationGetMessageCommand mContext) {
            this.mContext = mContext;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            if (msg.what == 0)
            {
                this.removeMessages(10);
                mContext.onCommandSuccess(mContext,(ESGetMessageParam) msg.obj);
            } else{
                mContext.onCommandFail(msg.what);
                // The timeout message needs no removal of itself; any other code cancels the
                // pending timeout. A reply whose errCode is 10 is reported with the same code as
                // the timeout and leaves the queued timeout in place, which mFinished then
                // ignores.
                if(msg.what != 10)
                {
                    this.removeMessages(10);
                }
            }
        }
    }
}
