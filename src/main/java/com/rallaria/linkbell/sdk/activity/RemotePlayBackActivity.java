/*
 * Plays one recorded file from a remote camera or base station. onCreate sends a start-playback
 * command on the handle passed in the intent, and the playback stream callback pushes matching
 * video and audio frames into two bounded queues. Two worker threads drain those queues; their
 * onTake overrides decode and draw video, write PCM to an AudioTrack, and post elapsed time and
 * seek position to a main-thread handler. Both consumers wait while the shared play/pause state is
 * paused, and mHandle plus mPlaybackSessionNo filter out frames from stale connections or
 * sessions. Leaving goes through stopPlayRecord, and onResume reconnects through a peer connector
 * only when no handle is held.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gyf.immersionbar.ImmersionBar;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECStartPlayRecordCommand;
import com.rallaria.easycamsdk.ECStartPlayRecordParam;
import com.rallaria.easycamsdk.ECStopPlayRecordCommand;
import com.rallaria.easycamsdk.ECStopPlayRecordParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESStartPlayRecordCommand;
import com.rallaria.easycamsdk.ESStopPlayRecordCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.IVPRect;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ECAudioFrameQueue;
import com.rallaria.linkbell.sdk.util.ECVideoFrameQueue;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.PlayPauseView;
import com.rallaria.linkbell.sdk.widget.StreamView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Playback screen whose device kind, read from the isStationDev extra, decides which connector,
 * start command and stop command classes are used throughout.
 */
public class RemotePlayBackActivity extends SwipeBackBaseActivity {
    private DevListDatabaseHelper mDBHelper;

    private String mUid;
    private String mPassword;

    /**
     * Intent extra keys read in onCreate; the UID is also the key for the password lookup in
     * onResume.
     */
    private static final String ARG_UID = "UID";
    private static final String ARG_HANDLE = "HANDLE";
    private static final String ARG_PASSEORD = "PASSWORD";
    private static final String ARG_USERNAME = "USERNAME";
    private static final String ARG_MAC = "macDev";
    private static final String ARG_FILENAME = "FILENAME";
    private static final String ARG_ISSTATIONDEV = "isStationDev";

    /**
     * Passed to ECTerminateTask. Only FINISH makes its onPostExecute finish the activity, while
     * FAIL logs out and leaves the screen open.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    /**
     * Ids for messages that handleMsg applies on the main thread; they are posted from the queue
     * threads, which must not touch views.
     */
    private static final int MSG_ID_SHOW_REPLAY_ICON = 0;
    private static final int MSG_ID_UPDATE_VIDEO_TIME = 1;
    private static final int MSG_ID_UPDATE_SEEKBAR = 2;

    /**
     * Values of mPlayPauseState, which both consumer threads poll to decide whether to hold back
     * frames.
     */
    private static final int PLAY_PAUSE_STATE_PLAY = 0;
    private static final int PLAY_PAUSE_STATE_PAUSE = 1;

    /**
     * Capacity of each frame queue. The stream callbacks wait in 100 ms steps while a queue holds
     * this many frames, so the delivering thread is slowed down instead of frames being dropped.
     */
    private final int PB_VIDEO_FRAME_BUF_SIZE = 255;
    private final int PB_AUDIO_FRAME_BUF_SIZE = 255;

    /**
     * 512 KiB, or 524288 bytes, the initial size of the software decode path's frame buffer.
     */
    private final int MAX_VIDEO_FRAME_SIZE = 512 * 1024;

    private LoadingDialog mLoadingDialog;

    private View mLoadingView;
    private Button mRefreshButton;

    private TextView mTextVideoName;
    private ImageButton mReturnButton;
    private ImageButton mPlayButton;

    private RelativeLayout mLayoutVideoOsd;
    private RelativeLayout mPlayerContainer;
    private FrameLayout mStreamViewerContainer;
    private TextView mTotalTime;
    private TextView mCurTime;
    private SeekBar mRecordSeekBar;
    private PlayPauseView mPlayPauseView;
    private StreamView mStreamViewer;
    /**
     * Software decoder, used only for frames that the stream view cannot decode in hardware.
     */
    private H264Decoder mH264Decoder;
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    private VideoQueueProcess mVideoQueueProcess;
    private AudioQueueProcess mAudioQueueProcess;
    /**
     * Direct buffer holding one compressed frame for the software decoder; it is replaced by a
     * larger one when a frame exceeds its capacity.
     */
    private ByteBuffer mH264ByteBuffer;
    /**
     * Decoded picture for drawing; null until the first software-decoded frame and reallocated
     * whenever the decoded width or height changes.
     */
    private ByteBuffer mRGBByteBuffer;
    private AudioTrack mAudioTrack;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    /**
     * Written by the PlayPauseView listener on the main thread and polled every 50 ms by both
     * onTake implementations.
     */
    private int mPlayPauseState = PLAY_PAUSE_STATE_PLAY;
    /**
     * Set in onDestroy so that consumers waiting in a pause loop stop waiting and their threads
     * can be joined.
     */
    private boolean mInterruptPlay = false;
    /**
     * Cleared by back and the return button so that onStop does not log out while the stop command
     * is still waiting for its reply.
     */
    private boolean mNeedTerminateConnection = true;

    /**
     * Lock shared by the audio thread's write, startPlaySuccess's play and onDestroy's release, so
     * the track is never released in the middle of one of them.
     */
    private final Object mAudioTrackSyncObj = new Object();

    private String mFileName;

