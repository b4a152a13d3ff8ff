/*
 * STAND-IN. Robolectric shadow for com.rallaria.linkbell.sdk.decoder.AudioDecoder, whose methods
 * are natives in libaudiodecoder, which cannot be loaded under the Robolectric host. The shadow
 * skips the library load and decodes in Java. The native library's exact ADPCM framing is not
 * known; this decodes plain IMA/DVI ADPCM (4-bit codes, low nibble first, no block headers).
 */
package com.rallaria.stubs.shadows;

import com.rallaria.linkbell.sdk.decoder.AudioDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Shadow of the ADPCM decoder (see the header). The decoder state (predicted sample and step
 * index) carries over from one call to the next, as for a continuous stream.
 */
@Implements(AudioDecoder.class)
public class ShadowAudioDecoder {
    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279,
            307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411,
            1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
            20350, 22385, 24623, 27086, 29794, 32767};

    private int mPredicted;
    private int mIndex;

    /** Replaces the static block, which would load libaudiodecoder. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Resets the decoder state. */
    @Implementation
    protected void nativeInit() {
        mPredicted = 0;
        mIndex = 0;
    }

    /**
     * Decodes the ADPCM bytes between {@code in}'s position and limit into 16-bit little-endian
     * PCM at {@code out}'s position (two samples per input byte). Both positions advance; input
     * that does not fit the room left in {@code out} stays unread.
     *
     * @return the number of PCM bytes written
     */
    @Implementation
    protected synchronized long adpcmDecode(ByteBuffer in, ByteBuffer out) {
        if (in == null || out == null) {
            return 0;
        }
        long written = 0;
        while (in.hasRemaining() && out.remaining() >= 4) {
            int b = in.get() & 0xFF;
            putSample(out, decode(b & 0x0F));
            putSample(out, decode(b >> 4));
            written += 4;
        }
        return written;
    }

    private int decode(int code) {
        int step = STEP_TABLE[mIndex];
        int diff = step >> 3;
        if ((code & 4) != 0) {
            diff += step;
        }
        if ((code & 2) != 0) {
            diff += step >> 1;
        }
        if ((code & 1) != 0) {
            diff += step >> 2;
        }
        mPredicted += (code & 8) != 0 ? -diff : diff;
        mPredicted = Math.max(-32768, Math.min(32767, mPredicted));
        mIndex = Math.max(0, Math.min(88, mIndex + INDEX_TABLE[code]));
        return mPredicted;
    }

    private static void putSample(ByteBuffer out, int sample) {
        out.put((byte) sample);
        out.put((byte) (sample >> 8));
    }
}
