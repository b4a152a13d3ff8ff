/*
 * Hands out increasing sequence numbers, starting at 1, from shared static state.
 */
package com.rallaria.easycamsdk;

public class SeqManager {
    private static int mSeq = 0;

    public static int getSeq(){
        mSeq++;
        return mSeq;
    }
}
