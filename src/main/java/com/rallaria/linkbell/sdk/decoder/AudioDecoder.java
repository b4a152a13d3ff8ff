/*
 * Native ADPCM decoding: the class loads the audiodecoder library once, and each instance runs
 * native setup in its constructor before decoding.
 */
package com.rallaria.linkbell.sdk.decoder;

import java.nio.ByteBuffer;

public class AudioDecoder {
    static {
        System.loadLibrary("audiodecoder");
    }

    public AudioDecoder() {
        nativeInit();
    }

    private native void nativeInit();

    public native long adpcmDecode(ByteBuffer in, ByteBuffer out);
}
