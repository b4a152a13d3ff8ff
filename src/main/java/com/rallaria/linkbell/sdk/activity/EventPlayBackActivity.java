/*
 * Plays back one recorded device event full screen, either streamed from the device or replayed
 * from cache files that earlier streams produced. onCreate reads the event identity from the
 * intent, loads cached metadata and starts four worker threads. getPathAndPlay then either replays
 * the cache through choosePlayBackType or calls connectDevices, whose connector callbacks send the
 * start-playback command. PBAVReceivedCallback filters incoming frames by handle and session
 * number, queues them for the queue threads and hands them to VideoAndAudioCacheUtils; the cache
 * reader threads feed the same queues from the files. The onTake overrides decode and draw video,
 * write PCM to the shared AudioTrack, pace output by timestamps and post time updates through
 * MyHandler to handleMsg on the main thread. mHandle, mPlaybackSessionNo, mPlayPauseState and the
 * read flags are shared across these threads, and onDestroy joins all four threads before
 * releasing the AudioTrack.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECStartPlayEventRecordCommand;
import com.rallaria.easycamsdk.ECStartPlayEventRecordParam;
import com.rallaria.easycamsdk.ECStopPlayRecordCommand;
import com.rallaria.easycamsdk.ECStopPlayRecordParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESStationPlayEventRecordCommand;
import com.rallaria.easycamsdk.ESStopPlayRecordCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.IVPRect;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.DevMessageDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ECAudioFrameQueue;
import com.rallaria.linkbell.sdk.util.ECVideoFrameQueue;
import com.rallaria.linkbell.sdk.util.StringUtil;
import com.rallaria.linkbell.sdk.util.VideoAndAudioCacheUtils;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.PlayPauseView;
import com.rallaria.linkbell.sdk.widget.StreamView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Reads the intent extras UID, TIME_UTC, EVENT_ID, isStation, MAC, HANDLE and isKeepConnect. When
 * a handle of 0 or more is passed in, it is reused instead of opening a new connection. Several
 * exit paths set mHandle as the result code, so the caller receives the handle that was in use, or
 * -1 after a logout.
 */
public class EventPlayBackActivity extends SwipeBackBaseActivity {

    /**
     * onCreate creates exactly one of these two connectors, chosen by isStationDevice, and the
     * other stays null, so every use branches on that same flag.
     */
    private StationPeerConnector mStationConnector;
    private EasyCamPeerConnector mECPeerConnector;
    private View mLoadingView;
    private Button mRefreshButton;
    private ImageButton mReturnButton;

    private TextView mTextVideoName;
    private TextView mTotalTime;
    private TextView mCurTime;
    private SeekBar mRecordSeekBar;
    private RelativeLayout mPlayerContainer;
    private FrameLayout mStreamViewerContainer;
    private RelativeLayout mLayoutVideoOsd;
    private PlayPauseView mPlayPauseView;

    private StreamView mStreamViewer;
    private LoadingDialog mLoadingDialog;
    private AlertDialog mConnectFailDialog;
    private DevMessageDatabaseHelper devMessageDatabaseHelper;

