/*
 * STAND-IN for the unserved sound-wave Wi-Fi setup library "voice.encoder" (VoicePlayer), which
 * plays a message as a series of tones for a new device to hear. This stand-in builds the tones
 * (16-bit mono PCM at the player's sample rate) but sends them to no speaker: it walks through the
 * samples in real time on its own thread, so a play lasts as long as the sound would, and reports
 * start and end to its listener. It is not the real library's tone plan.
 */
package voice.encoder;

import android.util.Log;

import java.util.Arrays;

/**
 * Sends a {@link DataEncoder} symbol string as frequency-shift tones. With 19 frequencies set,
 * symbols '0'..'f' use the first 16, and the last three mark the start, the end, and "same
 * symbol again" (a symbol equal to the one before is sent as that mark, so two equal tones never
 * run together). Each tone lasts 50 ms with 5 ms soft edges.
 * <p>
 * {@link #play(String, int, int)} sends the string playCount times, each followed by the pause,
 * then reports the end. A new play or {@link #stop()} ends the current one first; the stopped
 * play reports no end. None of the methods block for longer than it takes the play thread to
 * notice a stop.
 */
public class VoicePlayer {

    private static final String TAG = "VoicePlayer";

    private static final int SYMBOL_COUNT = 16;
    private static final int TONE_START = 16;
    private static final int TONE_END = 17;
    private static final int TONE_REPEAT = 18;
    private static final int TONE_COUNT = 19;

    private static final int TONE_MS = 50;
    private static final int EDGE_MS = 5;
    private static final int CHUNK_MS = 20;
    private static final double AMPLITUDE = 0.5 * Short.MAX_VALUE;

    private final int mSampleRate;
    private int[] mFreqs = new int[TONE_COUNT];
    private VoicePlayerListener mListener;
    private Thread mPlayThread;

    public VoicePlayer(int sampleRate) {
        mSampleRate = sampleRate > 0 ? sampleRate : 44100;
        // Until setFreqs: 19 tones 300 Hz apart from 4.5 kHz, inside the range any rate from
        // 22.05 kHz up can carry.
        for (int i = 0; i < TONE_COUNT; i++) {
            mFreqs[i] = 4500 + 300 * i;
        }
    }

    /**
     * Sets the tone frequencies in Hz: 16 symbols, then start, end and repeat marks. A set with
     * fewer than 19 values, or with a frequency the sample rate cannot carry, is refused and the
     * previous one stays.
     */
    public synchronized void setFreqs(int[] freqs) {
        if (freqs == null || freqs.length < TONE_COUNT) {
            Log.e(TAG, "setFreqs: need " + TONE_COUNT + " frequencies");
            return;
        }
        for (int i = 0; i < TONE_COUNT; i++) {
            if (freqs[i] <= 0 || freqs[i] >= mSampleRate / 2) {
                Log.e(TAG, "setFreqs: " + freqs[i] + " Hz does not fit " + mSampleRate + " Hz sampling");
                return;
            }
        }
        mFreqs = Arrays.copyOf(freqs, TONE_COUNT);
    }

    public synchronized void setListener(VoicePlayerListener listener) {
        mListener = listener;
    }

    /**
     * Sends the symbol string playCount times (at least once), each followed by muteIntervalMs of
     * silence, on a new thread. Characters that are not hexadecimal digits are skipped.
     */
    public void play(String encodedText, int playCount, int muteIntervalMs) {
        final short[] pcm = modulate(encodedText == null ? "" : encodedText);
        final int rounds = Math.max(1, playCount);
        final long muteMs = Math.max(0, muteIntervalMs);
        final VoicePlayerListener listener;
        Thread previous;
        Thread thread;
        synchronized (this) {
            listener = mListener;
            previous = mPlayThread;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runPlay(pcm, rounds, muteMs, listener);
                }
            }, "VoicePlayer");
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

    private void runPlay(short[] pcm, int rounds, long muteMs, VoicePlayerListener listener) {
        if (!pause(0)) {
            return;
        }
        Log.d(TAG, "play " + rounds + "x " + pcm.length * 1000L / mSampleRate + " ms");
        if (listener != null) {
            listener.onPlayStart(this);
        }
        int chunk = Math.max(1, mSampleRate * CHUNK_MS / 1000);
        for (int round = 0; round < rounds; round++) {
            // The samples are handed out one 20 ms chunk at a time, at the pace a speaker would
            // take them.
            for (int pos = 0; pos < pcm.length; pos += chunk) {
                int samples = Math.min(chunk, pcm.length - pos);
                if (!pause(samples * 1000L / mSampleRate)) {
                    return;
                }
            }
            if (!pause(muteMs)) {
                return;
            }
        }
        synchronized (this) {
            if (mPlayThread != Thread.currentThread()) {
                return;
            }
            mPlayThread = null;
        }
        if (listener != null) {
            listener.onPlayEnd(this);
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

    /**
     * Start mark, the symbols (a repeat mark for a symbol equal to the one before), end mark.
     */
    private short[] modulate(String encodedText) {
        int[] freqs;
        synchronized (this) {
            freqs = mFreqs;
        }
        int[] tones = new int[encodedText.length() + 2];
        int count = 0;
        tones[count++] = TONE_START;
        int previousTone = -1;
        int previousSymbol = -1;
        for (int i = 0; i < encodedText.length(); i++) {
            int symbol = Character.digit(encodedText.charAt(i), SYMBOL_COUNT);
            if (symbol < 0) {
                continue;
            }
            int tone = (symbol == previousSymbol && previousTone != TONE_REPEAT) ? TONE_REPEAT : symbol;
            tones[count++] = tone;
            previousTone = tone;
            previousSymbol = symbol;
        }
        tones[count++] = TONE_END;

        int toneSamples = mSampleRate * TONE_MS / 1000;
        int edgeSamples = mSampleRate * EDGE_MS / 1000;
        short[] pcm = new short[count * toneSamples];
        for (int t = 0; t < count; t++) {
            double step = 2 * Math.PI * freqs[tones[t]] / mSampleRate;
            int base = t * toneSamples;
            for (int n = 0; n < toneSamples; n++) {
                int edge = Math.min(n, toneSamples - 1 - n);
                double gain = edge >= edgeSamples ? 1.0
                        : 0.5 - 0.5 * Math.cos(Math.PI * edge / edgeSamples);
                pcm[base + n] = (short) Math.round(AMPLITUDE * gain * Math.sin(step * n));
            }
        }
        return pcm;
    }
}
