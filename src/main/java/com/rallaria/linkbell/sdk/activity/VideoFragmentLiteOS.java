package com.rallaria.linkbell.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.rallaria.audio_process.Apm;
import com.rallaria.easycamsdk.AACDecoder;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECFWUpgradeCommand;
import com.rallaria.easycamsdk.ECFWUpgradeParam;
import com.rallaria.easycamsdk.ECFactoryDataParam;
import com.rallaria.easycamsdk.ECFactoryDataSetCommand;
import com.rallaria.easycamsdk.ECGetLampStateCommand;
import com.rallaria.easycamsdk.ECGetLedFillLightSettingCommand;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECLedFillLightParam;
import com.rallaria.easycamsdk.ECOpenLockCommand;
import com.rallaria.easycamsdk.ECOpenLockParam;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSdFormatCommand;
import com.rallaria.easycamsdk.ECSdFormatParam;
import com.rallaria.easycamsdk.ECSetLampStateCommand;
import com.rallaria.easycamsdk.ECSetLedFillLightSettingCommand;
import com.rallaria.easycamsdk.ECSetOpenLampParam;
import com.rallaria.easycamsdk.ECSetPIRInfoCommand;
import com.rallaria.easycamsdk.ECStartPlaySirenCommand;
import com.rallaria.easycamsdk.ECStartPlaySirenParam;
import com.rallaria.easycamsdk.ECStopPlaySirenCommand;
import com.rallaria.easycamsdk.ECStopPlaySirenParam;
import com.rallaria.easycamsdk.ECTalkControlCommand;
import com.rallaria.easycamsdk.ECTalkControlParam;
import com.rallaria.easycamsdk.ECVthreeChangeStreamCommand;
import com.rallaria.easycamsdk.ECVthreeChangeStreamParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESVthreeChangeStreamCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.EsForceIFrameCommand;
import com.rallaria.easycamsdk.EsForceIFrameParam;
import com.rallaria.easycamsdk.IVPRect;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ECAudioFrameQueue;
import com.rallaria.linkbell.sdk.util.ECGopVideoCachFrameQueue;
import com.rallaria.linkbell.sdk.util.ECVideoFrameQueue;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.SdkVersionUtils;
import com.rallaria.linkbell.sdk.util.SnapshotTask;
import com.rallaria.linkbell.sdk.util.Utility;
import com.rallaria.linkbell.sdk.widget.BatteryView;
import com.rallaria.linkbell.sdk.widget.ButtomDialogView;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.PasswordErrorAlertDialog;
import com.rallaria.linkbell.sdk.widget.RingSeekBar;
import com.rallaria.linkbell.sdk.widget.StreamView;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Live view for one device connection. mHandle stays -1 until a connection exists, and most
 * actions check mHandle >= 0 before using it.
 *
 * Fragment for one device's live stream. It is built through newInstance, which packs the device
 * details into the argument bundle that onCreate reads back.
 *
 * Live-view screen for one device. It builds the portrait and landscape controls, starts the video
 * and audio queue threads, and connects when no session handle exists yet.
 */
public class VideoFragmentLiteOS extends Fragment {

    /**
     * These are the keys for the fragment's argument bundle. The code that writes the bundle and
     * the code that reads it must use the same strings, spelled exactly as they are here.
     */
    private static final String ARG_DEVNAME = "DEV_NAME";
    private static final String ARG_UID = "UID";
    private static final String ARG_USERNAME = "USERNAME";
    private static final String ARG_PASSEORD = "PASSWORD";
    private static final String ARG_MSGTOKEN = "MSGTOKEN";
    private static final String ARG_DEVTYPE = "DEVTYPE";
    private static final String ARG_LOCKID = "LOCKID";

    private static final String ARG_SN = "SN";
    private static final String ARG_MAC = "MAC";
    private static final String ARG_PRODUCTNAME = "PRODUCTNAME";
    private static final String ARG_MODELNAME = "MODELNAME";

    private static final String ARG_ISVTHREEDEVICE="VTHREEDEVICE";

    /**
     * These are the message ids for the handler. They must stay distinct, or one message would be
     * handled as another.
     */
    private static final int MSG_ID_UPDATE_OSD = 0;
    private static final int MSG_ID_START_MIC = 1;
    private static final int MSG_ID_RECONNECT = 2;
    private static final int MSG_ID_DOOR_UNLOCK_SUCCESS = 3;
    private static final int MSG_ID_DOOR_UNLOCK_FAIL = 4;
    private static final int MSG_ID_GET_THUMBNAIL=5;
    private static final int MSG_ID_UPDATE_WIFI_QUALITY = 6;
    private static final int MSG_ID_START_GET_FW_VER=7;
    private static final int MSG_ID_SYNC_TIME=8;
    private static final int MSG_ID_UPDATE_SUBSCRIPTION_TIME=9;
    private static final int MSG_ID_SHOW_PHONE_DECODE_WEAK = 10;

    /**
     * The terminate types are 0 to 3. Each value must be unique so the kinds of ending can be told
     * apart.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_END_CALL = 1;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private static final int TERMINATE_TYPE_DO_NOTHING = 3;

    /**
     * These are public so code outside the fragment can use them. Their values 0 and 1 must not
     * collide.
     */
    public static final int COMMAND_ID_SAVE_FW_VER = 0;
    public static final int UPDATE_STATION_DEVICE_IMAGE=1;

    /**
     * These finals are initialized where they are declared, so no constructor has to assign them.
     */
    private final int LIVE_VIDEO_FRAME_BUF_SIZE = 60;
    private final int LIVE_AUDIO_FRAME_BUF_SIZE = 255;

    private String mProductName = "";
    private String mModelName = "";

    private OnFragmentInteractionListener mListener;
    private FrameLayout mStreamViewerContainer;
    private StreamView mStreamViewer;
    private TextView mTextDevName   ;
    private TextView mTextFps;
    private TextView mTextRecordTime; //录制状态
    private TextView mTextRecordTimeLand; //录制状态
    private Button mBtnAudio;
    private Button mBtnRecord;
    private Button mBtnSnap;
    private Button mBtnEndCall;
    private Button mBtnTalk;
    private Button mBtnAudioLand;
    private Button mBtnRecordLand;
    private Button mBtnSnapLand;
    private Button mBtnEndCallLand;
    private Button mBtnTalkLand;
    private Button mBtnOpenLock1;
    private Button mBtnOpenLock2;
    private Button mBtnOpenLock1Land;
    private Button mBtnOpenLock2Land;
    private TextView mDevNameLandScape;
    private ProgressDialog mProgressDialog;//显示视频模式切换时的progress dialog
    private ECPIRInfoParam mPirInfoParam;
    private CircleProgressView mTalkCircleProgressView;
    private CircleProgressView mLandTalkCircleProgressView;
    private LinearLayout mVgaLayout;
    private LinearLayout mLlvgaLayout;//竖屏模式下底部的vga状态切换控件的父布局
    private LinearLayout mLLvgaLayoutLand;
    private ImageButton mBtnBack;
    private ImageButton mBtnEnterFullScreen; //进入全屏模式
    private ImageButton mBtnExitFullScreen; //退出全屏模式
    private Button mBtnHuman;//人体检测
    private LinearLayout mBtnHumanLayout;
    /** VGA1 */
    private TextView mTxVgaOne;
    /** VGA2 */
    private TextView mTxVgaTwo;
    private LinearLayout mLayoutOpenLock;
    private LinearLayout mLayoutAudio;

    private Button mBtnBurnUid;

    private RelativeLayout mLayoutTalk;
    private LinearLayout mLayoutEndCall;
    private LinearLayout mLayoutVgaLand;//横屏模式下vga图标的父布局
    private LinearLayout mLayoutOpenLockLand1;
    private LinearLayout mLayoutOpenLockLand2;
    private LinearLayout mLayoutAudioLand;

    private RelativeLayout mLayoutTalkLand;
    private LinearLayout mLayoutEndCallLand;
    private TextView mTxVgaOneLand;
    private TextView mTxVgaTwoLand;

    String deviceName;

    //监听设置灯光状态
    private SetLampStateListener mSetLampStateListener;
    //LED的状态接口回调
    /**
     * Each callback receives -1 when its command failed. Otherwise it receives the new state or
     * value.
     */
    private interface SetLampStateListener {
        void setLampListener(int state);
        void setAlertListener(int state);
        void setLedValueListener(int state);
    }

    private int mlampState = -1;     //灯光状态
    private int mAlertState = 0;    //声音提示状态
    private int mLedValue = 0;      //LED能量模式下拉条的值

    private Timer mOSDUpdateTimer;

    private String mDevName;
    private String mUid;
    private String mUserName;
    private String mPassword;
    private int mDevType;
    private int mStreamType = 0;
    private boolean isShowV3OpenLampLayot = false;
    private boolean isVthreeDevice = false;

    private EasyCamApi mEasyCamApi;
    private AVReceivedCallback mAVReceivedCallback;
    private Vibrator mVibrator;
    private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(LIVE_VIDEO_FRAME_BUF_SIZE);
    private IECAudioFrameQueue mAudioFrameQueue = new IECAudioFrameQueue(LIVE_AUDIO_FRAME_BUF_SIZE);
    private VideoCachGopFrameQueue mGopCachFrameQueue = new VideoCachGopFrameQueue(LIVE_AUDIO_FRAME_BUF_SIZE);
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;

    // Connection handle
    private int mHandle = -1;
    private boolean mIsTerminating = false;
    private boolean mNeedFinish = false;
    private int mNeedSubscribeMessage = 0;

    private String mMsgToken;
    private String mLockId;

    private String mStationSn;
    private String mStationMac;

    private boolean mIsForBurnUid = false;

    private int mAudioSampleRate;
    private int mAudioChannelCount;
    private int mVideoFrameRate;                // video frame rate
    private int mVideoWidth;                    // video frame width
    private int mVideoHeight;                   // video frame height

    private int mVideoPayloadType;
    private int mAudioPayloadType;

    /**
     * 512 * 1024 = 524288 bytes.
     */
    private final int MAX_VIDEO_FRAME_SIZE = 512 * 1024;

    private int mReceivedStreamSize = 0;        // received stream size
    private int mVideoFps = 0;
    private int mWifiQuality = -1;   //信号强度
    private ImageView mIconWifiQuality;
    private BatteryView mBatteryView;