    private H264Decoder mH264Decoder;
    private ByteBuffer mRGBByteBuffer;
    private ByteBuffer mH264ByteBuffer;
    private AudioTrack mAudioTrack;
    /**
     * Queue depth limit for the producers: the live callbacks and the cache readers sleep in 100
     * ms steps while a queue holds 255 or more frames.
     */
    private final int PB_VIDEO_FRAME_BUF_SIZE = 255;
    private final int PB_AUDIO_FRAME_BUF_SIZE = 255;
    /**
     * Used only as the BufferedReader buffer size when reading the cache files, where each cached
     * frame is one text line.
     */
    private final int MAX_VIDEO_FRAME_SIZE = 512 * 1024;
    /**
     * Size of the last software-decoded frame; a change in either value reallocates mRGBByteBuffer
     * in onTake.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * When true, leaving through back, the return button, the loading-dialog cancel or the fail
     * dialogs clears mNeedTerminateConnection, so onStop skips the logout and the caller keeps the
     * handle.
     */
    private boolean mIsKeepConnect;
    //播放暂停标志
    private int mPlayPauseState = 0;
    private static final int PLAY_PAUSE_STATE_PLAY = 0;
    private static final int PLAY_PAUSE_STATE_PAUSE = 1;
    private static final int MSG_ID_SHOW_REPLAY_ICON = 0;
    /**
     * Set only in onDestroy, so that both onTake pause-wait loops can return and the threads can
     * be joined.
     */
    private boolean mInterruptPlay = false;
    /**
     * Lock for mAudioTrack, shared by the audio consumer, readAudioFiles, startPlayEventSuccess
     * and onDestroy. onDestroy sets the track to null after releasing it, so every user checks for
     * null inside the lock.
     */
    private final Object mAudioTrackSyncObj = new Object();
    private String mUid;
    private String mMac;
    private DevListDatabaseHelper mDBHelper;
    /**
     * The play command gets this value divided by 1000 and narrowed to int. The message database
     * lookup and update use the full long value.
     */
    private long mEventTime;
    private long mEventId;
    private Boolean isStationDevice;
    private static final int MSG_ID_UPDATE_VIDEO_TIME = 1;
    private static final int MSG_ID_UPDATE_SEEKBAR = 2;
    private ECStartPlayEventRecordParam mStartPlayParam;
    /**
     * Connection handle, where -1 means no connection. It comes from the intent, from a
     * connector's start or retry, and is reset by terminateConnection. Connect results and every
     * stream callback are compared against it, so stale ones are dropped.
     */
    private int mHandle = -1;
    /**
     * Session number returned when the start command is sent. Stream callbacks carrying another
     * number are dropped. It is set to -1 when the device reports no session-number support.
     */
    private int mPlaybackSessionNo;
    private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(PB_VIDEO_FRAME_BUF_SIZE);
    private IECAudioFrameQueue mAudioFrameQueue = new IECAudioFrameQueue(PB_AUDIO_FRAME_BUF_SIZE);
    private static final String ARG_UID = "UID";
    private static final String ARG_EVENT_TIME = "TIME_UTC";
    private static final String ARG_EVENT_ID = "EVENT_ID";
    private static final String ARG_IS_STATION_ID = "isStation";
    /**
     * Set once a connection or start command succeeds; onStop sends the stop-playback command only
     * when this is true.
     */
    private boolean isStartSuccess = false;
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private static final String ARG_IS_STATION_MAC_ID = "MAC";
    private static final String ARG_IS_STATION_HANDLE_ID = "HANDLE";
    /**
     * onStop logs out only while this stays true. The keep-connect exits and the station cancel
     * callback clear it.
     */
    private boolean mNeedTerminateConnection = true;
    private File mVideofile;
    private File mAudioFile;
    /**
     * True once playback comes from the cache file. handleMsg then keeps the shown time and
     * seekbar even when there is no handle, and it sends no stop command at end of stream.
     */
    private boolean isExistsVideo = false;
    private String videoPath, audioPath;
    /**
     * Columns 5 to 9 of the event message row, read in onCreate. An empty URL means no usable
     * cache. After a complete stream, the row is rewritten with both URLs set to "true" and this
     * session's length and size.
     */
    private String videoUrlsql, audioUrlsql, videoLengthsql, videoWidthsql, videoHeightsql;
    /**
     * Per-event cache paths, built as the folder path plus uid-eventId. Both streams are saved
     * under these names while live, and the reader threads read them back.
     */
    private String cachVideoName, cachAudioName;
    /**
     * While true, these keep the cache reader threads idle. choosePlayBackType and the refresh
     * button set them false to start one pass, and each reader sets its own flag back to true as
     * soon as it starts. They are volatile because the main thread writes them and the reader
     * threads poll them.
     */
    private volatile boolean readViideoFileEnd = true, readAudioFileEnd = true;

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    /**
     * Converts dp to pixels by screen density, rounded to nearest; for example, 10 dp at density
     * 2.75 gives 27.5 + 0.5 = 28.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requests immersive mode with a hidden navigation bar before the content view is set.
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.setAttributes(layoutParams);
        setContentView(R.layout.activity_remote_playback);
        mLoadingView = findViewById(R.id.player_loading_layout);
        mRefreshButton = findViewById(R.id.player_fail_refresh);
        mReturnButton = findViewById(R.id.btn_remote_video_list_play_back);
        mTextVideoName = findViewById(R.id.tv_remote_video_playback_name);
        mTotalTime = findViewById(R.id.player_total_time);
        mCurTime = findViewById(R.id.player_current_time);
        mRecordSeekBar = findViewById(R.id.player_seekbar);
        mPlayerContainer = findViewById(R.id.layout_player_container);
        mStreamViewerContainer = findViewById(R.id.layout_player);
        mLayoutVideoOsd = findViewById(R.id.layout_video_osd);
        mPlayPauseView = findViewById(R.id.PlayPauseView);
        mUid = getIntent().getStringExtra(ARG_UID);
        mEventTime = getIntent().getLongExtra(ARG_EVENT_TIME, 0);
        mEventId = getIntent().getLongExtra(ARG_EVENT_ID, 0);
        isStationDevice = getIntent().getBooleanExtra(ARG_IS_STATION_ID, false);
        mMac = getIntent().getStringExtra(ARG_IS_STATION_MAC_ID);
        // HANDLE defaults to -1, which makes connectDevices open a new connection. A value of 0 or
        // more makes it send the play command on that handle directly.
        mHandle = getIntent().getIntExtra(ARG_IS_STATION_HANDLE_ID, -1);
        mIsKeepConnect = getIntent().getBooleanExtra("isKeepConnect",false);

        Log.e("EventPlayBack","handle "+mHandle);

        // Only non-station devices look up cached event metadata. For station devices the URL
        // fields stay empty, so getPathAndPlay always goes to the network for them.
        if (!isStationDevice) {
            devMessageDatabaseHelper = new DevMessageDatabaseHelper((Context) this);
            Cursor cursor = devMessageDatabaseHelper.query(mUid, mEventTime);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Columns are read by position, so these five reads depend on the column order of
                // the message table.
                videoUrlsql = cursor.getString(5);
                audioUrlsql = cursor.getString(6);
                videoLengthsql = cursor.getString(7);
                videoWidthsql = cursor.getString(8);
                videoHeightsql = cursor.getString(9);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Nothing in this class enables seeking; the bar only shows progress, in the same unit as
        // the total time from the start reply.
        mRecordSeekBar.setEnabled(false);
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();

        mTextVideoName.setText("");
        mRefreshButton.setOnClickListener(mOnClickListener);
        mReturnButton.setOnClickListener(mOnClickListener);

        // The viewer is added before any frame can arrive; VideoQueueProcess takes frames only
        // once this view reports its surface ready.
        mStreamViewer = new StreamView(this, Bitmap.Config.RGB_565);
        mStreamViewerContainer.addView(mStreamViewer);

        mH264Decoder = new H264Decoder(1);
        // Direct buffers feed the decoder's direct-buffer calls. This input buffer starts at 512
        // KiB. mRGBByteBuffer is allocated only after the first frame's size is known.
        mH264ByteBuffer = ByteBuffer.allocateDirect(512 * 1024);
        // The track is set up for 16 kHz mono 16-bit PCM with twice the platform minimum buffer.
        // It is started later, by startPlayEventSuccess for live playback or by readAudioFiles for
        // cache playback.
        int bufferSize = AudioTrack.getMinBufferSize(16000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize * 2, AudioTrack.MODE_STREAM);
        //设置流目标
        EasyCamApi.getInstance().setPBAVStreamCallback(new PBAVReceivedCallback());

        this.mLoadingView.setVisibility(View.VISIBLE);

        this.mRefreshButton.setVisibility(View.GONE);
        mStartPlayParam = new ECStartPlayEventRecordParam();
        mDBHelper = new DevListDatabaseHelper(this);
        if (isStationDevice) {
            mStationConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

        // The four threads run for the life of the activity. The queue threads pull from their
        // queues, and the cache threads loop until their read flag is cleared.
        mVideoQueueProcess = new VideoQueueProcess("EVENT_VIDEO");
        mVideoQueueProcess.start();
        mAudioQueueProcess = new AudioQueueProcess("EVENT_AUDIO");
        mAudioQueueProcess.start();

        mVideoCacheProcess = new VideoCacheFileProcess("CACHE_VIDEO");
        mVideoCacheProcess.start();
        mAudioCacheProcess = new audioCacheFileProcess("CACHE_AUDIO");
        mAudioCacheProcess.start();

        // play() resumes only from PAUSE and pause() pauses only from PLAY. In the other case,
        // each calls the view's opposite method instead of changing mPlayPauseState.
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
                } else {
                    mPlayPauseView.play();
                }
            }
        });
        // Runs last, so that the views, queues, threads and connector it may use all exist
        // already.
        getPathAndPlay();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Removes any cache files left for this event, so that a network stream starts with no earlier
     * file under the same name.
     */
    private void toClearFile() {
        File file = new File(cachVideoName);
        if (file.exists()) {
            if (file.delete()) {
                Log.e("EventPlayBack", "delete cache video file success");
            }
        }
        File file2 = new File(cachAudioName);
        if (file2.exists()) {
            if (file2.delete()) {
                Log.e("EventPlayBack", "delete cache audio file success");
            }
        }
    }

