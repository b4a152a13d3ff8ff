package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the device for the left and right PIR status (cmdId 1290) and reports the outcome on the
 * handler's thread. No timeout is armed here; without a result or a send failure, ECCommandTask
 * reports 10 after 20 s.
 */
public class ECGetPIRStatusCommand
    implements ECCommander.ECCommand, ECCommandTask.ECCommandResponse {
  public ECGetPIRStatusCommand(int sessionHandle, ECPIRStatusInfoParam param) {
    this.mHandle = sessionHandle;
    this.mParam = param;
    // The handler binds to the constructing thread's Looper, so construction must happen on a
    // thread that has one.
    this.mCommandHandler = new CommandHandler(this);
  }

  @Override
  public int getHandle() {
    return mHandle;
  }

  @Override
  public String getMessage() {
    JSONObject json = new JSONObject();
    try {
      json.put("cmdId", 1290);

    } catch (JSONException e) {
      Log.e("LinkBell", "Create json fail:" + e.getMessage());
    }

    return json.toString();
  }

  @Override
  public void onCommandResult(ECCommandTask task, int handle, int errCode, String content) {
    // Results for other sessions are dropped without any callback.
    if (handle != mHandle) {
      Log.e("LinkBell", "Session handle not match");
      return;
    }

    if (content != null) {
      try {
        JSONObject result = new JSONObject(content);
        // A missing or non-integer key throws and turns the result into -1, and leftPIR may
        // already be stored by then.
        mParam.setLeftPIRStatus(result.getInt("leftPIR"));
        mParam.setRightPIRStatus(result.getInt("rightPIR"));
      } catch (Exception e) {
        Log.e("LinkBell", "Parse Get PIR status result fail:" + e.getMessage());
        errCode = -1;
      }
    }

    // A null content forwards errCode unchanged and leaves the param untouched. Only what == 0
    // reaches onCommandSuccess.
    Message msg = new Message();
    msg.what = errCode;
    msg.obj = mParam;
    mCommandHandler.sendMessage(msg);
  }

  @Override
  public void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode) {
    Message msg = new Message();
    // -2 marks a send failure; the errCode is not checked here.
    msg.what = -2;
    mCommandHandler.sendMessage(msg);
  }

  protected void onCommandSuccess(ECGetPIRStatusCommand commander, ECPIRStatusInfoParam param) {}

  protected void onCommandFail(int error) {}

  /**
   * Command handler use to process command result message in specified thread.
   */
  private static class CommandHandler extends Handler {

    public CommandHandler(ECGetPIRStatusCommand context) {
      mContext = context;
    }

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 0) {

        mContext.onCommandSuccess(mContext, (ECPIRStatusInfoParam) msg.obj);

      } else {

        mContext.onCommandFail(msg.what);
      }
    }

    private ECGetPIRStatusCommand mContext;
  }

  private ECPIRStatusInfoParam mParam;
  private int mHandle;
  private CommandHandler mCommandHandler;
}
