package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.gyf.immersionbar.ImmersionBar;
import com.elrolin.calendar.widget.calendar.OnCalendarClickListener;
import com.elrolin.calendar.widget.calendar.month.MonthCalendarView;
import com.rallaria.easycamsdk.AACDecoder;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECGetRecordListCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECRecordBitmapCommand;
import com.rallaria.easycamsdk.ECRecordBitmapParam;
import com.rallaria.easycamsdk.ECRecordListParam;
import com.rallaria.easycamsdk.ECSdFormatCommand;
import com.rallaria.easycamsdk.ECSdFormatParam;
import com.rallaria.easycamsdk.ECStartPlayRecordCommand;
import com.rallaria.easycamsdk.ECStartPlayRecordParam;
import com.rallaria.easycamsdk.ESDevInfoGetCommand;
import com.rallaria.easycamsdk.ESDevInfoSetCommand;
import com.rallaria.easycamsdk.ESGetRecordListCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESRecordBitmapCommand;
import com.rallaria.easycamsdk.ESSdFormatCommand;
import com.rallaria.easycamsdk.ESStartPlayRecordCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.IVPRect;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.RemoteVideoListAdapter;
import com.rallaria.linkbell.sdk.model.RemoteVideoListItemInfo;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ECAudioFrameQueue;
import com.rallaria.linkbell.sdk.util.ECVideoFrameQueue;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadMoreListView;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class RemoteSdCardActivity extends SwipeBackBaseActivity {
    /**
     * Message code that MyHandler passes to handleMsg; onResume posts it with the password to
     * start a station connection after a short delay.
     */
    private static final int CONNECT_STATION_SUCCESS = 1;
    /**
     * Result type handed to ECTerminateTask. TERMINATE_TYPE_FINISH makes the task finish this
     * activity after logout, while TERMINATE_TYPE_FAIL only logs out and leaves the screen open.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    /**
     * Capacity of the video frame queue, and the limit the stream callback waits on. While the
     * queue holds this many frames, the callback thread sleeps in 100 ms steps instead of adding
     * to a full queue.
     */
    private final int PB_VIDEO_FRAME_BUF_SIZE = 255;
    /**
     * Same limit for the audio queue, checked the same way in receiveAudioStream.
     */
    private final int PB_AUDIO_FRAME_BUF_SIZE = 255;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    /**
     * onCreate creates only one of this and mStationPeerConnector, chosen by isStationDev, so code
     * on one path must not touch the other path's connector.
     */
    private EasyCamPeerConnector mECPeerConnector;
    private String mUid;
    /**
     * Opened in onCreate, read on every onResume for the stored password, and closed in onDestroy.
     */
    private DevListDatabaseHelper mDBHelper;
    private AlertDialog mConnectFailDialog;
    private CustomAlertDialog mCustomAlertDialog;
    private LoadingDialog mLoadingDialog;
    private LoadMoreListView mListView;
    private RemoteVideoListAdapter mAdapter;
    /**
     * Backing list shared with mAdapter. Every change is followed by a notify call on the adapter,
     * and RecordTimeComparator keeps the list in descending name order.
     */
    private List<RemoteVideoListItemInfo> mVideoList = new ArrayList<RemoteVideoListItemInfo>();
    private MonthCalendarView mCalendarView;
    /**
     * Day flags from the device for the month on screen: bit (day - 1) set means that day has
     * recordings. For example, 5 (binary 101) marks days 1 and 3. The value -1 means no card, and
     * 0 means no recordings.
     */
    private int mRecordBitmap = 0;
    private TextView mSelectedMon;
    private int mHandle = -1;
    /**
     * Password read from the device database in onResume, then forwarded with the handle to the
     * playback screen.
     */
    private String mPassword;
    /**
     * Holds the chosen year, month and day. Calendar months are 0-based, so every request adds 1
     * when setting the month on a device parameter: January is stored as 0 and sent as 1.
     */
    private Calendar mSelectedCalendar = Calendar.getInstance();
    private ECRecordBitmapParam mRecordBitmapParam;
    /**
     * Reused for every list request and replaced by the reply's parameter object on success, so
     * load-more takes its page and total count from the last reply. A total of -1 stops further
     * paging.
     */
    private ECRecordListParam mRecordListParam;
    /**
     * Passed unchanged with each format command; the results come back in the parameter object of
     * the command callback.
     */
    private ECSdFormatParam mSdFormatParam;
    private TextView mNoRecordPrompt;
    /**
     * Set just before the playback screen is launched, so the onStop that follows keeps the
     * connection alive for that screen. onStop clears it again every time.
     */
    private boolean isStopForVideoPlay = false;
    /**
     * Created during field initialization, before onCreate. Building the audio queue therefore
     * initializes the AAC encoder as soon as the activity object exists, and onDestroy releases
     * it.
     */
    private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(PB_VIDEO_FRAME_BUF_SIZE);
    private IECAudioFrameQueue mAudioFrameQueue = new IECAudioFrameQueue(PB_AUDIO_FRAME_BUF_SIZE);
    /**
     * Worker threads that drain the two queues. They start at the end of onCreate and are stopped
     * and joined in onDestroy.
     */
    private VideoQueueProcess mVideoQueueProcess;
    private AudioQueueProcess mAudioQueueProcess;
    /**
     * Each flag is set by the end marker taken from its own queue and read by the other queue
     * under mMP4RecorderSyncObj. Both are cleared at the start of each share download, so markers
     * from an earlier download do not count.
     */
    private boolean mIsVideoDownloadComplete;
    private boolean mIsAudioDownloadComplete;
    /**
     * Final cache path of the MP4 being downloaded. Frames go to this path plus ".cache", and the
     * file is renamed here only after both streams end, so isShareRecordFileCached never finds a
     * half-written file under this name.
     */
    private String mDownloadingFileName;
    /**
     * Session number returned when the start-play command is sent. The stream callback accepts
     * frames only when both the handle and this number match; setting it to -1 makes every later
     * frame and end marker be ignored.
     */
    private int mDownloadSessionNo;
    private DownloadAVReceivedCallback mDownloadAVReceivedCallback = new DownloadAVReceivedCallback();
    /**
     * Initialized in onCreate, then deinitialized and set to null in onDestroy; both frame queues
     * check for null before writing.
     */
    private EasyRecord mMP4Recorder = new EasyRecord();
    /**
     * True only between a successful createMp4File in toStartPlayRecordSuccess and closeMp4File;
     * the queues write frames only while it is true.
     */
    private boolean mIsRecording = false;
    /**
     * Lock shared by both queue threads, onDestroy and the download completion path. It guards the
     * recorder, mIsRecording and the two completion flags, so a frame is never written to a
     * recorder that is being closed or released.
     */
    private final Object mMP4RecorderSyncObj = new Object();
    /**
     * Temporary ".cache" file of the current download; renamed to mDownloadingFileName on
     * completion.
     */
    private File mRecordFile;
    private boolean isStationDev = false;
    /**
     * Created only for station devices. mMacDev and mDevSn come from the intent on the same path,
     * and mMacDev is copied into the list and bitmap parameters so that station requests carry it.
     */
    private StationPeerConnector mStationPeerConnector;
    private String mMacDev = "";
    private String mDevSn = "";
    /**
     * Posts the delayed station connect; MyHandler holds the activity only through a weak
     * reference.
     */
    private MyHandler mHandler = new MyHandler(this);

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    /**
     * Runs on the main thread when the delayed message from onResume arrives. A station connection
     * starts only when none is being set up and no handle is held, so a second resume before the
     * first attempt finishes does not open another connection.
     */
    private void handleMsg(Message msg) {
        switch (msg.what) {
            case CONNECT_STATION_SUCCESS:
                String password = (String) msg.obj;
                if (!this.mStationPeerConnector.isConnecting() && this.mHandle < 0) {
                    this.mHandle = this.mStationPeerConnector.start(mUid,
                            password);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_sd_card);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        ImmersionBar.with(this)
                .statusBarColor(R.color.device_two_Status_bar_fon_color)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.default_light_white)
                .navigationBarDarkIcon(true)
                .autoDarkModeEnable(true)
                .init();

        mListView = (LoadMoreListView) findViewById(R.id.lv_remote_video_list);
        mCalendarView = (MonthCalendarView) findViewById(R.id.mcvCalendar);
        mSelectedMon = (TextView) findViewById(R.id.tv_remote_sd_card_selected_month);
        mNoRecordPrompt = (TextView) findViewById(R.id.tv_remote_sd_card_no_record_prompt);

        // The "UID" extra identifies the device for the database lookup and for both connectors.
        // "isStationDev" must be read here, before the connector and parameter setup below
        // branches on it.
        final Intent intent = getIntent();
        mUid = intent.getStringExtra("UID");
        isStationDev = intent.getBooleanExtra("isStationDev", false);
        // Donot show title
        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.video_record_name);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mDBHelper = new DevListDatabaseHelper(this);

        // These three parameter objects live as long as the activity and are reused by every
        // request of their kind.
        mRecordBitmapParam = new ECRecordBitmapParam();
        mSdFormatParam = new ECSdFormatParam();
        mRecordListParam = new ECRecordListParam();

        if (isStationDev) {
            this.mStationPeerConnector = new StationPeerConnector();
            this.mMacDev = intent.getStringExtra("macDev");
            this.mDevSn = intent.getStringExtra("DEV_SN");
            this.mRecordListParam.setmMac(this.mMacDev);
            this.mRecordBitmapParam.setMac(mMacDev);
        } else {
            this.mECPeerConnector = new EasyCamPeerConnector();
        }

        // The item buttons report the clicked recording's name, and both handlers below work from
        // that name rather than from a list position.
        mAdapter = new RemoteVideoListAdapter(this, mVideoList, new OnItemButtonClickListener() {
            @Override
            public void onPlayButtonClick(String videoName) {
                // Same launch as mOnItemClickListener. The playback screen gets the open handle
                // and password so it can use this connection, and request code 0 lets
                // onActivityResult take back the handle that screen returns.
                Intent intent = new Intent(RemoteSdCardActivity.this, RemotePlayBackActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("HANDLE", mHandle);
                intent.putExtra("PASSWORD", mPassword);
                intent.putExtra("FILENAME", videoName);
                intent.putExtra("isStationDev", isStationDev);
                intent.putExtra("macDev", mMacDev);
                isStopForVideoPlay = true;
                startActivityForResult(intent, 0);
                // Finds the position of the played name so the row can be highlighted. If no item
                // matches, i ends equal to the list size and the selection is left alone.
                int i = 0;
                for (RemoteVideoListItemInfo remoteVideoListItemInfo : RemoteSdCardActivity.this.mVideoList) {
                    if (remoteVideoListItemInfo.mVideoName.equals(videoName)) {
                        break;
                    } else {
                        i++;
                    }
                }
                if (i < mVideoList.size()) {
                    mAdapter.setSelectItem(i);
                    mAdapter.notifyDataSetInvalidated();
                }
            }

            @Override
            public void onShareButtonClick(String videoName) {
                // Removes the text from the first "(" through the last ")" before naming the cache
                // file. For example, "rec(5).avi" becomes "rec.avi", which for a camera gives
                // "<UID>_rec.mp4".
                int openIndex = videoName.indexOf("(");
                int close = videoName.lastIndexOf(")");
                String videoNameTemp = videoName;

                if (openIndex != -1 && close != -1) {
                    videoNameTemp = "";
                    videoNameTemp += videoName.substring(0, openIndex);
                    videoNameTemp += videoName.substring(close + 1);
                }
                // Now we should check the file is exist or not
                String shareRecordFileName = "";
                // The cache name starts with the serial number for stations and with the UID
                // otherwise, and ends in ".mp4". Each device's recordings therefore get separate
                // files, and a second share of the same recording reuses the file already
                // downloaded.
                if (isStationDev) {
                    shareRecordFileName = mDevSn + "_"
                            + videoNameTemp.replace(".avi", ".mp4");
                } else {
                    shareRecordFileName = mUid + "_"
                            + videoNameTemp.replace(".avi", ".mp4");
                }
                if (isShareRecordFileCached(shareRecordFileName)) {
                    // Show share dialog
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("video/mp4");
                    // The read permission lets the chosen app open the content URI, which
                    // FileProvider builds with the authority package name plus ".provider".
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    File file = new File(Paths.getCacheDirectory(RemoteSdCardActivity.this.getBaseContext(),
                            2) + shareRecordFileName);
                    Uri uri = FileProvider.getUriForFile(RemoteSdCardActivity.this, RemoteSdCardActivity.this.getPackageName() + ".provider",
                            file);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.remote_sd_card_share_record)));
                } else {
                    //Start download
                    mLoadingDialog.toShow();
                    // The completion flags are cleared before anything is sent, and the stream
                    // callback is registered with EasyCamApi before the start-play command goes
                    // out. The MP4 file is created only once the command succeeds, in
                    // toStartPlayRecordSuccess. The loading dialog shown above stays up until an
                    // end marker is taken or an error hides it.
                    mIsVideoDownloadComplete = false;
                    mIsAudioDownloadComplete = false;
                    mDownloadingFileName = Paths.getCacheDirectory(RemoteSdCardActivity.this.getBaseContext(), 2)
                            + shareRecordFileName;
                    EasyCamApi.getInstance().setPBAVStreamCallback(mDownloadAVReceivedCallback);
                    ECStartPlayRecordParam param = new ECStartPlayRecordParam();
                    param.setFileName(videoName);
                    int sessionNo = -1;
                    if (isStationDev) {
                        param.setmMacDev(mMacDev);
                        StationStartPlayRecordCommand sendCommand = new StationStartPlayRecordCommand(mHandle, param);
                        sessionNo = ECCommander.getInstance().send(sendCommand);
                    } else {
                        EasyCamStartPlayRecordCommand sendCommand = new EasyCamStartPlayRecordCommand(mHandle, param);
                        sessionNo = ECCommander.getInstance().send(sendCommand);
                    }
                    // A negative number means the command could not be sent, so the spinner is
                    // hidden and the failure dialog is shown at once.
                    if (sessionNo < 0) {
                        mLoadingDialog.toDismiss();
                        showShareRecordFailDlg(getString(R.string.remote_sd_card_share_record_fail_msg_download_fail));
                    }
                    mDownloadSessionNo = sessionNo;
                }
            }
        });

        mListView.setAdapter(mAdapter);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setSwipeDirection(1);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

            @Override
            public void onloadMore() {
                // Paging stops once the last reply reported a total of -1; the toast and
                // setLoadCompleted then end the pull-up without sending a request.
                if (mRecordListParam.getTotalNum() != -1) {
                    mLoadingDialog.toShow();
                    mRecordListParam.setYear(mSelectedCalendar.get(Calendar.YEAR));
                    mRecordListParam.setMonth(mSelectedCalendar.get(Calendar.MONTH) + 1);
                    mRecordListParam.setDay(mSelectedCalendar.get(Calendar.DAY_OF_MONTH));
                    // Asks for the page after the last one received, for the day held in
                    // mSelectedCalendar. The reply replaces mRecordListParam, and toGetRecordList
                    // appends its items.
                    mRecordListParam.setPage(mRecordListParam.getPage() + 1);

                    int sessionNo = -1;
                    if (isStationDev) {
                        StationGetRecordListCommand sendCommand = new StationGetRecordListCommand(mHandle, mRecordListParam);
                        sessionNo = ECCommander.getInstance().send(sendCommand);
                    } else {
                        EasyCamGetRecordListCommand sendCommand = new EasyCamGetRecordListCommand(mHandle, mRecordListParam);
                        sessionNo = ECCommander.getInstance().send(sendCommand);
                    }

                    if (sessionNo < 0) {
                        mLoadingDialog.toDismiss();
                        showGetRecordListFailDialog();
                    }

                } else {
                    mListView.setLoadCompleted();
                    ActivtyUtil.openToast(RemoteSdCardActivity.this, getString(R.string.pb_list_pull_up_refresh_no_more_data));
                }
            }
        });
        initSwipeListMenu();

        // Tapping a day loads that day's list, and swiping to another month reloads the month
        // bitmap.
        mCalendarView.setOnCalendarClickListener(new OnCalendarClickListener() {

            @Override
            public void onClickDate(int year, int month, int day) {

                // The calendar passes a 0-based month, matching Calendar.MONTH, so the device
                // parameter gets month + 1. The day's bit is tested first; for day 10 the mask is
                // 1 << 9 = 512. A bitmap of 0 or -1 fails the first test, so the list is emptied
                // without asking the device.
                mSelectedCalendar.set(Calendar.YEAR, year);
                mSelectedCalendar.set(Calendar.MONTH, month);
                mSelectedCalendar.set(Calendar.DAY_OF_MONTH, day);
                if (mRecordBitmap > 0 && (mRecordBitmap & (1 << (day - 1))) != 0) {
                    mLoadingDialog.toShow();
                    mRecordListParam.setYear(year);
                    mRecordListParam.setMonth(month + 1);
                    mRecordListParam.setDay(day);
                    // A tapped day always starts at page 1, so toGetRecordList replaces the list
                    // instead of appending to it.
                    mRecordListParam.setPage(1);

                    int sessionNo = -1;
                    if (isStationDev) {
                        StationGetRecordListCommand sendCommand = new StationGetRecordListCommand(mHandle, mRecordListParam);
                        sessionNo = ECCommander.getInstance().send(sendCommand);
                    } else {
                        EasyCamGetRecordListCommand sendCommand = new EasyCamGetRecordListCommand(mHandle, mRecordListParam);
                        sessionNo = ECCommander.getInstance().send(sendCommand);
                    }

                    if (sessionNo < 0) {
                        mLoadingDialog.toDismiss();
                        showGetRecordListFailDialog();
                    }

                } else {
                    mVideoList.clear();
                    mAdapter.setSelectItem(-1);
                    mAdapter.notifyDataSetChanged();
                    mNoRecordPrompt.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageChange(int year, int month, int day) {
                // Changing the visible month requests that month's bitmap. toGetVideoData handles
                // the reply and, if the selected day is marked, requests that day's list.
                mSelectedCalendar.set(Calendar.YEAR, year);
                mSelectedCalendar.set(Calendar.MONTH, month);
                mSelectedCalendar.set(Calendar.DAY_OF_MONTH, day);
                // The label shows "year/month" with the month made 1-based; a 0-based month 3 is
                // shown as 4.
                mSelectedMon.setText(String.format(Locale.getDefault(), "%d/%d",
                        mCalendarView.getCurrentMonthView().getSelectYear(), mCalendarView.getCurrentMonthView().getSelectMonth() + 1));
                mLoadingDialog.toShow();
                mRecordBitmapParam.setYear(mSelectedCalendar.get(Calendar.YEAR));
                mRecordBitmapParam.setMonth(mSelectedCalendar.get(Calendar.MONTH) + 1);
                int sessionNo = -1;
                if (isStationDev) {
                    StationRecordBitmapCommand sendCommand = new StationRecordBitmapCommand(mHandle, mRecordBitmapParam);
                    sessionNo = ECCommander.getInstance().send(sendCommand);
                } else {
                    EasyCamGetRecordBitmapByMonthCommand sendCommand = new EasyCamGetRecordBitmapByMonthCommand(mHandle, mRecordBitmapParam);
                    sessionNo = ECCommander.getInstance().send(sendCommand);
                }
                if (sessionNo < 0) {
                    mLoadingDialog.toDismiss();
                    showGetRecordListFailDialog();
                }
            }
        });

        // The first label uses the current date held in mSelectedCalendar, with the month also
        // made 1-based.
        mSelectedMon.setText(String.format(Locale.getDefault(), "%d/%d",
                mSelectedCalendar.get(Calendar.YEAR), mSelectedCalendar.get(Calendar.MONTH) + 1));

        // The loading dialog is built after the listeners above. That works because the listeners
        // use it only when a later event fires; anything run during onCreate before this point
        // must not touch it.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();

        // The recorder is initialized once here. The two drain threads run from now until
        // onDestroy.
        mMP4Recorder.initialize();
        mVideoQueueProcess = new VideoQueueProcess("DOWNLOAD_VIDEO");
        mVideoQueueProcess.start();
        mAudioQueueProcess = new AudioQueueProcess("DOWNLOAD_AUDIO");
        mAudioQueueProcess.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The playback screen is started with request code 0 and returns its connection handle as
        // the result code. Adopting that handle keeps mHandle on the connection the screen left
        // open. Because onActivityResult runs before onResume, onResume then sees a handle and
        // does not reconnect.
        if (requestCode == 0) {
            Log.d("LinkBell", "Renew handle to:" + resultCode);
            mHandle = resultCode;
        }
    }

    /**
     * Creates the cache directory when it is absent, and reports the file as not cached if that
     * fails, so the caller goes on to download. Only existence is checked, which is why downloads
     * are written under a ".cache" name and renamed when complete.
     */
    protected boolean isShareRecordFileCached(String recordFileName) {
        String cachePath = Paths.getCacheDirectory(RemoteSdCardActivity.this, 2);
        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            Log.d("LinkBell", "Cache dir not exist, now create");
            if (!cacheDir.mkdirs()) {
                Log.e("LinkBell", "Create cache dir:" + cachePath + " failed");
                return false;
            }
        }

        File cacheFile = new File(cachePath + "/" + recordFileName);
        return cacheFile.exists();
    }

    /**
     * Reached from a queue thread that already holds mMP4RecorderSyncObj. Java monitors are
     * reentrant, so the nested synchronized block does not deadlock. The MP4 is closed before the
     * rename, so the final name always points at a closed file, and the mIsRecording check means
     * the close and rename happen only once.
     */
    private void onDownloadRecordComplete() {
        synchronized (mMP4RecorderSyncObj) {
            if (mMP4Recorder != null && mIsRecording) {
                mMP4Recorder.closeMp4File();
                mIsRecording = false;
                if (mRecordFile != null) {
                    mRecordFile.renameTo(new File(mDownloadingFileName));
                }
            }
        }

        // The share chooser is offered only while the activity is still alive. The file stays in
        // the cache either way, and a later share finds it there.
        if (!isFinishing()) {
            //Show share dialog
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/mp4");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            File file = new File(mDownloadingFileName);
            Uri uri = FileProvider.getUriForFile(RemoteSdCardActivity.this, RemoteSdCardActivity.this.getPackageName() + ".provider",
                    file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.remote_sd_card_share_record)));
        }
    }

    /**
     * Kept in mCustomAlertDialog so that onResume can dismiss it when the screen returns. OK only
     * closes the dialog and leaves the screen open.
     */
    private void showShareRecordFailDlg(String message) {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.remote_sd_card_share_record_fail_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            mCustomAlertDialog.show();
        }
    }

    /**
     * Shown when the device's start-play reply lacks session-number support. The dialog cannot be
     * cancelled, and OK closes the whole screen.
     */
    private void showFWVersionTooOldAlertDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.fw_version_too_old_alert_title)
                    .setMessage(getString(R.string.fw_version_too_old_alert_msg))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            RemoteSdCardActivity.this.finish();
                        }
                    })
                    .create();

            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Handles a successful start-play reply. Result 0 with session support creates the MP4 at the
     * size the reply reports and sets mIsRecording, after which queued frames are written; the
     * loading dialog stays up until an end marker is taken. Without session support the download
     * is refused with the firmware dialog. A non-zero result shows the download failure message.
     */
    private void toStartPlayRecordSuccess(ECStartPlayRecordParam param) {
        if (param.getResult() == 0) {
            if (param.getSupportSessionNo()) {
                //Start download to file .cache and on complete move file to the name without the extend name
                mRecordFile = new File(mDownloadingFileName + ".cache");
                // A return value other than 0 aborts the share with the create-file message.
                // mDownloadSessionNo is reset to -1, so incoming frames and end markers are dropped.
                if (mMP4Recorder.createMp4File(mRecordFile.getAbsolutePath(), param.getVideoWidth(), param.getVideoHeight(), 16000) != 0) {
                    mLoadingDialog.toDismiss();
                    mDownloadSessionNo = -1;
                    showShareRecordFailDlg(getString(R.string.remote_sd_card_share_record_fail_msg_create_file_fail));
                } else {
                    mIsRecording = true;
                }
            } else {
                mLoadingDialog.toDismiss();
                mDownloadSessionNo = -1;
                showFWVersionTooOldAlertDialog();
            }
        } else {
            mLoadingDialog.toDismiss();
            showShareRecordFailDlg(getString(R.string.remote_sd_card_share_record_fail_msg_download_fail));
        }
    }

    /**
     * Each resume reads the stored password again and reconnects when no handle is held, so a
     * connection dropped in onStop is restored when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String password = null;
        if (mUid != null) {
            Cursor cursor = null;
            try {
                // Column 5 of the first row of the database query holds the password. If the query
                // finds no row, moveToFirst returns false and getString throws; the exception is
                // caught and the connection goes ahead with a null password.
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                password = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        mPassword = password;

        // A dialog left open from before the stop is removed before the new connection can raise
        // dialogs of its own.
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }
        if (isStationDev) {
            // Station devices connect through MyHandler 300 ms later rather than directly;
            // handleMsg then applies the same checks for an attempt in progress and an existing
            // handle.
            final Message msg = mHandler.obtainMessage();
            msg.obj = password;
            msg.what = CONNECT_STATION_SUCCESS;
            mHandler.sendMessageDelayed(msg, 300);
        } else {
            // The value returned by start becomes mHandle, and onConnectResult compares later
            // results against it.
            if (!this.mECPeerConnector.isConnecting() && this.mHandle < 0) {
                this.mHandle = this.mECPeerConnector.start(mUid, password);
            }
            Log.d("LinkBell", "Start connect to:" + mUid + ",handle:" + mHandle);
        }
    }

    @Override
    protected void onStop() {
        // Leaving for the playback screen keeps the connection open. Any other stop drops pending
        // commands and logs out in the background with TERMINATE_TYPE_FAIL, which does not finish
        // the activity.
        if (!isStopForVideoPlay) {
            terminateConnection(true, TERMINATE_TYPE_FAIL);
        }
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }
        // Cleared on every stop, so only the stop right after a playback launch is exempt.
        isStopForVideoPlay = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending messages keeps the delayed station connect from running after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        // The recorder is closed, released and set to null under the lock. A frame that a queue
        // thread is still processing then sees null and is skipped instead of reaching a released
        // recorder.
        synchronized (mMP4RecorderSyncObj) {
            mMP4Recorder.closeMp4File();
            mIsRecording = false;

            mMP4Recorder.deInitialize();
            mMP4Recorder = null;
        }
        if (mLoadingDialog != null) {
            mLoadingDialog.toDismiss();
        }
        // The queues are emptied, and each thread is both interrupted and flagged before join. The
        // interrupt ends a take() that throws InterruptedException, and the flag ends the loop at
        // its next check. The AAC encoder is released only after both joins, so no encode can
        // still be running.
        mVideoFrameQueue.clear();
        mVideoQueueProcess.interrupt();
        mVideoQueueProcess.interrupt = true;
        mAudioFrameQueue.clear();
        mAudioQueueProcess.interrupt = true;
        mAudioQueueProcess.interrupt();

        try {
            mVideoQueueProcess.join();
            mAudioQueueProcess.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mAudioFrameQueue.releaseAACEncoder();
        mDBHelper.close();
    }

    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                this.getResources().getDisplayMetrics());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //For station dev: do not show the SD card menu at the top-right corner
        if (isStationDev == false) {
            getMenuInflater().inflate(R.menu.remote_sd_action_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home closes the screen. The SD-info item shows the spinner and asks for device info; the
        // reply opens showSdCardFormatDlg. A failed or unsent request shows a dialog that closes
        // the screen.
        if (itemId == android.R.id.home) {
            this.finish();
        } else if (itemId == R.id.action_sd_info) {
            mLoadingDialog.toShow();
            ECDevInfoParam param = new ECDevInfoParam();
            int sessionNo = -1;
            if (isStationDev) {
                StationDevInfoGetCommand sendCommand = new StationDevInfoGetCommand(mHandle, param);
                sessionNo = ECCommander.getInstance().send(sendCommand);
            } else {
                EasyCamDevInfoGetCommand sendCommand = new EasyCamDevInfoGetCommand(mHandle, param);
                sessionNo = ECCommander.getInstance().send(sendCommand);
            }

            if (sessionNo < 0) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the SD card dialog from the sd_info_dlg layout. cycled sets the switch, sdTotalMB and
     * estimateRecordDays fill the two labels, and param is the fetched device info that station
     * writes copy from. The labels are also handed to the format callback, so a format refreshes
     * them in place.
     */
    private void showSdCardFormatDlg(boolean cycled, int sdTotalMB, int estimateRecordDays, final ECDevInfoParam param) {
        if (!isFinishing()) {

            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(RemoteSdCardActivity.this);
            builder.setTitle(R.string.remote_sd_card_info);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.sd_info_dlg, null);
            final Switch cycleSwitch = layout.findViewById(R.id.sd_info_dlg_cycle_record_switch);
            TextView btnFormat = layout.findViewById(R.id.btn_foramt_sd_card);
            final TextView tvTotalMB = layout.findViewById(R.id.sd_info_dlg_total_size);
            final TextView tvEstimateRecordDays = layout.findViewById(R.id.sd_info_dlg_estimate_record_days);

            builder.setContentView(layout);
            cycleSwitch.setChecked(cycled);
            // Each toggle sends a set command at once. A station write copies talk volume, time
            // zone, DST and indicator from the fetched param into the new object along with the
            // mode. A camera write sends only the mode.
            cycleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ECDevInfoParam newParam = new ECDevInfoParam();
                    // Record mode 0 is cycle recording
                    newParam.setRecordMode(isChecked ? 0 : 1);

                    int sessionNo = -1;
                    if (isStationDev) {
                        newParam.setTalkVol(param.getTalkVol());
                        newParam.setTimeZone(param.getTimeZone());
                        newParam.setTimeDst(param.getTimeDst());
                        newParam.setIndicatorEnable(param.getIndicatorEnable());
                        StationDevInfoSetCommand sendCommand = new StationDevInfoSetCommand(mHandle, newParam);
                        sessionNo = ECCommander.getInstance().send(sendCommand);
                    } else {
                        EasyCamDevInfoSetCommand sendCommand = new EasyCamDevInfoSetCommand(mHandle, newParam);
                        sessionNo = ECCommander.getInstance().send(sendCommand);
                    }

                    if (sessionNo < 0) {
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }
                }
            });
            // Sizes of 1024 MB or more are shown in G with one decimal, so 2048 gives "2.0G" and
            // 1536 gives "1.5G". Smaller sizes stay in whole MB, so 512 gives "512M". The decimal
            // separator follows the default locale.
            if (sdTotalMB >= 1024) {
                tvTotalMB.setText(String.format(Locale.getDefault(), "%.1fG", (float) sdTotalMB / 1024));
            } else {
                tvTotalMB.setText(String.format(Locale.getDefault(), "%dM", sdTotalMB));
            }

            // The number is followed directly by the localized days text.
            tvEstimateRecordDays.setText(String.format(Locale.getDefault(), "%d%s", estimateRecordDays, getString(R.string.remote_sd_card_days)));

            btnFormat.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Station cards are not formatted from here; a toast is shown instead. A
                    // camera format first asks for confirmation in a second dialog that cannot be
                    // dismissed by touching outside it.
                    if (isStationDev) {
                        ActivtyUtil.openToast(RemoteSdCardActivity.this, getString(R.string.station_sdcard_format_tips));
                    } else {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(RemoteSdCardActivity.this);
                        builder.setTitle(R.string.remote_sd_card_format);
                        builder.setMessage(R.string.remote_sd_card_format_alert);

                        builder.setPositiveButton(R.string.remote_sd_card_format_confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mLoadingDialog.toShow();
                                int sessionNo = -1;
                                if (isStationDev) {
                                } else {
                                    // The callback hides the spinner and passes the reply,
                                    // together with the SD dialog's two labels, to
                                    // toSdFormatSuccess.
                                    EasyCamSdFormatCommand sendCommand = new EasyCamSdFormatCommand(mHandle, mSdFormatParam, new SdFormatCallback() {

                                        @Override
                                        public void onFormated(int result, int sdTotalMB, int sdFreeMB, int estimateRecordDays) {
                                            mLoadingDialog.toDismiss();
                                            toSdFormatSuccess(result, sdTotalMB, sdFreeMB, estimateRecordDays, tvTotalMB, tvEstimateRecordDays);
                                        }
                                    });

                                    sessionNo = ECCommander.getInstance().send(sendCommand);
                                }

                                // A failed send shows a toast, not a dialog, so the SD dialog
                                // stays open.
                                if (sessionNo < 0) {
                                    mLoadingDialog.toDismiss();
                                    ActivtyUtil.openToast(RemoteSdCardActivity.this, getString(R.string.remote_sd_card_format_fail));
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        CustomAlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }

                }
            });

            CustomAlertDialog mCustomAlertDialog = builder.create();
            mCustomAlertDialog.setCanceledOnTouchOutside(true);
            mCustomAlertDialog.show();

        }
    }

    /**
     * On success the labels use the same size format as the dialog. Because the card is now empty,
     * the month bitmap is reset to 0, the calendar loses its marks and the list is emptied. Any
     * other result only shows the failure toast.
     */
    private void toSdFormatSuccess(int result, int sdTotalMB, int sdFreeMB, int estimateRecordDays, TextView tvTotalMB, TextView tvEstimateRecordDays) {
        if (result == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
            if (sdTotalMB >= 1024) {
                tvTotalMB.setText(String.format(Locale.getDefault(), "%.1fG", (float) sdTotalMB / 1024));
            } else {
                tvTotalMB.setText(String.format(Locale.getDefault(), "%dM", sdTotalMB));
            }

            tvEstimateRecordDays.setText(String.format(Locale.getDefault(), "%d%s", estimateRecordDays, getString(R.string.remote_sd_card_days)));
            mRecordBitmap = 0;
            mRecordBitmapParam.setBitmap(mRecordBitmap);
            mCalendarView.setMonthFlagBitmap(mRecordBitmapParam.getBitmap());
            mVideoList.clear();
            mAdapter.setSelectItem(-1);
            mAdapter.notifyDataSetChanged();
            mNoRecordPrompt.setVisibility(View.VISIBLE);
            ActivtyUtil.openToast(RemoteSdCardActivity.this, getString(R.string.remote_sd_card_format_success));
        } else {
            ActivtyUtil.openToast(RemoteSdCardActivity.this, getString(R.string.remote_sd_card_format_fail));
        }
    }

    /**
     * Used for any failed bitmap or list request. The dialog cannot be cancelled, and OK closes
     * the screen.
     */
    private void showGetRecordListFailDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.remote_sd_card_get_list_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            RemoteSdCardActivity.this.finish();
                        }
                    })
                    .create();

            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Shown when the month bitmap reply is -1. The dialog cannot be cancelled, and OK closes the
     * screen.
     */
    private void showNoTfCardPromptDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.remote_video_playback_fail_tf_not_exist))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            RemoteSdCardActivity.this.finish();
                        }
                    })
                    .create();

            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Shown for failed or unsent device-info reads and writes. The dialog cannot be cancelled, and
     * OK closes the screen.
     */
    private void showGetParamFailDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            RemoteSdCardActivity.this.finish();
                        }
                    })
                    .create();

            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Called when a connector starts preparing a connection. The spinner becomes cancelable for
     * the wait, and cancelling it closes the screen. The isDestroyed check keeps the spinner from
     * showing on a torn-down activity.
     */
    private void onPrepare() {
        if (!isFinishing() && !isDestroyed()) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    RemoteSdCardActivity.this.finish();
                }
            });
            mLoadingDialog.toShow();
        }
    }

    /**
     * Error code 0 adopts the handle and requests the bitmap for the month in mSelectedCalendar,
     * leaving the spinner up for toGetVideoData. Any other code hides the spinner and goes to
     * onConnectFail.
     */
    private void toDoSuccess(int handle, int errorCode, String uid) {
        int sessionNo = -1;
        if (errorCode == 0) {
            mHandle = handle;
            mRecordBitmapParam.setYear(mSelectedCalendar.get(Calendar.YEAR));
            mRecordBitmapParam.setMonth(mSelectedCalendar.get(Calendar.MONTH) + 1);

            if (isStationDev) {
                StationRecordBitmapCommand sendCommand = new StationRecordBitmapCommand(mHandle, mRecordBitmapParam);
                sessionNo = ECCommander.getInstance().send(sendCommand);
            } else {
                EasyCamGetRecordBitmapByMonthCommand sendCommand = new EasyCamGetRecordBitmapByMonthCommand(mHandle, mRecordBitmapParam);
                sessionNo = ECCommander.getInstance().send(sendCommand);
            }

            if (sessionNo < 0) {
                mLoadingDialog.toDismiss();
                showGetRecordListFailDialog();
            }

        } else {
            mLoadingDialog.toDismiss();
            onConnectFail(errorCode, uid);
        }

    }

    /**
     * Maps the connector's code to a reason line; onConnectCancelled also uses -1, for a timeout.
     * For -6 the message is the connect-failure text, then " (-6)", then the timeout text on a new
     * line. The connection is terminated first, so mHandle is -1 before the user can choose retry.
     */
    private void onConnectFail(int errorCode, String uid) {
        String reason = "";
        switch (errorCode) {
            case -1:
                reason = getString(R.string.Camera_Offline);
                break;
            case -2:
                reason = getString(R.string.Unauthorized);
                break;
            case -3:
                break;
            case -4:
                reason = getString(R.string.Unknown_Reason);
                break;
            case -5:
                reason = getString(R.string.Unknown_Reason);
                break;
            case -6:
                reason = getString(R.string.Timeout);
                break;
            default:
                reason = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + reason);
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + reason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Retry repeats the last start with its stored UID and
                                    // password. The new handle is the only one onConnectResult
                                    // will accept from the camera connector.
                                    if (isStationDev) {
                                        mHandle = mStationPeerConnector.retry();
                                    } else {
                                        mHandle = mECPeerConnector.retry();
                                    }

                                }
                            })
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    RemoteSdCardActivity.this.finish();
                                }
                            }).create();

            mConnectFailDialog.show();
        }
    }

    /**
     * The logout runs on a new cached thread pool with the handle captured before mHandle is
     * cleared. A connection started right afterwards gets a fresh handle, which ECTerminateTask
     * then leaves alone.
     */
    private synchronized void terminateConnection(boolean showLoading,
                                                  final int terminateType) {
        ECCommander.getInstance().dropAllCommand();
        new ECTerminateTask(mHandle).executeOnExecutor(
                Executors.newCachedThreadPool(), terminateType);
        mHandle = -1;
    }

    /**
     * Passed to RemoteVideoListAdapter in onCreate; each call carries the name of the item whose
     * button was pressed.
     */
    public interface OnItemButtonClickListener {
        /***
         * Item's play button clicked
         *
         * @param selectedVideoName Video file name
         */
        void onPlayButtonClick(String selectedVideoName);

        /**
         * Share button clicked
         *
         * @param selectedVideoName Video file name
         */
        void onShareButtonClick(String selectedVideoName);
    }

    /**
     * Handles a month-bitmap reply. A positive value marks the calendar and tests the selected
     * day's bit: day 1 uses mask 1, day 3 uses mask 4. A set bit requests page 1 of that day's
     * list, using the calendar view's selected date; a clear bit empties the list. -1 means no
     * card and shows a dialog that closes the screen; 0 and any other value empty the list.
     */
    private void toGetVideoData(ECRecordBitmapParam param) {
        mRecordBitmap = param.getBitmap();
        Log.e("TAN", "param.getBitmap()" + mRecordBitmap);
        if (param.getBitmap() > 0) {
            mCalendarView.setMonthFlagBitmap(param.getBitmap());
            if ((param.getBitmap() & (1 << (mCalendarView.getCurrentMonthView().getSelectDay() - 1))) == 0) {
                mLoadingDialog.toDismiss();
                mVideoList.clear();
                mAdapter.setSelectItem(-1);
                mAdapter.notifyDataSetChanged();
                mNoRecordPrompt.setVisibility(View.VISIBLE);
            } else {

                mRecordListParam.setYear(mCalendarView.getCurrentMonthView().getSelectYear());
                mRecordListParam.setMonth(mCalendarView.getCurrentMonthView().getSelectMonth() + 1);
                mRecordListParam.setDay(mCalendarView.getCurrentMonthView().getSelectDay());

                mRecordListParam.setPage(1);

                int sessionNo = -1;
                if (isStationDev) {
                    StationGetRecordListCommand sendCommand = new StationGetRecordListCommand(mHandle, mRecordListParam);
                    sessionNo = ECCommander.getInstance().send(sendCommand);
                } else {
                    EasyCamGetRecordListCommand sendCommand = new EasyCamGetRecordListCommand(mHandle, mRecordListParam);
                    sessionNo = ECCommander.getInstance().send(sendCommand);
                }

                if (sessionNo < 0) {
                    mLoadingDialog.toDismiss();
                    showGetRecordListFailDialog();
                }
            }
        } else if (param.getBitmap() == -1) {
            mLoadingDialog.toDismiss();
            showNoTfCardPromptDialog();
        } else {
            mLoadingDialog.toDismiss();
            mVideoList.clear();
            mAdapter.setSelectItem(-1);
            mAdapter.notifyDataSetChanged();
            mNoRecordPrompt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tapping a row opens that recording in the playback screen with the same extras as the play
     * button, then highlights the row. Positions at or past the list size are ignored.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Log.d("LinkBell", "OnItemClicked");
            if (position < mVideoList.size()) {
                Intent intent = new Intent(RemoteSdCardActivity.this, RemotePlayBackActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("HANDLE", mHandle);
                intent.putExtra("PASSWORD", mPassword);
                intent.putExtra("FILENAME", mVideoList.get(position).mVideoName);
                //For station device
                intent.putExtra("isStationDev", isStationDev);
                intent.putExtra("macDev", mMacDev);
                isStopForVideoPlay = true;
                startActivityForResult(intent, 0);

                mAdapter.setSelectItem(position);
                mAdapter.notifyDataSetInvalidated();
            }
        }
    };

    /**
     * Hides the spinner first, and only result 0 changes the list. Page 1 replaces the list and
     * toggles the no-record prompt. Later pages append, and an empty later page only shows the
     * no-more-data toast. The whole list is re-sorted after appending, so items from a later page
     * can land anywhere, not only at the end.
     */
    private void toGetRecordList(ECRecordListParam param) {
        mLoadingDialog.toDismiss();
        if (param.getResult() == 0) {
            List<String> recordList = param.getRecordList();
            Log.d("TAN", "recordList " + recordList.size());
            if (param.getPage() == 1) {
                mVideoList.clear();
                if (recordList.size() == 0) {
                    mNoRecordPrompt.setVisibility(View.VISIBLE);
                } else {
                    mNoRecordPrompt.setVisibility(View.GONE);
                    for (int i = 0; i < recordList.size(); i++) {
                        mVideoList.add(new RemoteVideoListItemInfo(
                                recordList.get(i)));
                    }
                    Collections.sort(mVideoList, new RecordTimeComparator());
                }
            } else if (param.getPage() > 1) {
                if (recordList.size() == 0) {
                    ActivtyUtil.openToast(RemoteSdCardActivity.this, getString(R.string.pb_list_pull_up_refresh_no_more_data));
                } else {
                    for (int i = 0; i < recordList.size(); i++) {
                        mVideoList.add(new RemoteVideoListItemInfo(
                                recordList.get(i)));
                    }
                    Collections.sort(mVideoList, new RecordTimeComparator());
                }
            }

            // The selection is cleared because positions can shift after the sort, and
            // setLoadCompleted ends the pull-up indicator.
            mAdapter.setSelectItem(-1);
            mAdapter.notifyDataSetChanged();
            mListView.setLoadCompleted();
        }
    }

    /**
     * Compares names in reverse string order, which sorts the list in descending order, so "b.avi"
     * comes before "a.avi".
     */
    public class RecordTimeComparator implements Comparator<RemoteVideoListItemInfo> {

        @Override
        public int compare(RemoteVideoListItemInfo item1, RemoteVideoListItemInfo item2) {
            return item2.mVideoName.compareTo(item1.mVideoName);
        }
    }

    /**
     * Each command subclass binds an SDK request to this activity's handlers, and the reply is
     * passed on only while the activity is not finishing. The station (ES) variants call the
     * superclass handler first and otherwise behave the same.
     */
    private class EasyCamGetRecordBitmapByMonthCommand extends ECRecordBitmapCommand {

        EasyCamGetRecordBitmapByMonthCommand(int handle, ECRecordBitmapParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECRecordBitmapCommand command, ECRecordBitmapParam param) {
            if (!RemoteSdCardActivity.this.isFinishing()) {
                toGetVideoData(param);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetRecordListFailDialog();
            }
        }
    }

    /**
     * Station version of the month bitmap request; its reply also goes to toGetVideoData.
     */
    private class StationRecordBitmapCommand extends ESRecordBitmapCommand {

        public StationRecordBitmapCommand(int handle, ECRecordBitmapParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESRecordBitmapCommand command, ECRecordBitmapParam param) {
            super.onCommandSuccess(command, param);
            if (!RemoteSdCardActivity.this.isFinishing()) {
                toGetVideoData(param);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetRecordListFailDialog();
            }
        }
    }

    /**
     * Camera request for one day's list, one page at a time.
     */
    private class EasyCamGetRecordListCommand extends ECGetRecordListCommand {

        EasyCamGetRecordListCommand(int handle, ECRecordListParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECGetRecordListCommand command, ECRecordListParam param) {
            Log.d("LinkBell", "ECGetRecordListCommand success");
            // The reply object replaces the shared parameter before the finishing check, so the
            // next request starts from the reply's page and total even if the list is not updated.
            mRecordListParam = param;
            if (!RemoteSdCardActivity.this.isFinishing()) {
                toGetRecordList(param);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetRecordListFailDialog();
            }
        }
    }

    /**
     * Station day-list request; its reply replaces mRecordListParam in the same way.
     */
    private class StationGetRecordListCommand extends ESGetRecordListCommand {

        public StationGetRecordListCommand(int handle, ECRecordListParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESGetRecordListCommand command, ECRecordListParam param) {
            super.onCommandSuccess(command, param);
            mRecordListParam = param;
            if (!RemoteSdCardActivity.this.isFinishing()) {
                toGetRecordList(param);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetRecordListFailDialog();
            }
        }
    }

    /**
     * Turns a format reply into one callback call. A successful format passes the new sizes and
     * estimate, any other result passes zeros, and a failed command passes
     * SD_FORMAT_RESULT_FAIL_UNKOWN.
     */
    private class EasyCamSdFormatCommand extends ECSdFormatCommand {

        private SdFormatCallback mCallback;

        EasyCamSdFormatCommand(int handle, ECSdFormatParam param, SdFormatCallback callback) {
            super(handle, param);
            this.mCallback = callback;
        }

        @Override
        protected void onCommandSuccess(ECSdFormatCommand command, ECSdFormatParam param) {
            if (!RemoteSdCardActivity.this.isFinishing()) {
                if (param.getFormatRet() == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                    mCallback.onFormated(ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS, param.getSdTotalMB(), param.getSdFreeMB(), param.getEstimateRecordDays());
                } else {
                    mCallback.onFormated(param.getFormatRet(), 0, 0, 0);
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mCallback.onFormated(ECSdFormatParam.SD_FORMAT_RESULT_FAIL_UNKOWN, 0, 0, 0);
            }
        }
    }

    /**
     * Station form of the format command; it reports through its callback in the same three ways.
     */
    private class StationFormatCommand extends ESSdFormatCommand {

        private SdFormatCallback mStationCallBack;

        public StationFormatCommand(int handle, ECSdFormatParam param, SdFormatCallback callBack) {
            super(handle, param);
            this.mStationCallBack = callBack;
        }

        @Override
        protected void onCommandSuccess(ESSdFormatCommand command, ECSdFormatParam param) {
            super.onCommandSuccess(command, param);
            if (param.getFormatRet() == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                mStationCallBack.onFormated(ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS, param.getSdTotalMB(), param.getSdFreeMB(), param.getEstimateRecordDays());
            } else {
                mStationCallBack.onFormated(param.getFormatRet(), 0, 0, 0);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mStationCallBack.onFormated(ECSdFormatParam.SD_FORMAT_RESULT_FAIL_UNKOWN, 0, 0, 0);
            }
        }
    }

    /**
     * The three numbers carry meaning only when result is SD_FORMAT_RESULT_SUCCESS; otherwise they
     * are 0.
     */
    interface SdFormatCallback {
        void onFormated(int result, int sdTotalMB, int sdFreeMB, int estimateRecordDays);
    }

    /**
     * Reply to a station record-mode write. Success only hides the spinner, and failure shows the
     * dialog that closes the screen.
     */
    private class StationDevInfoSetCommand extends ESDevInfoSetCommand {

        public StationDevInfoSetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESDevInfoSetCommand command, ECDevInfoParam param) {
            super.onCommandSuccess(command, param);
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Camera record-mode write, handled the same way as the station write.
     */
    private class EasyCamDevInfoSetCommand extends ECDevInfoSetCommand {

        EasyCamDevInfoSetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam param) {
            Log.d("LinkBell", "EasyCamDevInfoSetCommand onCommandSuccess");
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "EasyCamDevInfoSetCommand onCommandFail, errorCode:" + errorCode);
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Station device-info read. A recordMode of 0 becomes the cycle switch state, passed with the
     * card size, the estimate and the full param for later writes.
     */
    private class StationDevInfoGetCommand extends ESDevInfoGetCommand {

        public StationDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESDevInfoGetCommand command, ECDevInfoParam param) {
            super.onCommandSuccess(command, param);
            Log.d("LinkBell", "StationDevInfoGetCommand onCommandSuccess");
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                showSdCardFormatDlg(param.getRecordMode() == 0, param.getSdTotalMB(), param.getEstimateRecordDays(), param);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.e("LinkBell", "StationDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Camera device-info read; it opens the same SD dialog.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {

        private EasyCamDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam param) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                showSdCardFormatDlg(param.getRecordMode() == 0, param.getSdTotalMB(), param.getEstimateRecordDays(), param);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    private void initSwipeListMenu() {
    }

    /**
     * Video frame queue whose onTake turns each taken frame into MP4 video data. VideoQueueProcess
     * only calls take() in a loop and ignores the result.
     */
    private class IECVideoFrameQueue extends ECVideoFrameQueue {

        /**
         * Starts at 512 KiB (512 * 1024 bytes) and is reused for every frame. A larger direct
         * buffer replaces it when a frame exceeds it, for example a 600000-byte frame.
         */
        private final int MAX_VIDEO_FRAME_SIZE = 512 * 1024;
        private ByteBuffer mH264ByteBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);

        private IECVideoFrameQueue(int maxSize) {
            super(maxSize);
        }

        /**
         * Returns true for every frame, end marker included. Frames are written only while
         * mIsRecording is true, so frames that come before createMp4File succeeds or after the
         * close are dropped.
         */
        @Override
        protected boolean onTake(byte[] frameData, int dataSize, int frameRate,
                                 long frameIndex, int frameType, int width, int height, int timestampType, int sessionNo, int bitRate, int alarmType, IVPRect[] vpRect) {
            // A zero-size frame is the end marker pushed by playRecordEnd. The MP4 is finished
            // only by whichever queue reaches its marker second. This side calls
            // onDownloadRecordComplete only if audio has already flagged done; otherwise it sets
            // its own flag and leaves completion to the audio side. Both sides check and set under
            // the recorder lock, so two markers taken at once cannot each miss the other.
            if (dataSize == 0) {
                if (!RemoteSdCardActivity.this.isFinishing()) {
                    mLoadingDialog.toDismiss();
                }
                synchronized (mMP4RecorderSyncObj) {
                    if (mIsAudioDownloadComplete) {
                        onDownloadRecordComplete();
                    }
                    mIsVideoDownloadComplete = true;
                }
                return true;
            }

            synchronized (mMP4RecorderSyncObj) {
                // The recorder and the flag are checked under the lock for every frame, because
                // onDestroy may set the recorder to null and the audio thread may close the file
                // at any time.
                if (mH264ByteBuffer != null && mMP4Recorder != null && mIsRecording) {
                    // rewind puts the position back to 0 so each frame is copied to the start of
                    // the reused buffer, which grows when a frame is larger than it.
                    if (dataSize > mH264ByteBuffer.capacity()) {
                        mH264ByteBuffer = ByteBuffer.allocateDirect(dataSize);
                    }
                    mH264ByteBuffer.rewind();
                    mH264ByteBuffer.put(frameData, 0, dataSize);
                    mMP4Recorder.writeVideoData(mH264ByteBuffer, dataSize, frameIndex);
                }
            }
            return true;
        }

        @Override
        protected void finalize() throws Throwable {
            mH264ByteBuffer = null;
            System.gc();
            super.finalize();
        }
    }

    /**
     * Audio queue that re-encodes incoming audio chunks to AAC before writing them to the MP4.
     * Incoming bytes collect in encPcmBuf and are encoded in pieces of aacEncFrameLen bytes, the
     * length returned by the encoder's init. AAC output passes through mAACBuf and the direct
     * mAACByteBuffer.
     */
    private class IECAudioFrameQueue extends ECAudioFrameQueue {

        /**
         * Both buffers hold 4096 bytes (512 * 8).
         */
        private byte[] encPcmBuf = new byte[512 * 8];
        private byte[] mAACBuf = new byte[512 * 8];
        private int encPcmBufLen = 0;
        private int aacEncFrameLen = 0;
        private int aacTimeStamp = 0;
        private ByteBuffer mAACByteBuffer = ByteBuffer.allocateDirect(512 * 8);

        private IECAudioFrameQueue(int maxSize) {
            super(maxSize);
            // The encoder is set up once per activity with 16000 and 1, the same 16000 that
            // createMp4File receives. Its return value sets the piece size used in onTake.
            aacEncFrameLen = AACDecoder.getInstance().init(16000, 1);
        }

        @Override
        protected boolean onTake(byte[] frameData, int numOfSamples,int frameRate, long frameIndex, int sessionNo) {
            // Mirrors the video end marker. Completion runs here only if the video side has
            // already finished; otherwise this side's flag is set for the video queue to see.
            if (numOfSamples == 0) {
                if (!RemoteSdCardActivity.this.isFinishing()) {
                    mLoadingDialog.toDismiss();
                }
                synchronized (mMP4RecorderSyncObj) {
                    if (mIsVideoDownloadComplete) {
                        onDownloadRecordComplete();
                    }
                    mIsAudioDownloadComplete = true;
                }
            }

            synchronized (mMP4RecorderSyncObj) {
                if (mMP4Recorder != null && mIsRecording && mAACBuf != null) {
                    // numOfSamples is used as a byte count. A chunk is appended only if the total
                    // stays below 4096; a chunk that would reach 4096 or more is not copied.
                    if ((encPcmBufLen + numOfSamples) < encPcmBuf.length) {
                        System.arraycopy(frameData, 0, encPcmBuf, encPcmBufLen,
                                numOfSamples);
                        encPcmBufLen += numOfSamples;
                    }
                    // Encodes while at least one full piece is buffered, then moves the remainder
                    // to the front. If the piece size were 2048 bytes and 3000 were buffered, one
                    // encode runs and 952 bytes move to index 0.
                    while (encPcmBufLen >= aacEncFrameLen) {
                        int encodeLen = AACDecoder.getInstance().encode(encPcmBuf,
                                aacEncFrameLen, mAACBuf);
                        if (encodeLen > 0) {
                            mAACByteBuffer.rewind();
                            mAACByteBuffer.put(mAACBuf, 0, encodeLen);
                            mMP4Recorder.writeAudioData(mAACByteBuffer, encodeLen,
                                    aacEncFrameLen);
                            aacTimeStamp += 64;
                        }

                        encPcmBufLen -= aacEncFrameLen;
                        System.arraycopy(encPcmBuf, aacEncFrameLen, encPcmBuf, 0,
                                encPcmBufLen);
                    }
                }
            }
            return true;
        }

        /**
         * Called from onDestroy after both threads have been joined.
         */
        private void releaseAACEncoder() {
            AACDecoder.getInstance().deinit();
        }
    }

    /**
     * Keeps the video queue draining on its own thread. onDestroy stops it in two ways: the
     * interrupt flag is checked on each pass, and an InterruptedException from take() ends the
     * loop at once.
     */
    private class VideoQueueProcess extends Thread {

        boolean interrupt;

        private VideoQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            interrupt = false;
            while (!interrupt && !isInterrupted()) {

                try {
                    mVideoFrameQueue.take();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Same loop for the audio queue.
     */
    private class AudioQueueProcess extends Thread {

        boolean interrupt;

        private AudioQueueProcess(String name) {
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
     * Logs out one handle in the background, calling the camera or station logout according to
     * isStationDev. onPostExecute runs on the main thread and clears mHandle only if it still
     * equals the handle that was logged out, so a handle from a newer connection is kept.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {

        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            this.mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The type passed to executeOnExecutor decides in onPostExecute whether the screen is
            // finished.
            this.mType = params[0];
            int ret = -1;
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            if (!isStationDev) {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mHandle == mLocalHandle) {
                mHandle = -1;
            }
            if (mType == TERMINATE_TYPE_FINISH) {
                RemoteSdCardActivity.this.finish();
            }
        }
    }

    /**
     * Receives the playback stream from EasyCamApi during a share download. Frames for another
     * handle or session are ignored. Matching frames are queued for the drain threads, and the
     * calling thread sleeps in 100 ms steps while a queue is full.
     */
    private class DownloadAVReceivedCallback implements EasyCamApi.EasyCamPlaybackStreamCallback {

        @Override
        public void receiveVideoStream(int handle, byte[] frameData, int offset, int dataSize, long frameIndex, int frameRate, int frameType,
                                       int width, int sessionNo, int bitRate, int alarmType, IVPRect[] vpRect) {

            if (handle == mHandle && sessionNo == mDownloadSessionNo) {

                while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // If the queue is still full when add runs, it throws IllegalStateException;
                    // the frame is then dropped and only logged.
                    mVideoFrameQueue.add(frameData, offset, dataSize, frameIndex,
                            frameRate, frameType, width, 0, sessionNo, 0, 0, null);
                } catch (IllegalStateException e) {
                    Log.d("LinkBell", "Queue is full");
                }
            }
        }

        @Override
        public void receiveAudioStream(int handle, byte[] frameData, int offset,
                                       int numOfSamples, long frameIndex, int sessionNo) {

            if (handle == mHandle && sessionNo == mDownloadSessionNo) {

                while (mAudioFrameQueue.size() >= PB_AUDIO_FRAME_BUF_SIZE) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mAudioFrameQueue.add(frameData, offset, numOfSamples, frameIndex,
                        sessionNo);
            }
        }

        @Override
        public void playRecordEnd(int handle, int sessionNo) {
            // The end of the stream becomes a zero-size frame in both queues, added after the real
            // frames, so the MP4 is finished only after the frames before it are taken. Only the
            // video queue is waited on here.
            if (handle == mHandle && sessionNo == mDownloadSessionNo) {
                while (mVideoFrameQueue.size() >= PB_VIDEO_FRAME_BUF_SIZE) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // An empty frame marks the end of the record
                    byte[] frameData = new byte[1];
                    mVideoFrameQueue.add(frameData, 0, 0, 0, 0, 0, 0, 0,
                            sessionNo, 0, 0, null);
                    mAudioFrameQueue.add(frameData, 0, 0, 0, sessionNo);
                } catch (IllegalStateException e) {
                    Log.d("LinkBell", "Queue is full");
                }
            }
        }
    }

    /**
     * Camera start-play command for a share download. Success goes to toStartPlayRecordSuccess;
     * failure hides the spinner and shows the download failure dialog.
     */
    private class EasyCamStartPlayRecordCommand extends ECStartPlayRecordCommand {

        private EasyCamStartPlayRecordCommand(int handle, ECStartPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECStartPlayRecordCommand command, ECStartPlayRecordParam param) {
            if (!RemoteSdCardActivity.this.isFinishing()) {
                toStartPlayRecordSuccess(param);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                showShareRecordFailDlg(getString(R.string.remote_sd_card_share_record_fail_msg_download_fail));
            }
        }
    }

    /**
     * Station start-play command, handled the same way.
     */
    private class StationStartPlayRecordCommand extends ESStartPlayRecordCommand {

        public StationStartPlayRecordCommand(int handle, ECStartPlayRecordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESStartPlayRecordCommand command, ECStartPlayRecordParam param) {
            super.onCommandSuccess(command, param);
            if (!RemoteSdCardActivity.this.isFinishing()) {
                toStartPlayRecordSuccess(param);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                showShareRecordFailDlg(getString(R.string.remote_sd_card_share_record_fail_msg_download_fail));
            }
        }
    }

    /**
     * Camera connector. start keeps the UID and password so retry can repeat the same call, and
     * also supplies the broadcast address from BroastAddr and CONNECT_TIMEOUT of 30 * 1000.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {

        static final int CONNECT_TIMEOUT = 30 * 1000;
        private String mUid;
        private String mPassword;

        public int start(String mUid, String mPassword) {
            Log.d("LinkBell", "Start connect to peer:" + mUid);
            this.mUid = mUid;
            this.mPassword = mPassword;
            return super.start(7, mUid, mPassword,
                    BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT,
                    0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            RemoteSdCardActivity.this.onPrepare();
        }

        @Override
        protected void onConnectResult(int handle, String uid,
                                       int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (!RemoteSdCardActivity.this.isFinishing()) {
                if (RemoteSdCardActivity.this.mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                RemoteSdCardActivity.this.toDoSuccess(handle, errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!RemoteSdCardActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            // A cancellation without timeout closes the screen. One with timeout is
            // reported as code -1 with the retry dialog.
            if (!timeout) {
                RemoteSdCardActivity.this.finish();
            } else {
                RemoteSdCardActivity.this.onConnectFail(-1, uid);
            }
        }
    }

    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30 * 1000;
        private String mStaUid;
        private String mStaPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            mStaUid = uid;
            mStaPassword = password;
            return super.start(7, uid, "",
                    password, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mStaUid, mStaPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            RemoteSdCardActivity.this.onPrepare();
        }

        @Override
        protected void onConnectResult(int handle, String uid,
                                       int notificationToken, int isCharging, int batPercent, int errorCode) {
            Log.d("LinkBell", "station connect success" + errorCode);
            if (errorCode == 0) {
                toDoSuccess(handle, errorCode, uid);
            } else {
                Log.d("LinkBell", "station errorCode:" + errorCode);
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // Same split as the camera connector, except that the spinner is not hidden first.
            if (!timeout) {
                RemoteSdCardActivity.this.finish();
            } else {
                RemoteSdCardActivity.this.onConnectFail(-1, uid);
            }
        }

    }

    /**
     * Static and holding only a weak reference, so a delayed message still in the queue does not
     * keep a destroyed activity in memory. A message that arrives after the activity has been
     * collected is dropped.
     */
    private static class MyHandler extends Handler {

        private WeakReference<RemoteSdCardActivity> reference;

        public MyHandler(RemoteSdCardActivity activity) {
            this.reference = new WeakReference<RemoteSdCardActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RemoteSdCardActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }

    }
}