    /**
     * Builds the per-event cache paths under the app's external files directory, creating each
     * folder with a single-level mkdir, then chooses between cache playback and the network.
     */
    private void getPathAndPlay() {
        videoPath = getExternalFilesDir(null).getAbsolutePath() + "/" + "event_video" + "/";
        audioPath = getExternalFilesDir(null).getAbsolutePath() + "/" + "event_audio" + "/";
        File file = new File(videoPath);
        if (!file.exists()) {
            try {
                if (file.mkdir()) {
                    Log.e("EventPlayBack", "create video path success");
                }
            } catch (Exception e) {
                Log.e("EventPlayBack", "create video path file");
            }
        }
        File file2 = new File(audioPath);
        if (!file2.exists()) {
            try {
                if (file2.mkdir()) {
                    Log.e("EventPlayBack", "create audio path success");
                }
            } catch (Exception e) {
                Log.e("EventPlayBack", "create audio path fail");
            }
        }
        // For example, uid ABC and event id 42 give .../event_video/ABC-42 and
        // .../event_audio/ABC-42.
        cachVideoName = videoPath + mUid + "-" + mEventId;
        cachAudioName = audioPath + mUid + "-" + mEventId;
        // Empty URL strings cover a missing message row and every station device: old files are
        // cleared and a connection is made. Otherwise choosePlayBackType still falls back to
        // connecting if the video file is gone.
        if (TextUtils.isEmpty(videoUrlsql) || TextUtils.isEmpty(audioUrlsql)) {
            toClearFile();
            connectDevices();
        } else {
            choosePlayBackType(cachVideoName, cachAudioName);
        }
    }

    /**
     * Leaving the screen ends this activity. It logs out unless a keep-connect exit cleared the
     * flag, closes a connect-fail dialog, sends the stop command if playback started, stops the
     * cache readers, and finishes with mHandle as the result if it is not already finishing.
     */
    @Override
    public void onStop() {
        Log.e("EventPlayBack", "EventPlayBackActivity onStop");
        if (mNeedTerminateConnection) {
            Log.e("EventPlayBack", "EventPlayBackActivity onStop terminateConnection");
            terminateConnection(true, TERMINATE_TYPE_FAIL);
        }
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }

        if (isStartSuccess){
            stopPlayRecord();
        }

