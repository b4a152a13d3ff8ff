/*
 * STAND-IN helper for ShadowAACDecoder: a small pure-Java AAC-LC encoder that takes the place of
 * libfaac's encoder under the Robolectric host. It is not faac: it uses long sine windows only,
 * one scale factor for the whole frame chosen to fit a fixed bit budget, and no psychoacoustic
 * model, TNS or M/S. Its frames are standard AAC-LC in ADTS, decodable by any AAC decoder.
 */
package com.rallaria.stubs.shadows;

import net.sourceforge.jaad.aac.huffman.Huffman;
import net.sourceforge.jaad.aac.syntax.ICSInfo;

/**
 * AAC-LC encoder (see the header): 1024 samples per channel in, one ADTS frame out. Huffman and
 * scale-factor-band tables come from the JAAD decoder bundled in jcodec.
 */
final class AacLcEncoder {
    static final int FRAME_SAMPLES = 1024;
    private static final int N = 2 * FRAME_SAMPLES;
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000};
    /** Target bit rate per channel. */
    private static final int BITRATE_PER_CHANNEL = 32000;

    private static final double[] WINDOW = new double[N];
    private static final double[] COS = new double[4 * N];
    /** Per codebook 1..11: code length and code word by tuple index; see tupleIndex. */
    private static final int[][] CODE_LEN = new int[12][];
    private static final int[][] CODE_WORD = new int[12][];
    private static final int SF_ZERO_LEN;
    private static final int SF_ZERO_CODE;
    private static final boolean[] UNSIGNED = {false, false, false, true, true, false, false, true,
            true, true, true, true};
    private static final int[] LAV = {0, 1, 1, 2, 2, 4, 4, 7, 7, 12, 12, 16};

    static {
        for (int n = 0; n < N; n++) {
            WINDOW[n] = Math.sin(Math.PI / N * (n + 0.5));
        }
        for (int m = 0; m < 4 * N; m++) {
            COS[m] = Math.cos(Math.PI * m / (2.0 * N));
        }
        int[][][] books = {null, Huffman.HCB1, Huffman.HCB2, Huffman.HCB3, Huffman.HCB4,
                Huffman.HCB5, Huffman.HCB6, Huffman.HCB7, Huffman.HCB8, Huffman.HCB9, Huffman.HCB10,
                Huffman.HCB11};
        for (int cb = 1; cb <= 11; cb++) {
            int size = cb <= 4 ? pow(modulus(cb), 4) : modulus(cb) * modulus(cb);
            CODE_LEN[cb] = new int[size];
            CODE_WORD[cb] = new int[size];
            // JAAD entries: {length, code word, value...}
            for (int[] e : books[cb]) {
                int idx = cb <= 4 ? tupleIndex(cb, e[2], e[3], e[4], e[5]) : tupleIndex(cb, e[2], e[3]);
                CODE_LEN[cb][idx] = e[0];
                CODE_WORD[cb][idx] = e[1];
            }
        }
        int len = 0;
        int code = 0;
        for (int[] e : Huffman.HCB_SF) {
            if (e[2] == 60) {
                len = e[0];
                code = e[1];
            }
        }
        SF_ZERO_LEN = len;
        SF_ZERO_CODE = code;
    }

    private final int mChannels;
    private final int mRateIndex;
    private final int[] mSwbOffsets;
    private final int mNumSwb;
    private final int mBitBudget;
    private final double[][] mPrevious;

    private final double[] mBlock = new double[N];
    private final double[] mSpectrum = new double[FRAME_SAMPLES];
    private final int[] mQuant = new int[FRAME_SAMPLES];
    private final int[] mBandBook = new int[64];

    /** @throws IllegalArgumentException for a sample rate without AAC tables or channels not 1..2 */
    AacLcEncoder(int sampleRate, int channels) {
        int index = -1;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                index = i;
            }
        }
        if (index < 0 || channels < 1 || channels > 2) {
            throw new IllegalArgumentException(sampleRate + " Hz, " + channels + " channels");
        }
        mChannels = channels;
        mRateIndex = index;
        mSwbOffsets = ICSInfo.SWB_OFFSET_LONG_WINDOW[index];
        mNumSwb = ICSInfo.SWB_LONG_WINDOW_COUNT[index];
        mBitBudget = (int) ((long) BITRATE_PER_CHANNEL * FRAME_SAMPLES / sampleRate) * channels;
        mPrevious = new double[channels][FRAME_SAMPLES];
    }

    /** PCM bytes (16-bit little-endian, interleaved) that make one frame. */
    int frameBytes() {
        return FRAME_SAMPLES * mChannels * 2;
    }

    /**
     * Encodes one frame of PCM from {@code pcm[0..pcmLen)} (missing samples are silence, extra
     * ones ignored) and writes the ADTS frame to {@code out}.
     *
     * @return the ADTS frame length, or 0 when {@code out} is too small
     */
    int encode(byte[] pcm, int pcmLen, byte[] out) {
        BitWriter bw = new BitWriter(8192);
        // ADTS header, frame length patched below.
        bw.write(0xFFF, 12);
        bw.write(0, 1);          // MPEG-4
        bw.write(0, 2);          // layer
        bw.write(1, 1);          // no CRC
        bw.write(1, 2);          // profile: AAC LC
        bw.write(mRateIndex, 4);
        bw.write(0, 1);          // private
        bw.write(mChannels, 3);  // channel configuration
        bw.write(0, 4);          // original, home, copyright bits
        bw.write(0, 13);         // frame length
        bw.write(0x7FF, 11);     // VBR buffer fullness
        bw.write(0, 2);          // one raw data block

        bw.write(mChannels == 1 ? 0 : 1, 3); // SCE or CPE
        bw.write(0, 4);                       // element instance tag
        if (mChannels == 2) {
            bw.write(0, 1);                   // no common window
        }
        int budget = mBitBudget / mChannels;
        for (int ch = 0; ch < mChannels; ch++) {
            analyse(pcm, pcmLen, ch);
            writeChannel(bw, budget);
        }
        bw.write(7, 3); // END
        bw.alignToByte();

        int length = bw.byteLength();
        if (length > out.length || length > 8191) {
            return 0;
        }
        byte[] data = bw.bytes();
        data[3] = (byte) ((data[3] & 0xFC) | (length >> 11));
        data[4] = (byte) (length >> 3);
        data[5] = (byte) (((length & 7) << 5) | (data[5] & 0x1F));
        System.arraycopy(data, 0, out, 0, length);
        return length;
    }

    /** Windows the previous and the new 1024 samples of a channel and takes their MDCT. */
    private void analyse(byte[] pcm, int pcmLen, int ch) {
        double[] prev = mPrevious[ch];
        System.arraycopy(prev, 0, mBlock, 0, FRAME_SAMPLES);
        for (int i = 0; i < FRAME_SAMPLES; i++) {
            int at = (i * mChannels + ch) * 2;
            double s = 0;
            if (at + 1 < pcmLen && at + 1 < pcm.length) {
                s = (short) ((pcm[at] & 0xFF) | (pcm[at + 1] << 8));
            }
            mBlock[FRAME_SAMPLES + i] = s;
            prev[i] = s;
        }
        for (int n = 0; n < N; n++) {
            mBlock[n] *= WINDOW[n];
        }
        // X[k] = 2 * sum z[n] cos(2pi/N (n + n0)(k + 1/2)), n0 = N/4 + 1/2, written as
        // cos(pi * (2n + N/2 + 1)(2k + 1) / 2N) with the angle index taken modulo 4N.
        int mask = 4 * N - 1;
        for (int k = 0; k < FRAME_SAMPLES; k++) {
            int step = 2 * (2 * k + 1);
            int idx = ((N / 2 + 1) * (2 * k + 1)) & mask;
            double sum = 0;
            for (int n = 0; n < N; n++) {
                sum += mBlock[n] * COS[idx];
                idx = (idx + step) & mask;
            }
            mSpectrum[k] = 2 * sum;
        }
    }

    /** Writes one individual_channel_stream for the spectrum in mSpectrum. */
    private void writeChannel(BitWriter bw, int budget) {
        int sf = chooseScaleFactor(budget);
        int maxSfb = plan(sf);

        bw.write(maxSfb == 0 ? 100 : sf, 8); // global gain
        // ics_info: reserved, ONLY_LONG_SEQUENCE, sine window, max_sfb, no prediction
        bw.write(0, 1);
        bw.write(0, 2);
        bw.write(0, 1);
        bw.write(maxSfb, 6);
        bw.write(0, 1);
        // section data
        int band = 0;
        while (band < maxSfb) {
            int cb = mBandBook[band];
            int end = band;
            while (end < maxSfb && mBandBook[end] == cb) {
                end++;
            }
            bw.write(cb, 4);
            int len = end - band;
            while (len >= 31) {
                bw.write(31, 5);
                len -= 31;
            }
            bw.write(len, 5);
            band = end;
        }
        // scale factors: every coded band uses the global gain, so each difference is 0
        for (band = 0; band < maxSfb; band++) {
            if (mBandBook[band] != 0) {
                bw.write(SF_ZERO_CODE, SF_ZERO_LEN);
            }
        }
        bw.write(0, 1); // pulse data
        bw.write(0, 1); // TNS
        bw.write(0, 1); // gain control
        for (band = 0; band < maxSfb; band++) {
            int cb = mBandBook[band];
            if (cb != 0) {
                codeBand(bw, cb, mSwbOffsets[band], mSwbOffsets[band + 1]);
            }
        }
    }

    /** Smallest common scale factor whose spectral data fits the budget. */
    private int chooseScaleFactor(int budget) {
        double max = 0;
        for (double v : mSpectrum) {
            max = Math.max(max, Math.abs(v));
        }
        if (max < 1e-9) {
            return 255;
        }
        // |q| = (|x| * 2^(-(sf-100)/4))^(3/4) must stay within 8191.
        int low = (int) Math.ceil(100 + 4 * (Math.log(max) / Math.log(2)
                - (4.0 / 3.0) * Math.log(8191) / Math.log(2)));
        low = Math.max(0, Math.min(255, low));
        int high = 255;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (bitsFor(mid) <= budget) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return low;
    }

    private int bitsFor(int sf) {
        int maxSfb = plan(sf);
        int bits = 8 + 11;
        int band = 0;
        while (band < maxSfb) {
            int cb = mBandBook[band];
            int end = band;
            while (end < maxSfb && mBandBook[end] == cb) {
                end++;
            }
            bits += 4 + 5 * ((end - band) / 31 + 1);
            for (int b = band; b < end; b++) {
                if (cb != 0) {
                    bits += SF_ZERO_LEN + bandBits(cb, mSwbOffsets[b], mSwbOffsets[b + 1]);
                }
            }
            band = end;
        }
        return bits;
    }

    /**
     * Quantises mSpectrum with scale factor sf into mQuant, picks the cheapest codebook of each
     * band into mBandBook, and returns max_sfb (the last band with a non-zero value, plus one).
     */
    private int plan(int sf) {
        double gain = Math.pow(2, -(sf - 100) / 4.0);
        int top = mSwbOffsets[mNumSwb];
        for (int k = 0; k < FRAME_SAMPLES; k++) {
            if (k >= top) {
                mQuant[k] = 0;
                continue;
            }
            double x = mSpectrum[k];
            int q = (int) (Math.pow(Math.abs(x) * gain, 0.75) + 0.4054);
            q = Math.min(q, 8191);
            mQuant[k] = x < 0 ? -q : q;
        }
        int maxSfb = 0;
        for (int band = 0; band < mNumSwb; band++) {
            int maxAbs = 0;
            for (int k = mSwbOffsets[band]; k < mSwbOffsets[band + 1]; k++) {
                maxAbs = Math.max(maxAbs, Math.abs(mQuant[k]));
            }
            if (maxAbs == 0) {
                mBandBook[band] = 0;
                continue;
            }
            maxSfb = band + 1;
            int best = 11;
            int bestBits = Integer.MAX_VALUE;
            for (int cb = 1; cb <= 11; cb++) {
                if (LAV[cb] < maxAbs && cb != 11) {
                    continue;
                }
                int bits = bandBits(cb, mSwbOffsets[band], mSwbOffsets[band + 1]);
                if (bits < bestBits) {
                    bestBits = bits;
                    best = cb;
                }
            }
            mBandBook[band] = best;
        }
        return maxSfb;
    }

    private int bandBits(int cb, int from, int to) {
        int bits = 0;
        int dim = cb <= 4 ? 4 : 2;
        for (int k = from; k < to; k += dim) {
            int idx = dim == 4
                    ? tupleIndex(cb, clip(cb, mQuant[k]), clip(cb, mQuant[k + 1]),
                    clip(cb, mQuant[k + 2]), clip(cb, mQuant[k + 3]))
                    : tupleIndex(cb, clip(cb, mQuant[k]), clip(cb, mQuant[k + 1]));
            bits += CODE_LEN[cb][idx];
            if (UNSIGNED[cb]) {
                for (int i = 0; i < dim; i++) {
                    int a = Math.abs(mQuant[k + i]);
                    if (a != 0) {
                        bits++;
                    }
                    if (cb == 11 && a >= 16) {
                        int e = 31 - Integer.numberOfLeadingZeros(a);
                        bits += 2 * e - 3;
                    }
                }
            }
        }
        return bits;
    }

    private void codeBand(BitWriter bw, int cb, int from, int to) {
        int dim = cb <= 4 ? 4 : 2;
        for (int k = from; k < to; k += dim) {
            int idx = dim == 4
                    ? tupleIndex(cb, clip(cb, mQuant[k]), clip(cb, mQuant[k + 1]),
                    clip(cb, mQuant[k + 2]), clip(cb, mQuant[k + 3]))
                    : tupleIndex(cb, clip(cb, mQuant[k]), clip(cb, mQuant[k + 1]));
            bw.write(CODE_WORD[cb][idx], CODE_LEN[cb][idx]);
            if (!UNSIGNED[cb]) {
                continue;
            }
            for (int i = 0; i < dim; i++) {
                if (mQuant[k + i] != 0) {
                    bw.write(mQuant[k + i] < 0 ? 1 : 0, 1);
                }
            }
            if (cb == 11) {
                for (int i = 0; i < dim; i++) {
                    int a = Math.abs(mQuant[k + i]);
                    if (a >= 16) {
                        // escape: (e-4) ones, a zero, then a - 2^e in e bits
                        int e = 31 - Integer.numberOfLeadingZeros(a);
                        for (int j = 4; j < e; j++) {
                            bw.write(1, 1);
                        }
                        bw.write(0, 1);
                        bw.write(a - (1 << e), e);
                    }
                }
            }
        }
    }

    /** Value as the codebook's table holds it: magnitude for unsigned books, 16 = escape. */
    private static int clip(int cb, int q) {
        if (UNSIGNED[cb]) {
            return Math.min(Math.abs(q), 16);
        }
        return q;
    }

    private static int modulus(int cb) {
        return UNSIGNED[cb] ? LAV[cb] + 1 : 2 * LAV[cb] + 1;
    }

    private static int tupleIndex(int cb, int w, int x, int y, int z) {
        int m = modulus(cb);
        int off = UNSIGNED[cb] ? 0 : LAV[cb];
        return (((w + off) * m + (x + off)) * m + (y + off)) * m + (z + off);
    }

    private static int tupleIndex(int cb, int y, int z) {
        int m = modulus(cb);
        int off = UNSIGNED[cb] ? 0 : LAV[cb];
        return (y + off) * m + (z + off);
    }

    private static int pow(int b, int e) {
        int r = 1;
        for (int i = 0; i < e; i++) {
            r *= b;
        }
        return r;
    }

    /** MSB-first bit writer. */
    private static final class BitWriter {
        private byte[] mBuf;
        private int mBitPos;

        BitWriter(int capacity) {
            mBuf = new byte[capacity];
        }

        void write(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                int byteIndex = mBitPos >> 3;
                if (byteIndex >= mBuf.length) {
                    byte[] bigger = new byte[mBuf.length * 2];
                    System.arraycopy(mBuf, 0, bigger, 0, mBuf.length);
                    mBuf = bigger;
                }
                if (((value >>> i) & 1) != 0) {
                    mBuf[byteIndex] |= (byte) (0x80 >>> (mBitPos & 7));
                }
                mBitPos++;
            }
        }

        void alignToByte() {
            mBitPos = (mBitPos + 7) & ~7;
        }

        int byteLength() {
            return mBitPos >> 3;
        }

        byte[] bytes() {
            return mBuf;
        }
    }
}
