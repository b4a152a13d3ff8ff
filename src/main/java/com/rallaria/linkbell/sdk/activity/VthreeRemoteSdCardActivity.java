package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrolin.calendar.widget.calendar.OnCalendarClickListener;
import com.elrolin.calendar.widget.calendar.month.MonthCalendarView;
import com.rallaria.easycamsdk.AACDecoder;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetRecordListCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECRecordBitmapCommand;
import com.rallaria.easycamsdk.ECRecordBitmapParam;
import com.rallaria.easycamsdk.ECRecordListParam;
import com.rallaria.easycamsdk.ECSdFormatCommand;
import com.rallaria.easycamsdk.ECSdFormatParam;
import com.rallaria.easycamsdk.ECStartPlayRecordCommand;
import com.rallaria.easycamsdk.ECStartPlayRecordParam;
import com.rallaria.easycamsdk.ECStopPlayRecordCommand;
import com.rallaria.easycamsdk.ECStopPlayRecordParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.EcGetThumbnailsCommand;
import com.rallaria.easycamsdk.EsMessageGetThumbnailsParam;
import com.rallaria.easycamsdk.IVPRect;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.RecyclerViewVthreeRemoteSdAdapter;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.model.RemoteVideoListItemInfo;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DateUtils;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.DevPlayBackDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ECAudioFrameQueue;
import com.rallaria.linkbell.sdk.util.ECVideoFrameQueue;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.StringUtil;
import com.rallaria.linkbell.sdk.util.Utility;
import com.rallaria.linkbell.sdk.util.VideoAndAudioCacheUtils;
import com.rallaria.linkbell.sdk.widget.ButtomDialogView;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.PlayPauseView;
import com.rallaria.linkbell.sdk.widget.StreamView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Extends SwipeBackBaseActivity; the overrides at the end turn off the white bar and slide-back,
 * so the screen is left through the back key, the back image or the home item.
 */
public class VthreeRemoteSdCardActivity extends SwipeBackBaseActivity {

    private RecyclerView mRecyclerView;

    private RelativeLayout mCalendarLayout;

    private TextView mTxTimeTitle;

    private MonthCalendarView monthCalendarView;

    private ButtomDialogView buttomDialogView;

    private PlayPauseView mPlayPauseView;

    private LinearLayout mNoRecordPrompt;

    private RelativeLayout mVideoLoadingLayout;

    /**
     * Message ids for MyHandler. They are posted from the frame queue threads, the SDK callbacks
     * and the cache readers, and handleMsg runs them on the main thread, where views may be
     * touched.
     */
    private static final int MSG_GET_THUMBNAIL_SUCCESS = 0;
    private static final int MSG_ID_SHOW_REPLAY_ICON = 1;
    private static final int MSG_ID_UPDATE_VIDEO_TIME = 2;
    private static final int MSG_ID_UPDATE_SEEKBAR = 3;
    private static final int MSG_ID_DOWNVIDEOSUCCESS = 4;

    private TextView mTotalTime, mCurTime;
    private SeekBar mRecordSeekBar;

    /**
     * Types passed to terminateConnection and on to ECTerminateTask: FINISH closes the activity
     * once logout returns, while FAIL only clears the handle. Both calls in this class pass FAIL.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    private LoadingDialog mLoadingDialog;

    private FileCache mThumbnailCache;

    /**
     * Day whose records are listed. Calendar months are zero-based, so every value sent to the
     * device or shown in a title adds 1; for example, MONTH 0 goes out as month 1.
     */
    private Calendar mSelectedCalendar = Calendar.getInstance();

    private String mUid, mPassword;

    /**
     * Values of mPlayPauseState. While it is PAUSE, the onTake loops of both frame queues sleep in
     * 50 ms steps, so frames stay queued instead of being dropped.
     */
    private static final int PLAY_PAUSE_STATE_PLAY = 0;
    private static final int PLAY_PAUSE_STATE_PAUSE = 1;

    /**
     * Backing list shared with the adapter. Clearing and the thumbnail lookup run under
     * mVideoListLock, and addListData sorts it newest name first after each page.
     */
    List<RemoteVideoListItemInfo> mVideoList = new ArrayList<>();

    private FrameLayout mStreamViewerContainer;
    private StreamView mStreamViewer;
    private RelativeLayout mPlayerContainer;

    private RecyclerViewVthreeRemoteSdAdapter recyclerViewAdapter;

    /**
     * Reused for every list request. EasyCamGetRecordListCommand replaces it with the reply, so
     * the getPage and getTotalNum values read by the load-more listener come from the last answer;
     * a total of -1 means there is no further page.
     */
    private ECRecordListParam mRecordListParam;
    private ECRecordBitmapParam mRecordBitmapParam;

    /**
     * Month record bitmap from the last ECRecordBitmapCommand reply: bit (day - 1) is set when
     * that day has recordings. onClickDate reads it to choose between a list request and an empty
     * screen.
     */
    private int mRecordBitmap;

    /**
     * Software decode path: mH264ByteBuffer carries one encoded frame into the decoder, and
     * mRGBByteBuffer receives the decoded picture. Both are direct buffers, which the decoder
     * takes through its DirectBuffer methods.
     */
    private H264Decoder mH264Decoder;
    private ByteBuffer mH264ByteBuffer;

    private ByteBuffer mRGBByteBuffer;
    /**
     * Separate direct buffer for frames written to the MP4 recorder, so the share path does not
     * reuse the decoder's buffer. writeShareVideoData grows it for any frame above its 524288-byte
     * starting size.
     */
    private ByteBuffer mH264ShareBuffer;

    private CustomAlertDialog mCustomAlertDialog;
    private AlertDialog mConnectFailDialog;

    private GestureDetector mGestureDetector;

    private AudioTrack mAudioTrack;

    private RelativeLayout mPlayBackControlLayout;
    private LinearLayout mBottomControlayout;

    private EasyCamPeerConnector mECPeerConnector;

    private DevListDatabaseHelper mDBHelper;

    /**
     * File ids for one thumbnail request. getRecyclerviewVisibleItem clears and refills it,
     * stopping at 20 ids.
     */
    private List<String> mThunailsList = new ArrayList<>();

    private GetThumbnailRecvData getThumbnailRecvData = new GetThumbnailRecvData();

    private ImageView mImagePlayNormalPause;

    private Animation animationAlpha;

    private DevPlayBackDatabaseHelper devPlayBackDatabaseHelper;

    private PBAudioAndVideoCallBack pbAudioAndVideoCallBack;
    private PBAVReceivedCallback receivedCallback;

    private Button mPlayBackRefresh;

    //记录当前点播的视频参数
    private String playingVideoName;

    //缓存视频的文件名字
    private File mVideofile, mAudioFile;

    //判断是否从头开始读取视频
    private volatile boolean readViideoFileEnd = true;
    /**
     * Read-request flags for the two cache threads. toPlayBack sets both to false to ask for one
     * pass over the cache files. readVideoFiles and readAudioFiles set their flag back to true
     * before reading, so each request gives a single pass even though the threads loop without
     * pause.
     */
    private volatile boolean readAudioFileEnd = true;

    /**
     * Date of the list on screen, with a 1-based month, or -1 before the first list. onClickDate
     * skips reloading when the same date is picked again, and showBottomCalendar reselects this
     * date when the dialog is opened later.
     */
    private int playingYear = -1, playingMonth = -1, playingDay = -1;

    //存放视频缓存文件的路径
    private String videoPath;
    /**
     * Directory for the audio cache files, beside videoPath. getPathAndPlay builds both under the
     * app's external files directory.
     */
    private String audioPath;

    private SmartRefreshLayout mSmartRefreshLayout;

    /**
     * Thumbnail cache key prefix: Device_PlayBack_Thumbnail_ followed by the uid. The key for one
     * record adds its file id, as done in addListData and in the thumbnail callback.
     */
    private String thumbnailUrl;


    /**
     * Cache file paths of the recording being played, set by toPlayBack. The playback callbacks
     * append every incoming frame to them through VideoAndAudioCacheUtils, and the cache threads
     * read them back on a later replay.
     */
    private String mPlayCacheVideo;
    private String mPlayCacheAudio;

    /**
     * Starts as PLAY (0). toPlayBack sets PLAY again, and an item click sets PAUSE while its
     * switch is in progress.
     */
    private int mPlayPauseState = 0;

    // 0: landscape (full screen), 1: portrait
    private int dispMode = 1;
    private ImageView mImageBack;
    private ImageView mImageFullScreen;

    /**
     * When true, onPause keeps pending messages and onStop does not tear playback down.
     * createMp4File and onDownloadRecordComplete set it, so opening the share chooser does not
     * stop the download or the connection; onResume clears it again.
     */
    private boolean isKeepConnect = false;

    /**
     * Guards mVideoList against the thumbnail callback thread while the list is cleared or filled.
     */
    private final Object mVideoListLock = new Object();

    /**
     * True from toPlayBack until the end marker, a stop, or a switch. While it is false, the frame
     * consumers sleep, and MSG_ID_UPDATE_VIDEO_TIME and MSG_ID_UPDATE_SEEKBAR no longer change the
     * views.
     */
    private boolean isPlayingBack;

    /**
     * Aspect ratio used to size the player: 16:9 until modifyScreenSize stores the real video
     * size. Portrait height is screen width * mLayoutVideoHight / mLayoutVideoWidth, so a
     * 1080-pixel-wide screen at 16:9 gives 1080 * 9 / 16 = 607.
     */
    private int mLayoutVideoHight = 9;
    private int mLayoutVideoWidth = 16;

    /**
     * Worker threads: two take frames from the queues, and two read the cache files. onResume
     * creates all four only when all are null, and stopAndReleaseVideo joins them and sets them
     * back to null.
     */
    private AudioQueueProcess mAudioQueueProcess;
    private VideoQueueProcess mVideoQueueProcess;
    private VideoCacheFileProcess mVideoCacheProcess;
    private audioCacheFileProcess mAudioCacheProcess;

    /**
     * Set by stopAndReleaseVideo so the wait loops in both onTake methods end even while paused or
     * stopped, letting the queue threads reach their exit checks; onResume clears it.
     */
    private boolean mInterruptPlay;

    //本地缓存文件是否存在
    private boolean isExistsVideo = false;
    /**
     * Connection handle from EasyCamPeerConnector.start, or -1 when there is none. Every command
     * is built with it, and callbacks carrying any other handle are ignored.
     */
    private int mHandle = -1;
    /**
     * Session number returned when the start command was sent. Frames and end events carrying a
     * different session are dropped. It becomes -1 when the device reports no session support.
     */
    private int mPlaybackSessionNo;

    /**
     * Final MP4 path for sharing: the cache directory of type 2 plus the shared name. The recorder
     * writes to this path plus .cache, and onDownloadRecordComplete renames the finished file to
     * this path.
     */
    private String mDownloadingFileName;
    /**
     * True while a recording is being written for sharing. It sends incoming and cached frames to
     * mMP4Recorder instead of the frame queues; onDownloadRecordComplete or onDestroy clears it.
     */
    private boolean mIsRecording;
    private EasyRecord mMP4Recorder = new EasyRecord();
    /**
     * Held around every recorder write, close and deinit. These happen on the SDK callback
     * threads, the cache threads and the main thread.
     */
    private final Object mMP4RecorderSyncObj = new Object();
    private File mRecordFile;

    //Buffer用于传递解码数据帧定义
    private final int PB_VIDEO_FRAME_BUF_SIZE = 255;
    private final int PB_AUDIO_FRAME_BUF_SIZE = 255;

    /**
     * The listener runs once the stop command answers, whether it succeeds or fails. Setting it to
     * null means a stop reply triggers nothing.
     */
    public void setmStopVideoListener(stopVideoListener mStopVideoListener) {
        this.mStopVideoListener = mStopVideoListener;
    }

    private stopVideoListener mStopVideoListener;

    /**
     * Cache-read cancel flags. They are set to true before a switch or stop, so a running
     * readVideoFiles or readAudioFiles leaves its line loop at the next line. Each read sets its
     * flag to false when it starts.
     */
    private boolean isStopingReadVideoCache;
    private boolean isStopingReadAudioCache;
    /**
     * True from an item click until the start command answers or playback starts from cache.
     * Further item clicks are ignored meanwhile.
     */
    private boolean isStopingPlayBack;

    /**
     * 524288 bytes: the starting size of the direct frame buffers and of the BufferedReader buffer
     * used to read the cache files.
     */
    private final int MAX_VIDEO_FRAME_SIZE = 512 * 1024;

    /**
     * Frame queues shared by the producers (playback callbacks and cache readers) and the
     * consumers (the queue threads calling onTake).
     */
    private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(PB_VIDEO_FRAME_BUF_SIZE);
    private IECAudioFrameQueue mAudioFrameQueue = new IECAudioFrameQueue(PB_AUDIO_FRAME_BUF_SIZE);

    /**
     * PCM bytes per AAC frame, returned by AACDecoder.init(16000, 1) in the callback constructors.
     * PCM is buffered until at least this many bytes are present before each encode.
     */
    private int aacEncFrameLen = 0;
    /**
     * Chooses the station handling wherever it is checked. With its initial false value, the paths
     * taken are the device commands, the playback database and logOut.
     */
    private boolean isStationDev = false;
    /**
     * Download-complete flags for the two cache readers during sharing. Under
     * mDownloadCompleteLock, each reader posts MSG_ID_DOWNVIDEOSUCCESS only if the other flag is
     * already set, then sets its own, so the message is posted once, by whichever reader finishes
     * second.
     */
    private boolean mIsVideoDownloadComplete;
    private boolean mIsAudioDownloadComplete;
    private final Object mDownloadCompleteLock = new Object();
    private ImageView mIvClickShare;

    /**
     * Video frame queue whose onTake runs on VideoQueueProcess for each frame. It holds the timing
     * and size state of the current recording, which initValue resets on every toPlayBack.
     */
    private class IECVideoFrameQueue extends ECVideoFrameQueue {

        private int lastVideoFrameSec = 0;
        /**
         * Timestamp of the first frame taken, used as the base of all progress values in ms; -1
         * until a frame passes the frame-type wait.
         */
        private long firstVideoFrameTimeStampMS = -1;
        private long lastVideoFrameTimeStampMS = 0;
        private long videoFrameIntervalMS = 0;
        /**
         * Wall-clock time at which the previous frame finished, used for pacing; -1 before the
         * first frame.
         */
        private long lastVideoArriveTimeMS = -1;
        private long videoArriveIntervalTimeMS = 0;
        /**
         * Frames are dropped until a frameType 1 frame arrives; initValue resets this.
         */
        private boolean mNeedWaitIDR = true;
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;

        private IECVideoFrameQueue(int capacity) {
            super(capacity);
        }


