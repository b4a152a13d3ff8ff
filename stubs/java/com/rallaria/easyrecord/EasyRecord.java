/*
 * STAND-IN. This class stands in for the native EasyRecord MP4 recorder library (libeasyrecord),
 * which is not available outside the device. It keeps the library's calls and return codes and
 * really writes the MP4: the H.264 and AAC frames it is given are muxed with the pure-Java jcodec
 * MP4 muxer (org.jcodec.containers.mp4.muxer.MP4Muxer).
 */
package com.rallaria.easyrecord;

import android.util.Log;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.muxer.CodecMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the native MP4 recorder (see the header). One file at a time:
 * {@link #createMp4File} opens it, {@link #writeVideoData} takes one Annex-B H.264 access unit per
 * call, {@link #writeAudioData} one AAC frame (ADTS, or raw AAC-LC at the file's sample rate), and
 * {@link #closeMp4File} writes the index and closes it. Video is written from the first key frame
 * on, and audio only once video has started, so both tracks begin together.
 */
public class EasyRecord {
    private static final String TAG = "LinkBell";
    /** Video track time scale: the caller timestamps are milliseconds. */
    private static final int VIDEO_TIMESCALE = 1000;
    /** Frame duration used when the timestamps give none (15 fps). */
    private static final long DEFAULT_FRAME_MS = 67;
    private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000,
            24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private boolean mInitialized;
    private String mPath;
    private FileChannelWrapper mChannel;
    private MP4Muxer mMuxer;
    private MuxerTrack mVideoTrack;
    private MuxerTrack mAudioTrack;
    private int mAudioSampleRate;

    private boolean mVideoStarted;
    private ByteBuffer mPendingVideo;
    private long mPendingTimestamp;
    private boolean mPendingKey;
    private long mVideoPts;
    private long mVideoFrameNo;
    private long mLastFrameMs = DEFAULT_FRAME_MS;
    private long mAudioPts;
    private long mAudioFrameNo;

    public EasyRecord() {
    }

    /** Prepares the recorder; a file can then be created. */
    public synchronized void initialize() {
        mInitialized = true;
    }

    /** Closes a file that is still open and releases the recorder. */
    public synchronized void deInitialize() {
        closeMp4File();
        mInitialized = false;
    }

    /**
     * Creates the MP4 file at {@code path} (an existing file is replaced). The width and height
     * are informational: the track size is taken from the stream's SPS.
     *
     * @param audioSampleRate sample rate of raw AAC frames given without an ADTS header
     * @return 0 when the file is open for writing, -1 on failure
     */
    public synchronized int createMp4File(String path, int width, int height, int audioSampleRate) {
        if (!mInitialized) {
            Log.w(TAG, "EasyRecord: createMp4File before initialize");
        }
        if (mMuxer != null) {
            Log.w(TAG, "EasyRecord: closing " + mPath + " to create " + path);
            closeMp4File();
        }
        if (path == null) {
            return -1;
        }
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            mChannel = NIOUtils.writableChannel(file);
            mMuxer = MP4Muxer.createMP4MuxerToChannel(mChannel);
            // No codec meta: the muxer builds the sample entry (size, avcC) from the SPS/PPS
            // found in the frames.
            mVideoTrack = mMuxer.addTrack(new CodecMP4MuxerTrack(mMuxer.getNextTrackId(),
                    MP4TrackType.VIDEO, Codec.H264));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "EasyRecord: cannot create " + path + ": " + e);
            release();
            return -1;
        }
        mPath = path;
        mAudioSampleRate = audioSampleRate;
        mAudioTrack = null;
        mVideoStarted = false;
        mPendingVideo = null;
        mVideoPts = 0;
        mVideoFrameNo = 0;
        mLastFrameMs = DEFAULT_FRAME_MS;
        mAudioPts = 0;
        mAudioFrameNo = 0;
        Log.d(TAG, "EasyRecord: recording " + width + "x" + height + " to " + path);
        return 0;
    }

    /**
     * Adds one H.264 access unit (Annex-B, bytes 0..len-1 of {@code data}). Frames before the
     * first key frame are dropped. Each frame lasts until the next frame's timestamp; gaps that
     * are not plausible frame intervals (under 5 ms or over 3 s, or frame numbers instead of
     * milliseconds) use the last good interval, 67 ms at first.
     */
    public synchronized void writeVideoData(ByteBuffer data, int len, long timestamp) {
        if (mMuxer == null || data == null || len <= 0) {
            return;
        }
        ByteBuffer frame = copy(data, len);
        boolean key = H264Utils.iFrame(frame.duplicate());
        if (!mVideoStarted) {
            if (!key) {
                return;
            }
            mVideoStarted = true;
        }
        if (mPendingVideo != null) {
            long gap = timestamp - mPendingTimestamp;
            if (gap >= 5 && gap <= 3000) {
                mLastFrameMs = gap;
            }
            flushPendingVideo(mLastFrameMs);
        }
        mPendingVideo = frame;
        mPendingTimestamp = timestamp;
        mPendingKey = key;
    }

    /**
     * Adds one AAC frame (bytes 0..aacLen-1 of {@code aac}), as produced by the AAC encoder from
     * {@code pcmFrameLen} bytes of PCM. A frame with an ADTS header is used as it is; a raw
     * AAC-LC frame gets one for the file's sample rate, mono. Every AAC frame holds 1024 samples.
     */
    public synchronized void writeAudioData(ByteBuffer aac, int aacLen, int pcmFrameLen) {
        if (mMuxer == null || aac == null || aacLen <= 0 || !mVideoStarted) {
            return;
        }
        ByteBuffer frame = copy(aac, aacLen);
        if (!isAdts(frame, aacLen)) {
            frame = addAdtsHeader(frame, mAudioSampleRate, 1);
            if (frame == null) {
                return;
            }
        }
        try {
            if (mAudioTrack == null) {
                int rate = AAC_SAMPLE_RATES[(frame.get(2) >> 2) & 0x0F];
                int channels = ((frame.get(2) & 0x01) << 2) | ((frame.get(3) >> 6) & 0x03);
                mAudioTrack = mMuxer.addCompressedAudioTrack(Codec.AAC,
                        new AudioFormat(rate, 16, Math.max(1, channels), true, false));
                mAudioSampleRate = rate;
            }
            // The muxer strips the ADTS header and stores its stream info in the esds box.
            mAudioTrack.addFrame(Packet.createPacket(frame, mAudioPts, mAudioSampleRate, 1024,
                    mAudioFrameNo++, Packet.FrameType.KEY, null));
            mAudioPts += 1024;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "EasyRecord: audio frame not written: " + e);
        }
    }

    /** Writes the last frame and the MP4 index and closes the file. Does nothing when none is open. */
    public synchronized void closeMp4File() {
        if (mMuxer == null) {
            return;
        }
        try {
            if (mPendingVideo != null) {
                flushPendingVideo(mLastFrameMs);
            }
            if (mVideoFrameNo == 0) {
                Log.w(TAG, "EasyRecord: no key frame was recorded, " + mPath + " has no video");
            }
            mMuxer.finish();
            Log.d(TAG, "EasyRecord: closed " + mPath + ", " + mVideoFrameNo + " video and "
                    + mAudioFrameNo + " audio frames");
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "EasyRecord: cannot finish " + mPath + ": " + e);
        } finally {
            release();
        }
    }

    private void flushPendingVideo(long durationMs) {
        try {
            mVideoTrack.addFrame(Packet.createPacket(mPendingVideo, mVideoPts, VIDEO_TIMESCALE,
                    durationMs, mVideoFrameNo++,
                    mPendingKey ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            mVideoPts += durationMs;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "EasyRecord: video frame not written: " + e);
        }
        mPendingVideo = null;
    }

    private void release() {
        if (mChannel != null) {
            try {
                mChannel.close();
            } catch (IOException e) {
                Log.e(TAG, "EasyRecord: close failed: " + e);
            }
        }
        mChannel = null;
        mMuxer = null;
        mVideoTrack = null;
        mAudioTrack = null;
        mPendingVideo = null;
        mVideoStarted = false;
    }

    /** Copies bytes 0..len-1 (the callers rewind and put before calling). */
    private static ByteBuffer copy(ByteBuffer src, int len) {
        ByteBuffer in = src.duplicate();
        in.clear();
        len = Math.min(len, in.capacity());
        byte[] bytes = new byte[len];
        in.get(bytes);
        return ByteBuffer.wrap(bytes);
    }

    private static boolean isAdts(ByteBuffer frame, int len) {
        if (len < 7 || (frame.get(0) & 0xFF) != 0xFF || (frame.get(1) & 0xF0) != 0xF0) {
            return false;
        }
        int frameLength = ((frame.get(3) & 0x03) << 11) | ((frame.get(4) & 0xFF) << 3)
                | ((frame.get(5) & 0xE0) >> 5);
        return frameLength == len;
    }

    /** Puts a 7-byte ADTS header (AAC-LC, no CRC) in front of a raw AAC frame. */
    private static ByteBuffer addAdtsHeader(ByteBuffer raw, int sampleRate, int channels) {
        int index = -1;
        for (int i = 0; i < AAC_SAMPLE_RATES.length; i++) {
            if (AAC_SAMPLE_RATES[i] == sampleRate) {
                index = i;
            }
        }
        if (index < 0) {
            Log.e(TAG, "EasyRecord: no AAC sampling index for " + sampleRate + " Hz");
            return null;
        }
        int length = raw.remaining() + 7;
        ByteBuffer out = ByteBuffer.allocate(length);
        out.put((byte) 0xFF);
        out.put((byte) 0xF1);
        out.put((byte) ((1 << 6) | (index << 2) | (channels >> 2)));
        out.put((byte) (((channels & 3) << 6) | (length >> 11)));
        out.put((byte) (length >> 3));
        out.put((byte) (((length & 7) << 5) | 0x1F));
        out.put((byte) 0xFC);
        out.put(raw.duplicate());
        out.flip();
        return out;
    }
}
