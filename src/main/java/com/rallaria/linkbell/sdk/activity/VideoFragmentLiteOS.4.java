package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.rallaria.audio_process.Apm;
import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.widget.BatteryView;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Live-view screen for one device. It builds the portrait and landscape controls, starts the video
 * and audio queue threads, and connects when no session handle exists yet.
 */
public class VideoFragmentLiteOS extends Fragment{
    private View mViewSeperator;
    private SoundPool sp;
    private int music;
    private Vibrator mVibrator;

    private String mDevName;
    private int mHandle;
    private int mDevType;
    private ByteBuffer mH264ByteBuffer;

    /**
     * Set from the current orientation in onCreateView.
     */
    private int dispMode;// 0 portrait , 1 landscape
    private boolean isShowV3OpenLampLayot;
    private float mLastX;
    private float mLastY;
    /**
     * Pointer count of the previous touch event. It is reset to 0 on up or cancel so the next
     * gesture re-anchors mLastX and mLastY.
     */
    private int lastPointerCount;

    private RelativeLayout mPlayerContainer;
    private RelativeLayout mLoadingLayout;
    private RelativeLayout mLayoutLandScapeTopOperationBar;
    private ImageButton mBtnBack;
    private Button mBtnRecord;
    private TextView mTextRecordTime;
    private Button mBtnSnap;
    private Button mRefreshButton;
    private ImageButton mBtnEnterFullScreen;
    private LinearLayout mLayoutTestTool;
    private Button mBtnBurnUid;

    private TextView mTextDevName;
    private ImageButton mBtnExitFullScreen;
    private LinearLayout mPlayerControlPortrait;
    private LinearLayout mVgaLayout;
    private LinearLayout mLayoutVgaLand;
    private LinearLayout mLlvgaLayout;
    private LinearLayout mLLvgaLayoutLand;
    private Button mBtnAudio;
    private TextView mTxVgaOne;
    private TextView mTxVgaTwo;
    private TextView mTxVgaOneLand;
    private TextView mTxVgaTwoLand;
    private ImageView mOpenImage;
    private ImageView mOpenAlert;
    private LinearLayout mOpenLampLayout;
    private LinearLayout mYieyeAudioLayout;
    private Button mBtnAudioYieye;
    private Button mBtnHuman;
    private LinearLayout mBtnHumanLayout;

    private Button mBtnTalk;
    private RelativeLayout mLayoutTalk;
    private Button mBtnTFInfo;
    private CircleProgressView mTalkCircleProgressView;
    private Button mBtnFWUpgrade;
    private Button mBtnOpenLock1;
    private Button mBtnOpenLock2;
    private LinearLayout mLayoutOpenLock;

    private LinearLayout mPlayerControlLandScape;
    private TextView mDevNameLandScape;
    private LinearLayout mLayoutDevNameBg;
    private RelativeLayout mLayoutVideoOsd;
    private RelativeLayout mLayoutTitleBar;
    private LinearLayout mLayoutAudio;
    private LinearLayout mLayoutAudioLand;
    private Button mBtnAudioLand;
    private LinearLayout mBtnHumanLandLayout;
    private Button mBtnHumanLand;

    private LinearLayout mLayoutEndCall;
    private LinearLayout mLayoutEndCallLand;
    private Button mBtnEndCall;
    private Button mBtnEndCallLand;

    private RelativeLayout mLayoutTalkLand;
    private Button mBtnTalkLand;
    private CircleProgressView mLandTalkCircleProgressView;
    private Button mBtnRecordLand;
    private Button mBtnSnapLand;
    private TextView mTextRecordTimeLand;
    private LinearLayout mLayoutOpenLockLand1;
    private LinearLayout mLayoutOpenLockLand2;
    private Button mBtnOpenLock1Land;
    private Button mBtnOpenLock2Land;

    private StreamView mStreamViewer;
    private FrameLayout mStreamViewerContainer;
    private ScaleGestureDetector mScaleGestureDetector;
    GestureDetector mGestureDetector;
    private Button mBtnSleepNow;
    private TextView mTextBitrate;
    private TextView mTextFps;
    private BatteryView mBatteryView;
    private ImageView mIconWifiQuality;
    private H264Decoder mH264Decoder;
    private ProgressDialog mProgressDialog;
    private LoadingDialog mLoadingDialog;
    private FileCache mThumbnailCache;
    private Timer mOSDUpdateTimer;
    private ByteBuffer mGopCachBuffer;
    private boolean mIsPlaybackMute;
    private Apm mApm;
    private boolean mIsAudioRecordThreadRun;
    private Thread mAudioRecordThread;
    private Runnable RecordAudioRunnable;
    private VideoQueueProcess mVideoQueueProcess;
    private AudioQueueProcess mAudioQueueProcess;
    private String mModelName;
    private boolean isVthreeDevice;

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
        // Two direct buffers of 512*1024 = 524,288 bytes each. Writing more than that into either
        // one throws BufferOverflowException.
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

    private View.OnClickListener mOnClickListener;

    private MyHandler mHandler;

    /**
     * Drains mAudioFrameQueue and drops each frame. The loop ends when interrupt is set, when the
     * thread is interrupted, or when take() is interrupted.
     */
    private class AudioQueueProcess extends Thread {
        boolean interrupt;

        AudioQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            // Cleared on every run, so a flag set before start() has no effect.
            interrupt = false;
            while(!interrupt && !isInterrupted()) {
                try {
                    // take() blocks while the queue is empty. Setting interrupt alone does not
                    // wake it, so stopping a blocked thread needs interrupt().
                    mAudioFrameQueue.take();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

}
