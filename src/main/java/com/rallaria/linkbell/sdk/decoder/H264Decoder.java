package com.rallaria.linkbell.sdk.decoder;

import android.util.Log;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Software H.264 decoder for the live and playback views. Each call to
 * {@link #consumeNalUnitsFromDirectBuffer} takes one Annex-B access unit (start-code separated NAL
 * units, SPS/PPS in front of key frames) and decodes it with the pure-Java jcodec decoder;
 * {@link #decodeFrameToDirectBuffer} then converts the last decoded picture to RGB_565 pixels
 * (2 bytes per pixel, little-endian, rows top to bottom) for {@code StreamView.drawImage}.
 */
public class H264Decoder {
    private static final String TAG = "LinkBell";

    private final org.jcodec.codecs.h264.H264Decoder mDecoder;

    /** Last picture that decoded without error, or null before the first one. */
    private Picture mPicture;
    private boolean mFullRange;
    /** Luma size of the picture buffers, from the latest SPS (macroblock aligned). */
    private int mBufWidth;
    private int mBufHeight;
    private int mWidth;
    private int mHeight;
    private int mErrorCount;

    /**
     * @param mode decode mode; the callers pass 1 (software decoding), which is the only mode this
     *             decoder has.
     */
    public H264Decoder(int mode) {
        mDecoder = new org.jcodec.codecs.h264.H264Decoder();
        // jcodec decodes the slices of one picture on its own thread pool, which is never shut
        // down. The callers create a decoder per stream size and decode from one queue thread,
        // so slices are decoded on the calling thread instead and no pool threads are left over.
        try {
            Field threaded = org.jcodec.codecs.h264.H264Decoder.class.getDeclaredField("threaded");
            threaded.setAccessible(true);
            threaded.setBoolean(mDecoder, false);
        } catch (Exception e) {
            Log.w(TAG, "H264Decoder: keeping jcodec slice threads: " + e);
        }
    }

    /**
     * Decodes the access unit in bytes 0..len-1 of {@code buffer} (the callers rewind, put the
     * frame and pass its length, so the buffer position is not used). A broken or undecodable
     * frame (for example a P frame before the first key frame) is logged and skipped; the last
     * good picture stays current.
     *
     * @param timestamp the frame's timestamp; it does not affect decoding.
     */
    public void consumeNalUnitsFromDirectBuffer(ByteBuffer buffer, int len, long timestamp) {
        if (buffer == null || len <= 0) {
            return;
        }
        len = Math.min(len, buffer.capacity());
        // jcodec unescapes NAL units in place, so it works on a copy of the caller's bytes.
        byte[] copy = new byte[len];
        ByteBuffer src = buffer.duplicate();
        src.clear();
        src.get(copy, 0, len);

        readSps(ByteBuffer.wrap(copy));
        if (mBufWidth <= 0 || mBufHeight <= 0) {
            // No SPS seen yet: nothing can be decoded until the next key frame.
            return;
        }
        try {
            // Decoded pictures are kept as reference frames, so every frame gets fresh planes.
            byte[][] planes = Picture.create(mBufWidth, mBufHeight, ColorSpace.YUV420J).getData();
            Picture pic = mDecoder.decodeFrame(ByteBuffer.wrap(copy), planes);
            if (pic != null) {
                mPicture = pic;
                mWidth = pic.getCroppedWidth();
                mHeight = pic.getCroppedHeight();
            }
        } catch (RuntimeException t) {
            // jcodec reports broken input as runtime exceptions (and missing references as
            // NullPointerException); the stream goes on with the next frame.
            if (mErrorCount++ % 50 == 0) {
                Log.w(TAG, "H264Decoder: frame not decoded (" + mErrorCount + " so far): " + t);
            }
        }
    }

    /** Width of the decoded picture in pixels (after SPS cropping), 0 before the first one. */
    public int getWidth() {
        return mWidth;
    }

    /** Height of the decoded picture in pixels (after SPS cropping), 0 before the first one. */
    public int getHeight() {
        return mHeight;
    }

    /** Bytes {@link #decodeFrameToDirectBuffer} writes: width * height * 2 (RGB_565). */
    public int getOutputByteSize() {
        return mWidth * mHeight * 2;
    }

    /**
     * Writes the current picture as RGB_565 little-endian pixels to {@code out}, starting at
     * index 0; the buffer's position and limit are left as they are. Writes nothing before the
     * first decoded picture; rows that do not fit the buffer's capacity are left out.
     */
    public void decodeFrameToDirectBuffer(ByteBuffer out) {
        Picture pic = mPicture;
        if (out == null || pic == null) {
            return;
        }
        int w = mWidth;
        int h = mHeight;
        int rows = Math.min(h, out.capacity() / Math.max(1, w * 2));
        if (rows <= 0) {
            return;
        }
        Rect crop = pic.getCrop();
        int x0 = crop == null ? 0 : crop.getX();
        int y0 = crop == null ? 0 : crop.getY();
        byte[] yPlane = pic.getPlaneData(0);
        byte[] uPlane = pic.getPlaneData(1);
        byte[] vPlane = pic.getPlaneData(2);
        int yStride = pic.getPlaneWidth(0);
        int cStride = pic.getPlaneWidth(1);

        ByteBuffer dst = out.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        dst.clear();
        byte[] line = new byte[w * 2];
        for (int row = 0; row < rows; row++) {
            int sy = y0 + row;
            int yOff = sy * yStride + x0;
            int cOff = (sy >> 1) * cStride;
            int o = 0;
            for (int col = 0; col < w; col++) {
                int sx = x0 + col;
                // jcodec stores samples as signed bytes: value = byte + 128.
                int yy = yPlane[yOff + col] + 128;
                int u = uPlane[cOff + (sx >> 1)];
                int v = vPlane[cOff + (sx >> 1)];
                int rgb565 = toRgb565(yy, u, v, mFullRange);
                line[o++] = (byte) rgb565;
                line[o++] = (byte) (rgb565 >> 8);
            }
            dst.put(line, 0, o);
        }
    }

    /** BT.601 YCbCr (u, v centred on 0) to a 16-bit RGB_565 value. */
    private static int toRgb565(int y, int u, int v, boolean fullRange) {
        int r;
        int g;
        int b;
        if (fullRange) {
            int c = y << 10;
            r = (c + 1436 * v) >> 10;
            g = (c - 352 * u - 731 * v) >> 10;
            b = (c + 1815 * u) >> 10;
        } else {
            int c = (y - 16) * 1192;
            r = (c + 1634 * v) >> 10;
            g = (c - 401 * u - 833 * v) >> 10;
            b = (c + 2066 * u) >> 10;
        }
        r = r < 0 ? 0 : (r > 255 ? 255 : r);
        g = g < 0 ? 0 : (g > 255 ? 255 : g);
        b = b < 0 ? 0 : (b > 255 ? 255 : b);
        return ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
    }

    /** Takes the picture size and colour range from the SPS units of the access unit, if any. */
    private void readSps(ByteBuffer data) {
        ByteBuffer nal;
        while ((nal = H264Utils.nextNALUnit(data)) != null) {
            if (!nal.hasRemaining()) {
                continue;
            }
            ByteBuffer unit = nal.duplicate();
            NALUnit header = NALUnit.read(unit);
            if (header.type != NALUnitType.SPS) {
                continue;
            }
            try {
                ByteBuffer rbsp = ByteBuffer.allocate(unit.remaining());
                rbsp.put(unit.duplicate());
                rbsp.flip();
                H264Utils.unescapeNAL(rbsp);
                SeqParameterSet sps = SeqParameterSet.read(rbsp);
                mBufWidth = (sps.picWidthInMbsMinus1 + 1) << 4;
                mBufHeight = ((sps.picHeightInMapUnitsMinus1 + 1) << 4)
                        * (sps.frameMbsOnlyFlag ? 1 : 2);
                mFullRange = sps.vuiParams != null && sps.vuiParams.videoSignalTypePresentFlag
                        && sps.vuiParams.videoFullRangeFlag;
            } catch (RuntimeException t) {
                Log.w(TAG, "H264Decoder: bad SPS: " + t);
            }
        }
    }
}
