/*
 * STAND-IN for the unserved SinVoice sound-wave library (com.libra.sinvoice.SinVoicePlayer), which
 * plays a text as a series of sine tones for a new device to hear. This stand-in builds the tones
 * (16-bit mono PCM at the player's sample rate) but sends them to no speaker: it walks through the
 * samples in real time on its own thread, so a play lasts as long as the sound would, and reports
 * start, tokens and end to its listener. It is not the real library's codebook.
 */
package com.libra.sinvoice;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Plays a text as sine tones. Each UTF-8 byte of the text becomes two tokens, its high and low
 * four bits (0..15); the tokens are framed by a start token (16) and an end token (17), and a
 * token equal to the one before is sent as the repeat token (18) so that two equal tones never
 * run together. Token k is a 60 ms tone of 1400 + 400·k Hz with 5 ms soft edges.
 * <p>
 * {@link #play(String, boolean, int)} reports the start, then the token list, then plays, pauses
 * for the mute interval, and reports the end; with repeat it plays again after each pause until
 * stopped. A new play or {@link #stop()} ends the current one first; a stopped play reports no
 * end.
 */
public class SinVoicePlayer {

    private static final String TAG = "SinVoicePlayer";

    /**
     * Callbacks from the play thread.
     */
    public static interface Listener {
        void onSinVoicePlayStart();

        void onSinVoicePlayEnd();

        void onSinToken(int[] tokens);
    }

    private static final int TOKEN_START = 16;
    private static final int TOKEN_END = 17;
    private static final int TOKEN_REPEAT = 18;
    private static final int TOKEN_COUNT = 19;
    private static final int BASE_FREQ = 1400;
    private static final int FREQ_STEP = 400;

    private static final int TONE_MS = 60;
    private static final int EDGE_MS = 5;
    private static final double AMPLITUDE = 0.5 * Short.MAX_VALUE;

    private final int mSampleRate;
    /**
     * Playback is handed out in this many buffers per token.
     */
    private final int mBufferCount;
    /**
     * One ready-made tone per token, built by init.
     */
    private short[][] mToneTable;
    private Listener mListener;
    private Thread mPlayThread;

    public SinVoicePlayer(int sampleRate, int bufferCount) {
        mSampleRate = sampleRate > 0 ? sampleRate : 44100;
        mBufferCount = Math.max(1, bufferCount);
    }

    /**
     * Builds the tone of every token. A play before init builds them then. The context is not
     * needed by the stand-in.
     */
    public synchronized void init(Context context) {
        if (mToneTable != null) {
            return;
        }
        int toneSamples = mSampleRate * TONE_MS / 1000;
        int edgeSamples = mSampleRate * EDGE_MS / 1000;
        short[][] table = new short[TOKEN_COUNT][toneSamples];
        for (int token = 0; token < TOKEN_COUNT; token++) {
            // A rate below 17.2 kHz cannot carry the top tones; they are held just under half the rate.
            double freq = Math.min(BASE_FREQ + FREQ_STEP * token, mSampleRate / 2 - 1);
            double step = 2 * Math.PI * freq / mSampleRate;
            for (int n = 0; n < toneSamples; n++) {
                int edge = Math.min(n, toneSamples - 1 - n);
                double gain = edge >= edgeSamples ? 1.0
                        : 0.5 - 0.5 * Math.cos(Math.PI * edge / edgeSamples);
                table[token][n] = (short) Math.round(AMPLITUDE * gain * Math.sin(step * n));
            }
        }
        mToneTable = table;
    }

    public synchronized void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Plays the text on a new thread; see the class comment.
     */
    public void play(String text, final boolean repeat, int muteIntervalMs) {
        init(null);
        final int[] tokens = toTokens(text == null ? "" : text);
        final short[] pcm = render(tokens);
        final long muteMs = Math.max(0, muteIntervalMs);
        final Listener listener;
        Thread previous;
        Thread thread;
        synchronized (this) {
            listener = mListener;
            previous = mPlayThread;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runPlay(tokens, pcm, repeat, muteMs, listener);
                }
            }, "SinVoicePlayer");
            // From here a stop() from another thread ends this play, even before it starts.
            mPlayThread = thread;
        }
        finish(previous);
        thread.start();
    }

    /**
     * Ends the current play, if any, and waits for its thread to finish.
     */
    public void stop() {
        Thread thread;
        synchronized (this) {
            thread = mPlayThread;
            mPlayThread = null;
        }
        finish(thread);
    }

    /**
     * Interrupts a play thread that is no longer current and waits for it, unless it is the
     * calling thread itself.
     */
    private static void finish(Thread thread) {
        if (thread == null) {
            return;
        }
        thread.interrupt();
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void runPlay(int[] tokens, short[] pcm, boolean repeat, long muteMs, Listener listener) {
        if (!pause(0)) {
            return;
        }
        Log.d(TAG, "play " + tokens.length + " tokens, " + pcm.length * 1000L / mSampleRate + " ms");
        if (listener != null) {
            listener.onSinVoicePlayStart();
            listener.onSinToken(tokens.clone());
        }
        int toneSamples = pcm.length / tokens.length;
        int buffer = Math.max(1, toneSamples / mBufferCount);
        do {
            // The samples are handed out buffer by buffer, at the pace a speaker would take them.
            for (int pos = 0; pos < pcm.length; pos += buffer) {
                int samples = Math.min(buffer, pcm.length - pos);
                if (!pause(samples * 1000L / mSampleRate)) {
                    return;
                }
            }
            if (!pause(muteMs)) {
                return;
            }
        } while (repeat);
        synchronized (this) {
            if (mPlayThread != Thread.currentThread()) {
                return;
            }
            mPlayThread = null;
        }
        if (listener != null) {
            listener.onSinVoicePlayEnd();
        }
    }

    /**
     * Sleeps, returning false once this play has been stopped.
     */
    private boolean pause(long ms) {
        try {
            if (ms > 0) {
                Thread.sleep(ms);
            }
        } catch (InterruptedException e) {
            return false;
        }
        synchronized (this) {
            return mPlayThread == Thread.currentThread();
        }
    }

    private static int[] toTokens(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int[] tokens = new int[bytes.length * 2 + 2];
        int count = 0;
        tokens[count++] = TOKEN_START;
        int previousValue = -1;
        int previousToken = -1;
        for (byte b : bytes) {
            int[] nibbles = {(b >> 4) & 0x0F, b & 0x0F};
            for (int value : nibbles) {
                int token = (value == previousValue && previousToken != TOKEN_REPEAT) ? TOKEN_REPEAT : value;
                tokens[count++] = token;
                previousToken = token;
                previousValue = value;
            }
        }
        tokens[count++] = TOKEN_END;
        return tokens;
    }

    private short[] render(int[] tokens) {
        short[][] table;
        synchronized (this) {
            table = mToneTable;
        }
        int toneSamples = table[0].length;
        short[] pcm = new short[tokens.length * toneSamples];
        for (int i = 0; i < tokens.length; i++) {
            System.arraycopy(table[tokens[i]], 0, pcm, i * toneSamples, toneSamples);
        }
        return pcm;
    }
}
