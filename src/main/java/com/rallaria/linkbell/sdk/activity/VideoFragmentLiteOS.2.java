package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.rallaria.audio_process.Apm;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECFWUpgradeCommand;
import com.rallaria.easycamsdk.ECFWUpgradeParam;
import com.rallaria.easycamsdk.ECOpenLockParam;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.Utility;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executors;

/**
 * Live view for one device connection. mHandle stays -1 until a connection exists, and most
 * actions check mHandle >= 0 before using it.
 */
public class VideoFragmentLiteOS extends Fragment {

    private RelativeLayout mLoadingLayout;
    private StreamView mStreamViewer;
    private Button mBtnSnap, mBtnSnapLand;
    private Button mBtnRecord, mBtnRecordLand;
    private Button mBtnTalk, mBtnTalkLand;
    private ImageButton mBtnEnterFullScreen;
    private Button mBtnAudioYieye;
    private Button mBtnAudio, mBtnAudioLand;
    private Button mBtnBurnUid;
    private Button mBtnEndCall, mBtnEndCallLand;
    private Button mBtnSleepNow;
    private Button mBtnHuman, mBtnHumanLand;
    private Button mBtnOpenLock1, mBtnOpenLock1Land;
    private Button mBtnOpenLock2, mBtnOpenLock2Land;
    private Button mBtnFWUpgrade;
    private Button mBtnTFInfo;
    private TextView mTxVgaOne, mTxVgaTwo, mTxVgaOneLand, mTxVgaTwoLand;
    private Button mRefreshButton;
    private RelativeLayout mLayoutVideoOsd;
    private CircleProgressView mTalkCircleProgressView;
    private CircleProgressView mLandTalkCircleProgressView;

    private RelativeLayout mLayoutLandScapeTopOperationBar;
    private ImageButton mBtnExitFullScreen, mBtnBack;
    private LinearLayout mPlayerControlLandScape;

    private final int LIVE_VIDEO_FRAME_BUF_SIZE = 60;
    private final int LIVE_AUDIO_FRAME_BUF_SIZE = 255;
    private String mUid;
    private int mDevType;
    private String mProductName = "";
    private String mModelName = "";

    private int mIsCharging = -1;
    private int mbatPercent = 0;
    private boolean mPirIsOpen = true;
    private int mAiDetType;
    private boolean isVthreeDevice = false;

    private int mStreamType = 0;
    private int mHandle = -1;
    private boolean mIsTerminating = false;
    private boolean mNeedFinish = false;
    private int mNeedSubscribeMessage = 0;
    private boolean mIsForBurnUid = false;
    /**
     * 512 * 1024 = 524288 bytes.
     */
    private final int MAX_VIDEO_FRAME_SIZE = 512 * 1024;
    private int mReceivedStreamSize = 0;
    private int mVideoFps = 0;
    private int mWifiQuality = -1;
    private EasyCamApi mEasyCamApi;
    private EasyRecord mMP4Recorder = new EasyRecord();
    private boolean mIsRecording = false;
    private final Object mMP4RecorderSyncObj = new Object();

    private Vibrator mVibrator;
    private SoundPool sp;
    private int music;

    private byte[] mAACBuf = new byte[4096];
    private Apm mApm;
    private final Object mApmSyncObj = new Object();
    private boolean mIsAudioRecordThreadRun;
    private int mSequence = 0;

    private boolean mIsPlaybackMute = false;
    /**
     * Starts muted, so captured microphone audio is dropped until talk is switched on.
     */
    private boolean mIsMicrophoneMute = true;

    private int dispMode = 0;

    private int lastPointerCount = 0;

    private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(LIVE_VIDEO_FRAME_BUF_SIZE);
    private IECAudioFrameQueue mAudioFrameQueue = new IECAudioFrameQueue(LIVE_AUDIO_FRAME_BUF_SIZE);

    private VideoCachGopFrameQueue mGopCachFrameQueue = new VideoCachGopFrameQueue(LIVE_AUDIO_FRAME_BUF_SIZE);

    private int mlampState = -1;
    private int mAlertState = 0;
    private int mLedValue = 0;

    private boolean isRecording = false;
    private ECPIRInfoParam mPirInfoParam;
    private boolean isShowV3OpenLampLayot = false;

    private ImageView mOpenAlert;
    private ImageView mOpenImage;

    /**
     * Holds the fragment through a WeakReference, so messages still queued on this handler do not
     * keep the fragment reachable by themselves.
     */
    private static class MyHandler extends Handler {

        private WeakReference<VideoFragmentLiteOS> reference;

        MyHandler(VideoFragmentLiteOS fragment) {
            reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            reference.get().handleMsg(msg);
        }
    }

    private MyHandler mHandler = new MyHandler(this);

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
}
