/*
 * STAND-IN. Robolectric shadow for com.rallaria.easycamsdk.AACDecoder, whose methods are natives
 * in libfaac (the faac AAC encoder), which cannot be loaded under the Robolectric host. The shadow
 * skips the library load and does the encoding in Java with AacLcEncoder: real AAC-LC frames in
 * ADTS, as faac's default output, that EasyRecord muxes into the MP4 and any AAC decoder plays.
 */
package com.rallaria.stubs.shadows;

import android.util.Log;

import com.rallaria.easycamsdk.AACDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Shadow of the libfaac wrapper (see the header). {@code init} returns the PCM byte count of one
 * frame (1024 samples per channel, 16-bit: 2048 for the 16 kHz mono the callers use);
 * {@code encode} turns that much PCM into one ADTS AAC frame and returns its length.
 */
@Implements(AACDecoder.class)
public class ShadowAACDecoder {
    private AacLcEncoder mEncoder;

    /** Replaces the static block, which would load libfaac. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * @return PCM bytes that each {@code encode} call consumes, or -1 for a sample rate AAC has no
     *     tables for or a channel count other than 1 or 2
     */
    @Implementation
    protected synchronized int init(int sampleRate, int nChannels) {
        try {
            mEncoder = new AacLcEncoder(sampleRate, nChannels);
        } catch (IllegalArgumentException e) {
            Log.e("LinkBell", "AACDecoder init: unsupported " + e.getMessage());
            mEncoder = null;
            return -1;
        }
        return mEncoder.frameBytes();
    }

    /**
     * Encodes {@code pcmLen} bytes of 16-bit little-endian PCM (one frame as init reported; less
     * is padded with silence, more is cut) into {@code aac}.
     *
     * @return the AAC frame length in bytes, or 0 before init, after deinit, or when {@code aac}
     *     is too small
     */
    @Implementation
    protected synchronized int encode(byte[] pcm, int pcmLen, byte[] aac) {
        if (mEncoder == null || pcm == null || aac == null || pcmLen <= 0) {
            return 0;
        }
        return mEncoder.encode(pcm, Math.min(pcmLen, mEncoder.frameBytes()), aac);
    }

    /** Releases the encoder; returns 0. */
    @Implementation
    protected synchronized int deinit() {
        mEncoder = null;
        return 0;
    }
}
