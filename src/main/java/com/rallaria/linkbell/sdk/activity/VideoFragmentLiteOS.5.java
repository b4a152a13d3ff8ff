package com.rallaria.linkbell.sdk.activity;
import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.rallaria.audio_process.Apm;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECFactoryDataParam;
import com.rallaria.easycamsdk.ECStartPlaySirenParam;
import com.rallaria.easycamsdk.ECStopPlaySirenParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.ButtomDialogView;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

public class VideoFragmentLiteOS extends Fragment {

    private final Object mMP4RecorderSyncObj;
    private EasyRecord mMP4Recorder;

    private final Object mApmSyncObj;
    private Apm mApm;

    private boolean mNeedFinish;
    private boolean mIsForBurnUid;
    private String mUid;
    private String mStationSn;
    private int mDevType;
    private String mModelName;
    private FileCache mThumbnailCache;

    private LinearLayout mOpenLampLayout;

    private boolean isShowV3OpenLampLayot;

    // Connection handle
    private int mHandle;

    private int mAlertState;

    private boolean mIsTerminating;

    private DoorbellPressedBroadcastReceiver mDoorbellPressedBCastReceiver;

    private EasyCamApi mEasyCamApi;

    private ByteBuffer mGopCachBuffer;
    private ByteBuffer mH264ByteBuffer;
    private ByteBuffer mRGBByteBuffer;

    private Thread mAudioRecordThread;
    private boolean mIsAudioRecordThreadRun;
    private boolean mIsPlaybackMute;
    private boolean mIsMicrophoneMute;

    private boolean isRecording;
    private TextView mTextRecordTime;
    private TextView mTextRecordTimeLand;

    /*悬浮底部控制栏*/
    private LinearLayout mPlayerControlPortrait;// 竖屏底部控制栏
    private LinearLayout mPlayerControlLandScape;// 横屏底部控制栏
    private RelativeLayout mLayoutLandScapeTopOperationBar;// 横向操作栏

    private LinearLayout mLayoutVgaLand;
    private LinearLayout mVgaLayout;
    private RelativeLayout mPlayerContainer;    // 非全屏状态下视频的容器

    private View mViewSeperator;
    private LinearLayout mLayoutDevNameBg;
    private TextView mTextDevName;
    private RelativeLayout mLayoutVideoOsd;
    private RelativeLayout mLayoutTitleBar;
    private LinearLayout mLayoutTestTool;
    private LinearLayout mLayoutOpenLock;

    private int dispMode;

    private StreamView mStreamViewer;

    private MyHandler mHandler;
    private Runnable hiddenOsdLayoutThread;
    private Runnable hiddenPlayerControlLandScapeThread;

/*-------------------------------------- M6ProL -------------------------------------*/

    private ProgressDialog mProgressDialog;

    private interface SetLampStateListener {
        void setLampListener(int state);
        void setAlertListener(int state);
        void setLedValueListener(int state);
    }

    /*------------------------------------------------------------------------------------*/

    private void registerBrocast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.doorbell_pressed");
        mDoorbellPressedBCastReceiver = new DoorbellPressedBroadcastReceiver();
        // Registered on the activity and unregistered in onDestroy. Calling this twice without
        // onDestroy would register a second receiver.
        getActivity().registerReceiver(mDoorbellPressedBCastReceiver, intentFilter);
    }

    private class DoorbellPressedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive after the fragment has detached. Without an activity there is
            // nothing to show the toast in.
            if (getActivity() == null)
                return;
            // The ZJT vendor build uses its own wording for the doorbell alert.
            if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
                ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBellZjt));
            } else {
                ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBell));
            }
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
        // The lock control appears only for the M6ProL model, and the test tool bar only for the
        // test tool vendor build.
        if (this.mModelName != null && this.mModelName.equals("M6ProL")){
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
            try {
                InputStream inputStream = new FileInputStream(file);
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

/*------------------------------------------------------------------------------*/

    private IECAudioFrameQueue mAudioFrameQueue;
    private IECVideoFrameQueue mVideoFrameQueue;
    private VideoCachGopFrameQueue mGopCachFrameQueue;

    private VideoQueueProcess mVideoQueueProcess;
    private AudioQueueProcess mAudioQueueProcess;

    private class AudioQueueProcess extends Thread {

        boolean interrupt;

        AudioQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            interrupt = false;
            for (;;) {
                try {
                    if (interrupt || isInterrupted()) {
                        break;
                    }
                    // Taken audio frames are dropped, so this thread only drains the queue. take()
                    // blocks, so interrupt() is what wakes it; the flag alone is only seen between
                    // frames.
                    mAudioFrameQueue.take();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

/**************************************************************************************/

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

}
