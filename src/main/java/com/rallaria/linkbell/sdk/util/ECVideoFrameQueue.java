/*
 * Passes video frames, with their size, GOP position and IVPRect data, from a producer to a
 * consumer through a bounded blocking queue. Each frame is packed into a SparseArray under keys 0
 * to 11.
 */
package com.rallaria.linkbell.sdk.util;

import android.util.SparseArray;

import com.rallaria.easycamsdk.IVPRect;

import java.util.concurrent.ArrayBlockingQueue;

public abstract class ECVideoFrameQueue {

    private ArrayBlockingQueue<SparseArray<Object>> mQueue;

    public ECVideoFrameQueue(int capacity) {
        mQueue = new ArrayBlockingQueue<>(capacity);
    }

    public int size() {
        return mQueue.size();
    }

    public void clear() {
    	mQueue.clear();
    }

    /**
     * Blocks until a frame is queued; the casts rely on add storing each key with exactly these
     * types, so both methods must change together.
     */
    public boolean take() throws InterruptedException {
        SparseArray<Object> frame = mQueue.take();
    	return onTake((byte[]) frame.get(0), (int) frame.get(1),
                (int) frame.get(2), (long) frame.get(3),
                (int) frame.get(4), (int) frame.get(5),
                (int) frame.get(6), (int) frame.get(7),
                (int) frame.get(8), (int) frame.get(9),
                (int) frame.get(10), (IVPRect[]) frame.get(11));
    }

    public boolean add(byte[] data, int len, int frameType, long timestamp, int width,
                       int height, int nalCount, int gopIndex, int gopSize,
                       int frameIndex, int VPRectCount, IVPRect[] VPRectInfo) {
        SparseArray<Object> frame = new SparseArray<>();
        byte[] dataBuf = new byte[len];
        // The payload is copied, for example len 1000 takes data[0] to data[999], so the caller
        // may reuse its buffer; add throws IllegalStateException when the queue is full.
        System.arraycopy(data, 0, dataBuf, 0, len);
        frame.put(0, dataBuf);
        frame.put(1, len);
        frame.put(2, frameType);
        frame.put(3, timestamp);
        frame.put(4, width);
        frame.put(5, height);
        frame.put(6, nalCount);
        frame.put(7, gopIndex);
        frame.put(8, gopSize);
        frame.put(9, frameIndex);
        frame.put(10, VPRectCount);
        // Only the array is copied, not the IVPRect objects it refers to; with a null array or a
        // VPRectCount of 0, the original reference, possibly null, is stored.
        if(VPRectInfo != null && VPRectCount >0){
            IVPRect[] VPRectDataBuf = new IVPRect[VPRectInfo.length];
            System.arraycopy(VPRectInfo, 0, VPRectDataBuf, 0, VPRectInfo.length);
            frame.put(11, VPRectDataBuf);
        } else {
            frame.put(11, VPRectInfo);
        }

        return mQueue.add(frame);
    }

    protected abstract boolean onTake(byte[] data, int len, int frameType, long timestamp, int width,
                                      int height, int nalCount, int gopIndex, int gopSize,
                                      int frameIndex, int VPRectCount, IVPRect[] VPRectInfo);
}
