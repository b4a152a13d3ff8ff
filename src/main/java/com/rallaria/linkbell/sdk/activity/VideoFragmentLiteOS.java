package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.rallaria.audio_process.Apm;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.widget.BatteryView;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Timer;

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
     * These finals have no initializer, so every constructor must assign them exactly once, or the
     * class will not compile.
     */
    private final int LIVE_VIDEO_FRAME_BUF_SIZE;
    private final int LIVE_AUDIO_FRAME_BUF_SIZE;

    private String mProductName;
    private String mModelName;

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
    private ProgressDialog mProgressDialog;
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
    private TextView mTxVgaOne;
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
    private interface SetLampStateListener {
        void setLampListener(int state);
        void setAlertListener(int state);
        void setLedValueListener(int state);
    }

    private int mlampState;     //灯光状态
    private int mAlertState;    //声音提示状态
    private int mLedValue;      //LED能量模式下拉条的值

    private Timer mOSDUpdateTimer;

    private String mDevName;
    private String mUid;
    private String mUserName;
    private String mPassword;
    private int mDevType;
    private int mStreamType;
    private boolean isShowV3OpenLampLayot;
    private boolean isVthreeDevice;

    private EasyCamApi mEasyCamApi;
    private AVReceivedCallback mAVReceivedCallback;
    private Vibrator mVibrator;
    private IECVideoFrameQueue mVideoFrameQueue;
    private IECAudioFrameQueue mAudioFrameQueue;
    private VideoCachGopFrameQueue mGopCachFrameQueue;
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;

    private int mHandle;
    private boolean mIsTerminating;
    private boolean mNeedFinish;
    private int mNeedSubscribeMessage;

    private String mMsgToken;
    private String mLockId;

    private String mStationSn;
    private String mStationMac;

    private boolean mIsForBurnUid;

    private int mAudioSampleRate;
    private int mAudioChannelCount;
    private int mVideoFrameRate;
    private int mVideoWidth;
    private int mVideoHeight;

    private int mVideoPayloadType;
    private int mAudioPayloadType;

    private final int MAX_VIDEO_FRAME_SIZE;

    private int mReceivedStreamSize;
    private int mVideoFps;
    private int mWifiQuality;   //信号强度
    private ImageView mIconWifiQuality;
    private BatteryView mBatteryView;

    private boolean mIsAudioRecordThreadRun;
    private Thread mAudioRecordThread;
    private Runnable RecordAudioRunnable;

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

    private boolean mIsPlaybackMute;

    private boolean mIsMicrophoneMute; //麦克风是否静音

    private int mSequence;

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

    private MyHandler mHandler;

    /**
     * This is how the fragment reports to its host. opcode selects the action and args carries its
     * data, which may be of any type.
     */
    public interface OnFragmentInteractionListener {
        void onVideoFragmentInteraction(int opcode, Object args);
    }

    private TextView mTextBitrate;

    //EasyRecorder相关
    private EasyRecord mMP4Recorder;
    private boolean mIsRecording;
    private File mRecordFile;
    /**
     * The lock is final so every thread synchronizes on the same monitor for the recorder's whole
     * life.
     */
    private final Object mMP4RecorderSyncObj;

    private byte[] mAACBuf; //转换后的AAC音频数据

    private int dispMode;
    private int lastPointerCount;
    private float mLastX;
    private float mLastY;
    private Apm mApm;
    /**
     * The lock is final for the same reason: all access to mApm must share this one monitor.
     */
    private final Object mApmSyncObj;

    private ScaleGestureDetector mScaleGestureDetector;
    GestureDetector mGestureDetector;

    private int mAiDetType;

    private int mVersionCode;
    private int mbatPercent;
    private int mIsCharging;
    private boolean mPirIsOpen;

    private Button mBtnFWUpgrade;
    private Button mBtnHumanLand;
    private Button mBtnTFInfo;
    private Button mBtnSleepNow;
    private LinearLayout mBtnHumanLandLayout;
    private LinearLayout mLayoutTestTool;

    private int mTFCardFreeMB;
    private int mTFCardTotalMB;

    private boolean isRecording;

    private LinearLayout mLayoutDevNameBg;
    private RelativeLayout mLayoutVideoOsd;
    private RelativeLayout mLayoutTitleBar;
    private RelativeLayout mLoadingLayout;

    private LinearLayout mOpenLampLayout;
    private ImageView mOpenImage;
    private ImageView mOpenAlert;

    private RelativeLayout mPlayerContainer;
    private LinearLayout mPlayerControlPortrait;
    private LinearLayout mPlayerControlLandScape;
    private RelativeLayout mLayoutLandScapeTopOperationBar;
    private Button mRefreshButton;

    private View mViewSeperator;
    private LinearLayout mYieyeAudioLayout;
    private Button mBtnAudioYieye;

    private Runnable hiddenOsdLayoutThread;

    private Runnable hiddenPlayerControlLandScapeThread;

    private Runnable hideLandScapeTopOperationBarThread;

    private View.OnClickListener mOnClickListener;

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

}