        // The reader loops check these flags before each line and return at the next one.
        isStopingReadAudioCache = true;
        isStopingReadVideoCache = true;
        if (!isFinishing()) {
            Log.e("EventPlayBack", "EventPlayBackActivity onStop !isFinishing");
            setResult(mHandle);
            finish();
        }
        super.onStop();
    }

    /**
     * super is not called. The activity finishes with mHandle as the result, and with keep-connect
     * set, onStop will not log out.
     */
    @Override
    public void onBackPressed() {
        Log.e("EventPlayBack", "EventPlayBackActivity onBackPressed");
        if (mIsKeepConnect){
            mNeedTerminateConnection = false;
        }
        setResult(mHandle);
        finish();
    }

    /**
     * Order matters here. The stream callback is removed and the queues are cleared first, then
     * each thread is flagged and interrupted, and all four are joined before the AudioTrack is
     * stopped and released, so the writer threads have ended before the release.
     */
    @Override
    public void onDestroy() {
        Log.e("EventPlayBack", "EventPlayBackActivity onDestroy");
        if (mLoadingDialog != null) {
            mLoadingDialog.toDismiss();
        }

        // Without this flag, a thread paused inside onTake would never leave its sleep loop and
        // the joins below would not return.
        mInterruptPlay = true;
        EasyCamApi.getInstance().setPBAVStreamCallback(null);
        mVideoFrameQueue.clear();
        // Both stops are needed: the custom flag ends the run loop, and Thread.interrupt makes a
        // thread blocked in take return through its InterruptedException handler.
        mVideoQueueProcess.interrupt = true;
        mVideoQueueProcess.interrupt();
        mAudioFrameQueue.clear();
        mAudioQueueProcess.interrupt = true;
        mAudioQueueProcess.interrupt();
        mVideoCacheProcess.interrupt = true;
        mVideoCacheProcess.interrupt();
        mAudioCacheProcess.interrupt = true;
        mAudioCacheProcess.interrupt();

        //等待线程结束
        try {
            mVideoQueueProcess.join();
            mAudioQueueProcess.join();
            mVideoCacheProcess.join();
            mAudioCacheProcess.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (mAudioTrackSyncObj) {
            if (mAudioTrack != null) {
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    mAudioTrack.stop();
                }
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }

        if (devMessageDatabaseHelper!=null){
            devMessageDatabaseHelper.close();
        }
        if (mDBHelper!=null){
            mDBHelper.close();
        }
        mRGBByteBuffer = null;
        mH264ByteBuffer = null;
        super.onDestroy();
    }

    /**
     * Formats whole seconds as two-digit minutes and seconds. Minutes are not capped, so 3725
     * gives 62:05.
     */
    private static String getRecordTime(int second) {
        int minute = second / 60;
        second = second % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minute, second);
    }

    /**
     * Called from onStop and onConnectFail. It drops all queued commands, logs out the current
     * handle on a new cached thread pool, marks the connection as gone with -1, empties both
     * queues, and resets the time label and seekbar to zero through the handler.
     */
    private synchronized void terminateConnection(boolean isPlayBack, int type) {
        ECCommander.getInstance().dropAllCommand();

        // The task captures the handle before mHandle is reset, so the logout uses the old value.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
        mVideoFrameQueue.clear();
        mAudioFrameQueue.clear();
        Message msg = new Message();
        // Pending time updates are removed before the zero is posted, so an update already in the
        // queue cannot overwrite it.
        mHandler.removeMessages(MSG_ID_UPDATE_VIDEO_TIME);
        msg.what = MSG_ID_UPDATE_VIDEO_TIME;
        msg.arg1 = 0;
        mHandler.sendMessage(msg);
        Message msg2 = new Message();
        msg2.what = MSG_ID_UPDATE_SEEKBAR;
        msg2.arg1 = 0;
        mHandler.sendMessage(msg2);
    }

    /**
     * Maps the connect error to a text: -3 leaves it empty, and codes outside -6 to -1 use the
     * unknown text. It then logs out and, unless the activity is finishing, shows a non-cancelable
     * dialog. Retry starts the same connector again; cancel finishes, with result -1 for station
     * devices.
     */
    private void onConnectFail(int errorCode, String uid) {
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

        terminateConnection(true, TERMINATE_TYPE_FAIL);

        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + reason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isStationDevice) {
                                // Storing the new handle here lets onConnectResult accept the next
                                // result, because that method drops any result whose handle
                                // differs from mHandle.
                                mHandle = mStationConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isStationDevice) {
                                setResult(-1);
                            }
                            finish();
                        }
                    })
                    .create();
            mConnectFailDialog.show();
        }
    }

    /**
     * Runs on the main thread through MyHandler, since the handler is created with the activity.
     */
    public void handleMsg(Message msg) {
        // End of stream: shows the refresh button and pauses and locks the play control. For live
        // playback it also sends the stop command with the current handle; for cache playback it
        // sends nothing.
        if (msg.what == MSG_ID_SHOW_REPLAY_ICON) {
            this.mRefreshButton.setVisibility(View.VISIBLE);
            mPlayPauseView.pause();
            mPlayPauseView.setClickable(false);
            if (isExistsVideo) {
                return;
            }
            if (isStationDevice) {
                ECStopPlayRecordParam param = new ECStopPlayRecordParam();
                param.setMacDev(mMac);
                StationStopPlayRecordCommand cmd = new StationStopPlayRecordCommand(mHandle, param);
                ECCommander.getInstance().send(cmd);
            } else {
                EasyCamStopPlayRecordCommand cmd2 = new EasyCamStopPlayRecordCommand(mHandle, new ECStopPlayRecordParam());
                ECCommander.getInstance().send(cmd2);
            }
        } else if (msg.what == MSG_ID_UPDATE_VIDEO_TIME) {
            // With no connection and no cache playback, the shown time is forced to 0, matching
            // the reset that terminateConnection posts.
            if (mHandle < 0 && !isExistsVideo) {
                msg.arg1 = 0;
            }
            mCurTime.setText(getRecordTime(msg.arg1));
        } else if (msg.what == MSG_ID_UPDATE_SEEKBAR) {
            if (mHandle < 0 && !isExistsVideo) {
                msg.arg1 = 0;
            }
            mRecordSeekBar.setProgress(msg.arg1);
        }
    }

    /**
     * Serves both device kinds. It shows the loading view and sends the start-event command on
     * mHandle with the event time divided by 1000, the event id and the MAC. A negative session
     * number shows the fail dialog with the text for code -7.
     */
    private void toSpendStationPlayEventCommnd() {
        this.mLoadingView.setVisibility(View.VISIBLE);
        this.mRefreshButton.setVisibility(View.GONE);
        mStartPlayParam = new ECStartPlayEventRecordParam();
        mStartPlayParam.setEventTime((int) (mEventTime / 1000));
        mStartPlayParam.setEventId(mEventId);
        mStartPlayParam.setmMac(mMac);
        int sessionNo = -1;
        if (isStationDevice) {
            StationPlayEventRecordCommand cmd = new StationPlayEventRecordCommand(mHandle, mStartPlayParam);
            sessionNo = ECCommander.getInstance().send(cmd);
        } else {
            EasyCamStartPlayEventRecordCommand cmd2 = new EasyCamStartPlayEventRecordCommand(mHandle, mStartPlayParam);
            sessionNo = ECCommander.getInstance().send(cmd2);
        }
        if (sessionNo < 0) {
            showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-7));
        }
        mPlaybackSessionNo = sessionNo;
    }

    /**
     * Called by either connector's prepared callback. It shows the loading dialog, now cancelable;
     * cancelling finishes the activity and, with keep-connect set, hands back the handle and skips
     * the logout.
     */
    private void onPrepare() {
        if (isFinishing()) {
            return;
        }
        if (isDestroyed()){
            return;
        }
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                if (mIsKeepConnect){
                    mNeedTerminateConnection = false;
                    setResult(mHandle);
                }
                finish();
            }
        });
        mLoadingDialog.toShow();
    }

    /**
     * Hides the loading view and sends the stop command for mHandle, adding the MAC for stations.
     */
    private void stopPlayRecord() {
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (isStationDevice) {
            ECStopPlayRecordParam stopParam = new ECStopPlayRecordParam();
            stopParam.setMacDev(mMac);
            StationStopPlayRecordCommand cmd = new StationStopPlayRecordCommand(mHandle, stopParam);
            ECCommander.getInstance().send(cmd);
        } else {
            EasyCamStopPlayRecordCommand cmd2 = new EasyCamStopPlayRecordCommand(mHandle, new ECStopPlayRecordParam());
            ECCommander.getInstance().send(cmd2);
        }
    }

    /**
     * Logs out one handle off the main thread. Both callers pass TERMINATE_TYPE_FAIL, so
     * onPostExecute does not call finish on their behalf.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        @Override
        protected void onPreExecute() {
        }

        private ECTerminateTask(int handle) {
            this.mLocalHandle = handle;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            // Station handles use logoutStation and others use logOut; the return value is only
            // logged.
            int ret = isStationDevice ? EasyCamApi.getInstance().logoutStation(mLocalHandle) : EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    /**
     * Video consumer. For each frame that VideoQueueProcess takes, onTake waits while paused,
     * decodes in hardware when supported and otherwise in software, posts the elapsed time and
     * seekbar position, then sleeps so that frames leave at their timestamp spacing.
     */
    private class IECVideoFrameQueue extends ECVideoFrameQueue {
        private int lastVideoFrameSec = 0;
        /**
         * Elapsed playback time is measured from the first frame's timestamp, so a stream that
         * starts at 100000 ms shows 00:00 for its first frame.
         */
        private long firstVideoFrameTimeStampMS = -1;
        private long lastVideoFrameTimeStampMS = 0;
        private long videoFrameIntervalMS = 0;
        /**
         * Wall-clock time at which the previous frame finished, or -1 before the first frame; it
         * is used to subtract time already spent from the pacing sleep.
         */
        private long lastVideoArriveTimeMS = -1;
        private long videoArriveIntervalTimeMS = 0;


        private IECVideoFrameQueue(int size) {
            super(size);
        }

        @Override
        protected boolean onTake(byte[] buffer, int length, int offset, long timeStampMS, int videoType,
                                 int width, int height, int frameRate, int sessionNo,
                                 int remainingRecordTime, int size, IVPRect[] ivpRects) {
            // A zero-length frame is the end marker queued by playRecordEnd and by readVideoFiles;
            // it only posts the replay message, and pacing and timing state are left as they were.
            if (length == 0) {
                //文件结尾
                mHandler.sendEmptyMessage(MSG_ID_SHOW_REPLAY_ICON);
                return true;
            }
            while (mPlayPauseState == PLAY_PAUSE_STATE_PAUSE && !mInterruptPlay) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The first frame gets a fixed 10 ms interval. Later frames use the timestamp gap, set
            // to 0 when timestamps go backwards.
            if (lastVideoFrameTimeStampMS == 0) {
                videoFrameIntervalMS = 10;
            } else {
                videoFrameIntervalMS = (timeStampMS - lastVideoFrameTimeStampMS);
                if (videoFrameIntervalMS < 0) {
                    videoFrameIntervalMS = 0;
                }
            }
            lastVideoFrameTimeStampMS = timeStampMS;

            if (firstVideoFrameTimeStampMS == -1) {
                firstVideoFrameTimeStampMS = timeStampMS;
            }

            boolean imageDecoded = false;

            // After a failed hardware decode, software decoding is forced. The support check below
            // is evaluated again, so if it now reports no hardware support, the same frame is
            // decoded in software.
            if (mStreamViewer.isHWDecoderSupported()) {
                imageDecoded = mStreamViewer.hardDecodeImage(buffer, length, width, height);
                if (!imageDecoded) {
                    Log.w("LinkBell", "Change to software decoder");
                    mStreamViewer.setForceSoftwareDecode(true);
                }
            }

            if (!mStreamViewer.isHWDecoderSupported()) {
                // The 512 KiB direct buffer grows when a frame is longer.
                if (length > mH264ByteBuffer.capacity()) {
                    mH264ByteBuffer = ByteBuffer.allocateDirect(length);
                }
                // rewind sets the position back to 0, so each frame is written from the start; the
                // decoder is given the frame length explicitly.
                mH264ByteBuffer.rewind();
                mH264ByteBuffer.put(buffer, 0, length);

                mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, length, timeStampMS);
                int decodedWidth = mH264Decoder.getWidth();
                int decodedHeight = mH264Decoder.getHeight();
                // Nothing is drawn while the decoder reports no positive size, so early frames
                // before a usable picture are skipped silently.
                if (decodedWidth > 0 && decodedHeight > 0) {
                    // The output buffer is allocated on first use and again whenever the size
                    // changes. For example, a switch from 1280x720 to 640x360 allocates a new
                    // buffer of getOutputByteSize bytes.
                    if (mRGBByteBuffer == null
                            || decodedWidth != mVideoWidth
                            || decodedHeight != mVideoHeight) {

                        mVideoWidth = decodedWidth;
                        mVideoHeight = decodedHeight;

                        if (mRGBByteBuffer != null) {
                            mRGBByteBuffer = null;
                        }
                        mRGBByteBuffer = ByteBuffer.allocateDirect(mH264Decoder.getOutputByteSize());
                    }

                    mRGBByteBuffer.rewind();
                    mH264Decoder.decodeFrameToDirectBuffer(mRGBByteBuffer);
                    mStreamViewer.drawImage(mRGBByteBuffer, decodedWidth, decodedHeight, ivpRects, size, width, height);
                }
            }


            // For example, a first timestamp of 100000 and a current one of 103450 give 3450 ms,
            // which is second 3. The label changes only when the second changes, while the seekbar
            // gets the millisecond value on every frame.
            long currentTimeMs = timeStampMS - firstVideoFrameTimeStampMS;
            int currentTimeSec = (int) (currentTimeMs / 1000);
            if (currentTimeSec != lastVideoFrameSec) {
                lastVideoFrameSec = currentTimeSec;
                Message msg = new Message();
                msg.what = MSG_ID_UPDATE_VIDEO_TIME;
                msg.arg1 = lastVideoFrameSec;
                mHandler.sendMessage(msg);
            }
            Message msg = new Message();
            msg.what = MSG_ID_UPDATE_SEEKBAR;
            msg.arg1 = (int) currentTimeMs;
            mHandler.sendMessage(msg);
            // The sleep is the frame interval minus the time already spent since the previous
            // frame finished. A 66 ms gap with 20 ms spent sleeps 46 ms; with 80 ms spent, it does
            // not sleep.
            if (lastVideoArriveTimeMS == -1) {
                videoArriveIntervalTimeMS = 0;
            } else {
                videoArriveIntervalTimeMS = System.currentTimeMillis() - lastVideoArriveTimeMS;
            }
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
     * Audio consumer. It waits while paused, then writes the PCM bytes to the AudioTrack under the
     * shared lock unless the activity is finishing or the track has been released. Timestamps are
     * not used, so audio timing follows the streaming write.
     */
    private class IECAudioFrameQueue extends ECAudioFrameQueue {
        public IECAudioFrameQueue(int size) {
            super(size);
        }

        @Override
        protected boolean onTake(byte[] buffer, int length, int offset, long timeStampMS, int frameCountIndex) {
            while (mPlayPauseState == PLAY_PAUSE_STATE_PAUSE && !mInterruptPlay) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            synchronized (mAudioTrackSyncObj) {
                if (!isFinishing()) {
                    if (mAudioTrack != null) {
                        mAudioTrack.write(buffer, 0, length);
                    }
                }
                return true;
            }
        }
    }

    /**
     * Station connection. retry starts again with the uid and password saved by the last start,
     * and the three callbacks drive loading, playback start and failure handling.
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;

        private String mStaUid;
        private String mStaPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            mStaUid = uid;
            mStaPassword = password;
            return super.start(7, uid, "", password, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mStaUid, mStaPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            onPrepare();
        }

        /**
         * Results whose handle is not mHandle come from an earlier attempt and are ignored. On
         * success, the queues are emptied, the play state is reset to PLAY and the start command
         * is sent; otherwise the retry dialog is shown.
         */
        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (mHandle != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            Log.d("LinkBell", "station connect success" + errorCode);
            mLoadingDialog.toDismiss();
            if (errorCode == 0) {
                mHandle = handle;
                mVideoFrameQueue.clear();
                mAudioFrameQueue.clear();
                mPlayPauseState = PLAY_PAUSE_STATE_PLAY;
                isStartSuccess = true;
                toSpendStationPlayEventCommnd();
            } else {
                mLoadingDialog.toDismiss();
                Log.d("LinkBell", "station errorCode:" + errorCode);
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // When timeout is false, the activity leaves without logging out and hands mHandle
            // back as the result.
            if (!timeout) {
                mNeedTerminateConnection = false;
                setResult(mHandle);
                finish();
            } else {
                // A timeout is reported as code -1, which onConnectFail maps to the offline text.
                onConnectFail(-1, uid);
            }
        }
    }


    /**
     * Non-station connection. It follows the same flow as the station connector, but passes an
     * address from BroastAddr, ignores results while finishing, and leaves the queues and play
     * state as they are on success.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            onPrepare();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (isFinishing()) {
                return;
            }
            if (mHandle != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }

            mLoadingDialog.toDismiss();

            if (errorCode == 0) {
                mHandle = handle;
                isStartSuccess = true;
                toSpendStationPlayEventCommnd();
            } else {
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            // A cancel without timeout just finishes. mNeedTerminateConnection stays true here, so
            // onStop still logs out.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    private VideoQueueProcess mVideoQueueProcess;
    private AudioQueueProcess mAudioQueueProcess;
    private audioCacheFileProcess mAudioCacheProcess;
    private VideoCacheFileProcess mVideoCacheProcess;

    /**
     * Pulls video frames only while the viewer's surface is ready; until then the loop repeats
     * without taking anything.
     */
    private class VideoQueueProcess extends Thread {
        boolean interrupt;

        public VideoQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            interrupt = false;
            // The loop ends on the custom flag, on thread interruption, or when take throws
            // InterruptedException.
            for (; !interrupt && !isInterrupted(); ) {
                try {
                    if (mStreamViewer != null && mStreamViewer.isSurfaceReady()) {
                        mVideoFrameQueue.take();
                    }
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    /**
     * Pulls audio frames as soon as they are queued, with no readiness check.
     */
    private class AudioQueueProcess extends Thread {
        boolean interrupt;

        public AudioQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            interrupt = false;
            for (; !interrupt && !isInterrupted(); ) {
                try {
                    mAudioFrameQueue.take();

                } catch (InterruptedException ex) {
                    return;
                }
            }

        }
    }

    /**
     * Live playback receiver. It drops frames for another handle or session, waits while a queue
     * is at its 255 limit, queues each frame and hands it to the cache writer.
     */
    private class PBAVReceivedCallback implements EasyCamApi.EasyCamPlaybackStreamCallback {
        @Override
        public void receiveVideoStream(int handle, byte[] buffer, int length, int offset, long timeStampMS,
                                       int width, int height, int videoType, int sessionNo,
                                       int remainingRecordTime, int size, IVPRect[] info) {
            if (handle != mHandle) {
                return;
            }if (sessionNo != mPlaybackSessionNo) {
                return;
            }

            // The calling thread sleeps in 100 ms steps until there is room, so frames wait
            // instead of being dropped at the limit.
            while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {

                mVideoFrameQueue.add(buffer, length, 0, timeStampMS, width, height, videoType, 0, sessionNo, remainingRecordTime, size, info);
            } catch (IllegalStateException ex) {
                Log.d("LinkBell", "Queue is full");
            } finally {
                // The finally block saves the frame to the cache even when add throws, so the
                // cache can hold frames that the live queue rejected.
                VideoAndAudioCacheUtils.saveVideo(cachVideoName, buffer, length, timeStampMS, width, height, videoType, System.currentTimeMillis(), remainingRecordTime, size, info);
            }
        }

        @Override
        public void receiveAudioStream(int handle, byte[] buffer, int length, int offset, long timeStampMS, int sessionNo) {
            if (handle != mHandle) {
                return;
            }
            if (sessionNo != mPlaybackSessionNo) {
                return;
            }

            while (mAudioFrameQueue.size() >= PB_AUDIO_FRAME_BUF_SIZE) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Unlike video, this add is not wrapped in a try, so the cache write runs only after a
            // successful add.
            mAudioFrameQueue.add(buffer, length, offset, timeStampMS, sessionNo);
            VideoAndAudioCacheUtils.saveAudio(cachAudioName, buffer, length);
        }

        /**
         * End of a live stream. It queues the zero-length end marker, saves a matching marker to
         * the video cache and, for non-station devices, marks the message row as cached, so the
         * next visit plays from the files.
         */
        @Override
        public void playRecordEnd(int handle, int sessionNo) {
            if (handle != mHandle) {
                return;
            }
            if (sessionNo != mPlaybackSessionNo) {
                return;
            }

            while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                mVideoFrameQueue.add(new byte[1], 0, 0, 0, 0, 0, 0, 0, sessionNo, 0, 0, null);
            } catch (IllegalStateException ex) {
                Log.d("LinkBell", "Queue is full");
            } finally {
                VideoAndAudioCacheUtils.saveVideo(cachVideoName, new byte[1], 0, 0, 0, 0, 0, System.currentTimeMillis(), 0, 0, null);
                //将URL改为True，表明已经下载成功
                if (!isStationDevice) {
                    ContentValues values = new ContentValues();
                    values.put("videoUrl", "true");
                    values.put("audioUrl", "true");
                    values.put("videoLength", videoLengthsql);
                    values.put("videoWidth", videoWidthsql);
                    values.put("videoHeight", videoHeightsql);
                    devMessageDatabaseHelper.updateMessage(values, mUid, mEventTime);
                }
            }
        }
    }

    /**
     * Maps start-playback result codes to texts. 10 maps to the timeout text, and any code not
     * listed gives an empty message.
     */
    private String getStartPlayFailMsg(int errorCode) {
        String msg = "";

        switch (errorCode) {
            case -8:
                msg = getString(R.string.remote_video_playback_fail_dev_unexist);
                break;

            case -7:
                msg = getString(R.string.remote_video_playback_fail_file_recording);
                break;

            case -6:
                msg = getString(R.string.remote_video_playback_fail_file_unexist);
                break;

            case -5:
                msg = getString(R.string.remote_video_playback_fail_unkown);
                break;

            case -4:
                msg = getString(R.string.remote_video_playback_fail_exceed_max_connections);
                break;

            case -3:
                msg = getString(R.string.remote_video_playback_fail_open_fail);
                break;

            case -2:
                msg = getString(R.string.remote_video_playback_fail_already_started);
                break;

            case -1:
                msg = getString(R.string.remote_video_playback_fail_tf_not_exist);
                break;

            case 10:
                msg = getString(R.string.Timeout);
                break;

            default:
                break;
        }
        return msg;
    }

    /**
     * Does nothing once finishing. OK finishes the activity, first handing back the handle and
     * skipping the logout when keep-connect is set.
     */
    private void showStartPlayRemoteVideoFailDialog(String msg) {
        if (isFinishing()) {
            return;
        }
        new CustomAlertDialog.Builder(this)
                .setTitle(R.string.remote_video_playback_fail_title)
                .setMessage(msg)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mIsKeepConnect){
                            mNeedTerminateConnection = false;
                            setResult(mHandle);
                        }
                        finish();
                    }
                })
                .create().show();
    }

    /**
     * Same exit behaviour as the start-failure dialog, shown when the device reports no
     * session-number support.
     */
    private void showFWVersionTooOldAlertDialog() {
        if (isFinishing()) {
            return;
        }
        new CustomAlertDialog.Builder(this)
                .setTitle(R.string.fw_version_too_old_alert_title)
                .setMessage(getString(R.string.fw_version_too_old_alert_msg))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mIsKeepConnect){
                            mNeedTerminateConnection = false;
                            setResult(mHandle);
                        }
                        finish();
                    }
                })
                .create().show();
    }

    /**
     * Applies the start reply. The total time sets the label (65000 shows 01:05) and the seekbar
     * max and is kept for the cache row. Result 0 with session support sizes the player, shows
     * play and starts the AudioTrack; without support, a firmware warning is shown; any other
     * result shows its fail text.
     */
    private void startPlayEventSuccess(ECStartPlayEventRecordParam param) {
        mLoadingView.setVisibility(View.GONE);
        mTotalTime.setText(getRecordTime(param.getTotalTime() / 1000));
        mRecordSeekBar.setMax(param.getTotalTime());
        videoLengthsql = String.valueOf(param.getTotalTime());
        int result = param.getResult();
        if (result == 0) {
            boolean support = param.getSupportSessionNo();
            if (!support) {
                // With -1 stored, the stream callbacks accept only frames that report session -1.
                mPlaybackSessionNo = -1;
                showFWVersionTooOldAlertDialog();
            } else {
                videoWidthsql = String.valueOf(param.getVideoWidth());
                videoHeightsql = String.valueOf(param.getVideoHeight());
                // Height is passed first, matching modifyLayoutSize's parameter order.
                modifyLayoutSize(param.getVideoHeight(), param.getVideoWidth());
                if (!mPlayPauseView.isPlaying()) {
                    mPlayPauseView.play();
                }
                synchronized (mAudioTrackSyncObj) {
                    if (mAudioTrack != null) {
                        mAudioTrack.play();
                    }
                }
            }
        } else {
            showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(result));
        }
    }

    /**
     * Both outcomes go only to the base class. The non-station stop command below does nothing in
     * either callback.
     */
    private class StationStopPlayRecordCommand extends ESStopPlayRecordCommand {
        public StationStopPlayRecordCommand(int handle, ECStopPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESStopPlayRecordCommand cmd, ECStopPlayRecordParam param) {
            super.onCommandSuccess(cmd, param);
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
        }
    }

    private class EasyCamStopPlayRecordCommand extends ECStopPlayRecordCommand {
        public EasyCamStopPlayRecordCommand(int handle, ECStopPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECStopPlayRecordCommand cmd, ECStopPlayRecordParam param) {

        }

        @Override
        protected void onCommandFail(int errorCode) {

        }
    }

    /**
     * Unlike the non-station command, this one calls super in both callbacks. isStartSuccess and
     * the reply are stored before the finishing check, so onStop still sends a stop command. A
     * failure shows the -5 text whatever the error code.
     */
    private class StationPlayEventRecordCommand extends ESStationPlayEventRecordCommand {

        public StationPlayEventRecordCommand(final int handle, final ECStartPlayEventRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESStationPlayEventRecordCommand cmd, ECStartPlayEventRecordParam param) {
            super.onCommandSuccess(cmd, param);
            isStartSuccess = true;
            mStartPlayParam = param;
            if (isFinishing()) {
                return;
            }
            startPlayEventSuccess(param);
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (isFinishing()) {
                return;
            }
            mLoadingView.setVisibility(View.GONE);
            showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-5));
        }
    }

    private class EasyCamStartPlayEventRecordCommand extends ECStartPlayEventRecordCommand {
        public EasyCamStartPlayEventRecordCommand(int handle, ECStartPlayEventRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECStartPlayEventRecordCommand cmd, ECStartPlayEventRecordParam param) {
            mStartPlayParam = param;
            isStartSuccess = true;
            if (isFinishing()) {
                return;
            }
            startPlayEventSuccess(param);
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (isFinishing()) {
                return;
            }
            mLoadingView.setVisibility(View.GONE);
            showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-5));
        }
    }

    /**
     * Loops while readAudioFileEnd is true. Once the flag is cleared, it reads the audio cache
     * once through readAudioFiles, which sets the flag back, and then idles again.
     */
    private class audioCacheFileProcess extends Thread {

        boolean interrupt;

        public audioCacheFileProcess(String name) {
            super(name);
        }

        @Override
        public void run() {

            interrupt = false;
            for (; !interrupt && !isInterrupted(); ) {
                // The loop keeps checking the flag without sleeping until the flag is cleared or
                // the thread is stopped.
                if (readAudioFileEnd) {
                    continue;
                }
                Log.e("EventPlayBack", "开始读取本地音频文件");
                readAudioFiles(mAudioFile);
            }
        }
    }


    private class VideoCacheFileProcess extends Thread {

        boolean interrupt;

        public VideoCacheFileProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            interrupt = false;
            for (; !interrupt && !isInterrupted(); ) {
                if (readViideoFileEnd) {
                    continue;
                }
                readVideoFiles(mVideofile);
            }

        }
    }

    private boolean isStopingReadAudioCache, isStopingReadVideoCache;

    /**
     * Reads the video cache line by line, rebuilds each frame and queues it with the same
     * 255-frame wait as the live path. An empty first field queues the end marker. The method
     * returns once isStopingReadVideoCache is set, and any parse or file exception ends the pass.
     */
    private void readVideoFiles(File file) {
        // Resetting the flag first keeps the thread loop from starting a second pass after this
        // one returns.
        readViideoFileEnd = true;
        isStopingReadVideoCache = false;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            inputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader, MAX_VIDEO_FRAME_SIZE);
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                if (isStopingReadVideoCache) {
                    return;
                }
                while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Each cached line: frame hex;field;timestamp;field;field;field;size;rects ("-1" when none)
                    String[] strs = tempString.split(";");
                    if (TextUtils.isEmpty(strs[0])) {
                        Log.e("EventPlayBack", "缓存文件读取结束");
                        mVideoFrameQueue.add(new byte[1], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null);
                        continue;
                    }
                    byte[] buffers = StringUtil.toByteArray(strs[0]);
                    String videotypesql = strs[1];
                    String TimeStampMSsql = strs[2];
                    String widthsql = strs[3];
                    String heightsql = strs[4];
                    String videoTypesql = strs[5];
                    int sizesql = Integer.parseInt(strs[6]);
                    IVPRect[] ivpRects = null;
                    String rectStr = strs[7];
                    // Rects are separated by #, each given as x,y,width,height; for example,
                    // "10,20,30,40#5,5,8,8" yields two IVPRect objects.
                    if (!rectStr.equals("-1")) {
                        String[] rectSqlStrings = rectStr.split("#");
                        ivpRects = new IVPRect[rectSqlStrings.length];
                        for (int i = 0; i < rectSqlStrings.length; i++) {
                            String[] rectIntStrings = rectSqlStrings[i].split(",");
                            IVPRect ivpRect = new IVPRect();
                            ivpRect.x = Integer.parseInt(rectIntStrings[0]);
                            ivpRect.y = Integer.parseInt(rectIntStrings[1]);
                            ivpRect.width = Integer.parseInt(rectIntStrings[2]);
                            ivpRect.height = Integer.parseInt(rectIntStrings[3]);
                            ivpRects[i] = ivpRect;
                        }
                    }
                    // Session and remaining time are queued as 0. onTake does not check the
                    // session, and it paces these frames by their stored timestamps.
                    mVideoFrameQueue.add(buffers, buffers.length, 0, Long.parseLong(TimeStampMSsql), Integer.parseInt(widthsql), Integer.parseInt(heightsql), Integer.parseInt(videoTypesql), 0, 0, 0, sizesql, ivpRects);

                } catch (IllegalStateException ex) {
                    Log.e("EventPlayBack", "Queue is full");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e("EventPlayBack", "close FileInputStream exception");
            }
        }
    }

    /**
     * Starts the AudioTrack under the lock, then queues the first field of each line as PCM bytes
     * with timestamp 0. Lines with an empty first field are skipped, so the audio stream has no
     * end marker.
     */
    private void readAudioFiles(File file) {
        readAudioFileEnd = true;
        isStopingReadAudioCache = false;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        synchronized (mAudioTrackSyncObj) {
            if (mAudioTrack != null) {
                mAudioTrack.play();
            } else {
                Log.e("EventPlayBack", "mAudioTrack is null");
            }
        }

        try {
            inputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader, MAX_VIDEO_FRAME_SIZE);
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                if (isStopingReadAudioCache) {
                    return;
                }
                while (mAudioFrameQueue.size() >= PB_AUDIO_FRAME_BUF_SIZE) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String[] sttts = tempString.split(";");
                    if (TextUtils.isEmpty(sttts[0])) {
                        continue;
                    }
                    byte[] buff1ers = StringUtil.toByteArray(sttts[0]);
                    mAudioFrameQueue.add(buff1ers, buff1ers.length, 0, 0, 0);

                } catch (IllegalStateException ex) {
                    Log.e("EventPlayBack", "Queue is full");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e("EventPlayBack", "close FileInputStream exception");
            }
        }
    }

    /**
     * If the video cache file exists, the player is sized from the stored width and height, the
     * total time and seekbar come from videoLengthsql, and both read flags are cleared so the
     * reader threads start. Otherwise it connects instead.
     */
    public void choosePlayBackType(String str1, String str2) {
        mVideofile = new File(str1);
        mAudioFile = new File(str2);
        if (mVideofile.exists()) {
            if (!TextUtils.isEmpty(videoWidthsql) && !TextUtils.isEmpty(videoHeightsql)) {
                modifyLayoutSize(Integer.parseInt(videoHeightsql), Integer.parseInt(videoWidthsql));
            }
            isExistsVideo = true;
            Log.e("EventPlayBack", "缓存文件存在");
            // This is the total time saved from the start reply; for example, "65000" shows 01:05
            // and sets the seekbar max to 65000.
            int totalLength = Integer.parseInt(videoLengthsql);
            mTotalTime.setText(getRecordTime(totalLength / 1000));
            mRecordSeekBar.setMax(totalLength);
            mLoadingView.setVisibility(View.GONE);
            mRefreshButton.setVisibility(View.GONE);
            readViideoFileEnd = false;
            readAudioFileEnd = false;
            if (!mPlayPauseView.isPlaying()) {
                mPlayPauseView.play();
            }

        } else {
            Log.e("EventPlayBack", "缓存文件不存在");
            connectDevices();
        }
    }

    /**
     * Keeps the video aspect at full screen width: height = videoHeight * screenWidth /
     * videoWidth. For example, 720 * 1080 / 1280 = 607 px. A videoWidth of 0 throws
     * ArithmeticException.
     */
    private void modifyLayoutSize(int videoHeight, int videoWidth) {
        WindowManager wm = getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPlayerContainer.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = videoHeight * width / videoWidth;
        mPlayerContainer.setLayoutParams(layoutParams);
    }

    /**
     * Reads the password from column 5 of the device-list row, and any exception leaves it null.
     * An existing handle skips connecting and sends the play command directly. Otherwise a
     * connection starts only if the connector is idle, and a missing uid or password shows the -8
     * text.
     */
    private void connectDevices() {
        String password = null;
        if (mUid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                password = cursor.getString(5);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (mHandle >= 0) {
            toSpendStationPlayEventCommnd();
            return;
        }
        if (mUid != null && password != null) {
            if (isStationDevice) {
                if (!mStationConnector.isConnecting()) {
                    mHandle = mStationConnector.start(mUid, password);
                }
            } else {
                // The mHandle check repeats the condition already ensured by the early return
                // above.
                if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                    mHandle = mECPeerConnector.start(mUid, password);
                }
            }
        } else {
            isStartSuccess = false;
            showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-8));
        }
    }

    /**
     * The return button behaves like onBackPressed. Refresh replays from the cache file when it
     * exists. Otherwise it resends the start command on the current handle and re-enables the play
     * control once a session number is issued, showing the -5 text if sending fails.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mReturnButton) {
            Log.e("EventPlayBack", "EventPlayBackActivity onClick back");
                if (mIsKeepConnect) {
                    mNeedTerminateConnection = false;
                }
                setResult(mHandle);
                finish();
            } else if (v == mRefreshButton) {
                mRefreshButton.setVisibility(View.GONE);
                // The files are null when playback began from the network, so they are built from
                // the cache names, which the live stream has been filling.
                if (mVideofile == null || mAudioFile == null) {
                    mVideofile = new File(cachVideoName);
                    mAudioFile = new File(cachAudioName);
                }
                if (mVideofile.exists()) {
                    isExistsVideo = true;
                    mLoadingView.setVisibility(View.GONE);
                    readViideoFileEnd = false;
                    readAudioFileEnd = false;
                    mPlayPauseView.setClickable(true);
                    mPlayPauseView.play();
                    return;
                }
                mLoadingView.setVisibility(View.VISIBLE);

                mStartPlayParam = new ECStartPlayEventRecordParam();
                mStartPlayParam.setEventTime((int) (mEventTime / 1000));
                mStartPlayParam.setEventId(mEventId);
                int sessionNo = -1;
                if (isStationDevice) {
                    mStartPlayParam.setmMac(mMac);
                    StationPlayEventRecordCommand cmd = new StationPlayEventRecordCommand(mHandle, mStartPlayParam);
                    sessionNo = ECCommander.getInstance().send(cmd);
                } else {
                    EasyCamStartPlayEventRecordCommand cmd2 = new EasyCamStartPlayEventRecordCommand(mHandle, mStartPlayParam);
                    sessionNo = ECCommander.getInstance().send(cmd2);
                }
                if (sessionNo < 0) {
                    showStartPlayRemoteVideoFailDialog(getStartPlayFailMsg(-5));
                } else {
                    mPlaybackSessionNo = sessionNo;
                    mPlayPauseView.setClickable(true);
                    mPlayPauseView.play();
                }
            }
        }
    };
    /**
     * Holds the activity through a weak reference, so queued messages do not keep a destroyed
     * activity reachable; messages that arrive after the activity has been collected are dropped.
     */
    private MyHandler mHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        private WeakReference<EventPlayBackActivity> reference;

        public MyHandler(EventPlayBackActivity activity) {
            reference = new WeakReference<EventPlayBackActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EventPlayBackActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

}
