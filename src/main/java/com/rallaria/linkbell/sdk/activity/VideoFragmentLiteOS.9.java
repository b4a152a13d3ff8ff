package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import androidx.fragment.app.Fragment;

import com.rallaria.audio_process.Apm;
import com.rallaria.easycamsdk.AACDecoder;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.IVPRect;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.util.ECAudioFrameQueue;
import com.rallaria.linkbell.sdk.util.ECGopVideoCachFrameQueue;
import com.rallaria.linkbell.sdk.util.ECVideoFrameQueue;
import com.rallaria.linkbell.sdk.widget.StreamView;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class VideoFragmentLiteOS extends Fragment {

    private int mStreamType;
    private int mHandle;
    private int mVideoWidth;                    // video frame width
    private int mVideoHeight;                   // video frame height
    private int mVideoFrameRate;                // video frame rate
    private int mReceivedStreamSize;            // received stream size
    private int mVideoFps;
    private int mVideoPayloadType;

    private int mAudioPayloadType;
    private StreamView mStreamViewer;

    private ByteBuffer mH264ByteBuffer;
    private ByteBuffer mGopCachBuffer;
    private ByteBuffer mRGBByteBuffer;

    private H264Decoder mH264Decoder;

    private ProgressDialog mProgressDialog;
    private Button mRefreshButton;
    private RelativeLayout mLoadingLayout;
    private boolean mIsTerminating;
    private boolean mNeedFinish;

    private int mWifiQuality;
    private int mDevType;
    private boolean isVthreeDevice;

    private MyHandler mHandler;

    private EasyRecord mMP4Recorder;
    private boolean mIsRecording;
    private final Object mMP4RecorderSyncObj;
    private byte[] mAACBuf;
    private IECVideoFrameQueue mVideoFrameQueue;
    private VideoCachGopFrameQueue mGopCachFrameQueue;
    private IECAudioFrameQueue mAudioFrameQueue;
    private Apm mApm; //add aec
    private final Object mApmSyncObj;
    private boolean mIsPlaybackMute;

    /**
     * Logs out off the UI thread. The first execute argument picks the follow-up: 0 finishes the
     * activity, 1 hides the loading and refresh views, and 2 shows refresh unless mNeedFinish is
     * set.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = 0;

        private ECTerminateTask(int handle){
            this.mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
            mIsTerminating = true;
            mRefreshButton.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Integer... types) {
            int logoutResult ;
            // At least one argument must be passed to execute.
            mType = types[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            // device types 768..773 are logged out as stations
            if (mDevType >= 768 && mDevType <= 773) {
                logoutResult = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                logoutResult = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + logoutResult
                    + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clearing the handle stops audio buffering in processPCMAudioData.
            mHandle = -1;
            if (getActivity() != null && mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            mIsTerminating = false;
            if (mType == 0) {
                if (getActivity() != null) getActivity().finish();
            } else if (mType == 1) {
                mLoadingLayout.setVisibility(View.GONE);
                mRefreshButton.setVisibility(View.GONE);

            } else if (mType == 2) {
                mLoadingLayout.setVisibility(View.GONE);
                if (!mNeedFinish) {
                    mRefreshButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * take blocks, so the loop ends on the interrupt flag, on Thread.interrupt, or on an
     * InterruptedException raised inside take.
     */
    private class AudioQueueProcess extends Thread {
        boolean interrupt;

        AudioQueueProcess(String name) {
            super(name);
        }

        public void run() {
            interrupt = false;
            while (!interrupt && !isInterrupted()) {
                try {
                    mAudioFrameQueue.take();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private class AVReceivedCallback implements EasyCamApi.EasyCamAVStreamCallback {
        private boolean isAddFrameError = false;
        //每次重进画面后只显示一次对话框
        private boolean isNeedShowDecodeWeakDialog = true;

        AVReceivedCallback() {

        }

        @Override
        public void receiveVideoStream(int chanID, byte[] avData, int dataLen, int payloadType,
                                       long timeStamp, int index, int width, int height, int quality, int fps,
                                       int deviceState, IVPRect[] ivpRects) {
            try {
                if (isAddFrameError) {
                    // after a full queue, resume only at the next I frame
                    if(index == 1) {
                        isAddFrameError = false;
                        mVideoFrameQueue.add(avData, dataLen, payloadType, timeStamp, index, width, height, quality, 0, fps, deviceState, ivpRects);
                    }
                } else {
                    mVideoFrameQueue.add(avData, dataLen, payloadType, timeStamp, index, width, height, quality, 0, fps, deviceState, ivpRects);
                }
            } catch (IllegalStateException ex) {
                // Shown at most once per callback instance, and only for V3 devices on stream type
                // 0. Message 10 is posted to mHandler.
                if (isNeedShowDecodeWeakDialog && (isVthreeDevice&&mStreamType==0)) {
                    isNeedShowDecodeWeakDialog = false;
                    mHandler.sendEmptyMessage(10); // decode buffer full
                }

                isAddFrameError = true;
                Log.d("LinkBell","video queue is full");
            } finally {
                try {
                    if (index == 1) {
                        mGopCachFrameQueue.clear();
                    }
                    mGopCachFrameQueue.add(avData, dataLen, timeStamp);
                } catch (IllegalStateException ex) {
                    Log.d("LinkBell", "mGopCachFrameQueue  is full");
                }
            }
        }

        @Override
        public void receiveAudioStream(int chanID, byte[] avData, int dataLen, int payloadType, long timeStamp) {

            try {
                mAudioFrameQueue.add(avData, dataLen, payloadType, timeStamp, 0);
            } catch (IllegalStateException ex) {
                Log.d("LinkBell", "audio queue is full");
            }
        }


    }

    private class IECAudioFrameQueue extends ECAudioFrameQueue {
        private int mAudioTrackMinBufSize = AudioTrack.getMinBufferSize(16000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        private AudioTrack mAudioTrack;
        private final Object mAudioTrackSyncObj = new Object();
        private boolean mGetAudioPayloadType;

        // 160 shorts, i.e. 320 bytes per echo cancellation frame
        private final int AEC_FRAME_SIZE = 160;

        private byte[] mAudioBuf = new byte[4096];
        private int mAudioBufSize = 0;

        //add encode
        private byte[] encPcmBuf = new byte[4096];
        private int encPcmBufLen = 0;
        private int aacEncFrameLen = 0;
        private final Object aacCodecSyncObj = new Object();
        private boolean aacCodecInited;
        private ByteBuffer mAACByteBuffer = ByteBuffer.allocateDirect(4096);

        IECAudioFrameQueue(int queueSize) {
            super(queueSize);
            // The stream buffer is twice the minimum size for 16 kHz mono 16-bit PCM.
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    mAudioTrackMinBufSize * 2, AudioTrack.MODE_STREAM);

            mAudioTrack.play();

            // init returns the PCM byte count that each encode call consumes.
            aacEncFrameLen = AACDecoder.getInstance().init(16000, 1);
            aacCodecInited = true;
        }

        /**
         * Each resource is torn down under the same lock its users take. Writers then see a null
         * track, and encode is skipped once aacCodecInited is false.
         */
        void release() {
            synchronized (mAudioTrackSyncObj) {
                if (mAudioTrack != null) {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
            }
            synchronized (aacCodecSyncObj) {
                AACDecoder.getInstance().deinit();
                aacCodecInited = false;
            }
        }

        short[] aecTmpIn = new short[160];
        private void processPCMAudioData(byte[] pcmBuf, int bufLen, int audioTrackSampleRate, int channels) {
            // After the terminate task sets mHandle to -1, incoming PCM is discarded without
            // buffering.
            if (mHandle >= 0) {
                // With the strict less-than, a chunk that would reach the 4096-byte capacity is
                // dropped whole. Leftover bytes are kept.
                if (mAudioBufSize + bufLen < mAudioBuf.length) {
                    System.arraycopy(pcmBuf, 0, mAudioBuf, mAudioBufSize, bufLen);
                    mAudioBufSize += bufLen;
                }

                int playOffset = 0;
                // Audio is played and fed to echo cancellation in 320-byte frames (160 shorts).
                // For example, 1000 bytes with nothing left over gives three frames (960 bytes),
                // and 40 bytes are carried to the next call.
                while (mAudioBufSize >= AEC_FRAME_SIZE*2){
                    // A muted frame is neither played nor passed to Apm as the render reference,
                    // but it is still consumed below.
                    if (!mIsPlaybackMute) {
                        synchronized (mAudioTrackSyncObj) {
                            if (mAudioTrack != null) {
                                mAudioTrack.write(mAudioBuf, playOffset, AEC_FRAME_SIZE * 2);
                            }
                        }
                        //add echo cancel
                        ByteBuffer.wrap(mAudioBuf,playOffset,AEC_FRAME_SIZE*2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(aecTmpIn);
                        try {
                            synchronized (mApmSyncObj) {
                                if (mApm != null) {
                                    mApm.ProcessRenderStream(aecTmpIn, 0);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    playOffset += AEC_FRAME_SIZE*2;
                    mAudioBufSize -= AEC_FRAME_SIZE*2;
                }
                // Moves the unplayed remainder to the front so the next chunk is appended after
                // it.
                System.arraycopy(mAudioBuf,playOffset,mAudioBuf,0,mAudioBufSize);
            }

        }

        @Override
        protected boolean onTake(
                byte[] audioData, int dataLen, int payloadType, long timeStamp, int freq) {
            // While the activity is finishing, frames are taken and discarded.
            if (getActivity() != null && getActivity().isFinishing()) {
                return true;
            }

            // Only the first frame's payload type is recorded.
            if (!mGetAudioPayloadType) {
                mGetAudioPayloadType = true;
                mAudioPayloadType = payloadType;
            }

            mReceivedStreamSize += dataLen;
            processPCMAudioData(audioData, dataLen, 16000, 1);

            // The recorder lock is held for the whole encode-and-write loop, so the recorder
            // cannot be released between frames.
            synchronized (mMP4RecorderSyncObj) {
                if (mMP4Recorder != null && mIsRecording && mAACBuf != null) {
                    if (getActivity() != null) {
                        // As with playback, a chunk that would overflow the 4096-byte staging
                        // buffer is dropped.
                        if (encPcmBufLen + dataLen < encPcmBuf.length) {
                            System.arraycopy(audioData, 0, encPcmBuf, encPcmBufLen, dataLen);
                            encPcmBufLen += dataLen;
                        }
                        int encodeSize;
                        int encodeResult;
                        while (encPcmBufLen >= aacEncFrameLen) {
                            encodeResult = 0;
                            encodeSize = aacEncFrameLen;
                            synchronized (aacCodecSyncObj) {
                                if (aacCodecInited) {
                                    encodeResult = AACDecoder.getInstance().encode(encPcmBuf, encodeSize, mAACBuf);
                                }
                            }
                            // When encode returns 0 (codec deinitialised or no output), the PCM is
                            // still consumed below, so no AAC frame is written for it.
                            if (encodeResult > 0) {
                                ((Buffer) mAACByteBuffer).rewind();
                                mAACByteBuffer.put(mAACBuf, 0, encodeResult);
                                mMP4Recorder.writeAudioData(mAACByteBuffer, encodeResult, encodeSize);
                            }
                            encPcmBufLen -= encodeSize;
                            System.arraycopy(encPcmBuf, encodeSize, encPcmBuf, 0, encPcmBufLen);
                        }
                    }
                }
            }


            return true;
        }

    }

    private class IECVideoFrameQueue extends ECVideoFrameQueue {
        private boolean mGetVideoPayloadType;
       private boolean mNeedWaitIDR = true;

        private boolean mHasThumbnailSaved = false;

        IECVideoFrameQueue(int queueSize) {
            super(queueSize);
        }

        @Override
        protected boolean onTake(byte[] videoData, int dataLen, int payloadType,
                                 long timestamp, int index, int width, int height,  int quality, int freq, int fps, int ivpSize, IVPRect [] ivpRects) {
            if (!mGetVideoPayloadType) {
                mGetVideoPayloadType = true;
                mVideoPayloadType = payloadType;
                mVideoFrameRate = 15;
                mVideoWidth = width;
                mVideoHeight = height;
            }
            if(quality != 0){
                // Only the low 16 bits carry the quality. Message 6 is posted only when that value
                // changes.
                if (mWifiQuality != (quality & 0xffff)) {
                    mWifiQuality = quality & 0xffff;
                    mHandler.sendEmptyMessage(6); // reset wifi quality
                }
            }

            mReceivedStreamSize += dataLen;
            mVideoFps++;

            if (mNeedWaitIDR) {
                if ( index != 1) {// 1=I帧
                    Log.d("LinkBell","Wait IDR frame");
                    return true;
                } else {
                    mNeedWaitIDR = false;
                }
            }

            ((Buffer) mH264ByteBuffer).rewind();
            // The direct buffer must hold dataLen bytes, or put throws BufferOverflowException.
            // The same copy feeds both the software decoder and the recorder.
            mH264ByteBuffer.put(videoData, 0, dataLen); // 数据拷贝一次

            if (mStreamViewer.isSurfaceReady()) {
                if (mStreamViewer.isHWDecoderSupported()) {
                    if (!mStreamViewer.hardDecodeImage(videoData, dataLen, width, height)) { // 数据拷贝第二次
                        Log.w("LinkBell","Change to software decoder");
                        mStreamViewer.setForceSoftwareDecode(true);
                    }
                }
                // This is checked again rather than using else, because the hardware branch above
                // may have changed the result. That lets a frame that failed in hardware go to the
                // software decoder.
                if (!mStreamViewer.isHWDecoderSupported()) {
                    // recreate the H264Decoder when the frame size changes
                    if (mVideoWidth != width || mVideoHeight != height) {
                        if (mH264Decoder != null) {
                            mH264Decoder = null;
                        }
                        mH264Decoder = new H264Decoder(1); // 软解码
                    }

                    mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, dataLen, timestamp);
                    int newWidth = mH264Decoder.getWidth();
                    int newHeight = mH264Decoder.getHeight();
                    // The RGB buffer is resized from the decoder's reported output size whenever
                    // the decoded dimensions differ. A negative size aborts this frame with false.
                    if (mRGBByteBuffer == null ||
                            newWidth != mVideoWidth || newHeight != mVideoHeight) {
                        mVideoWidth = newWidth;
                        mVideoHeight = newHeight;
                        if (mRGBByteBuffer != null) {
                            mRGBByteBuffer = null;
                        }
                        if (mH264Decoder.getOutputByteSize() >= 0) {
                            mRGBByteBuffer = ByteBuffer.allocateDirect(mH264Decoder.getOutputByteSize());
                        } else {
                            Log.e("tanyi", "h264 get outputByte size error");
                            return false;
                        }
                    }

                    ((Buffer) mRGBByteBuffer).rewind();
                    mH264Decoder.decodeFrameToDirectBuffer(mRGBByteBuffer);

                    // Both the decoded size and the size reported with the frame are passed.
                    mStreamViewer.drawImage(mRGBByteBuffer, newWidth, newHeight, ivpRects,ivpSize,width,height);
                    if (!mHasThumbnailSaved) {
                        // The thumbnail message (5) is sent once per queue, one second after the
                        // first software-drawn frame.
                        mHandler.sendEmptyMessageDelayed(5, 1000); // capture thumbnail
                        mHasThumbnailSaved = true;
                    }
                }
            }

            // The compressed frame is recorded whichever decode path ran, or even if the surface
            // is not ready.
            synchronized (mMP4RecorderSyncObj) {
                if (mMP4Recorder != null && mIsRecording ) {
                    mMP4Recorder.writeVideoData(mH264ByteBuffer, dataLen, timestamp);//保存视频
                }
            }

            return true;
        }
    }
    /**
     * The drain callback writes the cached GOP to the recorder. It then adds each frame back, so
     * the cache still holds the GOP afterwards.
     */
    private class VideoCachGopFrameQueue extends ECGopVideoCachFrameQueue {

        VideoCachGopFrameQueue(int queueSize) {
            super(queueSize);
        }


        protected void onDrainTo(ArrayList<SparseArray<Object>> list) {
            if (list.size() > 0) {
                for (SparseArray<Object> item : list) {
                    // Item keys 0, 1 and 2 hold the frame bytes, the length and the timestamp.
                    byte[] videoData = (byte[]) item.get(0);
                    int dataLen = ((Integer)item.get(1)).intValue();
                    long timeStamp = (long)item.get(2);

                    ((Buffer) mGopCachBuffer).rewind();
                    mGopCachBuffer.put(videoData, 0, dataLen);

                    synchronized (mMP4RecorderSyncObj) {
                        // Unlike live frames, cached frames are written whenever a recorder
                        // exists, without checking mIsRecording.
                        if (mMP4Recorder != null) {
                            mMP4Recorder.writeVideoData(mGopCachBuffer, dataLen, timeStamp);
                        }
                    }
                    mGopCachFrameQueue.add(videoData, dataLen, timeStamp);

                }
            } else {
                Log.e("tanyi", "SparseArray is null");
            }

        }


    }




}