    /**
     * Connection handle, -1 when there is none. terminateConnection resets it, onResume connects
     * only while it is negative, and the stream callbacks drop data whose handle differs.
     */
    private int mHandle = -1;
    /**
     * Return value of the last start command send, used as the session number that incoming frames
     * must carry; set to -1 when the device reports no session support.
     */
    private int mPlaybackSessionNo;
    /**
     * Both queues are created with the PB_*_FRAME_BUF_SIZE capacity that the stream callbacks wait
     * on.
     */
    private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(PB_VIDEO_FRAME_BUF_SIZE);
    private IECAudioFrameQueue mAudioFrameQueue = new IECAudioFrameQueue(PB_AUDIO_FRAME_BUF_SIZE);
    private boolean mIsStationDev = false;
    private String mMacDev = "";
    private ECStartPlayRecordParam mStartPlayParam;
    /**
     * True only after a start command succeeded; it decides whether stopPlayRecord sends a stop
     * command or finishes directly.
     */
    private boolean isStartPlatRecord = false;

    //用来控制视频播放
    private static class MyHandler extends Handler {

        /**
         * A weak reference, so a message still queued after the activity is gone does not keep it
         * alive; handleMessage then drops the message.
         */
        private WeakReference<RemotePlayBackActivity> reference;

        MyHandler(RemotePlayBackActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RemotePlayBackActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }

    }

    /**
     * Created while the activity is instantiated on the main thread, so the handler binds to the
     * main looper and handleMsg runs where views may be changed.
     */
    private MyHandler mHandler = new MyHandler(this);


    /**
     * The end-of-record marker shows the replay button, sets the pause icon and disables the
     * control. Time and seek messages are forced to 0 once mHandle is negative, so one posted
     * before a disconnect shows 0 instead of a stale position.
     */
    public void handleMsg(Message msg) {
        if (msg.what == MSG_ID_SHOW_REPLAY_ICON) {
            mRefreshButton.setVisibility(View.VISIBLE);
            mPlayPauseView.pause();
            mPlayPauseView.setClickable(false);
        } else if (msg.what == MSG_ID_UPDATE_VIDEO_TIME) {
            if (mHandle < 0) {
                msg.arg1 = 0;
            }
            // arg1 is whole seconds, for example 75 is shown as "01:15".
            mCurTime.setText(getRecordTime(msg.arg1));
        } else if (msg.what == MSG_ID_UPDATE_SEEKBAR) {
            if (mHandle < 0) {
                msg.arg1 = 0;
            }
            // arg1 is in milliseconds, matching the maximum that startPlaySuccess sets from the
            // record's total time.
            mRecordSeekBar.setProgress(msg.arg1);
        }
    }


