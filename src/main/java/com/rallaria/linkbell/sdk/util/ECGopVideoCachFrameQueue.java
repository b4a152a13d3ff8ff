/*
 * Collects video frames in a bounded queue and hands all pending ones to the subclass in one batch
 * through todrainTo.
 */
package com.rallaria.linkbell.sdk.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

public abstract class ECGopVideoCachFrameQueue {
    private ArrayBlockingQueue<SparseArray<Object>> mQueue;
    private ArrayList<SparseArray<Object>> mCachList;

    public ECGopVideoCachFrameQueue(int capacity) {
        mQueue = new ArrayBlockingQueue<>(capacity);
        mCachList = new ArrayList<>();
    }

    public int size() {
        return mQueue.size();
    }

    public void clear() {
        mQueue.clear();
    }

    /**
     * The list is reused and cleared on the next call, so onDrainTo must not keep it.
     */
    public void todrainTo() {
        mCachList.clear();
        mQueue.drainTo(mCachList);
        onDrainTo(mCachList);
    }

    /**
     * Copies len bytes; add throws IllegalStateException once capacity is reached.
     */
    public boolean add(byte[] data, int len, long time) {
        SparseArray<Object> frame = new SparseArray<>();
        byte[] dataBuf = new byte[len];
        System.arraycopy(data, 0, dataBuf, 0, len);
        frame.put(0, dataBuf);
        frame.put(1, len);
        frame.put(2, time);
        return mQueue.add(frame);
    }

    protected abstract void onDrainTo(ArrayList<SparseArray<Object>> elist);
}
