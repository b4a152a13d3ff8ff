/*
 * Runs one command on ECCommander's worker thread. It registers itself with EasyCamApi for replies
 * under its sequence number, sends the message, then blocks up to 20 seconds until a reply
 * arrives. EasyCamApi calls onCommandResult, which forwards a matching reply to the
 * ECCommandResponse and wakes the waiting thread through this object's monitor; dropCommand does
 * the same with code -4. After the wait the task unregisters and clears its handle, message and
 * response.
 */
package com.rallaria.easycamsdk;

import android.util.Log;

import java.util.concurrent.Callable;

public class ECCommandTask implements Callable<Integer>, EasyCamApi.CommandResultCallback {
    public interface ECCommandResponse {
        void onCommandResult(ECCommandTask task, int handle, int errCode, String content);

        void onCommandSendFail(ECCommandTask task, int errCode, int cmdErrCode);
    }

    private int mHandle;
    private String mMessage;
    private int mReturnValue;
    private EasyCamApi mEasyCamApi;
    private ECCommandResponse mCommandResponse;
    private int mSeq;
    /**
     * Set under the monitor by a reply or a drop; waitResponse loops on it, so a spurious wakeup
     * does not end the wait early.
     */
    private boolean mResponded;

    public ECCommandTask(int handle, String message, ECCommandResponse commandResponse) {
        // this() runs clearParams first, so the assignments below must follow it or they would be
        // reset to -1 and null.
        this();
        mHandle = handle;
        mMessage = message;
        mCommandResponse = commandResponse;
    }

    private ECCommandTask() {
        // Each task takes its own seq from SeqManager, and replies carrying another seq are
        // ignored.
        mSeq = SeqManager.getSeq();
        mEasyCamApi = EasyCamApi.getInstance();
        clearParams();
    }

    public int getCmdSeq() {
        return mSeq;
    }

    @Override
    public Integer call() {
        Log.d("LinkBell", "call command seq:" + mSeq + " start");
        // Registering before sending means a reply that arrives straight after the send still
        // finds this callback.
        if (!mEasyCamApi.addCommandResultCallback(this, mSeq)) {
            Log.e("LinkBell", "addCommandResultCallback fail");
            return -1;
        }

        mReturnValue = mEasyCamApi.sendCommand(mHandle, mMessage, mMessage.length(), mSeq);
        // A negative return skips both the wait and the callback removal; the response receives -1
        // with the API's code as cmdErrCode.
        if (mReturnValue < 0) {
            mCommandResponse.onCommandSendFail(this, -1, mReturnValue);
        } else {
            waitResponse();
            if (!mEasyCamApi.removeCommandResultCallback(this)) {
                Log.e("LinkBell", "removeCommandResultCallback fail");
            }
        }

        Log.d("LinkBell", "call command seq:" + mSeq + " complete");
        clearParams();
        return mReturnValue;
    }

    public void dropCommand(int handle) {
        Log.d("LinkBell", "Drop command seq:" + mSeq);
        mCommandResponse.onCommandResult(this, handle, -4, null);
        synchronized (this) {
            mResponded = true;
            notify();
        }
    }

    @Override
    public void onCommandResult(int handle, int errCode, String content, int seq) {
        // A reply for another task or session returns here without waking the wait.
        if (mHandle != handle || mSeq != seq) {
            return;
        }

        mCommandResponse.onCommandResult(this, handle, errCode, content);
        synchronized (this) {
            mResponded = true;
            notify();
        }
    }

    private void clearParams() {
        mHandle = -1;
        mReturnValue = -1;
        mCommandResponse = null;
        mMessage = null;
    }

    private void waitResponse() {
        if (mReturnValue >= 0) {
            synchronized (this) {
                try {
                    // The wait uses a deadline: if wait(20000) wakes after 5000 ms without a
                    // reply, left becomes 15000, so the total wait stays at 20 s.
                    long deadline = System.currentTimeMillis() + 20000;
                    long left = 20000;
                    while (!mResponded && left > 0) {
                        this.wait(left);
                        left = deadline - System.currentTimeMillis();
                    }
                    // No reply in time: the response gets 10, the code the commands' own timers
                    // report, so a command without a timer still ends.
                    if (!mResponded) {
                        mCommandResponse.onCommandResult(this, mHandle, 10, null);
                    }
                } catch (InterruptedException e) {
                    Log.e("LinkBell", "send command ok, but timeout 60 seconds");
                }
            }
        }
    }
}
