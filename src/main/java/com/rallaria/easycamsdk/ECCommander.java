/*
 * Queues commands onto one background thread, so they run one at a time in submission order. Each
 * command blocks that thread until a reply, a drop or the 20-second timeout. send wraps a command
 * in an ECCommandTask. dropAllCommand stops the executor and discards the singleton, so the next
 * getInstance builds a fresh one.
 */
package com.rallaria.easycamsdk;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ECCommander {
    private static ECCommander mECCommander;
    private ExecutorService mExecutorService;

    public interface ECCommand {
        /*
         * return the device handle to send the command
		 */
        int getHandle();

        /*
         * return the message to send
		 */
        String getMessage();
    }

    public static ECCommander getInstance() {
        if (mECCommander == null) {
            mECCommander = new ECCommander();
        }

        return mECCommander;
    }

    private ECCommander() {
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    public int send(ECCommand command) {
        if (command == null) {
            throw new NullPointerException("command is null");
        }

        int handle = command.getHandle();
        if (handle < 0) {
            Log.e("LinkBell", "handle is invalid");
            return -1;
        }

        String message = command.getMessage() == null ? "" : command.getMessage();
        // The command must also implement ECCommandTask.ECCommandResponse, or this cast throws
        // ClassCastException.
        ECCommandTask commandTask = new ECCommandTask(handle, message, (ECCommandTask.ECCommandResponse) command);
        try {
            mExecutorService.submit(commandTask);
        } catch (Exception e) {
            Log.e("LinkBell", "Submit task fail:" + e.getMessage());
            return -1;
        }

        // The seq is returned only when submission succeeded.
        return commandTask.getCmdSeq();
    }

    public void dropAllCommand() {
        // shutdownNow interrupts the running task and discards queued ones without notifying their
        // commands.
        mExecutorService.shutdownNow();
        mECCommander = null;
    }
}
