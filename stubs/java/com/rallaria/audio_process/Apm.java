/*
 * STAND-IN. This class stands in for the native audio processing module (a JNI wrapper around
 * WebRTC's APM: acoustic echo control for mobile (AECM), noise suppression, high-pass filter and
 * voice activity detection), which is not available outside the device. It keeps the calls and
 * their argument checks, but does no signal processing: the settings have no effect and captured
 * audio passes through unchanged.
 */
package com.rallaria.audio_process;

/**
 * Stand-in for the echo canceller used in two-way talk (see the header).
 * {@link #ProcessCaptureStream} leaves the microphone frame as it is and
 * {@link #ProcessRenderStream} only checks the speaker frame. After {@link #close()} every call
 * throws IllegalStateException.
 */
public class Apm {
    /** Speaker route for AECM; the louder the route, the stronger the echo suppression. */
    public enum AECM_RoutingMode {
        QuietEarpieceOrHeadset,
        Earpiece,
        LoudEarpiece,
        Speakerphone,
        LoudSpeakerphone
    }

    /** Noise suppression strength. */
    public enum NS_Level {
        Low,
        Moderate,
        High,
        VeryHigh
    }

    /** 10 ms at 48 kHz, the largest frame the module takes (the callers use 160, 10 ms at 16 kHz). */
    private static final int MAX_FRAME_SAMPLES = 480;

    private boolean mClosed;

    /**
     * The seven switches of the native module's configuration, in its order; the callers pass
     * (true, true, true, false, true, true, false).
     */
    public Apm(boolean aecExtendFilter, boolean speechIntelligibilityEnhance, boolean delayAgnostic,
               boolean beamforming, boolean nextGenerationAec, boolean experimentalNs,
               boolean experimentalAgc) {
    }

    public void HighPassFilter(boolean enable) {
        checkOpen();
    }

    public void AECClockDriftCompensation(boolean enable) {
        checkOpen();
    }

    public void AECMSetSuppressionLevel(AECM_RoutingMode mode) {
        checkOpen();
        if (mode == null) {
            throw new IllegalArgumentException("routing mode is null");
        }
    }

    public void AECM(boolean enable) {
        checkOpen();
    }

    public void NSSetLevel(NS_Level level) {
        checkOpen();
        if (level == null) {
            throw new IllegalArgumentException("noise suppression level is null");
        }
    }

    public void NS(boolean enable) {
        checkOpen();
    }

    public void VAD(boolean enable) {
        checkOpen();
    }

    /** Delay in ms between a speaker frame being played and its echo reaching the microphone. */
    public void SetStreamDelay(int delayMs) {
        checkOpen();
        if (delayMs < 0) {
            throw new IllegalArgumentException("negative stream delay " + delayMs);
        }
    }

    /**
     * Processes one 10 ms microphone frame in place, from {@code offset} to the end of the
     * array. The stand-in leaves the samples unchanged.
     */
    public void ProcessCaptureStream(short[] frame, int offset) {
        checkFrame(frame, offset);
    }

    /** Feeds one 10 ms speaker frame (the far end), from {@code offset}; nothing changes. */
    public void ProcessRenderStream(short[] frame, int offset) {
        checkFrame(frame, offset);
    }

    /** Releases the module; later calls throw IllegalStateException. */
    public void close() {
        mClosed = true;
    }

    private void checkFrame(short[] frame, int offset) {
        checkOpen();
        if (frame == null) {
            throw new IllegalArgumentException("frame is null");
        }
        if (offset < 0 || offset >= frame.length || frame.length - offset > MAX_FRAME_SAMPLES) {
            throw new IllegalArgumentException("bad frame: length " + frame.length
                    + ", offset " + offset);
        }
    }

    private void checkOpen() {
        if (mClosed) {
            throw new IllegalStateException("Apm is closed");
        }
    }
}