        /**
         * Synchronized reset, called from toPlayBack on the main thread, so a new recording counts
         * progress from its own first frame and waits for frame type 1 again.
         */
        private synchronized void initValue() {
            lastVideoFrameSec = 0;
            firstVideoFrameTimeStampMS = -1;
            lastVideoFrameTimeStampMS = 0;
            videoFrameIntervalMS = 0;
            lastVideoArriveTimeMS = -1;
            videoArriveIntervalTimeMS = 0;
            mNeedWaitIDR = true;
            mVideoWidth = 0;
            mVideoHeight = 0;
        }


        /**
         * Handles one queued frame on the video thread, in this order: end marker, pause wait,
         * frame-type-1 wait, decode and draw, progress messages, and finally a sleep that spaces
         * frames by their timestamps.
         */
        @Override
        protected boolean onTake(byte[] data, int length, int tcpChannel,
        						long timeStamp, int frameType, int streamWidth, int streamHeight, int reserved,
        						int nSessionNo, int codecID, int motion, IVPRect[] ivpRectList) {

            //本地缓存结束发送通知
            if (length == 0) {
                // A zero-length frame is the end marker added by playRecordEnd and readVideoFiles.
                // It shows the replay state only while playback is still active.
                if (isPlayingBack) {
                    mHandler.sendEmptyMessage(MSG_ID_SHOW_REPLAY_ICON);
                }
                return true;
            }
            // Wait while playback is paused or stopped
            while ((mPlayPauseState == PLAY_PAUSE_STATE_PAUSE && !mInterruptPlay) || (!isPlayingBack && !mInterruptPlay)) {
                // Polling every 50 ms holds this frame until play resumes or mInterruptPlay is
                // set. While the thread is held here, new frames pile up and the producers wait on
                // the full queue.
                try {
                    Thread.sleep(50);
                    Log.e("mrivers", "VideoFrameQueue is sleep");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // After a switch or a new recording, frames are discarded until frame type 1, the type
            // the log calls IDR, so decoding begins on that frame.
            if (mNeedWaitIDR) {
                if (frameType != 1) {
                    Log.d("LinkBell", "Wait IDR frame");
                    return true;
                } else {
                    mNeedWaitIDR = false;
                }
            }

            //计算视频帧间隔
            if (lastVideoFrameTimeStampMS == 0) {
                // The first frame gets a fixed 10 ms interval. Later frames use the timestamp
                // difference, clamped at 0: timestamps 1000 then 1040 give 40 ms, and a jump
                // backwards gives 0, so there is no sleep.
                videoFrameIntervalMS = 10;
            } else {
                videoFrameIntervalMS = timeStamp - lastVideoFrameTimeStampMS;
                if (videoFrameIntervalMS < 0) {
                    videoFrameIntervalMS = 0;
                }
            }
            lastVideoFrameTimeStampMS = timeStamp;

            // Set once per recording, on the first frame that passes the frame-type wait.
            if (firstVideoFrameTimeStampMS == -1) {
                firstVideoFrameTimeStampMS = timeStamp;
            }

            // Parse NAL unit
            if (mStreamViewer.isHWDecoderSupported()) {
                // Hardware path first. If hardDecodeImage fails, the view is forced to software
                // decoding and the check below runs again, so the same frame can still go through
                // the software path.
                if (!mStreamViewer.hardDecodeImage(data, length, streamWidth, streamHeight)) {
                    Log.w("LinkBell", "Change to software decoder");
                    mStreamViewer.setForceSoftwareDecode(true);
                }
            }

            // Software path. It returns early, without drawing or progress updates, when onDestroy
            // has already released the decoder or its buffer.
            if (!mStreamViewer.isHWDecoderSupported()) {
                // Feed buffer into decoder
                if (mH264ByteBuffer == null || mH264Decoder == null ) {
                    Log.e("mrivers", "mH264ByteBuffer| mH264Decoder is null");
                    return true;
                }

                // The direct buffer starts at MAX_VIDEO_FRAME_SIZE (524288) bytes and grows for a
                // larger frame.
                if (length > mH264ByteBuffer.capacity()) {
                    mH264ByteBuffer = ByteBuffer.allocateDirect(length);
                }
                // rewind sets the position back to 0 so the frame is written from the start. The
                // decoder is given length, so bytes left beyond it by older, larger frames are not
                // used.
                mH264ByteBuffer.rewind();
                mH264ByteBuffer.put(data, 0, length);
                mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, length, timeStamp);

                // Width and height stay 0 when the decoder throws or reports no size, and then
                // nothing is drawn for that frame.
                int videoWidth = 0;
                int videoHeight = 0;
                try {
                    videoWidth = mH264Decoder.getWidth();
                    videoHeight = mH264Decoder.getHeight();
                } catch (Exception e) {
                    Log.e("mrivers", "mH264Decoder getWidth is exception");
                }

                if (videoWidth > 0 && videoHeight > 0) {
                    // The output buffer is reallocated only when the size changes, sized from
                    // getOutputByteSize, and is reused for every frame of that size.
                    if (mRGBByteBuffer == null || videoWidth != mVideoWidth || videoHeight != mVideoHeight) {
                        mVideoWidth = videoWidth;
                        mVideoHeight = videoHeight;
                        if (mRGBByteBuffer != null) {
                            mRGBByteBuffer = null;
                        }
                        mRGBByteBuffer = ByteBuffer.allocateDirect(mH264Decoder.getOutputByteSize());
                    }

                    // Read RGB565 color from decoder
                    mRGBByteBuffer.rewind();
                    // Decodes into the RGB buffer from position 0; drawImage then gets it together
                    // with the motion value and rectangles.
                    mH264Decoder.decodeFrameToDirectBuffer(mRGBByteBuffer);

                    // Draw
                    mStreamViewer.drawImage(mRGBByteBuffer, mVideoWidth, mVideoHeight, ivpRectList, motion, streamWidth, streamHeight);
                }
            }
            //更新播放进度
            int currentFrameSec = (int) ((timeStamp - firstVideoFrameTimeStampMS) / 1000);
            // The time label updates only when the whole second changes. With a first timestamp of
            // 5000 and this one at 7300, (7300 - 5000) / 1000 = 2, and the label reads 00:02.
            if (currentFrameSec != lastVideoFrameSec) {
                lastVideoFrameSec = currentFrameSec;
                Message msg = new Message();
                msg.what = MSG_ID_UPDATE_VIDEO_TIME;
                msg.arg1 = lastVideoFrameSec;
                mHandler.sendMessage(msg);
            }

            // The seekbar gets the offset in ms on every frame, matching setMax, which is also in
            // ms.
            Message msg = new Message();
            msg.what = MSG_ID_UPDATE_SEEKBAR;
            msg.arg1 = (int) (timeStamp - firstVideoFrameTimeStampMS);
            mHandler.sendMessage(msg);

            // Pacing: the sleep is the frame interval minus the wall time since the last frame
            // finished. With a 40 ms interval and 15 ms already spent, it sleeps 25 ms; if 50 ms
            // have already passed, it does not sleep. The first frame sleeps its fixed 10 ms.
            if (lastVideoArriveTimeMS == -1) {
                videoArriveIntervalTimeMS = 0;
            } else {
                videoArriveIntervalTimeMS = (System.currentTimeMillis() - lastVideoArriveTimeMS);
            }

            if (videoFrameIntervalMS > videoArriveIntervalTimeMS) {
                try {
                    Thread.sleep(videoFrameIntervalMS - videoArriveIntervalTimeMS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Taken after the sleep, so the next arrive interval covers only the next frame's wait
            // and decode time.
            lastVideoArriveTimeMS = System.currentTimeMillis();

            return true;
        }
    }

    /**
     * Audio frame queue whose onTake runs on AudioQueueProcess and writes each PCM chunk to
     * mAudioTrack.
     */
    private class IECAudioFrameQueue extends ECAudioFrameQueue {

        IECAudioFrameQueue(int capacity) {
            super(capacity);
        }

        /**
         * Deinitializes the shared AACDecoder instance that the callback constructors initialized;
         * onDestroy calls it.
         */
        private void releaseAACEncoder() {
            AACDecoder.getInstance().deinit();
        }

        @Override
        protected boolean onTake(byte[] data, int length, int tcpChannel, long timeStamp, int checkSum) {

            // The same pause and stop wait as the video queue, so audio is held and released by
            // the same flags as video.
            while ((mPlayPauseState == PLAY_PAUSE_STATE_PAUSE && !mInterruptPlay) || (!isPlayingBack && !mInterruptPlay)) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The lock keeps the main thread from stopping or releasing the track during a write.
            // In stream mode, write blocks until the data is queued, which paces audio by the
            // track's own playback.
            synchronized (mAudioTrackSyncObj) {
                if (!isFinishing() && mAudioTrack != null) {
                    mAudioTrack.write(data, 0, length);
                }
            }

            return true;
        }
    }

    /**
     * Main-thread dispatcher for messages posted from worker threads. Each what value either
     * updates views or finishes a phase of playback.
     */
    private void handleMsg(Message msg) {
        if (msg.what == MSG_GET_THUMBNAIL_SUCCESS) {

            // obj carries the list index, boxed as an Integer, of the item whose thumbnail was
            // just saved.
            int position = (int) msg.obj;

            recyclerViewAdapter.notifyItemChanged(position);

        } else if (msg.what == MSG_ID_SHOW_REPLAY_ICON) {
            if (isFinishing()) {
                return;
            }


            // End of playback: the button shows paused and is locked, the refresh button appears,
            // and the listener is cleared so the stop reply below does not start another
            // recording.
            mPlayPauseView.pause();
            mPlayPauseView.setClickable(false);
            isPlayingBack = false;
            mPlayBackRefresh.setVisibility(View.VISIBLE);
            mPlayPauseState = PLAY_PAUSE_STATE_PAUSE;
            setmStopVideoListener(null);
            // Only a device stream needs a stop command; a replay from cache has nothing running
            // on the device.
            if (!isExistsVideo) {
                EasyCamStopPlayRecordCommand commandStop = new EasyCamStopPlayRecordCommand(mHandle, new ECStopPlayRecordParam());
                ECCommander.getInstance().send(commandStop);
            }

        } else if (msg.what == MSG_ID_UPDATE_VIDEO_TIME) {
            //更新时间显示
            if (isPlayingBack) {
                // arg1 holds whole seconds since the first frame.
                int recordTime = msg.arg1;
                mCurTime.setText(getRecordTime(recordTime));
            }
        }else if(msg.what == MSG_ID_UPDATE_SEEKBAR){
            //更新进度条进度
            if (isPlayingBack) {
                // arg1 holds ms since the first frame. Messages still queued after playback ended
                // are only logged.
                mRecordSeekBar.setProgress(msg.arg1);
            } else {
                Log.d("LinkBell", "Set seekbar progress to:" + msg.arg1);
            }
        }else if(msg.what == MSG_ID_DOWNVIDEOSUCCESS){
            // Sent by the playback end callbacks while recording, or by whichever cache reader
            // finishes second during sharing.
            onDownloadRecordComplete();
        }
    }

    /**
     * Created along with the activity on the main thread, so its messages run there.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Holds the activity weakly, so messages still queued after the activity has been collected do
     * nothing.
     */
    private static class MyHandler extends Handler {
        private WeakReference<VthreeRemoteSdCardActivity> reference;
        MyHandler(VthreeRemoteSdCardActivity t){
            reference = new WeakReference<>(t);
        }

        @Override
        public void handleMessage(Message msg) {
            VthreeRemoteSdCardActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    /**
     * Sets up the views, the decoder, the audio track and the playback callback. No connection is
     * opened here; that waits for onResume.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#ff000000"));
        setContentView(R.layout.activity_vthree_remote_sd_card_layout);
        mRecyclerView = findViewById(R.id.activity_vthree_remote_sd_card_RecyclerView);

        mPlayerContainer = findViewById(R.id.layout_player_container);
        mStreamViewerContainer = findViewById(R.id.layout_player);
        mNoRecordPrompt = findViewById(R.id.ll_vThree_remote_sd_card_no_record_prompt);
        mVideoLoadingLayout = findViewById(R.id.activity_vThree_remote_player_loading_layout);
        mTxTimeTitle = findViewById(R.id.tx_playBack_title);
        mCalendarLayout = findViewById(R.id.rl_calendar_layout);
        mPlayPauseView = findViewById(R.id.vThree_remote_sd_PlayPauseView);

        mTotalTime = findViewById(R.id.player_total_time);
        mCurTime = findViewById(R.id.player_current_time);
        mRecordSeekBar = findViewById(R.id.player_seekBar);
        mImageFullScreen = findViewById(R.id.full_screen_iv);
        mBottomControlayout = findViewById(R.id.ll_bottom_control_layout);

        // Device UID passed by the caller. It is used for the connection, the cache file names and
        // the database rows.
        mUid = getIntent().getStringExtra("UID");

        mPlayBackRefresh = findViewById(R.id.activity_vThree_remote_player_fail_refresh);
        mImageBack = findViewById(R.id.activity_vThree_remote_back_iv);
        mPlayBackControlLayout = findViewById(R.id.vThree_remote_sd_player_bottom_layout);
        mIvClickShare = findViewById(R.id.iv_click_share);
        mImagePlayNormalPause = findViewById(R.id.iv_play_normal_pause);
        animationAlpha = AnimationUtils.loadAnimation(this, R.anim.play_scale_alpha);
        mSmartRefreshLayout = findViewById(R.id.activity_vthree_remote_sd_card_refreshLayout);

        // The first layout follows the current orientation, and dispMode records it for
        // modifyScreenSize and the fullscreen button.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showLandUi();
            dispMode = 0;
        } else {
            showPortraitUi();
            dispMode = 1;
        }

        // A confirmed single tap toggles the control bar and the share icon: if they are shown,
        // the hide runnable runs at once; if hidden, they slide in.
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.d("LinkBell", "onSingleTapConfirmed");
                if (mPlayBackControlLayout != null) {
                    if (mPlayBackControlLayout.getVisibility() == View.VISIBLE) {
                        // Removing before posting leaves at most one pending hide.
                        mHandler.removeCallbacks(hiddenPlayerControlThread);
                        mHandler.post(hiddenPlayerControlThread);
                    } else {
                        mHandler.removeCallbacks(hiddenPlayerControlThread);
                        mPlayBackControlLayout.setVisibility(View.VISIBLE);
                        Utility.translateAnimation(mPlayBackControlLayout, 0.0f, 0.0f,
                                1.0f, 0.0f, 200L);
                    }
                }
                if (mIvClickShare != null) {
                    if (mIvClickShare.getVisibility() == View.VISIBLE) {
                        mHandler.removeCallbacks(hiddenImageShareThread);
                        mHandler.post(hiddenImageShareThread);
                    } else {
                        mHandler.removeCallbacks(hiddenImageShareThread);
                        mIvClickShare.setVisibility(View.VISIBLE);
                        Utility.translateAnimation(mIvClickShare, 1.0f, 0.0f,
                                0.0f, 0.0f, 200L);
                    }
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.d("LinkBell", "onDoubleTap");
                return super.onDoubleTap(e);
            }
        });

        // RGB_565 matches the decoded output written into mRGBByteBuffer.
        mStreamViewer = new StreamView(this, Bitmap.Config.RGB_565);
        mStreamViewerContainer.addView(mStreamViewer);

        // The decoder and two direct buffers of MAX_VIDEO_FRAME_SIZE: one for decoding and one for
        // share writes.
        mH264Decoder = new H264Decoder(1);
        mH264ByteBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);
        mH264ShareBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);
        // Every touch is passed to the gesture detector and then consumed.
        mStreamViewer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mGestureDetector != null) {
                    mGestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });

        // 16 kHz mono 16-bit PCM, with twice the minimum buffer size. The same 16000 rate is given
        // to AACDecoder.init and to createMp4File.
        int audioTrackBufSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, audioTrackBufSize * 2, AudioTrack.MODE_STREAM);


        // Registers the playback data callback on the EasyCamApi singleton; onDestroy unregisters
        // it by passing null.
        pbAudioAndVideoCallBack = new PBAudioAndVideoCallBack();
        EasyCamApi.getInstance().setmOnPBVideoAndAudioRecvDataCallBack(pbAudioAndVideoCallBack);


        mDBHelper = new DevListDatabaseHelper(this);
        mRecordListParam = new ECRecordListParam();

        mRecordBitmapParam = new ECRecordBitmapParam();

        // The adapter gets the same list object, so changes to mVideoList show once a notify
        // method is called.
        recyclerViewAdapter = new RecyclerViewVthreeRemoteSdAdapter(this, mVideoList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.notifyDataSetChanged();

        initListener();

        mLoadingDialog = new LoadingDialog.Builder(this).

                setCancelable(false).

                create();
        // File cache holding thumbnail bitmaps by key.
        mThumbnailCache = new FileCache(this);
        // Device setup: the thumbnail key prefix, the peer connector and the playback database.
        if (!isStationDev) {
            thumbnailUrl = "Device_PlayBack_Thumbnail_" + mUid;

            mECPeerConnector = new EasyCamPeerConnector();
            devPlayBackDatabaseHelper = new DevPlayBackDatabaseHelper(this);
        }
        // Title in the form %d-%d-%d, with the month plus one and no zero padding.
        mTxTimeTitle.setText(String.format(Locale.getDefault(), "%d-%d-%d", mSelectedCalendar.get(Calendar.YEAR), (mSelectedCalendar.get(Calendar.MONTH) + 1), mSelectedCalendar.get(Calendar.DAY_OF_MONTH)));


        // The recorder is initialized off the main thread and is only used later, when sharing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mMP4Recorder.initialize();
            }
        }).start();

        // Only prepares the cache directories; playback begins after the connection result.
        getPathAndPlay();
    }

    /**
     * Builds the video and audio cache directories under the app's external files directory and
     * creates each with mkdir when it is missing. A failure is only logged.
     */
    private void getPathAndPlay() {
        videoPath = getExternalFilesDir(null).getAbsolutePath() + "/playback_video/";
        audioPath = getExternalFilesDir(null).getAbsolutePath() + "/playback_audio/";
        File videofile = new File(videoPath);
        if (!videofile.exists()) {
            try {
                if (videofile.mkdir()) {
                    Log.e("mrivers", "create video path success");
                }
            } catch (Exception e) {
                Log.e("mrivers", "create video path file");
            }
        }
        File audiofile = new File(audioPath);
        if (!audiofile.exists()) {
            try {
                if (audiofile.mkdir()) {
                    Log.e("mrivers", "create audio path success");
                }
            } catch (Exception e) {
                Log.e("mrivers", "create audio path fail");
            }
        }

    }


    /**
     * dispMode is updated before the layout helpers run, and later modifyScreenSize calls read it.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dispMode = 0;
            showLandUi();
        } else {
            dispMode = 1;
            showPortraitUi();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Landscape: full screen, the list hidden, and the player as tall as the screen, with width =
     * height * mLayoutVideoWidth / mLayoutVideoHight. For a 1080-pixel height at 16:9, that is
     * 1080 * 16 / 9 = 1920.
     */
    private void showLandUi() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        WindowManager wm = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.heightPixels;
        LinearLayout.LayoutParams mPlayerContainerLayoutParams = new LinearLayout.LayoutParams(mPlayerContainer.getLayoutParams());
        mPlayerContainerLayoutParams.width = width * mLayoutVideoWidth /mLayoutVideoHight;
        mPlayerContainerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mPlayerContainerLayoutParams.gravity = Gravity.CENTER;
        mPlayerContainer.setLayoutParams(mPlayerContainerLayoutParams);
        mBottomControlayout.setVisibility(View.GONE);
        mImageFullScreen.setImageResource(R.drawable.vthree_remote_sd_shrink);
    }

    /**
     * Portrait: normal window, list shown, and the player as wide as the screen, with height =
     * screen width * mLayoutVideoHight / mLayoutVideoWidth, for example 1080 * 9 / 16 = 607.
     */
    private void showPortraitUi() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        WindowManager wm = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        LinearLayout.LayoutParams rl_player_layoutparams = new LinearLayout.LayoutParams(mPlayerContainer.getLayoutParams()); // 取控件当前的布局参数
        rl_player_layoutparams.width = width;
        rl_player_layoutparams.height = width * mLayoutVideoHight / mLayoutVideoWidth;
        rl_player_layoutparams.gravity = Gravity.CENTER;
        mPlayerContainer.setLayoutParams(rl_player_layoutparams); // 使设置好的布局参数应用到控件
        mBottomControlayout.setVisibility(View.VISIBLE);
        mImageFullScreen.setImageResource(R.drawable.vthree_remote_sd_enlarge);
    }


    /**
     * Back in landscape rotates to portrait instead of leaving; in portrait, it finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!isFinishing()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts the four worker threads when none exist, reads the device password, and opens the
     * connection if no handle is held.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // All four are null on the first resume and after stopAndReleaseVideo, which onStop runs
        // unless isKeepConnect is set.
        if (mVideoQueueProcess == null && mAudioQueueProcess == null
                && mVideoCacheProcess == null && mAudioCacheProcess == null) {
            mVideoQueueProcess = new VideoQueueProcess("REMOTE_VIDEO");
            mVideoQueueProcess.start();
            mAudioQueueProcess = new AudioQueueProcess("REMOTE_AUDIO");
            mAudioQueueProcess.start();
            mVideoCacheProcess = new VideoCacheFileProcess("CACHE_VIDEO");
            mVideoCacheProcess.start();
            mAudioCacheProcess = new audioCacheFileProcess("CACHE_AUDIO");
            mAudioCacheProcess.start();
        }

        String password = null;
        if (mUid != null) {
            Cursor devCursor = null;
            try {
                devCursor = mDBHelper.query(mUid);
                // An empty cursor or a missing column throws and is caught, so the password stays
                // null.
                devCursor.moveToFirst();
                // column 5 holds the device password
                password = devCursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (devCursor != null) {
                devCursor.close();
            }
        }
        mPassword = password;

        // Returning from the share chooser clears the keep flag, so the next onStop tears playback
        // down again.
        isKeepConnect = false;

        mInterruptPlay = false;
        if (!isStationDev) {
            // A new attempt starts only when none is running and no handle is held. start returns
            // the handle at once, and the result arrives later in onConnectResult.
            if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, password);
            }
            Log.d("LinkBell", "Start connect to:" + mUid + ",handle:" + mHandle);
        }


    }

    private void initListener() {
        // Pulling up asks for the next page of the same day. The reply replaces mRecordListParam,
        // and toGetRecordList adds its records.
        mSmartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                //判断是否还有数据，-1表示没有更多数据
                if (mRecordListParam.getTotalNum() != -1) {
                    mLoadingDialog.toShow();
                    mRecordListParam.setYear(mSelectedCalendar.get(Calendar.YEAR));
                    mRecordListParam.setMonth(mSelectedCalendar.get(Calendar.MONTH) + 1);
                    mRecordListParam.setDay(mSelectedCalendar.get(Calendar.DAY_OF_MONTH));
                    mRecordListParam.setPage(mRecordListParam.getPage() + 1);
                    if (!isStationDev) {
                        EasyCamGetRecordListCommand command = new
                                EasyCamGetRecordListCommand(mHandle, mRecordListParam);
                        ECCommander.getInstance().send(command);
                    }
                } else {
                    // No further pages: the load indicator stops and a toast says so.
                    mSmartRefreshLayout.finishLoadMore();
                    ActivtyUtil.openToast(VthreeRemoteSdCardActivity.this,getString(R.string.pb_list_pull_up_refresh_no_more_data));
                }

            }
        });

        // Opens the calendar dialog, which is built on first use.
        mCalendarLayout.setOnClickListener((v) -> {
            if (!isFinishing()) {
                showBottomCalendar();
            }
        });

        // The overlay play/pause icon is hidden once its animation ends.
        animationAlpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e("mrivers", "onAnimationEnd");
                mImagePlayNormalPause.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


        // Consuming every touch keeps the user from dragging the seekbar; it only moves through
        // MSG_ID_UPDATE_SEEKBAR.
        mRecordSeekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
	            return true;

            }
        });

        // When scrolling stops, thumbnails are requested for the rows now visible.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstPos = linearLayoutManager.findFirstVisibleItemPosition();
                    int lastPos = linearLayoutManager.findLastVisibleItemPosition();
                    getRecyclerviewVisibleItem(firstPos, lastPos);
                }
            }

        });

        // Click on a record. It is ignored when the record is already playing or a previous switch
        // is still waiting. Otherwise the record is marked, the queue threads and cache readers
        // are held, and the record is started.
        recyclerViewAdapter.setmOnItemClickListener((position, clickedTimes) -> {
            if (clickedTimes == 1) {
                if (mVideoList.get(position).isPlaying() || isStopingPlayBack) {
                    return;
                }
                // Blocks further clicks until the start command answers or playback starts from
                // cache.
                isStopingPlayBack = true;
                mPlayPauseState = PLAY_PAUSE_STATE_PAUSE;
                mVideoList.get(position).setPlaying(true);
                int listSize = mVideoList.size();
                for (int i = 0; i < listSize; i++) {
                    if (i != position) {
                        mVideoList.get(i).setPlaying(false);
                    }
                }
                recyclerViewAdapter.notifyDataSetChanged();
                mVideoLoadingLayout.setVisibility(View.VISIBLE);
                // Holding the queue threads and cancelling cache reads keeps the old recording's
                // frames from playing during the switch.
                mVideoQueueProcess.isWaitThread = true;
                mAudioQueueProcess.isWaitThread = true;
                isStopingReadAudioCache = true;
                isStopingReadVideoCache = true;
                //判断当前是否正在播放来进行相应处理
                if (isPlayingBack && !isExistsVideo) {
                    isPlayingBack = false;
                    //停止上一个视频的播放
                    EasyCamStopPlayRecordCommand command = new EasyCamStopPlayRecordCommand(mHandle, new ECStopPlayRecordParam());
                    // If the stop command was sent (session >= 0), the switch waits for its reply
                    // through the listener; otherwise it switches at once. The position check
                    // covers a list that changed in the meantime.
                    int sessionNo = ECCommander.getInstance().send(command);
                    if (sessionNo >= 0) {
                        setmStopVideoListener(() -> {
                            Log.e("tanyi", "等待停止回放");
                            if (position < mVideoList.size()) {
                                switchVideo(mVideoList.get(position).mVideoName, false);
                            }
                        });
                    } else {
                        switchVideo(mVideoList.get(position).mVideoName, false);
                    }
                } else {
                    switchVideo(mVideoList.get(position).mVideoName, false);
                }

            }
        });

        // Keeps mPlayPauseState and the view in step: a play or pause call that does not match the
        // current state is turned back by calling the opposite view method. The overlay icon
        // flashes in either case.
        mPlayPauseView.setPlayPauseListener(new PlayPauseView.PlayPauseListener() {
            @Override
            public void play() {
                Log.e("mrivers", "当前状态  play()" + mPlayPauseState);
                if (mPlayPauseState == PLAY_PAUSE_STATE_PAUSE) {
                    mImagePlayNormalPause.setImageResource(R.drawable.jz_pause_normal);
                    mPlayPauseState = PLAY_PAUSE_STATE_PLAY;
                } else {
                    mImagePlayNormalPause.setImageResource(R.drawable.jz_play_normal);
                    mPlayPauseView.pause();
                }
                mImagePlayNormalPause.setVisibility(View.VISIBLE);
                mImagePlayNormalPause.startAnimation(animationAlpha);
            }

            @Override
            public void pause() {
                Log.e("mrivers", "当前状态  pause()" + mPlayPauseState);
                if (mPlayPauseState == PLAY_PAUSE_STATE_PLAY) {
                    mImagePlayNormalPause.setImageResource(R.drawable.jz_play_normal);
                    mPlayPauseState = PLAY_PAUSE_STATE_PAUSE;
                } else {
                    mImagePlayNormalPause.setImageResource(R.drawable.jz_pause_normal);
                    mPlayPauseView.play();
                }
                mImagePlayNormalPause.setVisibility(View.VISIBLE);
                mImagePlayNormalPause.startAnimation(animationAlpha);
            }
        });

        // Rotation is only allowed while connected (mHandle >= 0).
        mImageFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHandle >= 0) {
                    if (dispMode == 1) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                }
            }
        });

        mPlayBackRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the current recording by calling toPlayBack directly, without clearing
                // the queues as switchVideo does.
                if (!TextUtils.isEmpty(playingVideoName)) {
                    toPlayBack(playingVideoName, false);
                }
            }
        });

        // In landscape, the back image rotates to portrait; in portrait, it finishes.
        mImageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dispMode == 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    finish();
                }
            }
        });
        //点击分享功能
        mIvClickShare.setOnClickListener(new View.OnClickListener() {
            // Shares the current recording as an MP4. A cached file is sent at once; otherwise the
            // recording is first downloaded through the share path of toPlayBack.
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(playingVideoName)){
                    return;
                }
                //去除括号里的信息
                String shareFileName = "";
                // Removes the parenthesized part: rec(1a).avi becomes rec.avi, which names the
                // shared file uid_rec.mp4.
                int start = playingVideoName.indexOf("(");
                int end = playingVideoName.lastIndexOf(")");
                if(start != -1&& end != -1) {
                    shareFileName = shareFileName + playingVideoName.substring(0, start);
                    shareFileName = shareFileName + playingVideoName.substring(end+1);
                }else {
            	    shareFileName= playingVideoName;
                }
                String shareCacheRecordFileName = "";
                if(!isStationDev){
                    shareCacheRecordFileName = mUid + "_" + shareFileName.replace(".avi", ".mp4");
                }
                // A finished MP4 from an earlier share is reused.
                if (isShareRecordFileCached(shareCacheRecordFileName)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("video/mp4");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        File videoFile = new File(Paths.getCacheDirectory(getBaseContext(),
                                2) + shareCacheRecordFileName);
                        // The file is offered through FileProvider, with the package name plus
                        // .provider as authority, and read permission is granted to the receiver.
                        Uri uri = FileProvider.getUriForFile(
                        		VthreeRemoteSdCardActivity.this,
                                VthreeRemoteSdCardActivity.this.getPackageName() +
                                        ".provider",
                                videoFile);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(intent, getString(R.string
                                .remote_sd_card_share_record)));
                    } catch (Exception e) {
                        Log.e("mrivers", "share file Exception");
                    }
                } else {
                    // Not cached: the loading dialog stays until onDownloadRecordComplete, and the
                    // current stream is stopped before the share download starts.
                    mLoadingDialog.toShow();

                    mDownloadingFileName = Paths.getCacheDirectory(getBaseContext(), 2) + shareCacheRecordFileName;

                    mVideoQueueProcess.isWaitThread = true;
                    mAudioQueueProcess.isWaitThread = true;
                    isStopingReadAudioCache = true;
                    isStopingReadVideoCache = true;
                    if (isPlayingBack && !isExistsVideo) {
                        isPlayingBack = false;
                        // Clearing the listener keeps this stop reply from triggering a normal
                        // switch.
                        setmStopVideoListener(null);
                        //停止当前点播
                        EasyCamStopPlayRecordCommand stopPlayCmd = new EasyCamStopPlayRecordCommand(mHandle, new ECStopPlayRecordParam());
                        ECCommander.getInstance().send(stopPlayCmd);

                    }
                    // Replays the same recording with isShare true, which routes its frames into
                    // the MP4 recorder.
                    switchVideo(playingVideoName, true);
                }
            }
        });
    }

    /**
     * Returns whether the shared MP4 already exists in cache directory type 2, creating the
     * directory if needed. It also returns false when the directory cannot be created.
     */
    private boolean isShareRecordFileCached(String fileName) {
        String dirPath = Paths.getCacheDirectory(this, 2);

        File dir = new File(dirPath);
        if (!dir.exists()) {
            Log.d("LinkBell", "Cache dir not exist, now create");
            if (!dir.mkdirs()) {
                Log.e("LinkBell", "Create cache dir:" + dirPath + " failed");
                return false;
            }
        }
        File file = new File(dirPath + '/' + fileName);
        return file.exists();
    }


    /**
     * Clears the picture, empties both frame queues and stops the audio track before toPlayBack
     * starts the new recording. Audio resumes from startPlaySuccess or readAudioFiles.
     */
    final void switchVideo(String videoFile, boolean isShareVideo) {
        mStreamViewer.clearDraw();
        if (mStreamViewer.getVisibility() == View.GONE) {
            mStreamViewer.setVisibility(View.VISIBLE);
        }

        mVideoFrameQueue.clear();
        mAudioFrameQueue.clear();
        synchronized (mAudioTrackSyncObj) {
            if (mAudioTrack != null) {
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    mAudioTrack.stop();
                }
            }
        }

        toPlayBack(videoFile, isShareVideo);
    }


    /**
     * Playback data callback registered in onCreate, running on an SDK thread. Frames for mHandle
     * and mPlaybackSessionNo go to the MP4 recorder when sharing, or to the frame queues and the
     * cache files when watching.
     */
    private class PBAudioAndVideoCallBack implements EasyCamApi.onPBVideoAndAudioRecvDataCallBack {


        /**
         * toPlayBack sets this back to true for each share, so the MP4 starts on a frame with
         * stream id 1.
         */
        private boolean mNeedWaitIDR = true;

        /**
         * 4096-byte PCM staging buffer for AAC encoding, with encPcmBufLen bytes in use.
         */
        private byte[] encPcmBuf = new byte[4096];

        private byte[] mAACBuf = new byte[4096];
        private int encPcmBufLen = 0;
        private int aacTimeStamp = 0;
        private ByteBuffer mAACByteBuffer = ByteBuffer.allocateDirect(4096);


        /**
         * Initializes the shared AAC encoder for 16 kHz mono and stores its frame length in
         * aacEncFrameLen.
         */
        public PBAudioAndVideoCallBack() {
            aacEncFrameLen = AACDecoder.getInstance().init(16000, 1);
        }

        public void setmNeedWaitIDR(boolean mNeedWaitIDR) {
            this.mNeedWaitIDR = mNeedWaitIDR;
        }


        @Override
        public void receviePbVideoAndAudioData(int handle, byte[] data, int length, int offset, long timestamp, int checksum, int session, int streamid, int width, int height, int codecid, int motioninfo, IVPRect[] ivpRectList, String fileId) {
            // offset 0 marks video; any other value is handled as audio below.
            if (offset == 0) {
                //视频数据
                if (handle == mHandle && session == mPlaybackSessionNo) {

                    // Sharing: frames before the first streamid 1 are skipped, and after that
                    // every frame goes to the MP4 recorder.
                    if (mIsRecording) {
                        if (mNeedWaitIDR) {
                            if (streamid != 1) {
                                Log.d("LinkBell", "receiveVideoStream Wait IDR frame");
                                return;
                            } else {
                                mNeedWaitIDR = false;
                            }
                        }
                        writeShareVideoData(data, length, timestamp);
                    } else {
                        //正常观看，同时写入本地缓存
                        while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                            // Backpressure: this SDK thread sleeps in 100 ms steps while the queue
                            // holds 255 frames.
                            try {
                                Log.d("LinkBell", "mVideoFrameQueue sleep");
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // The cache write in finally runs even when the queue rejects the frame,
                        // so the cache file receives every frame.
                        try {
                            mVideoFrameQueue.add(data, length, offset, timestamp, streamid, width, height, 0, session, codecid, motioninfo, ivpRectList);
                        } catch (IllegalStateException e) {
                            Log.d("LinkBell", "Queue is full");
                        } finally {
                            //写入视频缓存文件
                            VideoAndAudioCacheUtils.saveVideo(mPlayCacheVideo, data, length, timestamp, streamid, width, height, System.currentTimeMillis(), codecid, motioninfo, ivpRectList);
                        }
                    }
                } else {
                    Log.d("LinkBell", "handle " + handle + "---session " + session);
                }

            } else if (handle == mHandle && session == mPlaybackSessionNo) {
                //音频数据
                if (mIsRecording) {
                    Log.e("mrivers", "receiveAudioStream down");
                    synchronized (mMP4RecorderSyncObj) {
                        if (mMP4Recorder != null && mAACBuf != null) {
                            // PCM is appended only if the total stays under 4096 bytes; a chunk
                            // that would overflow is dropped. Full frames are then encoded and the
                            // rest is moved to the front. If aacEncFrameLen were 2048, 1000 stored
                            // bytes plus 1400 new ones give 2400, one frame is encoded, and 352
                            // bytes remain.
                            int audioBufLen = encPcmBufLen + length;
                            if (audioBufLen < encPcmBuf.length) {
                                System.arraycopy(data, 0, encPcmBuf, encPcmBufLen, length);
                                encPcmBufLen += length;
                            }
                            while (encPcmBufLen >= aacEncFrameLen) {
                                Log.e("mrivers", "开始分享在线视频");
                                int aacLen = AACDecoder.getInstance().encode(encPcmBuf, aacEncFrameLen, mAACBuf);
                                if (aacLen > 0) {
                                    mAACByteBuffer.rewind();
                                    mAACByteBuffer.put(mAACBuf, 0, aacLen);
                                    mMP4Recorder.writeAudioData(mAACByteBuffer, aacLen, aacEncFrameLen);
                                }
                                encPcmBufLen -= aacEncFrameLen;
                                System.arraycopy(encPcmBuf, aacEncFrameLen, encPcmBuf, 0, encPcmBufLen);
                            }
                        }
                    }
                } else {
                    //正常观看，同时写入本地缓存
                    while (mAudioFrameQueue.size() >= PB_AUDIO_FRAME_BUF_SIZE) {
                        // The same 100 ms backpressure as for video.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Feed data into async audio write queue
                    try {
                        // Queued for the audio thread; the cache write in finally runs either way.
                        mAudioFrameQueue.add(data, length, offset, timestamp, session);
                    } catch (IllegalStateException e) {
                        Log.d("LinkBell", "AudioFrame is full");
                    } finally {
                        VideoAndAudioCacheUtils.saveAudio(mPlayCacheAudio, data, length);
                    }
                }
            }
        }

        /**
         * End of the device stream for the current session.
         */
        @Override
        public void playRecordEnd(int handle, int session) {
            if (handle == mHandle && session == mPlaybackSessionNo) {
                // Sharing: the MP4 is finished on the main thread.
                if (mIsRecording) {

                    mHandler.sendEmptyMessage(MSG_ID_DOWNVIDEOSUCCESS);

                } else {
                    //结束帧
                    while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                        // Waits for room, so the end marker is not lost to a full queue.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A zero-length frame is the end marker, which onTake turns into the replay
                    // state.
                    try {
                        mVideoFrameQueue.add(new byte[1], 0, 0, 0, 0, 0, 0, 0, session, 0, 0, null);
                    } catch (IllegalStateException e) {
                        Log.d("LinkBell", "Queue is full");
                    } finally {
                        // End entries go into both cache files, and the database row gets videoUrl
                        // and audioUrl set to true, so the next toPlayBack of this name replays
                        // from cache.
                        VideoAndAudioCacheUtils.saveVideo(mPlayCacheVideo, new byte[1], 0, 0, 0, 0, 0, System.currentTimeMillis(), 0, 0, null);
                        VideoAndAudioCacheUtils.saveAudio(mPlayCacheAudio, new byte[1], 1);
                        if (!isStationDev) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("videoUrl", "true");
                            contentValues.put("audioUrl", "true");
                            devPlayBackDatabaseHelper.updateMessage(contentValues, mUid, playingVideoName);
                        }
                    }

                }
            }
        }
    }


    /**
     * Second callback type, for the EasyCamPlaybackStreamCallback interface. It routes frames the
     * same way as PBAudioAndVideoCallBack but uses separate video and audio methods, and passes
     * the frame type and tcp channel through.
     */
    private class PBAVReceivedCallback implements EasyCamApi.EasyCamPlaybackStreamCallback {

        private boolean mNeedWaitIDR = true;

        private byte[] encPcmBuf = new byte[4096];
        private byte[] mAACBuf = new byte[4096];
        private int encPcmBufLen = 0;
        private int aacTimeStamp = 0;
        private ByteBuffer mAACByteBuffer = ByteBuffer.allocateDirect(4096);

        PBAVReceivedCallback() {
            aacEncFrameLen = AACDecoder.getInstance().init(16000, 1);
        }

        public void setmNeedWaitIDR(boolean mNeedWaitIDR) {
            this.mNeedWaitIDR = mNeedWaitIDR;
        }

        @Override
        public void receiveVideoStream(int localPort, byte[] data, int length, int tcpChannel, long timeStamp, int frameType, int streamWidth, int streamHeight, int sessionNo, int codecID, int motionInfo, IVPRect[] ivpRectList) {

            // Only frames for the current handle and session are used.
            if (localPort == mHandle && sessionNo == mPlaybackSessionNo) {
                if (mIsRecording) {
                    if (mNeedWaitIDR) {
                        if (frameType != 1) {
                            Log.d("LinkBell", "receiveVideoStream Wait IDR frame");
                            return;
                        } else {
                            mNeedWaitIDR = false;
                        }
                    }
                    writeShareVideoData(data, length, timeStamp);
                } else {
                    //正常观看，同时写入本地缓存
                    while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                        try {
                            Log.d("LinkBell", "mVideoFrameQueue sleep");
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // Queue add and cache write as in the other callback; the cache write runs
                        // even if add throws.
                        mVideoFrameQueue.add(data, length, tcpChannel, timeStamp, frameType, streamWidth, streamHeight, 0, sessionNo, codecID, motionInfo, ivpRectList);
                    } catch (IllegalStateException e) {
                        Log.d("LinkBell", "Queue is full");
                    } finally {
                        //写入视频缓存文件
                        VideoAndAudioCacheUtils.saveVideo(mPlayCacheVideo, data, length, timeStamp, frameType, streamWidth, streamHeight, System.currentTimeMillis(), codecID, motionInfo, ivpRectList);
                    }
                }
            } else {
                Log.d("LinkBell", "handle " + localPort + "---session " + sessionNo);
            }
        }

        @Override
        public void receiveAudioStream(int localPort, byte[] data, int length, int tcpChannel, long timeStamp, int sessionNo) {
            // Audio for the current session: encoded into the MP4 when sharing, otherwise sent to
            // the audio queue and the cache file.
            if (localPort == mHandle && sessionNo == mPlaybackSessionNo) {
                if (mIsRecording) {
                    Log.e("mrivers", "receiveAudioStream down");
                    synchronized (mMP4RecorderSyncObj) {
                        if (mMP4Recorder != null && mAACBuf != null) {
                            int audioBufLen = encPcmBufLen + length;
                            if (audioBufLen < encPcmBuf.length) {
                                System.arraycopy(data, 0, encPcmBuf, encPcmBufLen, length);
                                encPcmBufLen += length;
                            }
                            while (encPcmBufLen >= aacEncFrameLen) {
                                Log.e("mrivers", "开始分享在线视频");
                                int aacLen = AACDecoder.getInstance().encode(encPcmBuf, aacEncFrameLen, mAACBuf);
                                if (aacLen > 0) {
                                    mAACByteBuffer.rewind();
                                    mAACByteBuffer.put(mAACBuf, 0, aacLen);
                                    mMP4Recorder.writeAudioData(mAACByteBuffer, aacLen, aacEncFrameLen);
                                }
                                encPcmBufLen -= aacEncFrameLen;
                                System.arraycopy(encPcmBuf, aacEncFrameLen, encPcmBuf, 0, encPcmBufLen);
                            }
                        }
                    }
                } else {

                    //正常观看，同时写入本地缓存
                    while (mAudioFrameQueue.size() >= PB_AUDIO_FRAME_BUF_SIZE) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Feed data into async audio write queue
                    try {
                        mAudioFrameQueue.add(data, length, tcpChannel, timeStamp, sessionNo);
                    } catch (IllegalStateException e) {
                        Log.d("LinkBell", "AudioFrame is full");
                    } finally {
                        VideoAndAudioCacheUtils.saveAudio(mPlayCacheAudio, data, length);
                    }
                }

            }
        }

        /**
         * The same end handling as PBAudioAndVideoCallBack.playRecordEnd.
         */
        @Override
        public void playRecordEnd(int nLocalPort, int nSessionNo) {
            Log.e("mrivers", "playRecordEnd" + nSessionNo);
            if (nLocalPort == mHandle && nSessionNo == mPlaybackSessionNo) {
                if (mIsRecording) {

                    mHandler.sendEmptyMessage(MSG_ID_DOWNVIDEOSUCCESS);

                } else {
                    //结束帧
                    while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        mVideoFrameQueue.add(new byte[1], 0, 0, 0, 0, 0, 0, 0, nSessionNo, 0, 0, null);
                    } catch (IllegalStateException e) {
                        Log.d("LinkBell", "Queue is full");
                    } finally {
                        VideoAndAudioCacheUtils.saveVideo(mPlayCacheVideo, new byte[1], 0, 0, 0, 0, 0, System.currentTimeMillis(), 0, 0, null);
                        VideoAndAudioCacheUtils.saveAudio(mPlayCacheAudio, new byte[1], 1);
                        if (!isStationDev) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("videoUrl", "true");
                            contentValues.put("audioUrl", "true");
                            devPlayBackDatabaseHelper.updateMessage(contentValues, mUid, playingVideoName);
                        }
                    }
                }
            }
        }
    }


    /**
     * Requests thumbnails for rows firstPos to lastPos that have none yet. Up to 20 file ids are
     * sent with type 1, and the replies arrive in GetThumbnailRecvData.
     */
    private void getRecyclerviewVisibleItem(int firstPos, int lastPos) {
        // The layout manager reports -1 when no row is visible.
        if (firstPos == -1 || lastPos == -1) {
            return;
        }
        mThunailsList.clear();
        // The range is used only when lastPos is inside the list, so a stale range after a list
        // change sends nothing.
        if (lastPos >= 0 && lastPos < mVideoList.size()) {
            for (int i = firstPos; i <= lastPos; i++) {
                if (!TextUtils.isEmpty(mVideoList.get(i).getmBitMapUrl())) {
                    Log.e("mrivers", "GetBitMapUrl is continue");
                    continue;
                }
                if (!TextUtils.isEmpty(mVideoList.get(i).getFileId())) {
                    mThunailsList.add(mVideoList.get(i).getFileId());
                    if (mThunailsList.size() >= 20) {
                        break;
                    }
                }
            }
        }

        // No request is sent when every visible row already has a thumbnail.
        if (mThunailsList.size() > 0) {
            EsMessageGetThumbnailsParam getThumbnailsParam = new EsMessageGetThumbnailsParam(); //新建参数
            getThumbnailsParam.setmTimeList(mThunailsList);   //传入时间列表
            getThumbnailsParam.setThumbnailType(1);
            if (!isStationDev) {
                EasyGetThumbnailsCommand command = new EasyGetThumbnailsCommand(mHandle, getThumbnailsParam);
                ECCommander.getInstance().send(command);
            }
        }
    }

    /**
     * Called when the connection is prepared: the loading dialog becomes cancelable, and
     * cancelling it closes the screen.
     */
    private void onPrepare() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        mLoadingDialog.toShow();
    }