    private boolean mIsAudioRecordThreadRun;
    private Thread mAudioRecordThread;
    /**
     * Captures 16 kHz mono 16-bit PCM, runs each frame through mApm and sends it as talk data. It
     * keeps looping while mIsAudioRecordThreadRun is true.
     */
    private Runnable RecordAudioRunnable = new Runnable() {
        // 160 samples at 16000 Hz is one 10 ms frame, which is 320 bytes of 16-bit PCM.
        private final int AEC_FRAME_SIZE = 160;
        private int mAudioBufSize;
        private AudioRecord mRecorder;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                mAudioBufSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // The buffer is twice the reported minimum, giving the reader slack between reads.
                mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mAudioBufSize * 2);
                byte[] audio_data = new byte[AEC_FRAME_SIZE * 2];
                short[] tempBuf = new short[AEC_FRAME_SIZE];
                if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    mRecorder.startRecording();
                }
                if (mRecorder != null) {
                    while (mIsAudioRecordThreadRun) {
                        // Each read asks for exactly one 320-byte frame.
                        int recordSize = mRecorder.read(audio_data, 0, audio_data.length);
                        // 无效操作或参数错误时继续读取
                        if (recordSize != AudioRecord.ERROR_BAD_VALUE && recordSize != AudioRecord.ERROR_INVALID_OPERATION) {
                            if (recordSize != 0 && recordSize != AudioRecord.ERROR) {
                                // While muted, frames are still read and then discarded, so the
                                // recorder keeps draining.
                                if (!mIsMicrophoneMute) {

                                    // The PCM bytes are little-endian. They are viewed as shorts
                                    // because mApm works on short samples.
                                    ByteBuffer bb = ByteBuffer.wrap(audio_data);
                                    bb.order(ByteOrder.LITTLE_ENDIAN);
                                    bb.asShortBuffer().get(tempBuf);

                                    // The delay value is set again before every captured frame.
                                    mApm.SetStreamDelay(30);
                                    mApm.ProcessCaptureStream(tempBuf, 0);

                                    // Nothing is sent without a live handle or once termination
                                    // has begun, and mSequence only advances for frames that are
                                    // actually sent.
                                    if (null != mEasyCamApi && mHandle >= 0 && !mIsTerminating) {
                                        // Writes whatever ProcessCaptureStream left in tempBuf
                                        // back into audio_data, so the bytes sent are the
                                        // processed samples.
                                        bb.asShortBuffer().put(tempBuf);
                                        mEasyCamApi.sendTalkData(mHandle, audio_data, audio_data.length, 0,
                                                mSequence);
                                        mSequence++;
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // stop() is only valid on an initialized recorder. release() runs either way.
            if (mRecorder != null) {
                if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    mRecorder.stop();
                }
                if (mRecorder != null) {
                    mRecorder.release();
                }
            }
        }
    };

    private SoundPool sp;  //短小音频播放
    private int music;

    private Toast mSnapShotToast;

    private H264Decoder mH264Decoder;
    private ByteBuffer mH264ByteBuffer;
    private ByteBuffer mRGBByteBuffer;
    private ByteBuffer mGopCachBuffer;

    private FileCache mThumbnailCache;

    private VideoQueueProcess mVideoQueueProcess;

    // 取出并丢弃视频队列中的帧
    private class VideoQueueProcess extends Thread {
        boolean interrupt;

        VideoQueueProcess(String name){
            super(name);
        }

        @Override
        public void run() {
            // Resetting the flag here means a stop request made before start() is lost, so each
            // thread object runs until it is stopped after it has started.
            interrupt = false;

            // The flag is read only between calls to take, so setting it cannot end a call already
            // in progress. Only an InterruptedException or the thread's interrupt status stops the
            // loop from inside a take.
            while (!interrupt && !isInterrupted()){
                try {
                    // Frames are taken only while the stream view exists and its surface is ready.
                    // Until then they stay in the queue.
                    if (mStreamViewer != null && mStreamViewer.isSurfaceReady()){
                        mVideoFrameQueue.take();
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private AudioQueueProcess mAudioQueueProcess;

    // 取出并丢弃音频队列中的帧
    private class AudioQueueProcess extends Thread {
        boolean interrupt;

        AudioQueueProcess(String name){
            super(name);
        }

        @Override
        public void run() {
            interrupt = false;

            // Unlike the video drain, this loop takes frames whatever the view state is. The same
            // stop rules apply: the flag is seen only between takes, and an interrupt ends the
            // loop.
            while (!interrupt && !isInterrupted()){
                try {
                    mAudioFrameQueue.take();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private boolean mIsPlaybackMute = false;

    /**
     * Starts muted, so captured microphone audio is dropped until talk is switched on.
     */
    private boolean mIsMicrophoneMute = true; //麦克风是否静音

    private int mSequence = 0;

    private static class MyHandler extends Handler {

        private WeakReference<VideoFragmentLiteOS> reference;

        /**
         * Holding the fragment weakly keeps a queued message from keeping a finished fragment in
         * memory.
         */
        MyHandler(VideoFragmentLiteOS mainFragment){
            reference = new WeakReference<>(mainFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoFragmentLiteOS fragment = reference.get();
            // Once the fragment has been collected, messages still in the queue are dropped
            // without handling.
            if (fragment != null) {
                fragment.handleMsg(msg);
            }
        }
    }

    private MyHandler mHandler = new MyHandler(this);

    /**
     * This is how the fragment reports to its host. opcode selects the action and args carries its
     * data, which may be of any type.
     */
    public interface OnFragmentInteractionListener {
        void onVideoFragmentInteraction(int opcode, Object args);
    }

    private TextView mTextBitrate;

    //EasyRecorder相关
    private EasyRecord mMP4Recorder = new EasyRecord();
    private boolean mIsRecording = false;
    private File mRecordFile;
    /**
     * The lock is final so every thread synchronizes on the same monitor for the recorder's whole
     * life.
     */
    private final Object mMP4RecorderSyncObj = new Object();

    private byte[] mAACBuf = new byte[4096]; //转换后的AAC音频数据

    /**
     * Set from the current orientation in onCreateView.
     */
    private int dispMode = 0;// 0 portrait , 1 landscape
    /**
     * Pointer count of the previous touch event. It is reset to 0 on up or cancel so the next
     * gesture re-anchors mLastX and mLastY.
     */
    private int lastPointerCount = 0;
    private float mLastX;
    private float mLastY;
    private Apm mApm; //add aec
    /**
     * The lock is final for the same reason: all access to mApm must share this one monitor.
     */
    private final Object mApmSyncObj = new Object();

    private ScaleGestureDetector mScaleGestureDetector;
    GestureDetector mGestureDetector = new GestureDetector(getActivity(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    Log.d("LinkBell", "onSingleTapConfirmed");
                    // Tapping only toggles the control bars when dispMode is not 0.
                    if (0 != dispMode) {
                        if (null != mPlayerControlLandScape) {
                            if (mPlayerControlLandScape.getVisibility() == View.VISIBLE) {
                                // The pending auto-hide is removed before posting, so the hide
                                // runs once, right away.
                                mHandler.removeCallbacks(hiddenPlayerControlLandScapeThread);
                                mHandler.post(hiddenPlayerControlLandScapeThread);
                            } else {
                                // Cancels any pending auto-hide so the bar just shown is not
                                // hidden straight away.
                                mHandler.removeCallbacks(hiddenPlayerControlLandScapeThread);
                                mPlayerControlLandScape.setVisibility(View.VISIBLE);
                                Utility.translateAnimation(mPlayerControlLandScape, 1, 0, 0, 0, 200);
                            }
                        }
                        if (null != mLayoutLandScapeTopOperationBar) {
                            if (mLayoutLandScapeTopOperationBar.getVisibility() == View.VISIBLE) {
                                // 根据屏幕的手势，隐藏控制条
                                mHandler.removeCallbacks(hideLandScapeTopOperationBarThread);
                                mHandler.post(hideLandScapeTopOperationBarThread);
                            } else {
                                mHandler.removeCallbacks(hideLandScapeTopOperationBarThread);
                                mLayoutLandScapeTopOperationBar.setVisibility(View.VISIBLE);
                                Utility.translateAnimation(mLayoutLandScapeTopOperationBar, 0, 0, -1, 0, 200);
                            }
                        }
                    }
                    return super.onSingleTapConfirmed(e);
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    Log.d("LinkBell", "onDoubleTap");
                    if (0 == dispMode) {
                        // Zooming at the tap point needs a live handle. Otherwise the tap falls
                        // through to the default handling.
                        if (mHandle >= 0) {
                            mStreamViewer.autoScale(e.getX(), e.getY());
                            return true;
                        }
                    } else {
                        if (mHandle >= 0) {
                            mStreamViewer.autoScale(e.getX(), e.getY());
                            return true;
                        }
                    }
                    return super.onDoubleTap(e);
                }

            });

    private int mAiDetType;

    private int mVersionCode; //设备当前系统程序版本号
    private int mbatPercent = 0;
    private int mIsCharging = -1;
    private boolean mPirIsOpen = true;

    private Button mBtnFWUpgrade;
    private Button mBtnHumanLand;
    private Button mBtnTFInfo;
    private Button mBtnSleepNow;
    private LinearLayout mBtnHumanLandLayout;
    private LinearLayout mLayoutTestTool;

    /**
     * Filled from the device info reply, in MB, and logged as total and free.
     */
    private int mTFCardFreeMB;
    private int mTFCardTotalMB;

    private boolean isRecording = false;

    private LinearLayout mLayoutDevNameBg;
    private RelativeLayout mLayoutVideoOsd;
    private RelativeLayout mLayoutTitleBar;
    private RelativeLayout mLoadingLayout;

    private LinearLayout mOpenLampLayout;
    private ImageView mOpenImage;
    private ImageView mOpenAlert;

    private RelativeLayout mPlayerContainer;    // 非全屏状态下视频的容器
    /*悬浮底部控制栏*/
    private LinearLayout mPlayerControlPortrait;// 竖屏底部控制栏
    private LinearLayout mPlayerControlLandScape;// 横屏底部控制栏
    private RelativeLayout mLayoutLandScapeTopOperationBar;// 横向操作栏
    private Button mRefreshButton;

    private View mViewSeperator;
    private LinearLayout mYieyeAudioLayout;
    private Button mBtnAudioYieye;

    private Runnable hiddenOsdLayoutThread = new Runnable() {
        @Override
        public void run() {
            // Slides the view out, then sets it to GONE.
            Utility.translateAnimation(mLayoutVideoOsd, 0, 0, 0, -1, 400);
            mLayoutVideoOsd.setVisibility(View.GONE);
        }

    };

    private Runnable hiddenPlayerControlLandScapeThread = new Runnable() {
        @Override
        public void run() {
            Utility.translateAnimation(mPlayerControlLandScape, 0, 1, 0, 0, 400);
            mPlayerControlLandScape.setVisibility(View.GONE);
        }

    };

    private Runnable hideLandScapeTopOperationBarThread = new Runnable() {
        @Override
        public void run() {
            Utility.translateAnimation(mLayoutLandScapeTopOperationBar, 0, 0, 0, -1, 400);
            mLayoutLandScapeTopOperationBar.setVisibility(View.GONE);
        }

    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retry: hides the refresh button, shows loading, unpauses the view and reconnects.
            if (v == mRefreshButton) {
                mRefreshButton.setVisibility(View.GONE);
                mLoadingLayout.setVisibility(View.VISIBLE);
                mStreamViewer.setPause(false);
                startConnectToDevice();
            } else if (v == mBtnEnterFullScreen) {
                // Orientation changes only while connected. A detached fragment has no activity to
                // rotate.
                if (mHandle >= 0) {
                    if (getActivity() == null) {
                        return;
                    }

                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else if (v == mBtnExitFullScreen) {
                if (mHandle >= 0) {
                    if (getActivity() == null) {
                        return;
                    }

                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else if (v == mBtnRecord || v == mBtnRecordLand) {
                // Both record buttons are marked before the call and reverted if onRecordEnabled
                // returns false. The phone vibrates for 50 ms only on success.
                if (!v.isSelected()) {
                    mBtnRecord.setSelected(true);
                    mBtnRecordLand.setSelected(true);
                    if (!onRecordEnabled(v, true)) { // 出错，则还原状态
                        mBtnRecord.setSelected(false);
                        mBtnRecordLand.setSelected(false);
                    } else {
                        mVibrator.vibrate(50);
                    }
                } else {
                    mBtnRecord.setSelected(false);
                    mBtnRecordLand.setSelected(false);
                    if (!onRecordEnabled(v, false)) { // 出错，则还原状态
                        mBtnRecord.setSelected(true);
                        mBtnRecordLand.setSelected(true);
                    } else {
                        mVibrator.vibrate(50);
                    }
                }
            } else if (v == mBtnEndCall || v == mBtnEndCallLand || v == mBtnBack) {
                // The flag is set before terminateConnection runs. With no handle there is nothing
                // to terminate, so the activity finishes directly.
                mNeedFinish = true;
                if (mHandle >= 0) {
                    terminateConnection(mHandle, 0);
                } else {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            } else if (v == mBtnSnap || v == mBtnSnapLand) {
                // A click is ignored while the button is marked selected.
                if (!v.isSelected()) {
                    sp.play(music, 1, 1, 0, 0, 1);
                    v.setSelected(true);

                    doSnapshot(mUid, mStreamViewer.getBitmap());

                    v.setSelected(false);
                }
            } else if (v == mBtnAudio || v == mBtnAudioLand || v == mBtnAudioYieye) {
                // The three audio buttons are kept in the same state. Selected means playback is
                // not muted.
                if (!v.isSelected()) {
                    mBtnAudio.setSelected(true);
                    mBtnAudioLand.setSelected(true);
                    mBtnAudioYieye.setSelected(true);
                    mIsPlaybackMute = false;
                } else {
                    mBtnAudio.setSelected(false);
                    mBtnAudioLand.setSelected(false);
                    mBtnAudioYieye.setSelected(false);
                    mIsPlaybackMute = true;
                }
            } else if (v == mBtnTalk || v == mBtnTalkLand) {


                // Turning talk on runs a 10000 ms progress animation and turning it off runs a
                // 5000 ms one. Only the tapped button is disabled afterwards.
                if (checkAudioPermission()) {
                    mTalkCircleProgressView.setVisibility(View.VISIBLE);
                    mTalkCircleProgressView.setShowTick(false);
                    mLandTalkCircleProgressView.setVisibility(View.VISIBLE);
                    mLandTalkCircleProgressView.setShowTick(false);
                    if (!v.isSelected()) {
                        mTalkCircleProgressView.showAnimation(100, 10000);
                        mLandTalkCircleProgressView.showAnimation(100, 10000);
                        onMicEnabled(false, true);
                    } else {
                        mTalkCircleProgressView.showAnimation(100, 5000);
                        mLandTalkCircleProgressView.showAnimation(100, 5000);
                        onMicEnabled(false, false);
                    }
                    v.setEnabled(false);
                } else {
                    showAudioPermissionError();
                }
            } else if (v == mBtnOpenLock1 || v == mBtnOpenLock1Land) {
                // Lock 0 disables both of its buttons. Lock 1 below leaves its buttons enabled.
                mBtnOpenLock1.setEnabled(false);
                mBtnOpenLock1Land.setEnabled(false);

                mBtnOpenLock1.setBackgroundResource(R.drawable.ic_open_lock_opened);
                mBtnOpenLock1Land.setBackgroundResource(R.drawable.ic_open_lock_opened);

                ECOpenLockParam args = new ECOpenLockParam();
                args.setLock(0);
                EasyCamOpenLockCommand command = new EasyCamOpenLockCommand(mHandle, args);
                ECCommander.getInstance().send(command);
            } else if (v == mBtnOpenLock2 || v == mBtnOpenLock2Land) {


                mBtnOpenLock2.setBackgroundResource(R.drawable.ic_open_lock_opened);
                mBtnOpenLock2Land.setBackgroundResource(R.drawable.ic_open_lock_opened);

                ECOpenLockParam args = new ECOpenLockParam();
                args.setLock(1);
                EasyCamOpenLockCommand command = new EasyCamOpenLockCommand(mHandle, args);
                ECCommander.getInstance().send(command);
            } else if (v == mBtnBurnUid) {
                // The flag marks that the scan started with request code 1111 is for burning a
                // UID.
                mIsForBurnUid = true;
                Intent it = new Intent(getContext(), QRCodeScan.class);
                it.putExtra("BURN_UID", true);
                it.putExtra("DEV_TYPE", mDevType);
                startActivityForResult(it, 1111);
            } else if (v == mBtnTFInfo) {
                // TF卡信息按钮不做处理
            } else if (v == mBtnFWUpgrade) {


                // Mode 0 is Context.MODE_PRIVATE. FW_SRC 1 selects a custom download URL, and any
                // other value asks the device-side check task.
                SharedPreferences test_tool = getActivity().getSharedPreferences("TEST_TOOL",
                        0);
                int fwSrc = test_tool.getInt("FW_SRC", 0);
                if (fwSrc == 1) {

                    String customFwSrc = test_tool.getString("FW_CUSTOM_SRC_URL", "");
                    if (customFwSrc.startsWith("http://")) {
                        ECFWUpgradeParam param = new ECFWUpgradeParam();
                        param.setFWDownloadUrl(customFwSrc);
                        // The confirmation dialog only shows when send returns a value >= 0.
                        if (ECCommander.getInstance().send(new ECFWUpgradeCommand(mHandle, param)) >= 0) {
                            new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogStyle)//
                                    .setIcon(android.R.drawable.ic_dialog_info)//
                                    .setTitle(R.string.doorbell_setting_dev_info_fw_upgrade_alert_title)//
                                    .setMessage(R.string.doorbell_setting_dev_info_fw_upgrade_alert_msg)//
                                    .setCancelable(false)//
                                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    } else {
                        ActivtyUtil.openToast(getContext(), "自定义的升级固件下载格式地址错误，请重新配置正确的地址");
                    }
                } else {
                    new ECCheckFWUpgradeInfoTask().executeOnExecutor(Executors.newCachedThreadPool());
                }
            } else if (v == mBtnSleepNow) {
                ActivtyUtil.openToast(getContext(), "该功能暂不支持");
            } else if (v == mBtnHuman || v == mBtnHumanLand) {
                // Toggling detection needs PIR on, a V3 device, a known mAiDetType (not -1) and
                // PIR info already loaded.
                if (!mPirIsOpen) {
                    ActivtyUtil.openToast(getContext(), getString(R.string.enable_pir_firstly_alert));
                    return;
                }
                if (mAiDetType == -1 || !isVthreeDevice || mPirInfoParam == null) {
                    ActivtyUtil.openToast(getContext(), getString(R.string.function_not_support_alert));
                    return;
                }

                if (getActivity() == null) {
                    return;
                }

                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
                int finalDetType = -1;
                // Mapping: 1 or 2 becomes 0, and 0 becomes 1. Any other value leaves -1, which is
                // what gets sent.
                if (mAiDetType == 1 || mAiDetType == 2) {
                    builder.setMessage(R.string.people_only_mode_disable_alert_content);
                    finalDetType = 0;
                } else if (mAiDetType == 0) {
                    builder.setMessage(R.string.people_only_mode_enable_alert_content);
                    finalDetType = 1;
                }
                final int finalDetType1 = finalDetType;

                builder.setTitle(R.string.doorbell_setting);
                builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mPirInfoParam is changed in place before it is sent, so the local copy
                        // already holds the new type.
                        mPirInfoParam.setmAiDetType(finalDetType1);

                        EasyCamSetPIRInfoCommand command = new EasyCamSetPIRInfoCommand(mHandle, mPirInfoParam);
                        ECCommander.getInstance().send(command);

                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                CustomAlertDialog dialog = builder.create();
                dialog.show();
            } else if (v == mOpenImage) {


                showOpenLampDialog();
            } else if (v == mOpenAlert) {

                showOpenAlertDialog();
            } else if (v == mTxVgaTwo || v == mTxVgaTwoLand) {

                if (getActivity() == null) {
                    return;
                }



                if (!isVthreeDevice || mPirInfoParam == null) {
                    ActivtyUtil.openToast(getContext(), getString(R.string.function_not_support_alert));
                    return;
                }
                // dispMode 1 uses the landscape pair. Hiding option one turns option two back into
                // a fully rounded shape.
                if (dispMode == 1) {
                    if (mTxVgaOneLand.getVisibility() == View.VISIBLE) {
                        mTxVgaOneLand.setVisibility(View.GONE);
                        mTxVgaTwoLand.setBackgroundResource(R.drawable.btn_vga_round_shape);
                    } else {
                        mTxVgaOneLand.setVisibility(View.VISIBLE);
                        mTxVgaTwoLand.setBackgroundResource(R.drawable.btn_vga_bottom_round_shape);

                    }
                } else {
                    if (mTxVgaOne.getVisibility() == View.VISIBLE) {
                        mTxVgaOne.setVisibility(View.GONE);
                        mTxVgaTwo.setBackgroundResource(R.drawable.btn_vga_round_shape);
                    } else {
                        mTxVgaOne.setVisibility(View.VISIBLE);
                        mTxVgaTwo.setBackgroundResource(R.drawable.btn_vga_bottom_round_shape);

                    }
                }
            } else if (v == mTxVgaOne || v == mTxVgaOneLand) {

                if (dispMode == 1) {
                    mTxVgaOneLand.setVisibility(View.GONE);
                    mTxVgaTwoLand.setBackgroundResource(R.drawable.btn_vga_round_shape);
                } else {
                    mTxVgaOne.setVisibility(View.GONE);
                    mTxVgaTwo.setBackgroundResource(R.drawable.btn_vga_round_shape);
                }
                // Picking option one flips the stream: any nonzero mStreamType switches to 0, and
                // 0 switches to 1.
                if (mStreamType != 0) {
                    toSwitchVga(0);
                } else {
                    toSwitchVga(1);
                }
            }
        }
    };

    private LoadingDialog mLoadingDialog;

    private class DoorbellPressedBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after the fragment has been detached. getString needs an
            // attached context and throws otherwise, so without an activity nothing is shown.
            if (getActivity() != null){
                // The vendor setting chooses which doorbell message is shown. Both branches show
                // the same kind of toast.
                if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBellZjt));
                }else{
                    ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBell));
                }
            }
        }
    }

    private DoorbellPressedBroadcastReceiver mDoorbellPressedBCastReceiver;

    public void setmSetLampStateListener(SetLampStateListener setLampStateListener) {
        mSetLampStateListener = setLampStateListener;
    }

    private class DevInfoSetCommand extends ECDevInfoSetCommand {
        DevInfoSetCommand(int handle, ECDevInfoParam infoParam) {
            super(handle, infoParam);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand getCommand, ECDevInfoParam infoParam) {
        }

        @Override
        protected void onCommandFail(int errorCode) {
        }

    }

    /**
     * Runs each UI step picked by msg.what. Most cases first check getActivity(), so views and
     * resources are touched only while the fragment is attached.
     */
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case 0:
                if (getActivity() != null) {
                    // Converts the bytes received since the last tick to kilobits, e.g. 250000
                    // bytes * 8 / 1000 = 2000. Both counters are then reset, so each tick shows
                    // only its own interval.
                    mTextBitrate.setText(String.format(Locale.getDefault(), "%dkbps", (mReceivedStreamSize * 8) / 1000));
                    mTextFps.setText(String.format(Locale.getDefault(), "%dfps", mVideoFps));
                    mReceivedStreamSize = 0;
                    mVideoFps = 0;
                    return;
                }
                return;
            case 1:
                Log.d("LinkBell", "Start MIC");
                if (getActivity() != null) {
                    onMicEnabled(true, false);
                    return;
                }
                return;
            case 2:
                if (getActivity() != null) {
                    mRefreshButton.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mStreamViewer.setPause(false);
                    // A negative handle is treated as having no connection, so a reconnect starts
                    // only then. An existing handle is reused.
                    if (mHandle < 0) {
                        startConnectToDevice();
                        return;
                    }
                    return;
                }
                return;
            case 3:
                if (getActivity() != null) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getString(R.string.door_unlock_success), Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case 4:
                if (getActivity() != null) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getString(R.string.door_unlock_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case 5:
                if (getActivity() != null && mStreamViewer != null) {
                    // A null frame or a missing cache skips saving without error.
                    Bitmap frame = mStreamViewer.getImage(1280, 720);
                    if (frame == null) {
                        return;
                    }
                    if (mThumbnailCache == null) {
                        return;
                    }
                    // Device types 768-773 cache their thumbnail under the station serial number
                    if (768 <= mDevType && mDevType <= 773) {
                        // The cache key has the form "Thumbnail_<id>_large". A later save under
                        // the same id writes to the same key.
                        mThumbnailCache.saveBitmap(frame, "Thumbnail_" + mStationSn + "_large", false);
                        return;
                    } else {
                        mThumbnailCache.saveBitmap(frame, "Thumbnail_" + mUid + "_large", false);
                        return;
                    }
                }
                return;
            case 6:
                // A value of -1 leaves the icon unchanged. Otherwise the thresholds are checked
                // from the top down, so 85 shows ic_wifi_3 and 49 shows ic_wifi_0.
                if (getActivity() != null && mWifiQuality != -1) {
                    mIconWifiQuality.setVisibility(View.VISIBLE);
                    if (mWifiQuality >= 90) {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_4);
                        return;
                    } else if (mWifiQuality >= 80) {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_3);
                        return;
                    } else if (mWifiQuality >= 60) {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_2);
                        return;
                    } else if (mWifiQuality >= 50) {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_1);
                        return;
                    } else {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_0);
                        return;
                    }
                }
                return;
            case 7:
                if (getActivity() != null) {
                    // Sends the query on the current handle with an empty parameter object.
                    EasyCamDevInfoGetCommand getCommand = new EasyCamDevInfoGetCommand(mHandle, new ECDevInfoParam());
                    ECCommander.getInstance().send(getCommand);
                    return;
                }
                return;
            case 8:
                // This case does not check getActivity(). It only reads the locale, the clock and
                // mHandle.
                ECDevInfoParam infoParam = new ECDevInfoParam();
                String country = Locale.getDefault().getLanguage();
                TimeZone tz = TimeZone.getDefault();
                // Only these language codes map to a nonzero code; all others send 0. Java's
                // Locale reports Hebrew as "iw", which is why that code is listed.
                switch (country) {
                    case "zh": {
                        infoParam.setLangCode(1);
                        break;
                    }
                    case "de": {
                        infoParam.setLangCode(2);
                        break;
                    }
                    case "fr": {
                        infoParam.setLangCode(3);
                        break;
                    }
                    case "iw": {
                        infoParam.setLangCode(4);
                        break;
                    }
                    default: {
                        infoParam.setLangCode(0);
                        break;
                    }
                }
                // Milliseconds since the epoch are divided down to whole seconds.
                infoParam.setUtcTimeSec((int) (Calendar.getInstance().getTimeInMillis() / 1000L));
                // The raw offset excludes daylight saving and is sent in seconds, e.g. UTC+8 gives
                // 28800000 / 1000 = 28800.
                infoParam.setTimeZone(tz.getRawOffset() / 1000);
                DevInfoSetCommand getCommand = new DevInfoSetCommand(mHandle, infoParam);
                ECCommander.getInstance().send(getCommand);
                return;
            case 9:
                if (getActivity() != null) {
                    Bundle bundle = msg.getData();
                    // The failing uid comes from the message bundle, not from mUid.
                    onConnectFail(bundle.getInt("errorCode"), bundle.getString("mUid"));
                    return;
                }
                return;
            case 10:
                showDecodeWeakDialog();
                return;
            default:
                return;
        }
    }

    /**
     * The argument keys written here must match the keys onCreate reads. Changing one without the
     * other leaves that field null or 0.
     */
    public static VideoFragmentLiteOS newInstance(String devName, String devId, String userName, String password, String lockId, int devType, String msgToken, String productName, String modelName, String stationMac, String stationSn, int vThreeDevice) {
        VideoFragmentLiteOS fragment = new VideoFragmentLiteOS();
        Bundle args = new Bundle();
        args.putString("DEV_NAME", devName);
        args.putString("UID", devId);
        args.putString("USERNAME", userName);
        args.putString("PASSWORD", password);
        args.putString("LOCKID", lockId);
        args.putInt("DEVTYPE", devType);

        args.putString("MSGTOKEN", msgToken);
        args.putString("PRODUCTNAME", productName);
        args.putString("MODELNAME", modelName);
        args.putString("MAC", stationMac);
        args.putString("SN", stationSn);
        args.putInt("VTHREEDEVICE", vThreeDevice);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every device field stays null or 0.
        if (getArguments() != null) {
            mDevName = getArguments().getString("DEV_NAME");
            mUid = getArguments().getString("UID");
            mUserName = getArguments().getString("USERNAME");
            mPassword = getArguments().getString("PASSWORD");
            mLockId = getArguments().getString("LOCKID");
            mDevType = getArguments().getInt("DEVTYPE");

            mMsgToken = getArguments().getString("MSGTOKEN");
            mProductName = getArguments().getString("PRODUCTNAME");
            mModelName = getArguments().getString("MODELNAME");
            mStationMac = getArguments().getString("MAC");
            mStationSn = getArguments().getString("SN");
            Log.d("LinkBell", "VideoFragment onCreate, uid:" + mUid + ",userName:" + mUserName + ",mStationMac:"+mStationMac+",mStationSn:"+mStationSn);
        }
        // Both payload types are reset to Integer.MIN_VALUE on every create, whether or not
        // arguments were given.
        mVideoPayloadType = Integer.MIN_VALUE;
        mAudioPayloadType = Integer.MIN_VALUE;
        mMP4Recorder.initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video, container, false);
        mViewSeperator= view.findViewById(R.id.view_seperator);
        mLoadingLayout = (RelativeLayout) view.findViewById(R.id.player_loading_layout);

        mRefreshButton =(Button) view.findViewById(R.id.player_fail_refresh);
        mLayoutLandScapeTopOperationBar = (RelativeLayout) view.findViewById(R.id.layout_live_video_top_operation_bar);
        mBtnExitFullScreen = (ImageButton) view.findViewById(R.id.btn_live_video_exit_full_screen);
        mDevNameLandScape = (TextView) view.findViewById(R.id.tv_dev_name_landscape);
        mBtnBack = (ImageButton) view.findViewById(R.id.btn_live_view_back);
        mBtnEnterFullScreen = (ImageButton) view.findViewById(R.id.btn_live_video_enter_full_screen);
        mBtnRecord = (Button) view.findViewById(R.id.btn_record);
        mBtnRecordLand = (Button) view.findViewById(R.id.btn_record_land);
        mLayoutEndCall = (LinearLayout) view.findViewById(R.id.layout_end_call);
        mLayoutEndCallLand = (LinearLayout) view.findViewById(R.id.layout_end_call_land);
        mBtnEndCall = (Button) view.findViewById(R.id.btn_end_call);
        mBtnEndCallLand = (Button) view.findViewById(R.id.btn_end_call_land);
        mBtnAudio = (Button) view.findViewById(R.id.btn_audio);
        mBtnAudioLand = (Button) view.findViewById(R.id.btn_audio_land);
        mLayoutAudio = (LinearLayout) view.findViewById(R.id.layout_audio);
        mLayoutAudioLand = (LinearLayout) view.findViewById(R.id.layout_audio_land);
        mYieyeAudioLayout = (LinearLayout) view.findViewById(R.id.layout_audio_yieye);
        mBtnAudioYieye = (Button) view.findViewById(R.id.btn_audio_yieye);
        mBtnSnap = (Button) view.findViewById(R.id.btn_snap);
        mBtnSnapLand = (Button) view.findViewById(R.id.btn_snap_land);
        mLayoutTalk = (RelativeLayout) view.findViewById(R.id.layout_talk);
        mLayoutTalkLand = (RelativeLayout) view.findViewById(R.id.layout_talk_land);
        mBtnTalk = (Button) view.findViewById(R.id.btn_talk);
        mBtnTalkLand = (Button) view.findViewById(R.id.btn_talk_land);
        mLayoutOpenLock = (LinearLayout) view.findViewById(R.id.layout_open_lock);
        mLayoutOpenLockLand1 = (LinearLayout) view.findViewById(R.id.layout_open_lock1_land);
        mLayoutOpenLockLand2 = (LinearLayout) view.findViewById(R.id.layout_open_lock2_land);
        mBtnOpenLock1 = (Button) view.findViewById(R.id.btn_open_lock1);
        mBtnOpenLock2 = (Button) view.findViewById(R.id.btn_open_lock2);
        mBtnOpenLock1Land = (Button) view.findViewById(R.id.btn_open_lock1_land);
        mBtnOpenLock2Land = (Button) view.findViewById(R.id.btn_open_lock2_land);
        mTextDevName = (TextView) view.findViewById(R.id.tv_connected_device_name);
        mTextBitrate = (TextView) view.findViewById(R.id.tv_bitrate);
        mTextFps = (TextView) view.findViewById(R.id.tv_video_fps);
        mIconWifiQuality = (ImageView) view.findViewById(R.id.iv_wifi_quality);
        mBatteryView = (BatteryView) view.findViewById(R.id.bv_battery);
        mTextRecordTime = (TextView) view.findViewById(R.id.tv_record_time);
        mTextRecordTimeLand = (TextView) view.findViewById(R.id.tv_record_time_land);
        mLayoutTestTool = (LinearLayout) view.findViewById(R.id.layout_player_controller_test_tool);
        mBtnBurnUid = (Button) view.findViewById(R.id.btn_burn_uid);
        mBtnTFInfo = (Button)view.findViewById(R.id.btn_tf_info);
        mBtnFWUpgrade = (Button)view.findViewById(R.id.btn_fw_upgrade);
        mBtnSleepNow = (Button)view.findViewById(R.id.btn_sleep_now);
        mLayoutTitleBar = (RelativeLayout)view.findViewById(R.id.layout_video_fragment_title_bar);
        mPlayerContainer = (RelativeLayout)view.findViewById(R.id.layout_player_container);
        mStreamViewerContainer = (FrameLayout)view.findViewById(R.id.layout_player);
        mPlayerControlPortrait = (LinearLayout) view.findViewById(R.id.layout_player_controller_portrait);
        mPlayerControlLandScape = (LinearLayout) view.findViewById(R.id.layout_player_controller_landscape);
        mLayoutVideoOsd = (RelativeLayout)view.findViewById(R.id.layout_video_osd);
        this.mLayoutDevNameBg = (LinearLayout)view.findViewById(R.id.layout_connected_device_name);
        mBtnHuman = (Button) view.findViewById(R.id.btn_human);
        mBtnHumanLayout = (LinearLayout) view.findViewById(R.id.layout_human_detection);
        mBtnHumanLand = (Button) view.findViewById(R.id.btn_human_land);
        mBtnHumanLandLayout = (LinearLayout) view.findViewById(R.id.layout_human_detection_land);
        mLayoutVgaLand = (LinearLayout)view.findViewById(R.id.ll_btn_vga_land_layout);
        mVgaLayout = (LinearLayout)view.findViewById(R.id.ll_btn_vga_layout);
        mLlvgaLayout = (LinearLayout)view.findViewById(R.id.ll_vga_layout);
        mLLvgaLayoutLand = (LinearLayout)view.findViewById(R.id.ll_vga_layout_land);
        mOpenLampLayout = (LinearLayout) view.findViewById(R.id.layout_open_lamp);
        mOpenImage = (ImageView) view.findViewById(R.id.image_open_lamp);
        mOpenAlert = (ImageView) view.findViewById(R.id.image_open_alert);

        mTxVgaOne = (TextView) view.findViewById(R.id.tx_vga_one);
        mTxVgaTwo = (TextView) view.findViewById(R.id.tx_vga_two);
        mTxVgaOneLand = (TextView) view.findViewById(R.id.tx_vga_one_land);
        mTxVgaTwoLand = (TextView) view.findViewById(R.id.tx_vga_two_land);

        mTalkCircleProgressView = (CircleProgressView) view.findViewById(R.id.btn_talk_CircleProgressView);
        mLandTalkCircleProgressView = (CircleProgressView) view.findViewById(R.id.btn_talk_land_CircleProgressView);

        mThumbnailCache = new FileCache(getActivity());

        // The loading dialog cannot be dismissed by the user.
        mLoadingDialog = new LoadingDialog.Builder(getActivity()).setCancelable(false).create();

        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mLayoutTalkLand.setVisibility(View.VISIBLE);
            mLayoutEndCall.setVisibility(View.GONE);
            mLayoutEndCallLand.setVisibility(View.GONE);
            mIsPlaybackMute = false;
            // A missing "VTHREEDEVICE" argument reads as 0, so only a value of exactly 300 sets
            // isVthreeDevice. Without arguments it stays false.
            if (getArguments() != null) {
                int deviceVthree = getArguments().getInt("VTHREEDEVICE");
                isVthreeDevice = deviceVthree == 300 ? true : false;
                Log.e("vfdebug", "is vthree device" + isVthreeDevice);
            }else{
                Log.d("vfdebug","getArguments is null");
            }
            // For YLT devices that are not V3, the human-detection buttons and both VGA rows are
            // hidden. Portrait audio moves to the Yieye audio button.
            if(!isVthreeDevice){
                mBtnHumanLayout.setVisibility(View.GONE);
                mBtnHumanLandLayout.setVisibility(View.GONE);

                mLayoutAudio.setVisibility(View.GONE);
                mLayoutAudioLand.setVisibility(View.VISIBLE);

                mYieyeAudioLayout.setVisibility(View.VISIBLE);
                mBtnAudioYieye.setVisibility(View.VISIBLE);

                mLlvgaLayout.setVisibility(View.GONE);
                mLLvgaLayoutLand.setVisibility(View.GONE);
            }
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
            mLayoutOpenLock.setVisibility(View.VISIBLE);
            mLayoutOpenLockLand1.setVisibility(View.VISIBLE);
            mLayoutOpenLockLand2.setVisibility(View.VISIBLE);
            mLayoutTalk.setVisibility(View.VISIBLE);
            mLayoutTalkLand.setVisibility(View.VISIBLE);
            mLayoutEndCall.setVisibility(View.GONE);
            mLayoutEndCallLand.setVisibility(View.GONE);
        } else {
            mLayoutTalk.setVisibility(View.VISIBLE);
            mLayoutTalkLand.setVisibility(View.VISIBLE);
            mLayoutEndCall.setVisibility(View.GONE);
            mLayoutEndCallLand.setVisibility(View.GONE);
            // The first lock layout appears only for these two exact model names. A null model
            // name skips it.
            if (mModelName != null && (mModelName.equals("M6ProL") || mModelName.equals("D1"))) {
                mLayoutOpenLock.setVisibility(View.VISIBLE);
                mLayoutOpenLockLand1.setVisibility(View.VISIBLE);
            }
            // Device types 9 and 10 start with playback muted and have no audio or talk controls
            // in either orientation.
            if (9 == mDevType || 10 == mDevType) {
                mIsPlaybackMute = true;
                mLayoutAudio.setVisibility(View.GONE);
                mLayoutAudioLand.setVisibility(View.GONE);
                mLayoutTalk.setVisibility(View.GONE);
                mLayoutTalkLand.setVisibility(View.GONE);
            }
        }

        // The test-tool row appears only in the test-tool build and is hidden for every other
        // vendor.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL)) {
            mLayoutTestTool.setVisibility(View.VISIBLE);
        } else {
            mLayoutTestTool.setVisibility(View.GONE);
        }
        mProgressDialog = new ProgressDialog(getActivity());
        // The progress dialog can be closed neither by back nor by an outside touch.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
            //initial Soundpool
        sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        music = sp.load(getActivity(), R.raw.camera_click, 1);
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        //set listener
        mRefreshButton.setOnClickListener(mOnClickListener);
        mBtnBack.setOnClickListener(mOnClickListener);
        mBtnExitFullScreen.setOnClickListener(mOnClickListener);
        mBtnEnterFullScreen.setOnClickListener(mOnClickListener);
        mBtnRecord.setOnClickListener(mOnClickListener);
        mBtnRecordLand.setOnClickListener(mOnClickListener);
        mBtnEndCall.setOnClickListener(mOnClickListener);
        mBtnEndCallLand.setOnClickListener(mOnClickListener);
        mBtnAudio.setOnClickListener(mOnClickListener);
        mBtnAudioYieye.setOnClickListener(mOnClickListener);
        mBtnAudioLand.setOnClickListener(mOnClickListener);
        mBtnSnap.setOnClickListener(mOnClickListener);
        mBtnSnapLand.setOnClickListener(mOnClickListener);
        mBtnTalk.setOnClickListener(mOnClickListener);
        mBtnTalkLand.setOnClickListener(mOnClickListener);
        mBtnOpenLock1.setOnClickListener(mOnClickListener);
        mBtnOpenLock2.setOnClickListener(mOnClickListener);
        mBtnOpenLock1Land.setOnClickListener(mOnClickListener);
        mBtnOpenLock2Land.setOnClickListener(mOnClickListener);
        mBtnBurnUid.setOnClickListener(mOnClickListener);
        mBtnTFInfo.setOnClickListener(mOnClickListener);
        mBtnFWUpgrade.setOnClickListener(mOnClickListener);
        mBtnSleepNow.setOnClickListener(mOnClickListener);
        mBtnHuman.setOnClickListener(mOnClickListener);
        mBtnHumanLand.setOnClickListener(mOnClickListener);
        mOpenImage.setOnClickListener(mOnClickListener);
        mOpenAlert.setOnClickListener(mOnClickListener);
        mTxVgaOne.setOnClickListener(mOnClickListener);
        mTxVgaTwo.setOnClickListener(mOnClickListener);
        mTxVgaOneLand.setOnClickListener(mOnClickListener);
        mTxVgaTwoLand.setOnClickListener(mOnClickListener);
        //默认按钮无效
        mBtnRecord.setEnabled(false);
        mBtnRecordLand.setEnabled(false);
        mBtnSnap.setEnabled(false);
        mBtnSnapLand.setEnabled(false);
        mBtnAudio.setEnabled(false);
        mBtnAudioYieye.setEnabled(false);
        mBtnSnapLand.setEnabled(false);
        mBtnTalk.setEnabled(false);
        mBtnTalkLand.setEnabled(false);
        mBtnBurnUid.setEnabled(false);
        mBtnTFInfo.setEnabled(false);
        mBtnFWUpgrade.setEnabled(false);
        mBtnSleepNow.setEnabled(false);
        mBtnHuman.setEnabled(false);
        mBtnHumanLand.setEnabled(false);
        mTxVgaTwo.setEnabled(false);
        mTxVgaTwoLand.setEnabled(false);
        // The lock buttons start disabled only for ANGOO. Other vendors keep them enabled.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
            mBtnOpenLock1.setEnabled(false);
            mBtnOpenLock1Land.setEnabled(false);
            mBtnOpenLock2.setEnabled(false);
            mBtnOpenLock2Land.setEnabled(false);
        }

        registerBrocast();

        // Fires immediately and then every 1000 ms on the timer's own thread. It only posts
        // message 0 to mHandler, so views are not touched from the timer thread.
        mOSDUpdateTimer = new Timer();
                mOSDUpdateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(0);
                    }
                }, 0, 1000);

                mTextDevName.setText(mDevName);
                mDevNameLandScape.setText(mDevName);

        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. The view starts hidden while
        // the loading layout is shown.
        mStreamViewer = new StreamView(getActivity(),Bitmap.Config.RGB_565);
        mStreamViewerContainer.addView(mStreamViewer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        mStreamViewer.setVisibility(View.GONE);
        mStreamViewer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector receives an event only when mGestureDetector exists and did
                // not consume that event.
                if(mGestureDetector != null && !mGestureDetector.onTouchEvent(event)) {
                    if (mScaleGestureDetector != null) {
                        mScaleGestureDetector.onTouchEvent(event);
                    }
                }

                // average position of all pointers
                float x = 0;
                float y = 0;
                int pointerCount = event.getPointerCount();
                for (int i = 0; i < pointerCount; i++) {
                    x += event.getX(i);
                    y += event.getY(i);
                }
                x = x / pointerCount;
                y = y / pointerCount;

                // When a finger is added or lifted, the midpoint jumps. Re-anchoring here keeps
                // that jump from being applied as a pan.
                if(pointerCount != lastPointerCount) {
                    VideoFragmentLiteOS.this.mLastX = x;
                    mLastY = y;
                }
                lastPointerCount = pointerCount;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Zero never equals a real pointer count, so the next down event always
                        // re-anchors.
                        lastPointerCount = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = x - mLastX;
                        float dy = y - mLastY;
                        // Moves of 5 px or less are ignored. For example, dx=3 and dy=4 give
                        // exactly 5, so the video does not move.
                        if(Math.sqrt(dx * dx + dy * dy) > 5) {
                            if (mStreamViewer.enableMoveVideo()) {
                                mStreamViewer.moveVideo(dx, dy);
                            }
                        }
                        // The anchor advances even when the move was ignored. Small steps are
                        // dropped, not accumulated into a later pan.
                        mLastX = x;
                        mLastY = y;
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        mH264Decoder = new H264Decoder(1);
        // Two direct buffers of 512*1024 = 524,288 bytes each, replaced by a larger one when a
        // frame does not fit.
        mH264ByteBuffer = ByteBuffer.allocateDirect(512*1024);
        mGopCachBuffer = ByteBuffer.allocateDirect(512*1024);

        // If Apm construction or any setting throws, the error is only printed. mApm may then be
        // null or partly configured.
        try {
            mApm = new Apm(true, true, true, false, true, true, false);
            mApm.HighPassFilter(true);
            mApm.AECClockDriftCompensation(true);
            // Echo control is tuned for speakerphone routing. Noise suppression is set low, and
            // voice activity detection is turned off.
            mApm.AECMSetSuppressionLevel(Apm.AECM_RoutingMode.Speakerphone);
            mApm.AECM(true);
            mApm.NSSetLevel(Apm.NS_Level.Low);
            mApm.NS(true);
            mApm.VAD(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flag is set before start() so it already reads true when the thread begins.
        mIsAudioRecordThreadRun = true;
            mAudioRecordThread = new Thread(RecordAudioRunnable);
        mAudioRecordThread.start();
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
            mBatteryView.setVisibility(View.GONE);
        }
        mLoadingLayout.setVisibility(View.VISIBLE);

        // Picks the control set and dispMode for the orientation the view is created in. Landscape
        // hides the title bar, the OSD, the device name and the lamp layout.
        int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            mPlayerControlPortrait.setVisibility(View.GONE);
            mPlayerControlLandScape.setVisibility(View.VISIBLE);
            mLayoutTitleBar.setVisibility(View.GONE);
            mLayoutVideoOsd.setVisibility(View.GONE);
            mLayoutLandScapeTopOperationBar.setVisibility(View.GONE);
            mTextDevName.setVisibility(View.GONE);
            mViewSeperator.setVisibility(View.GONE);
            if(mLayoutDevNameBg != null) {
                mLayoutDevNameBg.setVisibility(View.GONE);
            }
            dispMode = 1;
            mLayoutVgaLand.setVisibility(View.VISIBLE);
            mVgaLayout.setVisibility(View.GONE);
            mOpenLampLayout.setVisibility(View.GONE);
        } else {
            mPlayerControlPortrait.setVisibility(View.VISIBLE);
            mLayoutTitleBar.setVisibility(View.VISIBLE);
            mPlayerControlLandScape.setVisibility(View.GONE);
            mLayoutLandScapeTopOperationBar.setVisibility(View.GONE);
            mLayoutVideoOsd.setVisibility(View.VISIBLE);
            mTextDevName.setVisibility(View.VISIBLE);
            mViewSeperator.setVisibility(View.VISIBLE);

            if(mLayoutDevNameBg != null) {
                mLayoutDevNameBg.setVisibility(View.VISIBLE);
            }
            dispMode = 0;
            // The lamp layout is shown only in portrait, and only when isShowV3OpenLampLayot is
            // true.
            if (isShowV3OpenLampLayot) {
                mOpenLampLayout.setVisibility(View.VISIBLE);
            }
            mLayoutVgaLand.setVisibility(View.GONE);
            mVgaLayout.setVisibility(View.VISIBLE);
        }

        // Both queue threads are started before any connection attempt.
        mVideoQueueProcess = new VideoQueueProcess("LIVE_VIDEO");
        mVideoQueueProcess.start();

        mAudioQueueProcess = new AudioQueueProcess("LIVE_AUDIO");
        mAudioQueueProcess.start();
        // A negative handle means no session yet. A non-negative one is reused without
        // reconnecting.
        if(mHandle < 0){
            startConnectToDevice();
        } else {
            Log.e("LinkBell", "handle:" + mHandle + ", no need to connect");
        }
        // The global flag is set only after the view and all threads are set up.
        LinkBellApplication.isInVideoPage = true;
        // Created last. The listener still checks for a null mStreamViewer before every call.
        mScaleGestureDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if(mStreamViewer != null) {
                    mStreamViewer.scaleVideo(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                }
                // Returning false leaves the detector accumulating from the scale start, so each
                // factor is relative to the start of the gesture rather than to the previous
                // event.
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if(mStreamViewer != null) {
                    mStreamViewer.onScaleStart(detector.getFocusX(), detector.getFocusY());
                }
                // Returning true lets the detector go on to deliver onScale for this gesture.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if(mStreamViewer != null) {
                    mStreamViewer.onScaleEnd();
                }
            }
            });
        return view;
    }

    private void registerBrocast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.doorbell_pressed");
        mDoorbellPressedBCastReceiver = new DoorbellPressedBroadcastReceiver();
        // Registered on the activity and unregistered in onDestroy. Calling this twice without
        // onDestroy would register a second receiver. Only this app may send it, as in
        // LinkBellService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mDoorbellPressedBCastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mDoorbellPressedBCastReceiver, intentFilter,
                    getActivity().getPackageName() + ".permission.PROCESS_PUSH_MSG", null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //当前为横屏， 在此处添加额外的处理代码
            enterFullScreen();
        } else {
            //当前不是横屏
            exitFullScreen();
        }
    }

    /**
     * 全屏
     */
    private void enterFullScreen() {
        //全屏幕放大
        dispMode = 1;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mPlayerContainer.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        mPlayerContainer.setLayoutParams(layoutParams);
        mLayoutTitleBar.setVisibility(View.GONE);
        //显示横屏浮动操作栏
        mPlayerControlPortrait.setVisibility(View.GONE);
        mLayoutOpenLock.setVisibility(View.GONE);
        mPlayerControlLandScape.setVisibility(View.VISIBLE);
        mLayoutLandScapeTopOperationBar.setVisibility(View.VISIBLE);
        //隐藏测试工具栏
        mLayoutTestTool.setVisibility(View.GONE);
        //取消自动隐藏任务
        mHandler.removeCallbacks(hiddenOsdLayoutThread);
        mHandler.removeCallbacks(hiddenPlayerControlLandScapeThread);
        //隐藏底部浮层
        mLayoutVideoOsd.setVisibility(View.GONE);
        mTextDevName.setVisibility(View.GONE);
        mViewSeperator.setVisibility(View.GONE);
        // Not every layout contains this view, so it may be null.
        if(mLayoutDevNameBg!=null){
            mLayoutDevNameBg.setVisibility(View.GONE);
        }
        mStreamViewer.onOrientationChanged();
        mOpenLampLayout.setVisibility(View.GONE);
        mLayoutVgaLand.setVisibility(View.VISIBLE);
        mVgaLayout.setVisibility(View.GONE);

        // The recording time label moves to the landscape view only while recording is active.
        if (isRecording){
            mTextRecordTimeLand.setVisibility(View.VISIBLE);
            mTextRecordTime.setVisibility(View.GONE);
        }
    }

    /**
     * 取消全屏
     */
    private void exitFullScreen() {
        dispMode = 0;
        //显示标题栏
        mLayoutTitleBar.setVisibility(View.VISIBLE);
        //显示浮动底部操作栏
        mPlayerControlPortrait.setVisibility(View.VISIBLE);
        // The lock control appears only for the M6ProL and D1 models, and the test tool bar only for the
        // test tool vendor build.
        if (this.mModelName != null && (this.mModelName.equals("M6ProL") || this.mModelName.equals("D1"))){
            mLayoutOpenLock.setVisibility(View.VISIBLE);
        }
        //隐藏全屏底部操作栏
        mPlayerControlLandScape.setVisibility(View.GONE);
        mLayoutLandScapeTopOperationBar.setVisibility(View.GONE);
        //显示测试工具栏
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL)) {
            mLayoutTestTool.setVisibility(View.VISIBLE);
        }
        //显示底部浮层
        mLayoutVideoOsd.setVisibility(View.VISIBLE);
        mTextDevName.setVisibility(View.VISIBLE);
        mViewSeperator.setVisibility(View.VISIBLE);
        if(mLayoutDevNameBg!=null){
            mLayoutDevNameBg.setVisibility(View.VISIBLE);
        }

        mStreamViewer.onOrientationChanged();

        // The lamp layout comes back only if it was enabled before going fullscreen.
        if (isShowV3OpenLampLayot) {
            mOpenLampLayout.setVisibility(View.VISIBLE);
        }

        mLayoutVgaLand.setVisibility(View.GONE);
        mVgaLayout.setVisibility(View.VISIBLE);

        if (isRecording){
            mTextRecordTimeLand.setVisibility(View.GONE);
            mTextRecordTime.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared on every result, so any later onStop tears the connection down again.
        mIsForBurnUid = false;

        if (requestCode == 1111 && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            String uid = data.getExtras().getString("UID");
            Log.d("LinkBell", "Burn UID:" + uid);

            SharedPreferences mSharedPreference = getActivity().getSharedPreferences("TEST_TOOL", Activity.MODE_PRIVATE);
            String burnFilePath = mSharedPreference.getString("UID_BURN_FILE_PATH", "");
            if (burnFilePath.length() == 0) {
                ActivtyUtil.openToast(getContext(), "请先设置UID烧录文件");
                return;
            }

            File file = new File(burnFilePath);
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line;
                boolean uidFound = false;
                while ((line = reader.readLine()) != null) {
                    if (line.length() == 0)
                        continue;
                    // Each non-empty line must split into exactly four fields: UID, P2P password,
                    // WiPN key and license. split drops trailing empty fields, so "ABC,pw,key,"
                    // gives three fields and counts as malformed.
                    String[] uixInfo = line.split(",");
                    if (uixInfo.length != 4) {
                        ActivtyUtil.showAlert(getContext(), "UID烧录失败", "UID烧录文件格式错误", "OK");
                        // A malformed line is marked as found so the "UID not found" alert is not
                        // shown on top of it. Scanning goes on, so every malformed line raises its
                        // own alert.
                        uidFound = true;
                        continue;
                    }
                    // Only the first line whose UID matches is used; the break stops the scan.
                    if (uixInfo[0].equals(uid)) {
                        uidFound = true;
                        Log.d("LinkBell", "UID:" + uixInfo[0]);
                        //发送UID烧录命令
                        mProgressDialog.setMessage("正在烧录UID");
                        mProgressDialog.show();
                        ECFactoryDataParam factoryData = new ECFactoryDataParam();
                        factoryData.setP2PUid(uixInfo[0]);
                        factoryData.setP2PPwd(uixInfo[1]);
                        factoryData.setWiPNKey(uixInfo[2]);
                        factoryData.setLicense(uixInfo[3]);
                        EasyCamFactoryDataGetCommand cmd = new EasyCamFactoryDataGetCommand(mHandle, factoryData);
                        // The progress dialog is dismissed here only when the send fails. On
                        // success it stays up.
                        if (ECCommander.getInstance().send(cmd) < 0) {
                            mProgressDialog.dismiss();
                            ActivtyUtil.showAlert(getContext(), "UID烧录失败", "未知错误，请重试", "OK");
                        }
                        break;
                    }
                }
                inputStream.close();
                if (!uidFound) {
                    ActivtyUtil.showAlert(getContext(), "UID烧录失败", "烧录文件中找不到该UID，请选择正确的烧录文件", "OK");
                }
            } catch (FileNotFoundException e) {
                Log.e("LinkBell", "UID Burn file not found");
                ActivtyUtil.showAlert(getContext(), "UID烧录失败", "UID烧录文件打开失败", "OK");
            } catch (IOException e) {
                Log.e("LinkBell", e.getMessage());
                ActivtyUtil.showAlert(getContext(), "UID烧录失败", "UID烧录文件读取错误", "OK");
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        Log.d("LinkBell", "VideoFragment onStop");
        // While the UID burn flow is active, the connection stays open and the activity is not
        // finished. This lets the burn command reuse mHandle once the result returns.
        if (!mIsForBurnUid) {
            // A negative handle means there is no connection. mIsTerminating keeps a second
            // terminate from starting while one is already running.
            if (mHandle >= 0 && !mIsTerminating) {
                terminateConnection(mHandle, 0);
            } else {
                Log.d("LinkBell", "Finish activity");
                if (getActivity() != null)
                    getActivity().finish();
            }
        }

        if (mThumbnailCache != null) {
            boolean isThumbnailMissing;
            // Device types 768 to 773 cache their thumbnail under the station serial number. All
            // other types use the UID. The key must match the one used when the thumbnail is
            // stored.
            if (mDevType >= 768 && mDevType <= 773) {
                isThumbnailMissing = mThumbnailCache.getBitmap("Thumbnail_" + mStationSn + "_large") == null;
            } else {
                isThumbnailMissing = mThumbnailCache.getBitmap("Thumbnail_" + mUid + "_large") == null;
            }
            if (isThumbnailMissing) {
                mHandler.sendEmptyMessage(5);
            }
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d("LinkBell", "VideoFragment onDestroy");

        if (mDoorbellPressedBCastReceiver != null) {
            getActivity().unregisterReceiver(mDoorbellPressedBCastReceiver);
            mDoorbellPressedBCastReceiver = null;
        }

        if (mOSDUpdateTimer != null) {
            mOSDUpdateTimer.cancel();
            mOSDUpdateTimer = null;
        }
        if (sp != null) {
            sp.release();
            sp = null;
        }

        // Pending messages and auto-hide tasks are removed so none of them run against views after
        // the fragment is destroyed.
        mHandler.removeMessages(0);
        mHandler.removeMessages(2);
        mHandler.removeMessages(1);
        mHandler.removeCallbacks(hiddenOsdLayoutThread);
        mHandler.removeCallbacks(hiddenPlayerControlLandScapeThread);

        stopVideoRecording();

        // The stream callback is detached before the queues are cleared, so no new frames arrive
        // after the clear.
        if (mEasyCamApi != null) {
            mEasyCamApi.setAVStreamCallback(null);
            mEasyCamApi = null;
        }

        mIsMicrophoneMute = mIsPlaybackMute = true;

        mVideoFrameQueue.clear();
        mVideoQueueProcess.interrupt();
        mVideoQueueProcess.interrupt = true;
        mAudioFrameQueue.clear();
        mAudioQueueProcess.interrupt = true;
        mAudioQueueProcess.interrupt();
        mGopCachFrameQueue.clear();

        // Both queue threads must have exited before the audio queue is released below, since they
        // may still be inside take().
        try {
            mVideoQueueProcess.join();
            mAudioQueueProcess.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mAudioFrameQueue.release();

        // The flag is cleared before the join, because the join only returns once the record
        // thread sees it.
        mIsAudioRecordThreadRun = false;
        if (mAudioRecordThread != null) {
            try {
                mAudioRecordThread.join();
                mAudioRecordThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Apm and the MP4 recorder are released under the same locks their users hold, so no other
        // thread sees a half-closed object.
        synchronized (mApmSyncObj) {
            if (mApm != null) {
                mApm.close();
                mApm = null;
            }
        }

        synchronized (mMP4RecorderSyncObj) {
            mMP4Recorder.deInitialize();
            mMP4Recorder = null;
        }

        mH264ByteBuffer = mRGBByteBuffer = mGopCachBuffer = null;
        System.gc();

        // Reset last, once every stream resource has been released.
        LinkBellApplication.isInVideoPage = false;

        super.onDestroy();
    }

    public void onBackPressed() {
        // In fullscreen, back only rotates to portrait. onConfigurationChanged then calls
        // exitFullScreen, and the page stays open.
        if (dispMode == 1) {
            if (getActivity() != null)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            // With a live connection the activity is not finished here. Only the terminate is
            // started, and mNeedFinish records that the page should close.
            mNeedFinish = true;
            if (mHandle >= 0) {
                terminateConnection(mHandle, 0);
            } else {
                if (getActivity() != null)
                    getActivity().finish();
            }
        }
    }

    private void showAudioPermissionError() {
        CustomAlertDialog.Builder customBuilder = new CustomAlertDialog.Builder(getActivity());
        customBuilder.setTitle(R.string.doorbell_main_self_start_check_alert_title);
        customBuilder.setMessage(Paths.getAppName(getActivity()) + getString(R.string.authority_request_microphone_android));
        customBuilder.setNegativeButton(R.string.doorbell_main_enable_self_start_alert_go_setting,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // If the app details page cannot be opened, the general settings screen is
                        // used instead. NEW_TASK is set on both intents.
                        try {
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }

                    }
                });
        CustomAlertDialog customAlertDialog = customBuilder.create();
        // The dialog cannot be dismissed by back or outside taps, so the user must choose the
        // settings button.
        customAlertDialog.setCancelable(false);
        customAlertDialog.show();
    }

    private boolean checkAudioPermission() {
        // This only checks the permission; it never asks for it.
        int audioRecordPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
        return audioRecordPermission == PackageManager.PERMISSION_GRANTED;
    }

    private void showOpenAlertDialog() {
        ButtomDialogView openAlertDialog = new ButtomDialogView(getActivity(), R.layout.open_alert_dialog_layout, true, true);
        openAlertDialog.show();
        final ImageView mOpenAlertImage = (ImageView) openAlertDialog.findViewById(R.id.ima_dialog_open_alert);
        final RelativeLayout mOpenAlertLoadinglayout = (RelativeLayout) openAlertDialog.findViewById(R.id.open_alert_loading_layout);
        mOpenAlertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled, with the loading view shown, until setAlertListener
                // reports the new state.
                mOpenAlertLoadinglayout.setVisibility(View.VISIBLE);
                mOpenAlertImage.setEnabled(false);
                // mAlertState 1 is treated as the siren playing, so a tap stops it. Any other
                // state starts siren type 1.
                if (VideoFragmentLiteOS.this.mAlertState != 1) {
                    ECStartPlaySirenParam sirenParam = new ECStartPlaySirenParam();
                    sirenParam.setSirenType(1);
                    sirenParam.setRepeatTimes(-1);
                    EasyCamStartPlaySirenCommand sirenCmd = new EasyCamStartPlaySirenCommand(VideoFragmentLiteOS.this.mHandle, sirenParam);
                    ECCommander.getInstance().send(sirenCmd);
                    return;
                }
                EasyStopPlaySirenCommand cmd = new EasyStopPlaySirenCommand(VideoFragmentLiteOS.this.mHandle, new ECStopPlaySirenParam());
                ECCommander.getInstance().send(cmd);
            }
        });
        setmSetLampStateListener(new SetLampStateListener() {
            @Override
            public void setLampListener(int state) {
            }

            @Override
            public void setLedValueListener(int state) {
            }

            @Override
            public void setAlertListener(int state) {
                mOpenAlertLoadinglayout.setVisibility(View.GONE);
                mOpenAlertImage.setEnabled(true);
                // Only states 1 and 0 change the selection. Other values just re-enable the
                // button.
                if (state == 1) {
                    mOpenAlertImage.setSelected(true);
                } else if (state == 0) {
                    mOpenAlertImage.setSelected(false);
                }
            }
        });
    }

    /**
     * The dialog opens to match mlampState: with 1 the brightness ring is enabled at full alpha,
     * with anything else it is disabled at half alpha.
     */
    private void showOpenLampDialog() {
        ButtomDialogView dialogView = new ButtomDialogView(getActivity(), R.layout.open_lamp_dialog_layout, true, true);
        dialogView.show();
        final RingSeekBar mRingSeekBar = (RingSeekBar) dialogView.findViewById(R.id.RingSeekBar_open_lamp_light_value);
        final ImageView mOpenLampImage = (ImageView) dialogView.findViewById(R.id.ima_dialog_open_lamp);
        ImageView openLampTimeImage = (ImageView) dialogView.findViewById(R.id.ima_dialog_open_lamp_time);
        final RelativeLayout mOpenLampLayout = (RelativeLayout) dialogView.findViewById(R.id.dialog_open_lamp_rl);
        final RelativeLayout mLoading = (RelativeLayout) dialogView.findViewById(R.id.open_lamp_loading_layout);
        if (mlampState == 1) {
            mRingSeekBar.setEnabled(true);
            mOpenLampLayout.setAlpha(1.0F);
            mOpenLampImage.setSelected(true);
        } else {
            mOpenLampImage.setSelected(false);
            mRingSeekBar.setEnabled(false);
            mOpenLampLayout.setAlpha(0.5F);
        }
        // The timer icon only shows a toast and sends no command.
        openLampTimeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.station_sdcard_format_tips));
                }
            }
        });
        mOpenLampImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controls stay locked behind the loading view until the device answers
                // through SetLampStateListener.
                mLoading.setVisibility(View.VISIBLE);
                mOpenLampImage.setEnabled(false);
                mRingSeekBar.setEnabled(false);
                // Request the opposite of the current lamp state
                ECSetOpenLampParam param = new ECSetOpenLampParam();
                if (mlampState == 1) {
                    param.setmLampState(0);
                } else {
                    param.setmLampState(1);
                }
                EasyCamOnOffLampCommand cmd = new EasyCamOnOffLampCommand(mHandle, param);
                ECCommander.getInstance().send(cmd);
            }
        });
        // These callbacks are bound to this dialog's views and end the loading state.
        setmSetLampStateListener(new SetLampStateListener() {
            @Override
            public void setLampListener(int state) {
                mLoading.setVisibility(View.GONE);
                mOpenLampImage.setEnabled(true);
                // A state other than 0 or 1 only unlocks the toggle. The ring stays as the click
                // left it, which is disabled.
                if (state == 1) {
                    mOpenLampImage.setSelected(true);
                    mRingSeekBar.setEnabled(true);
                    mOpenLampLayout.setAlpha(1.0F);
                } else if (state == 0) {
                    mOpenLampImage.setSelected(false);
                    mRingSeekBar.setEnabled(false);
                    mOpenLampLayout.setAlpha(0.5F);
                }
            }

            @Override
            public void setLedValueListener(int ledValue) {
                mLoading.setVisibility(View.GONE);
                mOpenLampImage.setEnabled(true);
                mRingSeekBar.setEnabled(true);
                // A value of -1 keeps the ring's current progress.
                if (ledValue != -1) {
                    mRingSeekBar.setProgress(ledValue);
                }
            }

            @Override
            public void setAlertListener(int state) {
            }
        });
        // One parameter object is reused for every send, and its intensity is overwritten with the
        // ring's progress each time.
        final ECLedFillLightParam ecLedFillLightParam = new ECLedFillLightParam();
        ecLedFillLightParam.setmIntensity(mLedValue);
        mRingSeekBar.setProgress(mLedValue);
        mRingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("devlog", "onStopTrackingTouch progress" + seekBar.getProgress());
                mLoading.setVisibility(View.VISIBLE);
                mOpenLampImage.setEnabled(false);
                mRingSeekBar.setEnabled(false);
                ecLedFillLightParam.setmIntensity(seekBar.getProgress());
                EasyCamSetLedFillLightSettingCommand cmd = new EasyCamSetLedFillLightSettingCommand(mHandle, ecLedFillLightParam);
                ECCommander.getInstance().send(cmd);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Shows the mode-switch progress dialog only if it exists and is not already up, so repeated
     * taps don't stack it. The request goes out either way.
     */
    private void toSwitchVga(int streamType) {
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(getString(R.string.video_mode_alert));
            mProgressDialog.show();
        }
        ECVthreeChangeStreamParam param = new ECVthreeChangeStreamParam();
        param.setmStreamType(streamType);
        // Device types 768..773 are stations
        if (mDevType >= 768 && mDevType <= 773) {
            EsVthreeChangeStreamCommand cmd = new EsVthreeChangeStreamCommand(mHandle, param);
            ECCommander.getInstance().send(cmd);
        } else {
            MyECVthreeChangeStreamCommand cmd = new MyECVthreeChangeStreamCommand(mHandle, param);
            ECCommander.getInstance().send(cmd);
        }
    }

    private void startConnectToDevice() {
        Log.d("LinkBell", "Start connect to device");
        mBatteryView.setVisibility(View.GONE);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("StreamType", Context.MODE_PRIVATE);
        mEasyCamApi = EasyCamApi.getInstance();
        // Stations keep their saved stream type under the station serial number; other devices
        // keep it under the UID. The default of -1 means nothing was saved yet.
        if (mDevType >= 768 && mDevType <= 773) {
            mStationPeerConnector = new StationPeerConnector();
            mStreamType = sharedPreferences.getInt(mStationSn, -1);
            toShowStreamType();
            if (!mStationPeerConnector.isConnecting()) {
                mHandle = mStationPeerConnector.start(mUid, mPassword);
            }
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
            mStreamType = sharedPreferences.getInt(mUid, -1);
            toShowStreamType();
            if (!mECPeerConnector.isConnecting()) {
                mHandle = mECPeerConnector.start(mUid, mPassword);
            }
        }
    }

    /**
     * Only stream type 1 reaches the connector. Any other value, including the unsaved -1, is
     * reset to 0 and leaves the connector as it is. The caller must have just created exactly one
     * connector, since a null EC connector means the station one is used.
     */
    private void toShowStreamType() {
        if (mStreamType == 1) {
            if (mECPeerConnector != null) {
                mECPeerConnector.setmStreamType(mStreamType);
            } else {
                mStationPeerConnector.setmStreamType(mStreamType);
            }
            mTxVgaOne.setText(R.string.video_mode_hd);
            mTxVgaOneLand.setText(R.string.video_mode_hd);
            mTxVgaTwo.setText(R.string.video_mode_smooth);
            mTxVgaTwoLand.setText(R.string.video_mode_smooth);
        } else {
            mStreamType = 0;
            mTxVgaOne.setText(R.string.video_mode_smooth);
            mTxVgaOneLand.setText(R.string.video_mode_smooth);
            mTxVgaTwo.setText(R.string.video_mode_hd);
            mTxVgaTwoLand.setText(R.string.video_mode_hd);
        }
    }

    /**
     * Synchronized so overlapping teardown calls don't interleave. Commands still queued are
     * discarded before the terminate task runs on its own executor.
     */
    private synchronized void terminateConnection(int option, int handle) {
        ECCommander.getInstance().dropAllCommand();
        Log.d("LinkBell", "terminateConnection");
        new ECTerminateTask(option).executeOnExecutor(Executors.newCachedThreadPool(), handle);
    }

    private void showSdCardTypeErrorDialog() {
        if (getActivity() != null) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getContext());
            builder.setTitle(R.string.doorbell_main_self_start_check_alert_title);
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = layoutInflater.inflate(R.layout.dialog_sd_card_type_error_layout, null);
            builder.setContentView(contentView);
            // "Ignore" stores true under this UID in the "isIgnoreSd" preferences.
            builder.setNegativeButton(getString(R.string.ignore_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("isIgnoreSd", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(mUid, true);
                    editor.apply();
                }
            });
            builder.setPositiveButton(getString(R.string.remote_sd_card_format), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showFormatSdDialog();
                }

            });
            CustomAlertDialog configFailDlg = builder.create();
            // Not cancelable, so the user has to pick ignore or format.
            configFailDlg.setCancelable(false);
            configFailDlg.show();
        }
    }

    private void showFormatSdDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog);
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = layoutInflater.inflate(R.layout.dialog_new_format_sd_layout, null);
            final Button btnStart = (Button) contentView.findViewById(R.id.station_format_btn_start);
            final Button btnCancel = (Button) contentView.findViewById(R.id.station_format_btn_cancel);

            builder.setView(contentView);
            // Not cancelable. Only the two content buttons close it.
            final AlertDialog configFailDlg = builder.create();
            configFailDlg.setCancelable(false);

            configFailDlg.show();
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configFailDlg.dismiss();
                    if (mLoadingDialog != null) {
                        mLoadingDialog.toShow();
                    }
                    // The format request is sent with a default ECSdFormatParam.
                    EasyCamSdFormatCommand cmd = new EasyCamSdFormatCommand(mHandle, new ECSdFormatParam());
                    ECCommander.getInstance().send(cmd);
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configFailDlg.dismiss();
                }
            });
        }
    }

    public void doSnapshot(String name, final Bitmap bitmap) {
        new Snapshot(getActivity(), name, bitmap).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Always returns true, whatever happens to the command. isBack is passed on as the close flag.
     */
    protected boolean onMicEnabled(boolean enabled, boolean isBack) {

        Log.d("LinkBell", "onMicEnabled, enabled:" + enabled + ",handle:" + mHandle);
        ECTalkControlParam param = new ECTalkControlParam();
        param.setIsEnable(enabled);
        param.setmIsClose(isBack);
        TalkOnOffControlCommand command = new TalkOnOffControlCommand(mHandle, param);
        ECCommander.getInstance().send(command);
        return true;
    }

    /**
     * Returns false and leaves nothing recording when the directory can't be resolved or
     * createMp4File returns non-zero. The timer starts and mIsRecording is set only after the file
     * is created and the cached frames are written.
     */
    private boolean onRecordEnabled(View view, boolean enabled) {
        if (enabled) {
            Log.d("LinkBell", "Start record");
            File recordingDirectory = Paths.getRecordingDirectory(getContext(), Paths.getAppName(getContext()));
            if (recordingDirectory == null) {
                Log.e("LinkBell", "Get record directory fail");
                Toast.makeText(getContext(), R.string.GettingFilePathFail, Toast.LENGTH_SHORT).show();
                return false;
            }
            // The name is built from the UID, the "mp4" extension and the current time in
            // milliseconds.
            String fileName = Paths.getFormattedName(mUid, "mp4", System.currentTimeMillis());
            mRecordFile = new File(recordingDirectory, fileName);
            String filePath = mRecordFile.getAbsolutePath();
            if (mMP4Recorder.createMp4File(filePath, mVideoWidth, mVideoHeight, 16000) == 0) {
                // Flush the cached GOP frames into the new file first
                mGopCachFrameQueue.todrainTo();
                startRecordingTimer();
                mIsRecording = true;
                return true;
            }
            mIsRecording = false;
            return false;
        }
        Log.d("LinkBell", "Stop record");
        stopVideoRecording();
        return true;
    }

    /**
     * Safe to call when no recording is running, as release() does. The file steps are skipped
     * when mRecordFile is null.
     */
    private void stopVideoRecording() {
        stopRecordingTimer();
        // The recorder is closed under the same lock object that guards it, and the flag is
        // cleared there too.
        synchronized (mMP4RecorderSyncObj) {
            if (mMP4Recorder != null) {
                mMP4Recorder.closeMp4File();
            }
            mIsRecording = false;
        }
        if (mRecordFile != null) {
            // On Android Q and later the private file is also copied to a public path before the
            // media scan.
            if (SdkVersionUtils.checkedAndroid_Q()) {
                ImageFileCache.copyPrivateToPublicpath(getActivity(), mRecordFile.getPath(), mRecordFile.getName(), false);
            }
            Paths.mediaScan(getContext(), mRecordFile);
            // Clearing the file stops a second stop call from copying and scanning it again.
            mRecordFile = null;
        }
    }

    /**
     * isRecording follows the timer, while mIsRecording follows the MP4 file. Only the label for
     * the current display mode is shown.
     */
    private void startRecordingTimer() {
        isRecording = true;
        RecordingTimer.schedule(mTextRecordTime, mTextRecordTimeLand);
        if (dispMode == 0) {
            mTextRecordTime.setVisibility(View.VISIBLE);
        } else {
            mTextRecordTimeLand.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both labels are hidden, whatever the display mode.
     */
    private void stopRecordingTimer() {
        isRecording = false;
        RecordingTimer.stop();
        mTextRecordTime.setVisibility(View.GONE);
        mTextRecordTimeLand.setVisibility(View.GONE);
    }

    public void release() {
        stopVideoRecording();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching fails.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Maps a connect result code to a message and ends the session. It returns at once when
     * detached, since getString and the dialogs need an activity. Codes -4, -5 and any unlisted
     * code share the unknown-reason text, and -3 leaves the reason empty.
     */
    private void onConnectFail(int errorCode, String uid) {
        if(getActivity() == null){
            return;
        }
        String reason = "";
        switch (errorCode) {
            case -6:
                reason = getString(R.string.Timeout);
                break;
            case -5:
                reason = getString(R.string.Unknown_Reason);
                break;
            case -4:
                reason = getString(R.string.Unknown_Reason);
                break;
            case -3:
                break;
            case -2:
                reason = getString(R.string.Unauthorized);
                break;
            case -1:
                reason = getString(R.string.Camera_Offline);
                break;
            default:
                reason = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + reason);
        mLoadingLayout.setVisibility(View.GONE);
        // On -2 the session is ended before the password dialog opens, so the retry posted through
        // mHandler starts after this connection is closed.
        if (errorCode == -2) {
            terminateConnection(mHandle, 2);

            final PasswordErrorAlertDialog.Builder builder = new PasswordErrorAlertDialog.Builder(getContext());
            builder.setTitle(R.string.PasswordErrorPrompt);
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View mPasswordEditLayout = inflater.inflate(R.layout.password_error_edit, null);
            builder.setContentView(mPasswordEditLayout);

            builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // The stored notification flag is read back into mNeedSubscribeMessage before
                    // the row is rewritten. If the row is missing or the read throws, this is only
                    // logged and the previous value stays. The cursor is closed either way.
                    DevListDatabaseHelper db_helper= new DevListDatabaseHelper(getContext());
                    if (mUid != null){
                        Cursor cursor = null;
                        try {
                            cursor = db_helper.query(mUid);
                            cursor.moveToFirst();
                            mNeedSubscribeMessage = cursor.getInt(6);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    EditText et_password= (EditText) mPasswordEditLayout.findViewById(R.id.et_password_error_edit_password);
                    String pass_word= et_password.getText().toString().trim();


                    // The row is rewritten with notification forced to 0 and the trimmed password,
                    // which may be empty.
                    ContentValues values = new ContentValues();
                    // station device types are stored as a single type
                    if (mDevType>=768 && mDevType<=773){
                        values.put("devType",14);
                    }else{
                        values.put("devType",mDevType);
                    }
                    values.put("devName",mDevName);
                    values.put("uid",mUid);
                    values.put("userName",mUserName);
                    values.put("password",pass_word);
                    values.put("notification",0);
                    values.put("lockId",mLockId);
                    values.put("msgToken",mMsgToken);

                    // mPassword takes the new value before the database write, so the retry uses
                    // it even if the update throws.
                    mPassword=pass_word;
                    try{
                        db_helper.update(values,mUid);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    finally {
                        db_helper.close();
                    }

                    // The retry is posted only after the row and mPassword have been updated.
                    mHandler.sendEmptyMessage(2);
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mRefreshButton.setText(String.format(Locale.getDefault(),"%s,%s",getString(R.string.Unauthorized),getString(R.string.Refresh)));
                }
            });

            PasswordErrorAlertDialog mAlertDialog = builder.create();
            // The dialog cannot be dismissed by back or outside touch, so the user must choose
            // retry or cancel.
            mAlertDialog.setCancelable(false);
            mAlertDialog.setCanceledOnTouchOutside(false);
            mAlertDialog.show();
        } else {
            // While terminating on purpose the refresh label keeps its text, but the connection is
            // still closed below.
            if (!mIsTerminating) {
                mRefreshButton.setText(String.format(Locale.getDefault(),"%s,%s",reason,getString(R.string.Refresh)));
            }

            terminateConnection(mHandle, 2);
        }
    }

    /**
     * Runs after a successful connect. It stores the charge state, decides whether to subscribe
     * for messages again, attaches the stream callback and enables the controls.
     */
    private void toDoSuccess(String uid, int notification, int is_charging, int bat_percent) {

        this.mIsCharging = is_charging;
        this.mbatPercent = bat_percent;
        DevListDatabaseHelper db_helper= new DevListDatabaseHelper(getContext());
        Cursor cursor= db_helper.query(mUid);
        // A stored token that differs from the current one while notifications are on forces a new
        // subscription. With no row, mNeedSubscribeMessage keeps its value.
        if(cursor!=null&&cursor.getCount()>0){
            cursor.moveToFirst();
            int token = cursor.getInt(8);
            int notify = cursor.getInt(6);
            deviceName=cursor.getString(2);
            cursor.close();
            if (token != notification && notify != 0) {
                mNeedSubscribeMessage = 1;
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // Copied into a final local for the worker thread below.
        final int notificationToken = notification;
        final ContentValues contentValue = new ContentValues();
        // reserve2 holds the latest token. The values are written only when a subscription attempt
        // runs, so with subscription skipped the token is not saved.
        contentValue.put("reserve2",notification);

        if(!AppConstants.isLanTestMode && mNeedSubscribeMessage!=0){
            // subscribeMessage runs off the UI thread. A non-zero result stores notification 0 and
            // sends message 9 with errorCode -1 and the uid. Zero stores notification 1 with the
            // current time in milliseconds as a string and clears the resubscribe flag. This
            // thread closes db_helper, which outlives the method.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(EasyCamApi.getInstance().subscribeMessage(uid, AppConstants.getAppName(uid), AppConstants.getPushArg(uid), mMsgToken, deviceName, notificationToken)!=0){
                        contentValue.put("notification",0);
                        Message msg = mHandler.obtainMessage();
                        msg.what = 9;
                        Bundle bundle  = new Bundle();
                        bundle.putInt("errorCode",-1);
                        bundle.putString("mUid",uid);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }else{
                        contentValue.put("notification",1);

                        contentValue.put("subscriptionTime",String.valueOf(System.currentTimeMillis()));

                        mNeedSubscribeMessage = 0;
                    }
                    try{
                        db_helper.update(contentValue,mUid);
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally {
                        db_helper.close();
                    }
                }
            }).start();
        } else {
            db_helper.close();
        }


        // Sent whether or not the subscription has run. The worker thread may finish later.
        mHandler.sendEmptyMessage(7);

        // Each successful connect installs a new callback, replacing the earlier one. When
        // mEasyCamApi is null, no frames reach this callback.
        mAVReceivedCallback = new AVReceivedCallback();

        if(mEasyCamApi!=null)mEasyCamApi.setAVStreamCallback(mAVReceivedCallback);

        mStreamViewer.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
        mRefreshButton.setVisibility(View.GONE);
        mBtnRecord.setEnabled(true);
        mBtnRecordLand.setEnabled(true);
        mBtnSnap.setEnabled(true);
        mBtnSnapLand.setEnabled(true);
        mBtnAudio.setEnabled(true);
        mBtnAudio.setSelected(true);
        mBtnAudioLand.setSelected(true);
        mBtnAudioYieye.setEnabled(true);
        mBtnAudioYieye.setSelected(true);
        mBtnSnapLand.setEnabled(true);
        mBtnTalk.setEnabled(true);
        mBtnTalkLand.setEnabled(true);
        mBtnBurnUid.setEnabled(true);
        mBtnSleepNow.setEnabled(true);
        mBtnHumanLand.setEnabled(true);
        mBtnHuman.setEnabled(true);
        mVgaLayout.setEnabled(true);
        mTxVgaTwo.setEnabled(true);
        mTxVgaTwoLand.setEnabled(true);
        // The lock buttons may be absent. The landscape buttons are only touched when the portrait
        // ones exist.
        if(mBtnOpenLock1!=null){
            mBtnOpenLock1.setEnabled(true);
            mBtnOpenLock1Land.setEnabled(true);
        }
        if(mBtnOpenLock2!=null){
            mBtnOpenLock2.setEnabled(true);
            mBtnOpenLock2Land.setEnabled(true);
        }

        // The YLT vendor and the listed device types start with playback muted. The audio buttons
        // are shown unselected, overriding the selected state set above.
        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)){
            mIsPlaybackMute = true;
            mBtnAudio.setSelected(false);
            mBtnAudioYieye.setSelected(false);
            mBtnAudioLand.setSelected(false);
        }else if(mDevType==0||11==mDevType||12==mDevType||770==mDevType||771==mDevType||772==mDevType||16==mDevType||17==mDevType||18==mDevType||773==mDevType){
            mIsPlaybackMute = true;
            mBtnAudio.setSelected(false);
            mBtnAudioYieye.setSelected(false);
            mBtnAudioLand.setSelected(false);
        }

    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks and decodes it with the platform
     * default charset. Any exception returns null.
     */
    private String streamToString(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int count;
            while ((count = in.read(b)) != -1) {
                out.write(b, 0, count);
            }
            out.close();
            in.close();
            byte[] strbyte = out.toByteArray();
            String rst = new String(strbyte);
            return rst;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stream type 1 puts the HD label in the first slot. Any other value puts smooth first.
     * Portrait and landscape labels change together.
     */
    private void toChangeStreamSucces(ECVthreeChangeStreamParam param) {
        if(getActivity() == null)
            return;
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        mStreamType=param.getmStreamType();
        if(mStreamType==1){
            mTxVgaOne.setText(R.string.video_mode_hd);
            mTxVgaOneLand.setText(R.string.video_mode_hd);
            mTxVgaTwo.setText(R.string.video_mode_smooth);
            mTxVgaTwoLand.setText(R.string.video_mode_smooth);
        }else {
            mTxVgaOne.setText(R.string.video_mode_smooth);
            mTxVgaTwo.setText(R.string.video_mode_hd);
            mTxVgaOneLand.setText(R.string.video_mode_smooth);
            mTxVgaTwoLand.setText(R.string.video_mode_hd);
        }

        // station devices keep the stream type under the station serial number
        SharedPreferences preferences= getActivity().getSharedPreferences("StreamType", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= preferences.edit();
        // The key follows the same 768–773 range that stores station devices as a single type in
        // the database.
        if(mDevType>=768 && mDevType<=773){
            editor.putInt(mStationSn,mStreamType);
        }else {
            editor.putInt(mUid,mStreamType);
        }
        // apply writes in the background. The new value is visible to reads from these preferences
        // right away.
        editor.apply();
    }

    /**
     * OK switches to stream type 1 before closing the dialog, and cancel only closes it. Returns
     * without showing anything when detached.
     */
    private void showDecodeWeakDialog() {
        if(getActivity() == null)
            return;
        CustomAlertDialog.Builder customBuilder = new CustomAlertDialog.Builder(getActivity());
        customBuilder.setMessage(R.string.phone_decode_weak_message);
        customBuilder.setTitle(R.string.doorbell_main_self_start_check_alert_title);
        customBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toSwitchVga(1);
                        dialog.dismiss();
                    }

                });
        customBuilder.setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        customBuilder.create().show();

    }

    /**
     * Adds no behaviour. It only builds the force-I-frame command for a handle.
     */
    private class EsStationFrame extends EsForceIFrameCommand{

        public EsStationFrame(int handle, EsForceIFrameParam param) {
            super(handle, param);
        }

    }

    /**
     * On success the alert state becomes 0 and the listener receives 0. On failure the listener
     * receives -1 and a toast shows only while attached, and mAlertState is left unchanged.
     */
    private class EasyStopPlaySirenCommand extends ECStopPlaySirenCommand {

        public EasyStopPlaySirenCommand(int handle, ECStopPlaySirenParam param) {
            super(handle, param);
        }


        @Override
        protected void onCommandSuccess(ECStopPlaySirenCommand cmd, ECStopPlaySirenParam param) {
            super.onCommandSuccess(cmd, param);
            if (mSetLampStateListener != null) {
                mSetLampStateListener.setAlertListener(0);
            }
            mAlertState =0;
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (getActivity() != null) {
                if (mSetLampStateListener != null) {
                    mSetLampStateListener.setAlertListener(-1);
                }
                ActivtyUtil.openToast(getActivity(),getString(R.string.doorbell_setting_set_param_fail));
            }
        }
    }

    private class EasyCamStartPlaySirenCommand extends ECStartPlaySirenCommand {

        public EasyCamStartPlaySirenCommand(int handle, ECStartPlaySirenParam param) {
            super(handle, param);
        }


        /**
         * mAlertState is set to 1 before the listener is told the siren type, so a listener
         * reading the state sees the new value.
         */
        @Override
        protected void onCommandSuccess(ECStartPlaySirenCommand cmd, ECStartPlaySirenParam param) {
            super.onCommandSuccess(cmd, param);
            mAlertState =1;
            if (mSetLampStateListener != null) {
                mSetLampStateListener.setAlertListener(param.getSirenType());
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (getActivity() != null) {
                if (mSetLampStateListener != null) {
                    mSetLampStateListener.setAlertListener(-1);
                }
                ActivtyUtil.openToast(getActivity(),getString(R.string.doorbell_setting_set_param_fail));
            }

        }
    }

    private class EasyCamGetLedLightSettingCommand extends ECGetLedFillLightSettingCommand{

        public EasyCamGetLedLightSettingCommand(int handle, ECLedFillLightParam param) {
            super(handle, param);
        }

        /**
         * The intensity is cached only while attached. A failure is only logged and leaves
         * mLedValue unchanged.
         */
        @Override
        protected void onCommandSuccess(ECGetLedFillLightSettingCommand cmd, ECLedFillLightParam param) {
            if (getActivity() != null){
                Log.e("tanyi","get lamp value"+param.getmIntensity());
                mLedValue= param.getmIntensity();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "GetLEDFillLightSetting onCommandFail, errorCode:"+errorCode);
        }
    }

    private class EasyCamSetLedFillLightSettingCommand extends ECSetLedFillLightSettingCommand{

        public EasyCamSetLedFillLightSettingCommand(int handle, ECLedFillLightParam param) {
            super(handle, param);
        }

        /**
         * On success the intensity is stored even when detached, and the listener gets the new
         * value. On failure the listener gets -1 and a toast shows, only while attached.
         */
        @Override
        protected void onCommandSuccess(ECSetLedFillLightSettingCommand cmd, ECLedFillLightParam param) {
            mLedValue= param.getmIntensity();
            if (mSetLampStateListener != null) {
                mSetLampStateListener.setLedValueListener(mLedValue);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (getActivity() != null) {
                if (mSetLampStateListener != null) {
                    mSetLampStateListener.setLedValueListener(-1);
                }
                ActivtyUtil.openToast(getActivity(),getString(R.string.doorbell_setting_set_param_fail));
            }
        }
    }

    private class EasyCamGetLampStateCommand extends ECGetLampStateCommand{

        public EasyCamGetLampStateCommand(int handle, ECSetOpenLampParam param) {
            super(handle, param);
        }

        /**
         * The lamp state is stored first. The fill-light read is then chained on the same handle
         * only while attached, so mLedValue is refreshed after mlampState.
         */
        @Override
        protected void onCommandSuccess(ECGetLampStateCommand cmd, ECSetOpenLampParam param) {
            super.onCommandSuccess(cmd, param);
            mlampState = param.getmLampState();
            if (getActivity() != null){
                EasyCamGetLedLightSettingCommand command= new EasyCamGetLedLightSettingCommand(mHandle, new ECLedFillLightParam());
                ECCommander.getInstance().send(command);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
        }
    }

    private class EasyCamSdFormatCommand extends ECSdFormatCommand {
        EasyCamSdFormatCommand(int handle, ECSdFormatParam arguments) {
            super(handle, arguments);
        }

        @Override
        protected void onCommandSuccess(ECSdFormatCommand cmd, ECSdFormatParam result) {
            if (getActivity() == null) {
                return;
            }
            if (mLoadingDialog != null) {
                mLoadingDialog.toDismiss();
            }
            if (result.getFormatRet() == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                ActivtyUtil
                        .openToast(getActivity(), getString(R.string.remote_sd_card_format_success));
            } else {
                ActivtyUtil.openToast(getActivity(), getString(R.string.remote_sd_card_format_fail));
            }
        }

        @Override
        protected void onCommandFail(int errCode) {
            if (getActivity() == null) {
                return;
            }
            if (mLoadingDialog != null) {
                mLoadingDialog.toDismiss();
            }
            ActivtyUtil.openToast(getActivity(), getString(R.string.remote_sd_card_format_fail));

        }
    }

    private class ECCheckFWUpgradeInfoTask extends AsyncTask<Void, Object, Void> {

        // 检查OTA升级信息失败
        private static final int CASE_CHECK_FW_INFO_FAIL = 1;
        // 不需要升级
        private static final int CASE_NO_NEED_UPGRADE = 2;
        // 需要升级
        private static final int CASE_NEED_UPGRADE = 4;

        @Override
        protected void onPreExecute() {
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog
                    .setMessage(getString(R.string.doorbell_setting_dev_info_checking_latest_fw));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                final  String URL_FW_CHECK = "http://fw.device-vendor.example:8080/fw/check.php?";
                StringBuilder urlSB = new StringBuilder();
                urlSB.append(URL_FW_CHECK);
                urlSB.append("product_name=");
                urlSB.append(mProductName);
                urlSB.append("&model_name=");
                urlSB.append(mModelName);
                urlSB.append("&version_code=");
                urlSB.append(mVersionCode);
                urlSB.append("&uid=");
                urlSB.append(mUid);
                urlSB.append("&lg=");
                Locale curLocale = getResources().getConfiguration().locale;
                String curLang = curLocale.getLanguage();
                String lang = curLang.endsWith("zh") ? "cn" : "en";
                urlSB.append(lang);
                URL url = new URL(urlSB.toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10 * 1000);
                int code = conn.getResponseCode();
                if (code == 200) {
                    InputStream in = conn.getInputStream();
                    String response = streamToString(in);
                    JSONObject responseJson = new JSONObject(response);
                    // 是否有新版本
                    int hasNewVersion = responseJson.getInt("has_new_version");
                    if (hasNewVersion == 1) {
                        // 固件版本名称
                        String fwVerName = responseJson.getString("version_name");
                        // 固件下载路径
                        String fwDownloadUrl = responseJson.getString("download_url");
                        // 固件发布说明
                        String fwReleaseNote = responseJson.getString("release_note");
                        publishProgress(CASE_NEED_UPGRADE, fwVerName, fwDownloadUrl, fwReleaseNote);
                    } else {
                        publishProgress(CASE_NO_NEED_UPGRADE);
                    }
                } else {
                    // http请求失败
                    publishProgress(CASE_CHECK_FW_INFO_FAIL);
                }

            } catch (Exception e) {
                publishProgress(CASE_CHECK_FW_INFO_FAIL);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(final Object... values) {
            mProgressDialog.dismiss();
            int kase = (int) values[0];
            switch (kase) {
                case CASE_CHECK_FW_INFO_FAIL:
                    showErrorDialog(getString(R.string.doorbell_setting_dev_info_get_ota_info_fail));
                    break;
                case CASE_NO_NEED_UPGRADE:
                    if (getActivity() == null) {
                        return;
                    }
                    CustomAlertDialog.Builder tipBuilder = new CustomAlertDialog.Builder(getContext());
                    tipBuilder.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                    tipBuilder.setMessage(R.string.doorbell_setting_dev_info_no_need_upgrade_msg);
                    tipBuilder.setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    tipBuilder.create().show();
                    break;
                case CASE_NEED_UPGRADE:
                    if (getActivity() == null) {
                        return;
                    }
                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getContext());
                    final String fwDownloadUrl = (String) values[2];
                    StringBuilder msg = new StringBuilder();
                    msg.append(getString(R.string.doorbell_setting_dev_info_need_upgrade_msg1));
                    msg.append("V");
                    msg.append(values[1]);
                    msg.append("\n\n");
                    msg.append(values[3]);
                    msg.append("\n\n");
                    msg.append(getString(R.string.doorbell_setting_dev_info_need_upgrade_msg2));
                    builder.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                    builder.setMessage(msg.toString());
                    builder.setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ECFWUpgradeParam upgradeParam = new ECFWUpgradeParam();
                                    upgradeParam.setFWDownloadUrl(fwDownloadUrl);
                                    int sentId = ECCommander.getInstance()
                                            .send(new ECFWUpgradeCommand(mHandle, upgradeParam));
                                    if (sentId >= 0) {
                                        new AlertDialog.Builder(getContext(),
                                                R.style.CustomAlertDialogStyle)
                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                .setTitle(R.string.doorbell_setting_dev_info_fw_upgrade_alert_title)
                                                .setMessage(R.string.doorbell_setting_dev_info_fw_upgrade_alert_msg)
                                                .setCancelable(false)
                                                .setPositiveButton(R.string.btn_ok,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface alertDialog, int alertWhich) {
                                                                dialog.dismiss();
                                                            }
                                                        }).show();
                                    } else {
                                        showErrorDialog(getOuter().getString(R.string.Unknown_Reason));
                                    }
                                }
                            });
                    builder.setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                    break;
            }
        }

        private void showErrorDialog(String msg) {
            if (getActivity() == null) {
                return;
            }
            new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }

        final VideoFragmentLiteOS getOuter() {
            return VideoFragmentLiteOS.this;
        }

    }

    private class EasyCamFactoryDataGetCommand extends ECFactoryDataSetCommand {

        EasyCamFactoryDataGetCommand(int handle, ECFactoryDataParam factoryDataParam) {
            super(handle, factoryDataParam);
        }

        @Override
        protected void onCommandSuccess(ECFactoryDataSetCommand cmd,
                                        ECFactoryDataParam result) {
            Log.d("LinkBell", "ECFactoryDataSetCommand onCommandSuccess");
            if (getActivity() == null) {
                return;
            }
            mProgressDialog.dismiss();

            if(result.getResult() == 0){
                ActivtyUtil.openToast(getContext(),"UID烧录成功");
            }else {
                ActivtyUtil.showAlert(getContext(),"烧录失败","UID烧录失败，错误码:" + result.getResult(),"OK");

            }
        }

        @Override
        protected void onCommandFail(int errCode) {
            Log.e("LinkBell", "ECFactoryDataSetCommand onCommandFail, errorCode:" + errCode);
            if (getActivity() == null) {
                return;
            }
            mProgressDialog.dismiss();
            ActivtyUtil.showAlert(getContext(),"烧录失败","UID烧录失败，错误码:" + errCode,"OK");
        }
    }

    private class MyECVthreeChangeStreamCommand extends ECVthreeChangeStreamCommand {

        public MyECVthreeChangeStreamCommand(int id, ECVthreeChangeStreamParam msgParam) {
            super(id, msgParam);
        }

        @Override
        protected void onCommandSuccess(ECVthreeChangeStreamCommand cmd, ECVthreeChangeStreamParam result) {
            super.onCommandSuccess(cmd, result);
            toChangeStreamSucces(result);
        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            if (getActivity() == null) {
                return;
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            ActivtyUtil.openToast(getActivity(), getString(R.string.video_model_failed));

        }
    }

    private class EasyCamOnOffLampCommand extends ECSetLampStateCommand{
        public EasyCamOnOffLampCommand(int handle, ECSetOpenLampParam other) {
            super(handle, other);
        }

        @Override
        protected void onCommandSuccess(ECSetLampStateCommand cmd, ECSetOpenLampParam result) {
            super.onCommandSuccess(cmd, result);
            if (getActivity() == null) {
                return;
            }
            mlampState = result.getmLampState();
            if(mSetLampStateListener != null){
                mSetLampStateListener.setLampListener(mlampState);
            }

        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            if (getActivity() == null) {
                return;
            }

            if(mSetLampStateListener != null){
                mSetLampStateListener.setLampListener(-1);
            }
            ActivtyUtil.openToast(getActivity(), getString(R.string.doorbell_setting_set_param_fail));

        }
    }

    private class EasyCamSetPIRInfoCommand extends ECSetPIRInfoCommand{
        public EasyCamSetPIRInfoCommand(int handle, ECPIRInfoParam pirInfoParam) {
            super(handle, pirInfoParam);
        }

        @Override
        protected void onCommandSuccess(ECSetPIRInfoCommand cmd, ECPIRInfoParam result) {
            super.onCommandSuccess(cmd, result);
            if (getActivity() == null) {
                return;
            }
            mPirInfoParam = result;
            mAiDetType = result.getmAiDetType();

            if (mAiDetType == 1
                    || mAiDetType == 2) {
                mBtnHumanLand.setSelected(true);
                mBtnHuman.setSelected(true);
            } else {
                mBtnHumanLand.setSelected(false);
                mBtnHuman.setSelected(false);
            }
        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            if (getActivity() == null) {
                return;
            }
            ActivtyUtil.openToast(getActivity(), getString(R.string.doorbell_setting_set_param_fail));
        }
    }

    private class EsVthreeChangeStreamCommand extends ESVthreeChangeStreamCommand {
        public EsVthreeChangeStreamCommand(int id, ECVthreeChangeStreamParam msgParam) {
            super(id, msgParam);
        }

        @Override
        protected void onCommandSuccess(ESVthreeChangeStreamCommand cmd, ECVthreeChangeStreamParam result) {
            super.onCommandSuccess(cmd, result);

            EsStationFrame esForceIFrameCommand = new EsStationFrame(mHandle,new EsForceIFrameParam());
            ECCommander.getInstance().send(esForceIFrameCommand);
            toChangeStreamSucces(result);

        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            if (getActivity() == null) {
                return;
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            ActivtyUtil.openToast(getActivity(), getString(R.string.video_model_failed));

        }
    }

    private class  Snapshot extends SnapshotTask {

        private Snapshot(Context context, String location, Bitmap bitmap) throws NullPointerException {
            super(context, location, bitmap);

        }

        @Override
        protected void onPostExecute(Integer result) {
            if (getActivity() == null) {
                return;
            }
            if (mSnapShotToast != null) {
                mSnapShotToast.cancel();
            }
            if (result == 0) {
                mSnapShotToast = Toast.makeText(getActivity(),
                        getActivity().getString(R.string.Snapshot_OK), Toast.LENGTH_SHORT);
                mSnapShotToast.show();
            } else {
                String msg = getActivity().getString(R.string.Snapshot_Fail) + "(" + result + ")";
                Log.e("LinkBell", "Snap fail:" + msg);
                mSnapShotToast = Toast
                        .makeText(getActivity(), msg, Toast.LENGTH_SHORT);
                mSnapShotToast.show();
            }
            mBtnSnap.setSelected(false);
            mBtnSnapLand.setSelected(false);


        }
    }

    private static class RecordingTimer extends TimerTask {
        private int recTime;
        private TextView disp;
        private TextView dispLand;
        private static Timer sTimer;

        private static void schedule(TextView textView, TextView textViewLand) {
            if (sTimer == null) {
                sTimer = new Timer();
                sTimer.schedule(new RecordingTimer(textView, textViewLand), 0, 1000);
            }
        }

        public static void stop() {
            if (sTimer != null) {
                sTimer.cancel();
                sTimer = null;
            }
        }

        @Override
        public void run() {
            int hour, min, sec;
            hour = recTime / (3600);
            min = recTime % 3600 / (60);
            sec = recTime % (60);
            final String time = String.format(Locale.getDefault(), "REC %02d" + ":%02d" + ":%02d", hour, min, sec);
            disp.post(new Runnable() {
                @Override
                public void run() {
                    disp.setText(time);
                }
            });
            dispLand.post(new Runnable() {
                @Override
                public void run() {
                    dispLand.setText(time);

                }
            });
            recTime++;
        }

        private RecordingTimer(TextView textView, TextView textViewLand) {
            disp = textView;
            dispLand = textViewLand;

        }
    }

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

            // The direct buffer grows when dataLen is larger than it.
            // The same copy feeds both the software decoder and the recorder.
            if (dataLen > mH264ByteBuffer.capacity()) {
                mH264ByteBuffer = ByteBuffer.allocateDirect(dataLen);
            }
            ((Buffer) mH264ByteBuffer).rewind();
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

                    if (dataLen > mGopCachBuffer.capacity()) {
                        mGopCachBuffer = ByteBuffer.allocateDirect(dataLen);
                    }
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

    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {
        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam param) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess, fwVer:" + param.getFWVerCode());
            if(param.getCapability() != null) {
                // Set only when a capability block is present and never cleared here, so once true
                // it stays true for this fragment.
                isVthreeDevice = true;
                Log.d("tanyi","param.getCapability() : " + param.getCapability().getPlatform() + "---" + param.getCapability().getDevType());
            }
            // Devices whose type is 768 through 773 inclusive never get this type-0 callback;
            // every other type receives the full info param.
            if (mListener != null && (mDevType < 768 || mDevType > 773)) mListener.onVideoFragmentInteraction(0,param);
            mBatteryView.setVisibility(View.VISIBLE);
            // The charging flag is true only when mIsCharging is exactly 1; the last argument is 1
            // when the CW2015 flag is 1 and 0 for any other value.
            if (param.getSupportCW2015() == 1) {
                mBatteryView.setBatteryPercent(mIsCharging == 1 ? true : false,mbatPercent,1);
            } else {
                mBatteryView.setBatteryPercent(mIsCharging == 1 ? true : false,mbatPercent,0);
            }
            mVersionCode = param.getFWVerCode();
            mTFCardFreeMB = param.getSdFreeMB();
            mTFCardTotalMB = param.getSdTotalMB();
            mBtnFWUpgrade.setEnabled(true);
            mBtnTFInfo.setEnabled(true);
            // The lock layouts are only ever made visible here, for model names "M6ProL" and "D1";
            // other models keep whatever visibility they already had.
            if (param.getModelName().equals("M6ProL") || param.getModelName().equals("D1")) {
                mLayoutOpenLock.setVisibility(View.VISIBLE);
                mLayoutOpenLockLand1.setVisibility(View.VISIBLE);
            }
            // The support flag is recorded whatever the orientation, but the layout is shown only
            // in portrait. The lamp-state reply then chains into the LED fill-light request.
            if (param.getCapability() != null && param.getCapability().getLedType() == 1) {
                isShowV3OpenLampLayot = true;
                //开灯关灯根据设备判断是否显示
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mOpenLampLayout.setVisibility(View.VISIBLE);
                }
               //获取开灯关灯状态
                EasyCamGetLampStateCommand command2 = new EasyCamGetLampStateCommand(mHandle,
                        new ECSetOpenLampParam());
                ECCommander.getInstance().send(command2);
            }

            if(param.getSdCardFormatErr() == 1){
                // The ignore choice is stored per device under its uid in the "isIgnoreSd"
                // preferences, so the dialog appears only for devices the user has not dismissed.
                SharedPreferences preferences = getActivity().getSharedPreferences("isIgnoreSd", 0);
                boolean isIgnoreSd = preferences.getBoolean(mUid, false);
                if (!isIgnoreSd) {
                    showSdCardTypeErrorDialog();
                }
            }

            Log.d("LinkBell", "Total:" + mTFCardTotalMB + ",Free:" + mTFCardFreeMB);
            if (AppConstants.isLanTestMode) {
                mHandler.sendEmptyMessage(8);
            }
            // The PIR request is sent on every successful info reply, after the optional lamp
            // request, so the human-detection buttons update last.
            EasyCamGetPIRInfoCommand pirCommand = new EasyCamGetPIRInfoCommand(mHandle, new ECPIRInfoParam());
            ECCommander.getInstance().send(pirCommand);
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            // On failure the battery is still shown, using the values saved at connect time and
            // mode 0, and only while the fragment is attached.
            if (VideoFragmentLiteOS.this.getActivity() != null) {
                mBatteryView.setVisibility(View.VISIBLE);
                mBatteryView.setBatteryPercent(mIsCharging == 1 ? true : false,mbatPercent,0);
            }
        }
    }

    private class StationPeerConnector extends ESPeerConnector {
        /**
         * 30 * 1000 = 30000, passed as the connect timeout argument.
         */
        static final int CONNECT_TIMEOUT = 30*1000;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            return super.start(7, uid, mStationMac, password, CONNECT_TIMEOUT, 1, 1);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken,int isCharging,int batPercent, int errorCode) {
            Log.d("LinkBell", "station connect success" + errorCode);
            if (errorCode == 0) {
                // The handle must be stored before the forced I-frame command is built, because
                // that command and every later command are addressed by mHandle.
                mHandle = handle;
                EsStationFrame frame = new EsStationFrame(mHandle, new EsForceIFrameParam());
                ECCommander.getInstance().send(frame);
                toDoSuccess(uid,notificationToken,isCharging,batPercent);
            } else {
                Log.d("LinkBell", "station errorCode:" + errorCode);
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // A cancel() closes the whole activity, while a timeout is reported through
            // onConnectFail with code -6.
            if (!timeout) {
                if (VideoFragmentLiteOS.this.getActivity() != null)
                    VideoFragmentLiteOS.this.getActivity().finish();
            } else {
                onConnectFail(-6, uid);
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
        }
    }

    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30*1000;

        @Override
        protected void onPreparedConnection(int handle, String uid) {
        }

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            return super.start(7, uid, password,
                    BroastAddr.getAddr(VideoFragmentLiteOS.this.getActivity()), CONNECT_TIMEOUT, 1, 1);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken,int isCharging,int batPercent, int errorCode) {
            // Unlike the station path, success is handled only while the fragment is attached;
            // failures are passed on either way.
            if (errorCode == 0) {
                if (VideoFragmentLiteOS.this.getActivity() != null) {
                    toDoSuccess(uid,notificationToken,isCharging,batPercent);
                }
            } else {
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!timeout) {
                if (VideoFragmentLiteOS.this.getActivity() != null)
                    VideoFragmentLiteOS.this.getActivity().finish();
            } else {
                onConnectFail(-6, uid);
            }
        }
    }

    private class EasyCamGetPIRInfoCommand extends ECGetPIRInfoCommand {

        EasyCamGetPIRInfoCommand(int handle, ECPIRInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECGetPIRInfoCommand command, ECPIRInfoParam param) {
            if (VideoFragmentLiteOS.this.getActivity() != null) {
                mPirIsOpen = param.isEnable();
                // The param is kept even when PIR is off. In that case mAiDetType and the human
                // buttons keep their previous values.
                mPirInfoParam = param;
                if (!param.isEnable()) {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.pir_close_state_prompt));
                } else {
                    Log.e("tanyi","展示人形开关按钮 " + param.getmAiDetType());
                    mAiDetType = param.getmAiDetType();
                    // Detection types 1 and 2 select both human buttons; any other type clears
                    // them.
                    if(mAiDetType == 2 || mAiDetType ==1){
                        mBtnHumanLand.setSelected(true);
                        mBtnHuman.setSelected(true);
                    }else {
                        mBtnHumanLand.setSelected(false);
                        mBtnHuman.setSelected(false);
                    }
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
        }
    }

    private class EasyCamOpenLockCommand extends ECOpenLockCommand {
        private final ECOpenLockParam param;
        EasyCamOpenLockCommand(int handle, ECOpenLockParam param) {
            super(handle, param);
            this.param = param;
        }

        @Override
        protected void onCommandSuccess(ECOpenLockCommand command, ECOpenLockParam param) {
            // Lock 0 maps to the first button pair and lock 1 to the second; any other index
            // leaves all buttons untouched.
            if(param.getLock() == 0){
                mBtnOpenLock1.setEnabled(true);
                mBtnOpenLock1Land.setEnabled(true);
                mBtnOpenLock1.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock1Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            }else if(param.getLock() == 1){
                mBtnOpenLock2.setEnabled(true);
                mBtnOpenLock2Land.setEnabled(true);
                mBtnOpenLock2.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock2Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            }
        }

        /**
         * Failure restores the same enabled, closed-icon state as success, so a lock button is
         * never left disabled after a reply.
         */
        @Override
        protected void onCommandFail(int errorCode) {
            if(param.getLock() == 0){
                mBtnOpenLock1.setEnabled(true);
                mBtnOpenLock1Land.setEnabled(true);
                mBtnOpenLock1.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock1Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            }else if(param.getLock() == 1){
                mBtnOpenLock2.setEnabled(true);
                mBtnOpenLock2Land.setEnabled(true);
                mBtnOpenLock2.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock2Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            }
        }
    }

    private class TalkOnOffControlCommand extends ECTalkControlCommand {
        TalkOnOffControlCommand(int handle, ECTalkControlParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECTalkControlCommand command, ECTalkControlParam param) {
            Log.d("LinkBell", "Talk on off success, enalbe:" + param.getIsEnable());
            // A close request is handled only by onMicEnabled, and none of the talk button state
            // below is touched.
            if(param.ismIsClose()){
                VideoFragmentLiteOS.this.onMicEnabled(true,false);
            }else {
                // The mute flag is the inverse of the requested enable state, whatever result the
                // device reports.
                mIsMicrophoneMute = !param.getIsEnable();
                mBtnTalk.setEnabled(true);
                mBtnTalkLand.setEnabled(true);
                mTalkCircleProgressView.setVisibility(View.INVISIBLE);
                mLandTalkCircleProgressView.setVisibility(View.INVISIBLE);

                // Results 1 and -1 keep the button selection matching the request. Any other
                // result means the device is busy with a call, so the selection is reverted.
                if(param.getOpenTalkResult() == 1 || param.getOpenTalkResult() == -1){
                    if (VideoFragmentLiteOS.this.getActivity() != null) {
                        mBtnTalk.setSelected(param.getIsEnable());
                        mBtnTalkLand.setSelected(param.getIsEnable());
                    }
                }else { //设备通话忙
                    if (VideoFragmentLiteOS.this.getActivity() != null) {
                        mBtnTalk.setSelected(!param.getIsEnable());
                        mBtnTalkLand.setSelected(!param.getIsEnable());
                        ActivtyUtil.openToast(getContext(),getString(R.string.talk_is_busy));
                    }
                }
            }

        }

        @Override
        protected void onCommandFail(int errorCode, ECTalkControlParam param) {
            if (VideoFragmentLiteOS.this.getActivity() != null) {
                if(param.ismIsClose()){
                    VideoFragmentLiteOS.this.onMicEnabled(true,false);
                }else {
                    mTalkCircleProgressView.setVisibility(View.INVISIBLE);
                    mLandTalkCircleProgressView.setVisibility(View.INVISIBLE);
                    mBtnTalk.setEnabled(true);
                    mBtnTalkLand.setEnabled(true);
                    // On failure the selection is reverted to the state before the request, and
                    // the toast includes the error code.
                    mBtnTalk.setSelected(!param.getIsEnable());
                    mBtnTalkLand.setSelected(!param.getIsEnable());
                    String toastString = getString(R.string.talk_do_failed) + "(" + errorCode + ")";
                    Toast.makeText(getActivity(), toastString, Toast.LENGTH_SHORT).show();
                }

            }
        }
    }
}