    /**
     * Builds the UI and reads the intent extras, then sends the start command at once with the
     * handle from the intent and starts both consumer threads, so playback needs no connect step
     * when a live handle was passed in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remote_playback);

        ImmersionBar.with(this)
                .transparentNavigationBar()
                .init();
        mLoadingView = findViewById(R.id.player_loading_layout);
        mRefreshButton = (Button) findViewById(R.id.player_fail_refresh);
        mPlayButton = (ImageButton) findViewById(R.id.btn_remote_playback_play);
        mReturnButton = (ImageButton) findViewById(R.id.btn_remote_video_list_play_back);
        mTextVideoName = (TextView) findViewById(R.id.tv_remote_video_playback_name);
        mTotalTime = (TextView) findViewById(R.id.player_total_time);
        mCurTime = (TextView) findViewById(R.id.player_current_time);
        mRecordSeekBar = (SeekBar) findViewById(R.id.player_seekbar);
        mPlayPauseView = (PlayPauseView) findViewById(R.id.PlayPauseView);
        mPlayerContainer = (RelativeLayout) findViewById(R.id.layout_player_container);
        mStreamViewerContainer = (FrameLayout) findViewById(R.id.layout_player);
        mLayoutVideoOsd = (RelativeLayout) findViewById(R.id.layout_video_osd);


        mUid = getIntent().getStringExtra(ARG_UID);
        mHandle = getIntent().getIntExtra(ARG_HANDLE, -1);
        mPassword = getIntent().getStringExtra(ARG_PASSEORD);
        mFileName = getIntent().getStringExtra(ARG_FILENAME);
        mIsStationDev = getIntent().getBooleanExtra(ARG_ISSTATIONDEV, false);
        mMacDev = getIntent().getStringExtra(ARG_MAC);

        mRecordSeekBar.setEnabled(false);

        Log.e("playback_debug", "mHandle " + mHandle + "----mUid " + mUid);

        // Drops the span from the first '(' to the last ')', so "rec(0512)1.mp4" is shown as
        // "rec1.mp4"; if either brace is missing the full name is shown.
        int leftBrace = mFileName.indexOf("(");
        int rightBrace = mFileName.lastIndexOf(")");

        if (leftBrace != -1 && rightBrace != -1) {
            String filePre = "";
            filePre = filePre + mFileName.substring(0, leftBrace);
            filePre = filePre + mFileName.substring(rightBrace + 1);
            mTextVideoName.setText(filePre);
        } else {
            mTextVideoName.setText(mFileName);
        }

        WindowManager wm = this.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int dw = metrics.widthPixels;
        int dh;

        // A 16:9 player area from the screen width, for example 1080 px wide gives 1080 * 9 / 16 =
        // 607.5, truncated to 607.
        dh = (int) (((float) dw) * 9f / 16f);

        RelativeLayout.LayoutParams playerContainerLayoutParams = (RelativeLayout.LayoutParams) mPlayerContainer.getLayoutParams();
        playerContainerLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        playerContainerLayoutParams.height = dh;
        mPlayerContainer.setLayoutParams(playerContainerLayoutParams);

        mRefreshButton.setOnClickListener(mOnClickListener);
        mPlayButton.setOnClickListener(mOnClickListener);
        mReturnButton.setOnClickListener(mOnClickListener);

        mStreamViewer = new StreamView(this, Bitmap.Config.RGB_565);
        mStreamViewerContainer.addView(mStreamViewer);
        // The decode path that onTake falls back to, with its compressed-frame buffer sized
        // MAX_VIDEO_FRAME_SIZE.
        mH264Decoder = new H264Decoder(1);
        mH264ByteBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);

        mDBHelper = new DevListDatabaseHelper(this);

        // Only one connector exists per screen; every later connector call branches on
        // mIsStationDev the same way.
        if (mIsStationDev) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

        // Not cancelable here; onPrepare makes it cancelable while connecting, and a cancel there
        // finishes the activity.
        mLoadingDialog = new LoadingDialog.Builder(this)
                .setCancelable(false)
                .create();

        // 16 kHz mono 16-bit PCM in stream mode with twice the minimum buffer; the track is only
        // started in startPlaySuccess, after the device accepts the file.
        int bufSize = AudioTrack.getMinBufferSize(16000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufSize * 2, AudioTrack.MODE_STREAM);

        // Registered before the start command is sent, so frames that follow the device's reply
        // can reach the queues.
        EasyCamApi.getInstance().setPBAVStreamCallback(new PBAVReceivedCallback());
        mLoadingView.setVisibility(View.VISIBLE);
        mRefreshButton.setVisibility(View.GONE);
        mStartPlayParam = new ECStartPlayRecordParam();
        mStartPlayParam.setFileName(this.mFileName);
        // The send result doubles as the session number; a negative value means the command could
        // not be sent and is reported with the -5 message.
        int retSendCmd;
        if (this.mIsStationDev) {
            mStartPlayParam.setmMacDev(mMacDev);
            StationStartPlatRecordCommand oStartPlayParam = new StationStartPlatRecordCommand(mHandle, mStartPlayParam);
            retSendCmd = ECCommander.getInstance().send(oStartPlayParam);
        } else {
            EasyCamStartPlayRecordCommand oStartPlayParam = new EasyCamStartPlayRecordCommand(mHandle, mStartPlayParam);
            retSendCmd = ECCommander.getInstance().send(oStartPlayParam);
        }
        if (retSendCmd < 0) {
            showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-5));
        }
        mPlaybackSessionNo = retSendCmd;
        // The consumer threads start right away and wait on their queues until frames arrive.
        mVideoQueueProcess = new VideoQueueProcess("REMOTE_VIDEO");
        mVideoQueueProcess.start();
        mAudioQueueProcess = new AudioQueueProcess("REMOTE_AUDIO");
        mAudioQueueProcess.start();

        // The listener only tracks mPlayPauseState: a request for the other state flips the field,
        // while a request matching the current state calls the opposite method on the view.
        mPlayPauseView.play();
        mPlayPauseView.setPlayPauseListener(new PlayPauseView.PlayPauseListener() {
            @Override
            public void play() {
                if (mPlayPauseState == PLAY_PAUSE_STATE_PAUSE) {
                    mPlayPauseState = PLAY_PAUSE_STATE_PLAY;
                } else {
                    mPlayPauseView.pause();
                }
            }

            @Override
            public void pause() {
                if (mPlayPauseState == PLAY_PAUSE_STATE_PLAY) {
                    mPlayPauseState = PLAY_PAUSE_STATE_PAUSE;
                } else
                    mPlayPauseView.play();
            }
        });
    }

    /**
     * Does not call super. Back either sends the stop command and lets its reply finish the
     * activity, or finishes at once when no playback was started.
     */
    @Override
    public void onBackPressed() {
        mNeedTerminateConnection = false;
        stopPlayRecord();
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    /**
     * Logs out with the FAIL type, which keeps the activity open; skipped when leaving through
     * back or the return button, where the stop command owns the connection.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mNeedTerminateConnection) {
            terminateConnection(false, TERMINATE_TYPE_FAIL);
        }
    }

    /**
     * Teardown order: the callback is removed so no new frames arrive, the track is released under
     * its lock, then the queues are cleared and both threads are stopped and joined.
     */
    @Override
    public void onDestroy() {
        Log.e("linkbell", "RemotePlayBackActivity onDestroy");
        if (mLoadingDialog != null) {
            mLoadingDialog.toDismiss();
        }
        // Set before the joins because the pause loops ignore thread interrupts; without it a
        // thread paused at destroy time would never end and join would block.
        mInterruptPlay = true;
        EasyCamApi.getInstance().setPBAVStreamCallback(null);
        synchronized (mAudioTrackSyncObj) {
            if (mAudioTrack != null) {
                // stop() is only called on an initialized track, release() in every case.
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    mAudioTrack.stop();
                }
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }

        // The flag ends a loop between takes, and interrupt() lets a take that throws
        // InterruptedException leave the loop through its catch.
        mVideoFrameQueue.clear();
        mVideoQueueProcess.interrupt = true;
        mVideoQueueProcess.interrupt();
        mAudioFrameQueue.clear();
        mAudioQueueProcess.interrupt = true;
        mAudioQueueProcess.interrupt();

        try {
            mVideoQueueProcess.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            mAudioQueueProcess.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mDBHelper.close();
        super.onDestroy();
    }

    /**
     * Rounds to the nearest pixel, for example 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75,
     * truncated to 26.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Minutes are not wrapped into hours, for example 3725 seconds gives 62 minutes and 5 seconds,
     * shown as "62:05".
     */
    private static String getRecordTime(int secondsTime) {
        String recordTime;
        int mins = secondsTime / 60;
        int secs = secondsTime % 60;
        recordTime = String.format(Locale.getDefault(), "%02d:%02d", mins, secs);
        return recordTime;
    }

    //停播回放的视频
    private void stopPlayRecord() {
        // With playback started, shows the loading dialog and sends the stop command for the
        // device type; its success callback finishes with mHandle as the result code. The dialog
        // is skipped once the activity is finishing or destroyed.
        if (isStartPlatRecord) {
            if (!isFinishing() && !isDestroyed()) {
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.toShow();
            }

            if (mIsStationDev) {
                ECStopPlayRecordParam oParam = new ECStopPlayRecordParam();
                oParam.setMacDev(mMacDev);
                StationStopPlayRecordCommand oCommand = new StationStopPlayRecordCommand(mHandle, oParam);
                ECCommander.getInstance().send(oCommand);
            } else {
                EasyCamStopPlayRecordCommand oCommand = new EasyCamStopPlayRecordCommand(mHandle, new ECStopPlayRecordParam());
                ECCommander.getInstance().send(oCommand);
            }

        } else {
            // The connection handle is passed back as the result code.
            setResult(mHandle);
            finish();
        }
    }

    /**
     * Maps the device's start result codes -1 to -4 to specific messages and -5 to the
     * unknown-failure message; any other value gives an empty string. Local send and command
     * failures pass -5.
     */
    private String getStartPlayFailMsg(int iWarnType) {
        String iWarnMsg = "";
        switch (iWarnType) {
            case -1:
                iWarnMsg = getString(R.string.remote_video_playback_fail_tf_not_exist);
                break;
            case -2:
                iWarnMsg = getString(R.string.remote_video_playback_fail_already_started);
                break;
            case -3:
                iWarnMsg = getString(R.string.remote_video_playback_fail_open_fail);
                break;
            case -4:
                iWarnMsg = getString(R.string.remote_video_playback_fail_exceed_max_connections);
                break;
            case -5:
                iWarnMsg = getString(R.string.remote_video_playback_fail_unkown);
                break;

        }

        return iWarnMsg;
    }

    //开始播放失败
    private void showStartPlayRemoteVideoFailDialog(String msg) {
        // Not shown once finishing. The dialog cannot be cancelled, so OK is the only way out, and
        // it ends the screen with the handle as result.
        if (!isFinishing()) {
            CustomAlertDialog dialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.remote_video_playback_fail_title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            setResult(mHandle);
                            finish();
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Finishes without setting a result, unlike the other exit dialogs.
     */
    private void showFWVersionTooOldAlertDialog() {
        if (!isFinishing()) {
            CustomAlertDialog dialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.fw_version_too_old_alert_title)
                    .setMessage(getString(R.string.fw_version_too_old_alert_msg))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * The total time is in milliseconds, for example 125000 shows "02:05" and becomes the seek bar
     * maximum. A zero result with session support starts audio; without support the session is set
     * to -1 and the firmware dialog is shown; a non-zero result shows the matching failure
     * message.
     */
    private void startPlaySuccess(ECStartPlayRecordParam oStartPlayParam) {
        if (!isFinishing()) {
            mLoadingView.setVisibility(View.GONE);
            mTotalTime.setText(getRecordTime(oStartPlayParam.getTotalTime() / 1000));
            mRecordSeekBar.setMax(oStartPlayParam.getTotalTime());
            int iResult = oStartPlayParam.getResult();
            if (iResult == 0) {
                if (oStartPlayParam.getSupportSessionNo()) {
                    synchronized (mAudioTrackSyncObj) {
                        if (mAudioTrack != null) {
                            mAudioTrack.play();
                        }
                    }
                } else {
                    mPlaybackSessionNo = -1;
                    showFWVersionTooOldAlertDialog();
                }
            } else {
                showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(iResult));
            }
        }
    }

    /**
     * Used only when a stop command fails with code 10; OK ends the screen with the handle as
     * result.
     */
    private void showConnectOutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.add_device_step2_2_wifi_setup_fail_timeout))
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                RemotePlayBackActivity.this.setResult(mHandle);
                                finish();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Reloads the password on every resume. A connection is started only when none is in progress
     * and no handle is held, so a valid handle from the intent skips connecting.
     */
    @Override
    public void onResume() {
        super.onResume();
        String password = null;
        if (mUid != null) {
            Cursor cursor = null;
            try {
                // An empty result makes getString throw; the catch leaves the password null and
                // the cursor is still closed below.
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                // Column 5 holds the device password
                password = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // The stored password is replaced even when the lookup failed and password is null.
        mPassword = password;
        if (mIsStationDev) {
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mStationPeerConnector.start(mUid, password);
            }
        } else if (!mECPeerConnector.isConnecting() && mHandle < 0) {
            mHandle = mECPeerConnector.start(mUid, password);
        }
    }

    //EasyCamStopPlayRecordCommand类，回放视频结束
    private class EasyCamStopPlayRecordCommand extends ECStopPlayRecordCommand {
        /**
         * Stop command for a camera; its reply decides whether the screen closes.
         */
        private EasyCamStopPlayRecordCommand(final int handle,
                                             final ECStopPlayRecordParam param) {
            super(handle, param);
        }

        /**
         * The dialog is dismissed only while the activity is alive, so no dismiss reaches a
         * destroyed window; the screen then finishes with the handle as result.
         */
        @Override
        protected void onCommandSuccess(ECStopPlayRecordCommand cmd,
                                        ECStopPlayRecordParam param) {
            if (!RemotePlayBackActivity.this.isFinishing() && !RemotePlayBackActivity.this.isDestroyed()) {
                mLoadingDialog.dismiss();
            }
            setResult(mHandle);
            finish();
        }

        /**
         * The activity stays open on failure, and only code 10 gets a dialog, so the return button
         * can send the stop command again.
         */
        @Override
        protected void onCommandFail(int iErrorCode) {
            if (!RemotePlayBackActivity.this.isFinishing()) {
                mLoadingDialog.dismiss();
                if (iErrorCode == 10) {
                    showConnectOutDialog();
                }
            }

        }
    }

    /**
     * Station variant of the stop command; it lets the base class handle the reply first and then
     * dismisses and finishes the same way as the camera variant.
     */
    private class StationStopPlayRecordCommand extends ESStopPlayRecordCommand {
        public StationStopPlayRecordCommand(final int handle,
                                            final ECStopPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESStopPlayRecordCommand cmd,
                                        ECStopPlayRecordParam param) {
            super.onCommandSuccess(cmd, param);
            if (!RemotePlayBackActivity.this.isFinishing() && !RemotePlayBackActivity.this.isDestroyed()) {
                mLoadingDialog.toDismiss();
            }
            setResult(mHandle);
            finish();
        }

        @Override
        protected void onCommandFail(int iErrorCode) {
            super.onCommandFail(iErrorCode);
            if (!RemotePlayBackActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                if (iErrorCode == 10) {
                    showConnectOutDialog();
                }
            }

        }
    }

    private class StationStartPlatRecordCommand extends ESStartPlayRecordCommand {
        public StationStartPlatRecordCommand(final int handle,
                                             final ECStartPlayRecordParam param) {
            super(handle, param);
        }

        /**
         * Keeps the returned parameters, which carry the total time and result, and marks playback
         * as started before startPlaySuccess checks the result code.
         */
        @Override
        protected void onCommandSuccess(ESStartPlayRecordCommand cmd,
                                        ECStartPlayRecordParam param) {
            super.onCommandSuccess(cmd, param);
            mStartPlayParam = param;
            isStartPlatRecord = true;
            startPlaySuccess(param);
        }

        /**
         * Any command failure is shown as the unknown-failure message (-5), with the loading view
         * hidden.
         */
        @Override
        protected void onCommandFail(int iErrorCode) {
            super.onCommandFail(iErrorCode);
            if (!RemotePlayBackActivity.this.isFinishing()) {
                mLoadingView.setVisibility(View.GONE);
                showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-5));
            }
        }
    }

    /**
     * Camera variant of the start command; the same flow as the station variant without the
     * base-class calls.
     */
    private class EasyCamStartPlayRecordCommand extends ECStartPlayRecordCommand {
        private EasyCamStartPlayRecordCommand(final int handle,
                                              final ECStartPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECStartPlayRecordCommand cmd,
                                        ECStartPlayRecordParam param) {
            mStartPlayParam = param;
            isStartPlatRecord = true;
            startPlaySuccess(param);
        }

        @Override
        protected void onCommandFail(int iErrorCode) {
            if (!RemotePlayBackActivity.this.isFinishing()) {
                mLoadingView.setVisibility(View.GONE);
                showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-5));
            }
        }
    }

    /**
     * Maps connector error codes to a detail line, where -3 gives none, logs out with the FAIL
     * type and shows a retry dialog. terminateConnection clears mHandle first, so cancel finishes
     * with -1 as result unless a retry assigned a new handle.
     */
    private void onConnectFail(int errorCode, String uid) {
        String msg = "";
        switch (errorCode) {
            case -1:
                msg = getString(R.string.Camera_Offline);
                break;
            case -2:
                msg = getString(R.string.Unauthorized);
                break;
            case -3:
                break;
            case -4:
                msg = getString(R.string.Unknown_Reason);
                break;
            case -5:
                msg = getString(R.string.Unknown_Reason);
                break;
            case -6:
                msg = getString(R.string.Timeout);
                break;
            default:
                msg = getString(R.string.Unknown_Reason);
                break;
        }

        Log.d("LinkBell", "Connect fail:" + msg);
        terminateConnection(true, TERMINATE_TYPE_FAIL);

        if (!isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mIsStationDev) {
                                        // retry reconnects with the uid and password of the last
                                        // start, and the new handle is what later connect results
                                        // are matched against.
                                        mHandle = mStationPeerConnector.retry();
                                    } else {
                                        mHandle = mECPeerConnector.retry();
                                    }
                                }
                            });

            alertDialogBuilder.setNegativeButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(mHandle);
                            finish();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Logs out one handle off the main thread; the handle is fixed when the task is built, because
     * terminateConnection clears mHandle right after starting it.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(final int handle) {
            super();
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The terminate type is the first execute argument, so every caller must pass one.
            mType = params[0];

            int ret;
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);

            if (mIsStationDev) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);

            return null;
        }

        /**
         * Runs on the main thread and finishes only for FINISH; both calls in this activity pass
         * FAIL, so logout alone never closes the screen here.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (mType == TERMINATE_TYPE_FINISH) {
                setResult(mHandle);
                finish();
            }
        }
    }

    /**
     * Drops pending commands, logs out the current handle in the background, then clears the
     * handle and queues and resets the time and seek bar to 0. With mHandle at -1, frames still
     * arriving fail the handle check in the stream callbacks.
     */
    private synchronized void terminateConnection(boolean isConnecting, int type) {
        ECCommander.getInstance().dropAllCommand();

        ExecutorService exec = Executors.newCachedThreadPool();
        // The task takes the handle before it is reset to -1 below; reversing these lines would
        // log out -1.
        ECTerminateTask task = new ECTerminateTask(mHandle);
        task.executeOnExecutor(exec, type);

        mHandle = -1;
        mVideoFrameQueue.clear();
        mAudioFrameQueue.clear();

        Message msg = new Message();
        // Removes pending time updates so one posted earlier by the video thread cannot run after
        // this reset and overwrite the 0.
        mHandler.removeMessages(MSG_ID_UPDATE_VIDEO_TIME);
        msg.what = MSG_ID_UPDATE_VIDEO_TIME;
        msg.arg1 = 0;
        mHandler.sendMessage(msg);

        msg = new Message();
        msg.what = MSG_ID_UPDATE_SEEKBAR;
        msg.arg1 = 0;
        mHandler.sendMessage(msg);
    }

    /**
     * While connecting, a cancel of the loading dialog finishes the activity.
     */
    private void onPrepare() {
        mRefreshButton.setVisibility(View.GONE);
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                RemotePlayBackActivity.this.finish();
            }
        });

        mLoadingDialog.toShow();
    }

    /**
     * Camera connector that remembers the uid and password so retry repeats the same start; the
     * handle returned by start is what onResume stores in mHandle.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;

        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            return super.start(7, uid, password,
                    BroastAddr.getAddr(RemotePlayBackActivity.this.getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            RemotePlayBackActivity.this.onPrepare();
        }

        /**
         * Results are ignored while finishing or when the handle is not the current mHandle, so a
         * late reply from an earlier attempt cannot take over. On success the queues are emptied
         * and the play button shown; playback starts when it is tapped.
         */
        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (RemotePlayBackActivity.this.isFinishing()) {
                return;
            }
            // Ignore old result
            if (RemotePlayBackActivity.this.mHandle != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }

            if (errorCode == 0) {  // Success
                mHandle = handle;
                mLoadingDialog.toDismiss();
                mVideoFrameQueue.clear();
                mAudioFrameQueue.clear();
                mPlayButton.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                mRefreshButton.setVisibility(View.GONE);

            } else {
                mLoadingDialog.toDismiss();
                onConnectFail(errorCode, uid);
            }
        }

        /**
         * A cancel() finishes with the handle as result, while a timeout goes to onConnectFail
         * with -1 and its retry dialog.
         */
        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!RemotePlayBackActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            // A cancel() just finishes. A timeout is reported as the offline failure (-1).
            if (!timeout) {
                setResult(mHandle);
                RemotePlayBackActivity.this.finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }


    /**
     * Station connector; unlike the camera one it passes an empty string as the second start
     * argument and accepts results without checking mHandle or finishing.
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;

        private String mStaUid;
        private String mStaPassword;

        public int start(String staUid, String staPassword) {
            Log.d("LinkBell", "Start station connect to peer:" + staUid);
            mStaUid = staUid;
            mStaPassword = staPassword;
            return super.start(7, staUid, "", staPassword, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mStaUid, mStaPassword);
        }


        /**
         * No handle check here, so any reported success replaces mHandle and any failure goes to
         * onConnectFail.
         */
        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            Log.d("LinkBell", "station connect success" + errorCode);
            if (errorCode == 0) {
                mHandle = handle;
                mLoadingDialog.toDismiss();
                mVideoFrameQueue.clear();
                mAudioFrameQueue.clear();
                mPlayButton.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                mRefreshButton.setVisibility(View.GONE);
            } else {
                mLoadingDialog.toDismiss();
                onConnectFail(errorCode, uid);
            }
        }

        /**
         * A cancel() finishes without setting a result; a timeout is reported like the offline
         * failure (-1).
         */
        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!timeout) {
                RemotePlayBackActivity.this.finish();
            } else {
                onConnectFail(-1, uid);
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            RemotePlayBackActivity.this.onPrepare();
        }
    }

    /**
     * Video queue whose onTake runs on VideoQueueProcess and keeps per-stream state for the
     * keyframe wait, the elapsed time and pacing.
     */
    private class IECVideoFrameQueue extends ECVideoFrameQueue {
        private int lastVideoFrameSec = 0;
        /**
         * -1 until the first decoded frame; elapsed time is measured from that frame's timestamp.
         */
        private long firstVideoFrameTimeStampMS = -1;
        private long lastVideoFrameTimeStampMS = 0;
        private long videoFrameIntervalMS = 0;

        /**
         * Wall-clock time at the end of the previous onTake, -1 before the first frame; used to
         * subtract time already spent from the pacing sleep.
         */
        private long lastVideoArriveTimeMS = -1;
        private long videoArriveIntervalTimeMS = 0;

        /**
         * Starts true, so frames are dropped until the first frame with frameType 1 arrives.
         */
        private boolean mNeedWaitIDR = true;

        private IECVideoFrameQueue(int maxQueueSize) {
            super(maxQueueSize);
        }

        /**
         * Per frame: handle the end marker, wait while paused, skip until a keyframe, decode and
         * draw, post time and seek position, then sleep to keep the recorded frame spacing.
         */
        @Override
        protected boolean onTake(byte[] data, int dataSize, int streamId,
                                 long timeStampMS, int frameType, int width, int height,
                                 int timeStampSec0, int timeStampSec1, int chn, int fps,
                                 IVPRect[] rects) {
            // A zero-size frame is the end marker queued by playRecordEnd; it only posts the
            // replay message.
            if (dataSize == 0) {
                mHandler.sendEmptyMessage(MSG_ID_SHOW_REPLAY_ICON);
                return true;
            }

            // Checks every 50 ms until playback resumes or onDestroy sets mInterruptPlay; frames
            // stay queued meanwhile.
            while (mPlayPauseState == PLAY_PAUSE_STATE_PAUSE && !mInterruptPlay) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (mNeedWaitIDR) {
                // Wait IDR frame
                if (frameType == 1) {
                    mNeedWaitIDR = false;
                } else {
                    Log.d("LinkBell", "Wait IDR frame");
                    return true;
                }
            }

            // The interval is the timestamp difference, for example 1000 then 1066 gives 66 ms;
            // the first frame uses 10 ms and a backward jump is clamped to 0.
            if (lastVideoFrameTimeStampMS == 0) {
                videoFrameIntervalMS = 10;
            } else {
                videoFrameIntervalMS = timeStampMS - lastVideoFrameTimeStampMS;
                if (videoFrameIntervalMS < 0)
                    videoFrameIntervalMS = 0;
            }

            lastVideoFrameTimeStampMS = timeStampMS;

            if (firstVideoFrameTimeStampMS == -1)
                firstVideoFrameTimeStampMS = timeStampMS;

            // Hardware decoding is tried first; on failure the view is forced to software, and the
            // next check asks again, so the same frame can go through the software path.
            if (mStreamViewer.isHWDecoderSupported()) {
                if (!mStreamViewer.hardDecodeImage(data, dataSize, width, height)) {
                    Log.w("LinkBell", "Change to software decoder");
                    mStreamViewer.setForceSoftwareDecode(true);
                }
            }

            if (!mStreamViewer.isHWDecoderSupported()) {
                // The buffer starts at MAX_VIDEO_FRAME_SIZE (524288 bytes) and grows when a frame
                // is larger. The rewind lets each frame overwrite the previous one from position 0.
                if (dataSize > mH264ByteBuffer.capacity()) {
                    mH264ByteBuffer = ByteBuffer.allocateDirect(dataSize);
                }
                mH264ByteBuffer.rewind();
                mH264ByteBuffer.put(data, 0, dataSize);
                mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, dataSize, timeStampMS);

                // The decoder reports 0 width or height until it has produced a picture; nothing
                // is drawn until then.
                int w = mH264Decoder.getWidth();
                int h = mH264Decoder.getHeight();

                if (w > 0 && h > 0) {
                    // Reallocated on the first picture or on a size change, using the output size
                    // the decoder reports for the new dimensions.
                    if (mRGBByteBuffer == null || w != mVideoWidth || h != mVideoHeight) {
                        mVideoWidth = w;
                        mVideoHeight = h;

                        if (mRGBByteBuffer != null) {
                            mRGBByteBuffer = null;
                        }
                        mRGBByteBuffer = ByteBuffer.allocateDirect(mH264Decoder.getOutputByteSize());
                    }

                    mRGBByteBuffer.rewind();
                    mH264Decoder.decodeFrameToDirectBuffer(mRGBByteBuffer);

                    // Passes both the decoded size and the size reported with the frame, together
                    // with the rects and fps.
                    mStreamViewer.drawImage(mRGBByteBuffer, w, h, rects, fps, width, height);

                }
            }

            // For example a first timestamp 5000 and current 7350 give 2350 ms and second 2; the
            // time message is sent only when the second changes, the seek message on every frame.
            long timeStampDif = timeStampMS - firstVideoFrameTimeStampMS;
            int curVideoFrameSec = (int) (timeStampDif / 1000L);

            if (curVideoFrameSec != lastVideoFrameSec) {
                lastVideoFrameSec = curVideoFrameSec;
                Message msg = new Message();
                msg.what = MSG_ID_UPDATE_VIDEO_TIME;
                msg.arg1 = lastVideoFrameSec;
                mHandler.sendMessage(msg);
            }


            Message msg = new Message();
            msg.what = MSG_ID_UPDATE_SEEKBAR;
            msg.arg1 = (int) timeStampDif;
            mHandler.sendMessage(msg);


            // Sleeps for the frame interval minus the time since the previous frame finished, for
            // example 66 - 20 = 46 ms; the first frame gets an arrival interval of 0 and so sleeps
            // its 10 ms.
            if (lastVideoArriveTimeMS == -1)
                videoArriveIntervalTimeMS = 0;
            else
                videoArriveIntervalTimeMS = System.currentTimeMillis() - lastVideoArriveTimeMS;

            if (videoFrameIntervalMS > videoArriveIntervalTimeMS) {
                try {
                    Thread.sleep(videoFrameIntervalMS - videoArriveIntervalTimeMS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            lastVideoArriveTimeMS = System.currentTimeMillis();

            return true;
        }
    }

    /**
     * Audio queue whose onTake runs on AudioQueueProcess and writes each frame's PCM to the track;
     * a stream-mode write waits for buffer space, which paces the audio.
     */
    private class IECAudioFrameQueue extends ECAudioFrameQueue {
        IECAudioFrameQueue(int maxQueueSize) {
            super(maxQueueSize);
        }

        @Override
        protected boolean onTake(byte[] bytes, int iDataSize, int i, long timeStapmMS, int iChn) {
            // The same 50 ms pause wait as the video queue, ended by resume or mInterruptPlay.
            while (mPlayPauseState == PLAY_PAUSE_STATE_PAUSE && !mInterruptPlay) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Under the lock the track cannot be released mid-write, and the null check covers a
            // write after onDestroy released it.
            synchronized (mAudioTrackSyncObj) {
                if (!RemotePlayBackActivity.this.isFinishing()) {
                    if (mAudioTrack != null) {
                        mAudioTrack.write(bytes, 0, iDataSize);
                    }
                }
            }

            return true;
        }
    }

    /**
     * Consumer thread for video; it takes frames only while the stream view's surface is ready,
     * otherwise frames wait in the queue and the loop checks again.
     */
    private class VideoQueueProcess extends Thread {
        /**
         * Set by onDestroy together with interrupt(); reset to false at the start of run.
         */
        boolean interrupt;

        public VideoQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            interrupt = false;
            while (!interrupt && !isInterrupted()) {
                try {
                    if (mStreamViewer != null && mStreamViewer.isSurfaceReady()) {
                        mVideoFrameQueue.take();
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Consumer thread for audio, ended the same way as the video thread.
     */
    private class AudioQueueProcess extends Thread {
        boolean interrupt;

        AudioQueueProcess(String name) {
            super(name);
        }

        @Override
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

    /**
     * The return button behaves like back. Refresh and play resend the start command with the
     * current handle, clear isStartPlatRecord until the reply arrives, and store the send result
     * as the new session number so only that session's frames pass.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mReturnButton) {
                mNeedTerminateConnection = false;
                stopPlayRecord();
            } else if (view == mRefreshButton || view == mPlayButton) {
                isStartPlatRecord = false;
                mLoadingView.setVisibility(View.VISIBLE);
                mRefreshButton.setVisibility(View.GONE);
                mPlayButton.setVisibility(View.GONE);
                mStartPlayParam = new ECStartPlayRecordParam();
                mStartPlayParam.setFileName(RemotePlayBackActivity.this.mFileName);
                int retSendCmd;
                if (RemotePlayBackActivity.this.mIsStationDev) {
                    mStartPlayParam.setmMacDev(mMacDev);
                    StationStartPlatRecordCommand oStartPlayParam = new StationStartPlatRecordCommand(mHandle, mStartPlayParam);
                    retSendCmd = ECCommander.getInstance().send(oStartPlayParam);
                } else {
                    EasyCamStartPlayRecordCommand oStartPlayParam = new EasyCamStartPlayRecordCommand(mHandle, mStartPlayParam);
                    retSendCmd = ECCommander.getInstance().send(oStartPlayParam);
                }
                if (retSendCmd < 0) {
                    showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-5));
                } else {
                    // The control was disabled by the end-of-record message; it is enabled again
                    // only when the command could be sent.
                    mPlayPauseView.setClickable(true);
                    mPlayPauseView.play();
                }
                mPlaybackSessionNo = retSendCmd;
            }
        }
    };

    /**
     * Receives playback data from EasyCamApi and feeds the queues; while a queue is full it holds
     * the calling thread in 100 ms steps.
     */
    private class PBAVReceivedCallback implements EasyCamApi.EasyCamPlaybackStreamCallback {
        private PBAVReceivedCallback() {
            super();
        }

        @Override
        public void receiveVideoStream(int handle, byte[] data, int streamId,
                                       int dataSize, long timeStampMs, int frameType, int width,
                                       int height, int sessionNo, int chn, int fps,
                                       IVPRect[] rects) {
            // Video must match both the current handle and the session of the last start command.
            if (handle == mHandle && sessionNo == mPlaybackSessionNo) {
                while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                    try {
                        Log.d("LinkBell", "mVideoFrameQueue sleep");
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                // If the queue filled up between the size check and add, the add throws and this
                // frame is dropped.
                try {
                    mVideoFrameQueue.add(data, streamId, dataSize, timeStampMs, frameType,
                            width, height, 0, sessionNo, chn, fps, rects);
                } catch (IllegalStateException ex) {
                    Log.d("LinkBell", "Queue is full");
                }
            } else {
                Log.d("LinkBell", "handle " + handle + "---session " + sessionNo);
            }
        }

        @Override
        public void receiveAudioStream(int handle, byte[] data, int streamId, int dataSize, long timeStampMs, int chn) {
            // Audio is matched on its chn value against the session number, not on a separate
            // session argument.
            if (handle == mHandle && chn == mPlaybackSessionNo) {
                while (mAudioFrameQueue.size() >= PB_AUDIO_FRAME_BUF_SIZE) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                mAudioFrameQueue.add(data, streamId, dataSize, timeStampMs, chn);
            }
        }

        @Override
        public void playRecordEnd(int handle, int sessionNo) {
            // The end marker goes through the same queue as the frames, so the replay icon appears
            // only after the queued video has been played.
            if (handle == mHandle && sessionNo == mPlaybackSessionNo) {
                while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // An empty frame marks the end of the record
                    byte[] buf3 = new byte[1];
                    // The array has one byte but the size is 0, which is what onTake checks for.
                    mVideoFrameQueue.add(buf3, 0, 0, 0, 0, 0, 0, 0, sessionNo, 0, 0, null);
                } catch (IllegalStateException ex) {
                    Log.d("LinkBell", "Queue is full");
                }
            }
        }

    }

}