    /**
     * Month bitmap reply. A positive value marks days on the calendar; -1 reports that no
     * recordings exist and closes the screen on OK; 0 only dismisses the loading dialog.
     */
    private void toGetVideoData(ECRecordBitmapParam param) {
        mRecordBitmap = param.getBitmap();
        mLoadingDialog.toDismiss();

        Log.e("MRV", "param.getBitmap()" + mRecordBitmap);
        if (param.getBitmap() > 0) {
            // The bitmap is kept in mRecordBitmap even when the calendar view does not exist yet.
            if (monthCalendarView == null) {
                return;
            }
            monthCalendarView.setMonthFlagBitmap(param.getBitmap());
            Log.e("mrivers", "当天 " + (monthCalendarView.getCurrentMonthView().getSelectDay() - 1));
        } else if (param.getBitmap() == -1) {
            showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_video_playback_fail_tf_not_exist), true);
        }
    }


    /**
     * List reply: result 0 fills the list, -1 reports that there are no recordings, and -8 offers
     * the SD card type dialog.
     */
    private void toGetRecordList(ECRecordListParam param) {
        mLoadingDialog.toDismiss();
        if (param.getResult() == 0) {
            // The reply's date becomes the date on screen.
            playingYear = param.getYear();
            playingMonth = param.getMonth();
            playingDay = param.getDay();
            synchronized (mVideoListLock) {
                List<String> theRecordList = param.getRecordList();
                Log.d("MRV", "recordList " + theRecordList.size());
                //创建数据
                if (param.getPage() == 1) {
                    // Page 1 replaces the list, requests thumbnails for the first rows, and plays
                    // the newest record.
                    mRecyclerView.scrollToPosition(0);
                    mVideoList.clear();
                    if (theRecordList.size() == 0) {
                        mNoRecordPrompt.setVisibility(View.VISIBLE);
                    } else {
                        mNoRecordPrompt.setVisibility(View.GONE);
                        addListData(theRecordList);
                    }
                    //获取缩略图
                    if (mVideoList.size() <= 6) {
                        // Up to the first six rows: 4 records request rows 0 to 3, while 10
                        // records request rows 0 to 5.
                        getRecyclerviewVisibleItem(0, mVideoList.size() - 1);
                    } else {
                        getRecyclerviewVisibleItem(0, 5);
                    }
                    //播放第一个
                    if (mVideoList.size() > 0) {
                        // Only the first item is marked playing.
                        int listSize = mVideoList.size();
                        for (int i = 0; i < listSize; i++) {
                            if (i == 0) {
                                mVideoList.get(i).setPlaying(true);
                            } else {
                                mVideoList.get(i).setPlaying(false);
                            }
                        }
                        // Plays the first record after sorting, which is the newest by name.
                        switchVideo(mVideoList.get(0).mVideoName, false);
                    }
                } else if (param.getPage() > 1) {
                    //上拉刷新
                    if (theRecordList.size() == 0) {
                        // A later page with no records only shows a toast.
                        ActivtyUtil.openToast(VthreeRemoteSdCardActivity.this, getString(R.string.pb_list_pull_up_refresh_no_more_data));
                    } else {
                        addListData(theRecordList);
                    }

                }
            }
            // Notified after the lock is released; this method runs on the main thread.
            recyclerViewAdapter.notifyDataSetChanged();
        } else if (param.getResult() == -1) {
            //回放文件不存在
            showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_video_playback_fail_tf_not_exist), true);
        } else if (param.getResult() == -8) {
            // Result -8 shows the no-record prompt and the SD card type dialog.
            mNoRecordPrompt.setVisibility(View.VISIBLE);
            showSdCardTypeErrorDialog();
        }
    }

    /**
     * Turns record names into list items, each with a file id, a cached thumbnail path and a
     * database row, then sorts the list.
     */
    private void addListData(List<String> recordList) {

        for (int i = 0; i < recordList.size(); i++) {
            String videoName = recordList.get(i);
            if (TextUtils.isEmpty(videoName)) {
                continue;
            }
            RemoteVideoListItemInfo listItemInfo = new RemoteVideoListItemInfo(videoName);

            // The name before the parenthesis holds date and time separated by underscores; the
            // part inside the parentheses is a hex offset.
            String[] splits = videoName.split("\\(");
            try {
                String[] dateAndtime = splits[0].split("_");
                long time = -1;
                // Three parts use the last two, and two parts use both; either way, the date_time
                // text goes to DateUtils.dateToStamp.
                if (dateAndtime.length == 3) {
                    time = DateUtils.dateToStamp(dateAndtime[1] + "_" + dateAndtime[2]);

                } else if (dateAndtime.length == 2) {
                    Log.e("mrivers", "DATE is old ");
                    time = DateUtils.dateToStamp(dateAndtime[0] + "_" + dateAndtime[1]);
                }
                // file id: time stamp in the high 32 bits, hex offset from the name in the low bits
                long milliseconds = time << 32;
                // File id = time in the high 32 bits OR the hex offset. Time 5 and offset 1a give
                // (5 << 32) | 26 = 21474836506.
                long offset = Long.parseLong(splits[1].split("\\)")[0], 16);
                long value = milliseconds | offset;
                String thunail = String.valueOf(value);
                Log.e("mrivers", "thunail " + thunail);
                listItemInfo.setFileId(String.valueOf(value));

                // Looks up a cached thumbnail path; an item that has a path is skipped by the
                // device request.
                String messagePathUrl = mThumbnailCache.getMessagePathThumbnail(thumbnailUrl + String.valueOf(value));

                if (!TextUtils.isEmpty(messagePathUrl)) {
                    listItemInfo.setmBitMapUrl(messagePathUrl);
                }
                if(!isStationDev){
                    // One database row per uid and name, inserted the first time the name is seen.
                    if (!devPlayBackDatabaseHelper.isExistMessage(mUid, videoName)) {
                        ContentValues values = new ContentValues();
                        values.put("uid", mUid);
                        values.put("videoName", videoName);
                        values.put("photoUrl", messagePathUrl);
                        devPlayBackDatabaseHelper.insert(values);
                    } else {
                        Log.d("mrivers", "play back is exist");
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }


            // The item is added even when the date does not parse, in which case no file id is set
            // for it here.
            mVideoList.add(listItemInfo);
        }
        if (mVideoList.size() == 0) {
            mNoRecordPrompt.setVisibility(View.VISIBLE);
        }
        // The whole list is sorted after each page, so records from later pages are placed by name
        // rather than appended at the end.
        Collections.sort(mVideoList, new RecordTimeComparator());
    }

    //点播处理
    private void toPlayBack(String videoName, boolean isShare) {
        // Resets timing, progress and state for the new recording before anything else runs.
        mVideoFrameQueue.initValue();
        mRecordSeekBar.setProgress(0);
        mCurTime.setText("00:00");
        // PLAY lets onTake pass frames as soon as isPlayingBack becomes true below.
        mPlayPauseState = PLAY_PAUSE_STATE_PLAY;
        //保存当前点播的视频文件名字
        playingVideoName = videoName;
        mVideoLoadingLayout.setVisibility(View.VISIBLE);
        if (mPlayBackControlLayout.getVisibility() == View.GONE) {
            mPlayBackControlLayout.setVisibility(View.VISIBLE);
            Utility.translateAnimation(mPlayBackControlLayout, 0.0f, 0.0f,
                    1.0f, 0.0f, 200L);
        }
        if (mIvClickShare.getVisibility() == View.GONE) {
            mIvClickShare.setVisibility(View.VISIBLE);
            Utility.translateAnimation(mIvClickShare, 1.0f, 0.0f,
                    0.0f, 0.0f, 200L);
        }
        // Share: resets both completion flags and the frame-type wait, and sets mIsRecording so
        // frames go to the MP4 recorder.
        if (isShare) {
            mIsVideoDownloadComplete = false;
            mIsAudioDownloadComplete = false;
            mPlayBackRefresh.setVisibility(View.VISIBLE);
            pbAudioAndVideoCallBack.setmNeedWaitIDR(true);
            mIsRecording = true;
        } else {
            mPlayBackRefresh.setVisibility(View.GONE);
            //判断是否需要继续读取缓存视频的数据
            if (mVideoQueueProcess != null) {
                // Watching: lets the queue threads take frames again.
                if (mVideoQueueProcess.isWaitThread) {
                    mVideoQueueProcess.isWaitThread = false;
                }
            }
            if (mAudioQueueProcess != null) {
                if (mAudioQueueProcess.isWaitThread) {
                    mAudioQueueProcess.isWaitThread = false;
                }
            }
        }
        //去掉".avi"后的视频名字作为缓存视频的名字
        String videoName2 = "";
        // Cache names drop .avi: rec(1a).avi with uid U gives videoPath + U-rec(1a).
        if (videoName.contains(".avi")) {
            videoName2 = videoName.replace(".avi", "");
        } else {
            videoName2 = videoName;
        }
        mPlayCacheVideo = videoPath + mUid + "-" + videoName2;
        mPlayCacheAudio = audioPath + mUid + "-" + videoName2;

        String videoCacheUrl = "";
        String audioCacheUrl = "";
        int videoLength = -1;
        int videoWidth = -1;
        int videoHeight = -1;
        if(!isStationDev){
            //查询数据库是否存在当前需要播放的视频数据
            Cursor cursor = devPlayBackDatabaseHelper.query(mUid, videoName);
            // A database row supplies the cache flags and the stored length and size, read by
            // column position. Empty fields leave those values at -1.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                videoCacheUrl = cursor.getString(5);
                audioCacheUrl = cursor.getString(6);
                if (!TextUtils.isEmpty(cursor.getString(7))) {
                    videoLength = Integer.parseInt(cursor.getString(7));
                }
                if (!TextUtils.isEmpty(cursor.getString(8))) {
                    videoWidth = Integer.parseInt(cursor.getString(8));
                }
                if (!TextUtils.isEmpty(cursor.getString(9))) {
                    videoHeight = Integer.parseInt(cursor.getString(9));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        //创建新的cache 文件
        isPlayingBack = true;
        mVideofile = new File(mPlayCacheVideo);
        mAudioFile = new File(mPlayCacheAudio);

        // Without both cache flags, the old cache files are deleted and the device stream starts.
        // With them, the existing video cache is replayed, and a missing file still falls back to
        // the device.
        if (TextUtils.isEmpty(videoCacheUrl) || TextUtils.isEmpty(audioCacheUrl)) {
            cleanCacheFile();
            toConnectDevicePlay(isShare);
        } else {
            // Replay from cache: sizes the player, opens the MP4 when sharing, and sets the flags
            // that start the cache reads.
            if (mVideofile.exists()) {
                if (videoWidth > 0 && videoHeight > 0) {
                    modifyScreenSize(videoWidth, videoHeight);
                    if (isShare) {
                        createMp4File(videoWidth, videoHeight);
                    }
                }
                isExistsVideo = true;
                Log.e("mrivers", "本地缓存文件存在");
                isStopingPlayBack = false;
                // Setting both flags to false starts one read pass in each cache thread.
                readViideoFileEnd = false;
                readAudioFileEnd = false;

                mPlayPauseView.setClickable(true);
                if (!mPlayPauseView.isPlaying()) {
                    mPlayPauseView.play();
                }
                mVideoLoadingLayout.setVisibility(View.GONE);
                // The stored length is in ms: 65000 gives 65 s, shown as 01:05; with -1, the label
                // shows 00:00.
                mTotalTime.setText(getRecordTime(videoLength / 1000));
                mRecordSeekBar.setMax(videoLength);

            } else {
                toConnectDevicePlay(isShare);
            }
        }
    }

    //清除缓存文件；
    private void cleanCacheFile() {
        // Removes partial cache files before a new stream writes them again.
        if (mVideofile.exists()) {
            if (mVideofile.delete())
                Log.e("mrivers", "clean video file success");
        }
        if (mAudioFile.exists()) {
            if (mAudioFile.delete())
                Log.e("mrivers", "clean audio file success");
        }
    }

    /**
     * Asks the device to stream playingVideoName, flagged as a share download when isShare is
     * true. The number returned by send is the session that incoming frames must carry.
     */
    private void toConnectDevicePlay(boolean isShare) {
        isExistsVideo = false;
        ECStartPlayRecordParam startPlayRecordParam = new ECStartPlayRecordParam();
        startPlayRecordParam.setFileName(playingVideoName);
        startPlayRecordParam.setShareVideo(isShare);
        if (!isStationDev) {
            EasyCamStartPlayRecordCommand command = new EasyCamStartPlayRecordCommand(mHandle, startPlayRecordParam);
            mPlaybackSessionNo = ECCommander.getInstance().send(command);
            Log.e("mrivers", "mPlaybackSessionNo " + mPlaybackSessionNo);
        }
    }

    /**
     * Maps the connect error to text, closes the connection, and then offers retry, which
     * reconnects and stores the new handle, or cancel, which finishes.
     */
    private void onConnectFail(int errorCode, String uid) {

        String errorMsg;
        // -2, -1, -6 and -3 have their own text; -4, -5 and any other code read as unknown.
        switch (errorCode) {
            case -2:
                errorMsg = getString(R.string.Unauthorized);
                break;
            case -1:
                errorMsg = getString(R.string.Camera_Offline);
                break;
            case -6:
                errorMsg = getString(R.string.Timeout);
                break;
            case -3:
                errorMsg = getString(R.string.remote_video_playback_fail_exceed_max_connections);
                break;
            case -5:
                errorMsg = getString(R.string.Unknown_Reason);
                break;
            case -4:
                errorMsg = getString(R.string.Unknown_Reason);
                break;
            default:
                errorMsg = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + errorMsg);

        // The handle is released before the dialog appears, so a retry starts with no handle.
        terminateConnection(true, TERMINATE_TYPE_FAIL);

        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail)
                            + " (" + errorCode + ")"
                            + "\n" + errorMsg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!isStationDev) {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
            mConnectFailDialog.show();
        }
    }


    /**
     * Logs out one handle on a background thread; the type decides whether the activity finishes
     * afterwards.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = 0;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" +
                    mLocalHandle);
            int ret = 0;
            // Station or device logout, depending on isStationDev.
            if (isStationDev) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret +
                    ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clears mHandle only if it still equals this handle, so a newer handle from a retry
            // is kept.
            if (mHandle == mLocalHandle) {
                mHandle = -1;
            }
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }


    /**
     * Drops queued commands, starts logout of the current handle in the background, and clears
     * mHandle at once.
     */
    private synchronized void terminateConnection(boolean activeLogoff, int type) {

        // Drop all pending ECP commands
        ECCommander.getInstance().dropAllCommand();

        // A new cached thread pool is created for each call, so each logout runs on its own pool
        // thread.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d("mrivers", "VthreeRemoteSdCardActivity onPause()");

        //判断是否在分享视频的过程中
        if (!isKeepConnect) {
            // Unless a share is keeping the screen alive, pending progress messages and hide
            // runnables are removed.
            mHandler.removeMessages(MSG_GET_THUMBNAIL_SUCCESS);
            mHandler.removeMessages(MSG_ID_UPDATE_VIDEO_TIME);
            mHandler.removeMessages(MSG_ID_UPDATE_SEEKBAR);
            mHandler.removeCallbacks(hiddenPlayerControlThread);
            mHandler.removeCallbacks(hiddenImageShareThread);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("mrivers", "VthreeRemoteSdCardActivity onStop()");


        // Closes the failure dialog so it does not stay attached to a stopped window.
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }

        // During a share, playback and the connection stay up; onDestroy releases them later.
        if (!isKeepConnect) {

            stopAndReleaseVideo();
        }

    }

    /**
     * Stops playback and the connection, then joins the four worker threads. It does nothing when
     * the queue threads are already null, so when both onStop and onDestroy call it, the second
     * call has no effect.
     */
    private void stopAndReleaseVideo() {
        setmStopVideoListener(null);
        if (mAudioQueueProcess != null && mVideoQueueProcess != null) {

            // Holds the queue threads and cancels cache reads first, so no frame is drawn over the
            // cleared screen.
            mAudioQueueProcess.isWaitThread = true;
            mVideoQueueProcess.isWaitThread = true;
            isStopingReadAudioCache = true;
            isStopingReadVideoCache = true;
            //清除屏幕
            cleanScreen();
            //停止视频点播

            EasyCamStopPlayRecordCommand command = new EasyCamStopPlayRecordCommand(mHandle, new ECStopPlayRecordParam());
            // Stop is sent while mHandle is still set; terminateConnection then clears it.
            ECCommander.getInstance().send(command);
            isPlayingBack = false;

            //断开连接
            terminateConnection(true, TERMINATE_TYPE_FAIL);

            // Releases the onTake wait loops so the queue threads can end.
            mInterruptPlay = true;

            if (mLoadingDialog != null) {
                mLoadingDialog.toDismiss();
            }
            if (buttomDialogView != null) {
                if (buttomDialogView.isShowing()) {
                    buttomDialogView.dismiss();
                }
            }
            // Clearing the queues, setting each interrupt flag and calling interrupt() lets all
            // four loops end before join.
            mVideoFrameQueue.clear();
            mVideoQueueProcess.interrupt = true;
            mVideoQueueProcess.interrupt();
            mAudioFrameQueue.clear();
            mAudioQueueProcess.interrupt = true;
            mAudioQueueProcess.interrupt();
            mAudioCacheProcess.interrupt = true;
            mAudioCacheProcess.interrupt();
            mVideoCacheProcess.interrupt = true;
            mVideoCacheProcess.interrupt();
            // After join, the fields are null, so onResume builds new threads.
            try {
                mVideoQueueProcess.join();
                mVideoQueueProcess = null;
                mVideoCacheProcess.join();
                mVideoCacheProcess = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                mAudioQueueProcess.join();
                mAudioQueueProcess = null;
                mAudioCacheProcess.join();
                mAudioCacheProcess = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Start command reply. It shows the total time, sizes the player and stores length and size in
     * the database, then starts audio or opens the MP4, depending on whether this is a share.
     */
    private void startPlaySuccess(ECStartPlayRecordParam param) {
        if (isFinishing()) {
            return;
        }
        // The total time arrives in ms; the seekbar max uses ms as well.
        mVideoLoadingLayout.setVisibility(View.GONE);
        mTotalTime.setText(getRecordTime(param.getTotalTime() / 1000));
        mRecordSeekBar.setMax(param.getTotalTime());

        int startRecordRet = param.getResult();

        if (param.getVideoWidth() > 0 && param.getVideoHeight() > 0) {
            modifyScreenSize(param.getVideoWidth(), param.getVideoHeight());
        }
        if (startRecordRet == 0) {
            if (!isStationDev) {
                //更新数据库该视频的一些数据参数
                ContentValues contentValues = new ContentValues();
                // Stored so that a later replay from cache can show the total time and size
                // without asking the device.
                contentValues.put("videoLength", String.valueOf(param.getTotalTime()));
                contentValues.put("videoWidth", String.valueOf(param.getVideoWidth()));
                contentValues.put("videoHeight", String.valueOf(param.getVideoHeight()));
                devPlayBackDatabaseHelper.updateMessage(contentValues, mUid, param.getFileName());
            }
            if (!mPlayPauseView.isPlaying()) {
                mPlayPauseView.play();
            }
            mPlayPauseView.setClickable(true);
            // Without session support, the session is set to -1 and the firmware dialog is shown.
            if (param.getSupportSessionNo()) {
                // Sharing opens the MP4; watching restarts the audio track that switchVideo
                // stopped.
                if (param.isShareVideo()) {
                    createMp4File(param.getVideoWidth(), param.getVideoHeight());
                } else {
                    synchronized (mAudioTrackSyncObj) {
                        if (mAudioTrack != null) {
                            mAudioTrack.play();
                        }
                    }
                }

            } else {
                mPlaybackSessionNo = -1;
                showFailDialog(getString(R.string.fw_version_too_old_alert_title),
                        getString(R.string.fw_version_too_old_alert_msg), false);
            }
        } else {
            // Nonzero result: the dialog text comes from getStartPlayFailMsg.
            showFailDialog(getString(R.string.remote_video_playback_fail_title),
                    getStartPlayFailMsg(startRecordRet), false);
        }
    }

    /**
     * Opens the MP4 at the share path plus .cache, with the video size and a 16000 audio rate. A
     * nonzero return shows the failure dialog; success keeps the connection alive through onStop.
     */
    private void createMp4File(int videoWidth, int videoHeight) {
        mRecordFile = new File(mDownloadingFileName + ".cache");
        if (mMP4Recorder.createMp4File(mRecordFile.getAbsolutePath(), videoWidth, videoHeight, 16000) != 0) {
            mLoadingDialog.toDismiss();
            showFailDialog(getString(R.string.remote_sd_card_share_record_fail_title), getString(R.string.remote_sd_card_share_record_fail_msg_create_file_fail), false);
        } else {
            isKeepConnect = true;
        }
    }

    /**
     * Shows a non-cancelable dialog; with needFinish, the OK button also stops playback and
     * finishes.
     */
    private void showFailDialog(String title, String msg, final boolean needFinish) {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (needFinish) {
                                stopAndReleaseVideo();
                                finish();
                            }
                        }
                    })
                    .create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }


    /**
     * SD card type error dialog: ignore finishes, while format opens the format confirm dialog.
     */
    private void showSdCardTypeErrorDialog() {
        if (!isFinishing()) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
            builder.setTitle(R.string.doorbell_main_self_start_check_alert_title);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_sd_card_type_error_layout, null);
            builder.setContentView(layout);
            builder.setNegativeButton(getString(R.string.ignore_title), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            builder.setPositiveButton(getString(R.string.remote_sd_card_format), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showFormatSdDialog();
                }
            });
            CustomAlertDialog sd_type_error_dialog = builder.create();
            sd_type_error_dialog.setCancelable(false);
            sd_type_error_dialog.show();
        }
    }


    /**
     * Format confirm dialog with its own buttons: start sends the format command, and cancel
     * finishes.
     */
    private void showFormatSdDialog() {
        if (!isFinishing()) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this,R.style.CustomAlertDialogStyle);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_new_format_sd_layout, null);
            Button formatbtn = layout.findViewById(R.id.station_format_btn_start);
            Button canclebtn = layout.findViewById(R.id.station_format_btn_cancel);
            builder.setView(layout);
            androidx.appcompat.app.AlertDialog configFailDlg = builder.create();
            configFailDlg.setCancelable(false);
            configFailDlg.show();
            formatbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configFailDlg.dismiss();
                    if (mLoadingDialog != null) {
                        mLoadingDialog.toShow();
                    }

                    EasyCamSdFormatCommand cmd = new EasyCamSdFormatCommand(mHandle, new ECSdFormatParam());
                    ECCommander.getInstance().send(cmd);
                }
            });
            canclebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configFailDlg.dismiss();
                    finish();
                }
            });
        }
    }

    /**
     * Format reply: success shows a toast and stays on the screen; failure or an error shows a
     * toast and finishes.
     */
    private class EasyCamSdFormatCommand extends ECSdFormatCommand {

        EasyCamSdFormatCommand(int handle, ECSdFormatParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECSdFormatCommand command, ECSdFormatParam param) {
            if (isFinishing()) {
                return;
            }
            if (mLoadingDialog != null) {
                mLoadingDialog.toDismiss();
            }
            int result = param.getFormatRet();
            if (result == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                ActivtyUtil.openToast(VthreeRemoteSdCardActivity.this, getString(R.string.remote_sd_card_format_success));
            } else {
                ActivtyUtil.openToast(VthreeRemoteSdCardActivity.this, getString(R.string.remote_sd_card_format_fail));
                finish();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (isFinishing()) {
                return;
            }
            if (mLoadingDialog != null) {
                mLoadingDialog.toDismiss();
            }
            ActivtyUtil.openToast(VthreeRemoteSdCardActivity.this, getString(R.string.remote_sd_card_format_fail));
            finish();
        }
    }


    /**
     * Converts seconds to mm:ss. Minutes are not capped, so 125 gives 02:05 and 3725 gives 62:05.
     */
    private static String getRecordTime(int second) {
        return String.format(Locale.getDefault(), "%02d:%02d", second / 60, second % 60);
    }

    /**
     * Error text for start results; codes other than -1 to -5 return an empty string.
     */
    private String getStartPlayFailMsg(int errCode) {
        String errMsg = "";
        switch (errCode) {
            case -1: // record not exist in TF card
                errMsg = getString(R.string.remote_video_playback_fail_tf_not_exist);
                break;
            case -2: // play record already running
                errMsg = getString(R.string.remote_video_playback_fail_already_started);
                break;
            case -3: // fail to open record file in SD card
                errMsg = getString(R.string.remote_video_playback_fail_open_fail);
                break;
            case -4: // exceed max play request
                errMsg = getString(R.string.remote_video_playback_fail_exceed_max_connections);
                break;
            case -5: // unknown reason
                errMsg = getString(R.string.remote_video_playback_fail_unkown);
                break;
        }
        return errMsg;
    }


    /**
     * The first call builds the calendar dialog and asks for the month bitmap; later calls
     * reselect the playing date and show the dialog again.
     */
    private void showBottomCalendar() {
        if (buttomDialogView == null) {

            // Loading stays visible until the bitmap reply or a failure.
            mLoadingDialog.show();
            buttomDialogView = new ButtomDialogView(this, R.layout.dialog_bottom_calendar_layout, true, true);
            buttomDialogView.setSuppotDownClose(false);
            buttomDialogView.show();
            TextView mTxMonth = buttomDialogView.findViewById(R.id.tx_month_title);
            monthCalendarView = buttomDialogView.findViewById(R.id.MonthCalendarView);
            ImageView iv_Calendar_left = buttomDialogView.findViewById(R.id.iv_Calendar_left);
            ImageView iv_Calendar_right = buttomDialogView.findViewById(R.id.iv_Calendar_right);
            iv_Calendar_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    monthCalendarView.SelectedLastMonth();
                }
            });
            iv_Calendar_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    monthCalendarView.SelectedNextMonth();
                }
            });
            // Month title, with the month plus one.
            mTxMonth.setText(String.format(Locale.getDefault(), "%d - %d", mSelectedCalendar.get(Calendar.YEAR), (mSelectedCalendar.get(Calendar.MONTH) + 1)));
            monthCalendarView.setOnCalendarClickListener(new OnCalendarClickListener() {

                /**
                 * 点击某天
                 * years 年
                 * month 月
                 * day 日
                 */
                @Override
                public void onClickDate(int years, int month, int day) {
                    Log.e("mrivers", "onClickDate" + years + ":" + month + ":" + day);
                    buttomDialogView.dismiss();
                    // month is zero-based here while playingMonth is 1-based, hence the +1.
                    // Picking the date already shown does nothing.
                    if (years == playingYear && (month + 1) == playingMonth && day == playingDay) {
                        Log.e("mrivers", "toGetRecordList is return");
                        return;
                    }
                    mSelectedCalendar.set(Calendar.YEAR, years);
                    mSelectedCalendar.set(Calendar.MONTH, month);
                    mSelectedCalendar.set(Calendar.DAY_OF_MONTH, day);
                    mTxTimeTitle.setText(String.format(Locale.getDefault(), "%d-%d-%d", years, month + 1, day));
                    // Holds the queue threads and cancels cache reads before the list changes.
                    mVideoQueueProcess.isWaitThread = true;
                    mAudioQueueProcess.isWaitThread = true;
                    isStopingReadAudioCache = true;
                    isStopingReadVideoCache = true;
                    // Day d has records when bit d - 1 is set. Day 3 tests 1 << 2 = 4, so a bitmap
                    // of 6 (binary 110) marks days 2 and 3.
                    if (mRecordBitmap > 0 && ((mRecordBitmap & (1 << (day - 1))) != 0)) {
                        mLoadingDialog.toShow();
                        mRecyclerView.scrollToPosition(0);
                        mRecordListParam.setYear(years);
                        mRecordListParam.setMonth(month + 1);
                        mRecordListParam.setDay(day);
                        mRecordListParam.setPage(1);
                        if(!isStationDev) {
                            toSendGetListCommand();
                        }
                    } else {
                        //当天不存在录像文件则显示黑屏；
                        synchronized (mVideoListLock) {
                            // No records that day: the list empties, the date counts as shown, and
                            // any device stream is stopped without a follow-up switch.
                            mVideoList.clear();
                        }
                        recyclerViewAdapter.notifyDataSetChanged();
                        mNoRecordPrompt.setVisibility(View.VISIBLE);
                        playingYear = years;
                        playingMonth = month + 1;
                        playingDay = day;
                        setmStopVideoListener(null);
                        EasyCamStopPlayRecordCommand command = new EasyCamStopPlayRecordCommand(mHandle, new ECStopPlayRecordParam());
                        ECCommander.getInstance().send(command);
                        cleanScreen();
                    }
                }

                @Override
                public void onPageChange(int years, int month, int day) {
                    Log.e("mrivers", "onPageChange" + years + ":" + month + ":" + day);
                    mSelectedCalendar.set(Calendar.YEAR, years);
                    mSelectedCalendar.set(Calendar.MONTH, month);
                    mSelectedCalendar.set(Calendar.DAY_OF_MONTH, day);

                    mTxMonth.setText(String.format(Locale.getDefault(), "%d - %d", monthCalendarView.getCurrentMonthView().getSelectYear(), (monthCalendarView.getCurrentMonthView().getSelectMonth() + 1)));

                    mLoadingDialog.toShow();
                    mRecordBitmapParam.setYear(mSelectedCalendar.get(Calendar.YEAR));
                    mRecordBitmapParam.setMonth(mSelectedCalendar.get(Calendar.MONTH) + 1);
                    int reSult = -1;
                    if (!isStationDev) {
                        EasyCamGetRecordBitmapByMonthCommand command = new EasyCamGetRecordBitmapByMonthCommand(mHandle, mRecordBitmapParam);
                        reSult = ECCommander.getInstance().send(command);
                    }
                    if (reSult < 0) {
                        mLoadingDialog.toDismiss();
                        showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_sd_card_get_list_fail), true);
                    }
                }

            });
            // Initial bitmap request for the selected month.
            mRecordBitmapParam.setYear(mSelectedCalendar.get(Calendar.YEAR));
            mRecordBitmapParam.setMonth(mSelectedCalendar.get(Calendar.MONTH) + 1);
            int reSult = -1;
            if (!isStationDev) {
                EasyCamGetRecordBitmapByMonthCommand command = new EasyCamGetRecordBitmapByMonthCommand(mHandle, mRecordBitmapParam);
                reSult = ECCommander.getInstance().send(command);
            }
            if (reSult < 0) {
                mLoadingDialog.toDismiss();
                showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_sd_card_get_list_fail), true);
            }
        } else {
            // Reopening reselects the playing date, with its 1-based month.
            monthCalendarView.SelectedMonth(playingYear, playingMonth, playingDay);
            buttomDialogView.show();
        }

    }

    /**
     * Month bitmap command: the reply goes to toGetVideoData, and a failure closes the screen
     * through the dialog.
     */
    private class EasyCamGetRecordBitmapByMonthCommand extends ECRecordBitmapCommand {

        EasyCamGetRecordBitmapByMonthCommand(int handle, ECRecordBitmapParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECRecordBitmapCommand command, ECRecordBitmapParam param) {
            if (isFinishing()) {
                return;
            }
            toGetVideoData(param);
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (isFinishing()) {
                return;
            }
            Log.e("mrivers", "ECRecordBitmapCommand is fail" + errorCode);
            mLoadingDialog.toDismiss();
            showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_sd_card_get_list_fail), true);
        }
    }

    /**
     * Sends the list request with mRecordListParam. A negative send result means it was not sent,
     * and the failure dialog then closes the screen.
     */
    private void toSendGetListCommand() {
        EasyCamGetRecordListCommand command = new EasyCamGetRecordListCommand(mHandle, mRecordListParam);
        int reSult = ECCommander.getInstance().send(command);
        if (reSult < 0) {
            mLoadingDialog.toDismiss();
            showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_sd_card_get_list_fail), true);
        }
    }

    /**
     * List command: success stores the reply as the next request template and ends the load
     * indicator; failure closes the screen through the dialog.
     */
    private class EasyCamGetRecordListCommand extends ECGetRecordListCommand {
        EasyCamGetRecordListCommand(int handle, ECRecordListParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECGetRecordListCommand command, ECRecordListParam param) {
            Log.d("LinkBell", "ECGetRecordListCommand success");
            // Stored before the finishing check, so the page state follows the device even while
            // the screen is closing.
            mRecordListParam = param;
            if (isFinishing()) {
                return;
            }
            mSmartRefreshLayout.finishLoadMore();
            toGetRecordList(param);
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (isFinishing()) {
                return;
            }
            mSmartRefreshLayout.finishLoadMore(false);
            Log.e("mrivers", "EasyCamGetRecordListCommand errorCode" + errorCode);
            mLoadingDialog.toDismiss();
            showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_sd_card_get_list_fail), true);
        }
    }


    /**
     * Blanks the player: clears and hides the view, empties both queues, stops audio, resets the
     * times and seekbar, and locks the button. It also clears playingVideoName, so share and
     * refresh do nothing.
     */
    private void cleanScreen() {
        mStreamViewer.clearDraw();
        mStreamViewer.setVisibility(View.GONE);
        mVideoFrameQueue.clear();
        mAudioFrameQueue.clear();
        synchronized (mAudioTrackSyncObj) {
            if (mAudioTrack != null) {
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    mAudioTrack.stop();
                }
            }
        }
        mCurTime.setText("00:00");
        mTotalTime.setText("00:00");
        mRecordSeekBar.setProgress(0);
        if (mPlayPauseView.isPlaying()) {
            mPlayPauseView.pause();
        }
        mPlayPauseView.setClickable(false);
        playingVideoName = "";
    }


    /**
     * Resizes the player only when the video size differs from the stored one, using the same
     * formulas as the layout helpers. A 1280x720 video in portrait on a 1080-wide screen gives
     * 1080 * 720 / 1280 = 607.
     */
    private void modifyScreenSize(int videoWidth, int videoHeight) {
        if (videoWidth != mLayoutVideoWidth || videoHeight != mLayoutVideoHight) {

            mLayoutVideoWidth = videoWidth;
            mLayoutVideoHight = videoHeight;
            WindowManager wm = getWindowManager();
            DisplayMetrics outMetrics = new DisplayMetrics();
            WindowManager windowManage = wm;
            windowManage.getDefaultDisplay().getMetrics(outMetrics);

            int heightPixels = outMetrics.heightPixels;
            int widthPixels = outMetrics.widthPixels;

            LinearLayout.LayoutParams rl_player_layoutparams = new LinearLayout.LayoutParams(mPlayerContainer.getLayoutParams()); // 取控件当前的布局参数

            if(dispMode == 0){
                rl_player_layoutparams.width = heightPixels * mLayoutVideoWidth / mLayoutVideoHight;
                rl_player_layoutparams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                rl_player_layoutparams.width = widthPixels;
                rl_player_layoutparams.height = widthPixels * mLayoutVideoHight / mLayoutVideoWidth;
            }
            rl_player_layoutparams.gravity = Gravity.CENTER;
            mPlayerContainer.setLayoutParams(rl_player_layoutparams); // 使设置好的布局参数应用到控件

        }
    }

    /**
     * Start command: both outcomes clear isStopingPlayBack.
     */
    private class EasyCamStartPlayRecordCommand extends ECStartPlayRecordCommand {

        private EasyCamStartPlayRecordCommand(int handle, ECStartPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECStartPlayRecordCommand command, ECStartPlayRecordParam param) {
            isStopingPlayBack = false;
            startPlaySuccess(param);
        }

        /**
         * Failure: hides loading and shows the refresh button along with the unknown-reason text
         * (-5).
         */
        @Override
        protected void onCommandFail(int errorCode) {
            if (isFinishing()) {
                return;
            }
            isStopingPlayBack = false;
            mVideoLoadingLayout.setVisibility(View.GONE);
            mPlayBackRefresh.setVisibility(View.VISIBLE);
            showFailDialog(getString(R.string.remote_video_playback_fail_title),
                    getStartPlayFailMsg(-5), false);
        }
    }


    /**
     * Stop command: the stop listener runs on success and on failure alike.
     */
    private class EasyCamStopPlayRecordCommand extends ECStopPlayRecordCommand {

        private EasyCamStopPlayRecordCommand(int handle, ECStopPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECStopPlayRecordCommand command, ECStopPlayRecordParam param) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            Log.e("mrivers", "stop playBack success");
            if (mStopVideoListener != null) {
                mStopVideoListener.stoped();
            } else {
                Log.e("mrivers", "mStopVideoListener is null");
            }

        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (isFinishing()) {
                return;
            }
            Log.e("mrivers", "stop playBack fail" + errorCode);
            if (mStopVideoListener != null) {
                mStopVideoListener.stoped();
            } else {
                Log.e("mrivers", "mStopVideoListener is null");
            }

        }
    }

    /**
     * Thumbnail request. The bitmaps arrive separately through GetThumbnailRecvData, so these
     * handlers only log.
     */
    private class EasyGetThumbnailsCommand extends EcGetThumbnailsCommand {
        public EasyGetThumbnailsCommand(int handle, EsMessageGetThumbnailsParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(EcGetThumbnailsCommand command, EsMessageGetThumbnailsParam param) {
            super.onCommandSuccess(command, param);
            Log.e("mrivers", "get device Thumbnails success :" + param.getCmdRet());
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.e("mrivers", "get device Thumbnails fail :");
        }
    }


    /**
     * Matches the returned file id to a list item and saves the bitmap under thumbnailUrl plus
     * that id. It stores the path on the item and in the database, then asks the main thread to
     * redraw that row.
     */
    private class GetThumbnailRecvData implements EasyCamApi.OnThumbnailRecvDataCallback {

        @Override
        public void recevieThumbnailData(int localPort, long fileId, int pictureType, byte[] thumbnailData) {
            if (thumbnailData == null || isFinishing()) {
                return;
            }
            Bitmap bitmap = ImageFileCache.ByteToBitMap(thumbnailData);
            if (bitmap != null) {
                int index = -1;
                synchronized (mVideoListLock) {
                    if (mVideoList.size() > 0) {
                        int size = mVideoList.size();
                        for (int i = 0; i < size; i++) {
                            String tempId = mVideoList.get(i).getFileId();
                            if (!TextUtils.isEmpty(tempId)) {
                                // File ids are compared as decimal strings, the form addListData
                                // stored through setFileId.
                                if (tempId.equals(String.valueOf(fileId))) {
                                    index = i;
                                    if (mThumbnailCache != null) {
                                        String messageMD5 = thumbnailUrl + mVideoList.get(i).getFileId();
                                        mThumbnailCache.saveMessageBitmap(bitmap, messageMD5);
                                        mVideoList.get(i).setmBitMapUrl(mThumbnailCache.getMessagePathThumbnail(messageMD5));
                                        // Recycled after saving; the item keeps only the file
                                        // path.
                                        bitmap.recycle();
                                        if (!isStationDev) {
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("photoUrl", messageMD5);
                                            devPlayBackDatabaseHelper.updateMessage(contentValues, mUid, mVideoList.get(i).mVideoName);
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                        // Only this one row is refreshed, by its index.
                        if (index >= 0) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = MSG_GET_THUMBNAIL_SUCCESS;
                            msg.obj = index;
                            mHandler.sendMessage(msg);
                        }
                    }
                }

            } else {
                Log.e("mrivers", "bitmap is null");
            }
        }
    }

    /**
     * Orders by name, descending: rec_b comes before rec_a.
     */
    public class RecordTimeComparator implements Comparator<RemoteVideoListItemInfo> {

        @Override
        public int compare(RemoteVideoListItemInfo t1, RemoteVideoListItemInfo t2) {
            return t2.mVideoName.compareTo(t1.mVideoName);
        }
    }


    /**
     * Video consumer: until interrupted, it takes frames whenever the stream view's surface is
     * ready and isWaitThread is not holding it. An InterruptedException ends the loop.
     */
    private class VideoQueueProcess extends Thread {
        boolean interrupt;
        boolean isWaitThread;

        public VideoQueueProcess(String processName) {
            super(processName);
        }

        @Override
        public void run() {
            interrupt = false;
            isWaitThread = false;
            while (!interrupt && !isInterrupted()) {
                try {
                    if (mStreamViewer != null && mStreamViewer.isSurfaceReady()) {
                        if (!isWaitThread) {
                            mVideoFrameQueue.take();
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Audio consumer: the same loop, without the surface check.
     */
    private class AudioQueueProcess extends Thread {
        boolean interrupt;
        boolean isWaitThread;

        AudioQueueProcess(String processName) {
            super(processName);
        }

        @Override
        public void run() {
            interrupt = false;
            isWaitThread = false;
            while (!interrupt && !isInterrupted()) {
                try {
                    if (!isWaitThread) {
                        mAudioFrameQueue.take();
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Runs readVideoFiles each time readViideoFileEnd is false. The read sets it back to true, so
     * each request gives one pass.
     */
    private class VideoCacheFileProcess extends Thread {
        boolean interrupt;

        public VideoCacheFileProcess(String processName) {
            super(processName);
        }

        @Override
        public void run() {
            interrupt = false;
            while (!interrupt && !isInterrupted()) {
                if (!readViideoFileEnd) {
                    Log.e("mrivers", "开始读取本地视频文件");
                    readVideoFiles(mVideofile);
                }
            }
        }
    }

    /**
     * Audio counterpart, reading mAudioFile on request.
     */
    private class audioCacheFileProcess extends Thread {
        boolean interrupt;

        public audioCacheFileProcess(String processName) {
            super(processName);
        }

        @Override
        public void run() {
            interrupt = false;
            while (!interrupt && !isInterrupted()) {
                if (!readAudioFileEnd) {
                    readAudioFiles(mAudioFile);
                }
            }
        }
    }

    private void writeShareAudioData(byte[] data, int dataLength) {

    }

    /**
     * Copies a frame into the share buffer and writes it to the MP4 under the recorder lock. The
     * buffer grows for a frame larger than its capacity, and errors are logged.
     */
    private void writeShareVideoData(byte[] data, int dataLength, long timeStamp) {
        try {
            synchronized (mMP4RecorderSyncObj) {
                if (mH264ShareBuffer != null && mMP4Recorder != null) {
                    if (dataLength > mH264ShareBuffer.capacity()) {
                        mH264ShareBuffer = ByteBuffer.allocateDirect(dataLength);
                    }
                    mH264ShareBuffer.rewind();
                    mH264ShareBuffer.put(data, 0, dataLength);
                    mMP4Recorder.writeVideoData(mH264ShareBuffer, dataLength, timeStamp);
                }
            }

        } catch (Exception e) {
            Log.e("mrivers", "分享写入视频异常" + e.getMessage());
        }
    }

    /**
     * Reads the video cache file line by line, one frame per line, into the video queue, or into
     * the MP4 when sharing.
     */
    private void readVideoFiles(File file) {
        BufferedReader reader = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        try {
            // Consumes the read request and clears the cancel flag before reading.
            readViideoFileEnd = true;
            isStopingReadVideoCache = false;
            inputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader, MAX_VIDEO_FRAME_SIZE);//使用缓存类进行读取文件
            boolean needWaitIDR = true;
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (isStopingReadVideoCache) {
                    break;
                }
                // Waits while the queue is full, as the network producers do.
                while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                    try {
                        Log.e("mrivers", "rend cache VideoFiles sleep");
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Fields separated by ';': 0 frame data, 2 timestamp, 3 stream id, 4 width, 5
                    // height, 6 motion info, 7 rectangles. Field 1 is not read.
                    String[] split = line.split(";");
                    // An empty first field marks the end. When watching, the end marker is queued;
                    // when sharing, the reader takes part in the completion handshake.
                    if (TextUtils.isEmpty(split[0])) {
                        Log.e("mrivers", "read cache video end");
                        if (!mIsRecording) {
                            mVideoFrameQueue.add(new byte[1], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null);
                        } else {
                            synchronized (mDownloadCompleteLock) {
                                if (mIsAudioDownloadComplete) {
                                    mHandler.sendEmptyMessage(MSG_ID_DOWNVIDEOSUCCESS);
                                }
                                mIsVideoDownloadComplete = true;
                            }
                        }
                        // continue, not break: reading goes on to the end of the file.
                        continue;
                    }
                    byte[] videoFrame = StringUtil.toByteArray(split[0]);
                    long timeStamp = Long.parseLong(split[2]);
                    int streamID = Integer.parseInt(split[3]);
                    String width = split[4];
                    String height = split[5];
                    int vMotionInfo = Integer.parseInt(split[6]);
                    String motionRect = split[7];
                    IVPRect[] IVPRects = null;
                    // Rectangles are "-1" for none, or x,y,w,h groups joined by #:
                    // 10,20,30,40#0,0,5,5 gives two rectangles.
                    if (!motionRect.equals("-1")) {
                        String[] splitRects = motionRect.split("#");
                        IVPRects = new IVPRect[splitRects.length];
                        for (int i = 0; i < splitRects.length; i++) {
                            String[] rectsInfo = splitRects[i].split(",");
                            IVPRect ivp = new IVPRect();
                            ivp.x = Integer.parseInt(rectsInfo[0]);
                            ivp.y = Integer.parseInt(rectsInfo[1]);
                            ivp.width = Integer.parseInt(rectsInfo[2]);
                            ivp.height = Integer.parseInt(rectsInfo[3]);
                            IVPRects[i] = ivp;
                        }
                    }
                    // Sharing: lines before the first stream id 1 are skipped, using a needWaitIDR
                    // flag local to this pass.
                    if (mIsRecording) {
                        if (needWaitIDR) {
                            if (streamID != 1) {
                                Log.d("LinkBell", "receiveVideoStream Wait IDR frame");
                                continue;
                            } else {
                                needWaitIDR = false;
                            }
                            writeShareVideoData(videoFrame, videoFrame.length, timeStamp);
                        } else if (videoFrame != null) {
                            writeShareVideoData(videoFrame, videoFrame.length, timeStamp);
                        }
                    } else {
                        // Watching: the frame is queued with its stored size and motion data.
                        mVideoFrameQueue.add(videoFrame, videoFrame.length, 0, timeStamp, streamID, Integer.parseInt(width), Integer.parseInt(height), 0, 0, 0, vMotionInfo, IVPRects);
                    }
                } catch (IllegalStateException e) {
                    Log.e("mrivers", "Queue is full");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (inputStreamReader != null)
                    inputStreamReader.close();
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                Log.e("mrivers", "close FileInputStream exception");
            }
        }
    }


    /**
     * Reads the audio cache file into the audio queue, or encodes it to AAC into the MP4 when
     * sharing.
     */
    private void readAudioFiles(File file) {
        readAudioFileEnd = true;
        isStopingReadAudioCache = false;
        BufferedReader reader = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        byte[] audioEnePcmBuf = null;
        byte[] mAAcEnBuf = null;
        int audioPcmBufLen = 0;
        ByteBuffer mAACByteBuffer = null;
        // Sharing uses local encode buffers; watching starts the audio track that switchVideo
        // stopped.
        if (mIsRecording) {
            audioEnePcmBuf = new byte[4096];
            mAAcEnBuf = new byte[4096];
            mAACByteBuffer = ByteBuffer.allocateDirect(4096);
        } else {
            synchronized (mAudioTrackSyncObj) {
                if (mAudioTrack != null) {
                    mAudioTrack.play();
                } else {
                    Log.e("mrivers", "mAudioTrack is null");
                }
            }
        }
        try {
            inputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader, MAX_VIDEO_FRAME_SIZE);//使用缓存类进行读取文件
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (isStopingReadAudioCache) {
                    break;
                }
                while (mAudioFrameQueue.size() >= PB_AUDIO_FRAME_BUF_SIZE) {
                    try {
                        Log.e("mrivers", "rend cache AudioFiles sleep");
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String[] split = line.split(";");
                    // An empty first field or "00" ends the audio stream; during sharing, this is
                    // the audio half of the completion handshake.
                    if (TextUtils.isEmpty(split[0]) || "00".equals(split[0])) {
                        Log.e("jdoe", "read cache audio end");
                        if (mIsRecording) {
                            synchronized (mDownloadCompleteLock) {
                                if (mIsVideoDownloadComplete) {
                                    mHandler.sendEmptyMessage(MSG_ID_DOWNVIDEOSUCCESS);
                                }
                                mIsAudioDownloadComplete = true;
                            }
                        }
                        continue;
                    }
                    byte[] audioFile = StringUtil.toByteArray(split[0]);
                    int length = audioFile.length;
                    if (mIsRecording) {
                        //存储音频
                        synchronized (mMP4RecorderSyncObj) {
                            if (mMP4Recorder != null && audioEnePcmBuf != null) {
                                // The same PCM staging as the network path: a chunk that would
                                // reach 4096 bytes is dropped, full frames are encoded, the rest
                                // moves to the front, and cancelling stops the encoding loop.
                                int audioBufLen = audioPcmBufLen + length;
                                if (audioBufLen < audioEnePcmBuf.length) {
                                    System.arraycopy(audioFile, 0, audioEnePcmBuf, audioPcmBufLen, length);
                                    audioPcmBufLen += length;
                                }
                                while (audioPcmBufLen >= aacEncFrameLen) {
                                    if (isStopingReadAudioCache) {
                                        break;
                                    }
                                    int aacLen = AACDecoder.getInstance().encode(audioEnePcmBuf, aacEncFrameLen, mAAcEnBuf);
                                    if (aacLen > 0) {
                                        mAACByteBuffer.rewind();
                                        mAACByteBuffer.put(mAAcEnBuf, 0, aacLen);
                                        mMP4Recorder.writeAudioData(mAACByteBuffer, aacLen, aacEncFrameLen);
                                    }
                                    audioPcmBufLen -= aacEncFrameLen;
                                    System.arraycopy(audioEnePcmBuf, aacEncFrameLen, audioEnePcmBuf, 0, audioPcmBufLen);
                                }
                            }
                        }
                    } else {
                        // Watching: queued with a zero timestamp.
                        mAudioFrameQueue.add(audioFile, audioFile.length, 0, 0, 0);
                    }
                } catch (IllegalStateException e) {
                    Log.e("mrivers", "Queue is full");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (inputStreamReader != null)
                    inputStreamReader.close();
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                Log.e("mrivers", "close FileInputStream exception");
            }
        }
    }

    /**
     * Runs once both halves of a share download are done: closes the MP4, renames it from .cache
     * to its final name, and opens the share chooser.
     */
    private void onDownloadRecordComplete() {
        Log.e("mrivers", "onDownloadRecordComplete ");
        //音视频保存都完成了
        mLoadingDialog.dismiss();
        synchronized (mMP4RecorderSyncObj) {

            if (mMP4Recorder != null && mIsRecording) {
                mMP4Recorder.closeMp4File();
                mIsRecording = false;
                if (mRecordFile != null) {
                    // Renaming last means the final name exists only for a finished file, which is
                    // what isShareRecordFileCached looks for.
                    mRecordFile.renameTo(new File(mDownloadingFileName));
                }
            }
        }

        if (!isFinishing()) {
            // Kept set so the chooser covering the screen does not tear down playback in onStop.
            isKeepConnect = true;

            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/mp4");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                File videoFile = new File(mDownloadingFileName);
                Uri uri = FileProvider.getUriForFile(
                		VthreeRemoteSdCardActivity.this,
                        getPackageName() + ".provider",
                        videoFile);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, getString(R.string
                        .remote_sd_card_share_record)));
            } catch (Exception e1) {
                Log.e("mrivers", "share video exception");
            }
        }
    }


    @Override
    protected void onDestroy() {
        // onStop leaves playback running during a share; closed during one, it is released here.
        stopAndReleaseVideo();
        // After playback stops, the databases close, the AAC encoder is released, and the recorder
        // is closed and deinitialized under its lock.
        super.onDestroy();
        Log.d("mrivers", "VthreeRemoteSdCardActivity onDestroy()");

        if (mDBHelper != null) {
            mDBHelper.close();
        }

        if (devPlayBackDatabaseHelper != null) {
            devPlayBackDatabaseHelper.close();
        }
        mAudioFrameQueue.releaseAACEncoder();
        synchronized (mMP4RecorderSyncObj) {
            mMP4Recorder.closeMp4File();
            mIsRecording = false;
            mMP4Recorder.deInitialize();
            mMP4Recorder = null;
        }

        // The SDK singleton stops calling into this activity.
        EasyCamApi.getInstance().setmOnPBVideoAndAudioRecvDataCallBack(null);
        EasyCamApi.getInstance().setmThumbnailRecvDataCallback(null);

        pbAudioAndVideoCallBack = null;
        // Done under the track lock, so no queue thread writes during release.
        synchronized (mAudioTrackSyncObj) {
            if (mAudioTrack != null) {
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    mAudioTrack.stop();
                }
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }
        // The buffers are dropped; the software path in onTake returns early when they are null.
        mH264Decoder = null;
        mH264ByteBuffer = null;
        mRGBByteBuffer = null;
        mH264ShareBuffer = null;

        System.gc();

    }

    /**
     * Guards mAudioTrack across the audio queue thread, the cache reader and the main thread.
     */
    private final Object mAudioTrackSyncObj = new Object();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posted on a tap: slides the control bar down over 400 ms and hides it.
     */
    private final Runnable hiddenPlayerControlThread = new Runnable() {
        @Override
        public void run() {
            Utility.translateAnimation(mPlayBackControlLayout, 0.0f, 0.0f, 0.0f,
                    1.0f, 400L);
            mPlayBackControlLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Slides the share icon out sideways over 400 ms and hides it.
     */
    private final Runnable hiddenImageShareThread = new Runnable() {
        @Override
        public void run() {
            Utility.translateAnimation(mIvClickShare, 0.0f, 2.0f,
                    0.0f, 0.0f, 400L);
            mIvClickShare.setVisibility(View.GONE);
        }
    };

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    @Override
    protected boolean supportSlideBack() {
        return false;
    }

    /**
     * Peer connector for this screen. It keeps the uid and password for retry and forwards its
     * callbacks to the activity.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        /**
         * Connection timeout of 30000 ms.
         */
        static final int CONNECT_TIMEOUT = 30000;
        private String mPassword;
        private String mUid;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            // Calls ECPeerConnector.start with the constant 7, the broadcast address from
            // BroastAddr and the timeout, and returns the new handle.
            return super.start(7, uid, password,
                    BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * Reconnects with the stored credentials; the caller stores the returned handle in
         * mHandle.
         */
        public int retry() {
            return start(mUid, mPassword);
        }

        /**
         * Forwarded to onPrepare, which shows the cancelable loading dialog.
         */
        @Override
        protected void onPreparedConnection(int handle, String uid) {
            onPrepare();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (isFinishing()) {
                return;
            }
            // A result for a handle other than mHandle comes from an attempt that has been
            // replaced. It is not used.
            if (mHandle != handle) {
                mLoadingDialog.toDismiss();
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            // Connected: registers the thumbnail callback and requests page 1 of the selected day;
            // a failed send closes the screen through the dialog.
            if (errorCode == 0) {
                EasyCamApi.getInstance().setmThumbnailRecvDataCallback(getThumbnailRecvData);
                mRecordListParam.setYear(mSelectedCalendar.get(Calendar.YEAR));
                mRecordListParam.setMonth(mSelectedCalendar.get(Calendar.MONTH) + 1);
                mRecordListParam.setDay(mSelectedCalendar.get(Calendar.DAY_OF_MONTH));
                mRecordListParam.setPage(1);
                int reSult = -1;
                if (!isStationDev) {
                    EasyCamGetRecordListCommand command = new EasyCamGetRecordListCommand(mHandle, mRecordListParam);
                    reSult = ECCommander.getInstance().send(command);
                }
                if (reSult < 0) {
                    mLoadingDialog.toDismiss();
                    showFailDialog(getString(R.string.Unfortunately), getString(R.string.remote_sd_card_get_list_fail), true);
                }
            } else {
                // Any nonzero code goes to onConnectFail.
                mLoadingDialog.toDismiss();
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing() && mLoadingDialog != null) {
                mLoadingDialog.toDismiss();
            }
            // A cancel() closes the screen. A timeout is shown like offline code -1.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Callback run by EasyCamStopPlayRecordCommand when a stop answers.
     */
    interface stopVideoListener {
        void stoped();
    }
}
