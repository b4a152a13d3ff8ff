/*
 * Buffers audio frames between a producing and a consuming thread in a bounded blocking queue; a
 * subclass handles each frame in onTake.
 */
package com.rallaria.linkbell.sdk.util;

import android.util.SparseArray;

import java.util.concurrent.ArrayBlockingQueue;

public abstract class ECAudioFrameQueue {

    private ArrayBlockingQueue<SparseArray<Object>> mQueue;

    public ECAudioFrameQueue(int capacity) {
        mQueue = new ArrayBlockingQueue<>(capacity);
    }

    public int size() {
        return mQueue.size();
    }

    public void clear() {
    	mQueue.clear();
    }

    /**
     * Blocks until a frame arrives, then unpacks keys 0 to 4 in the order add stored them.
     */
    public boolean take() throws InterruptedException {
        SparseArray<Object> frame = mQueue.take();
    	return onTake((byte[]) frame.get(0), (int) frame.get(1),
                (int) frame.get(2), (long) frame.get(3), (int) frame.get(4));
    }

    /**
     * Copies the first len bytes so the caller may reuse data; a full queue makes add throw
     * IllegalStateException.
     */
    public boolean add(byte[] data, int len, int codeID, long time, int flag) {
        SparseArray<Object> frame = new SparseArray<>();
        byte[] dataBuf = new byte[len];
        System.arraycopy(data, 0, dataBuf, 0, len);
        frame.put(0, dataBuf);
        frame.put(1, len);
        frame.put(2, codeID);
        frame.put(3, time);
        frame.put(4, flag);
        return mQueue.add(frame);
    }

    protected abstract boolean onTake(byte[] data, int len, int codeID, long time, int flag);
}
