/*
 * Connects to one camera peer, named by the UID and device type passed in the intent, and lets the
 * user view and change its remote debug settings: log level, save-log flag and RTMP push URL. It
 * also lists the peer's log files and downloads one into a local cache folder so it can be shared
 * through the system chooser. onResume looks up the stored password and starts the connection. A
 * successful connect sends a debug-info get, and its success sends the log-list and RTMP gets and
 * fills the controls. Set commands reuse the shared mDebugInfoParam. Downloaded chunks arrive
 * through a data callback and are matched by session number and written until the byte count
 * reaches the reported file size.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDebugInfoGetCommand;
import com.rallaria.easycamsdk.ECDebugInfoParam;
import com.rallaria.easycamsdk.ECDebugInfoSetCommand;
import com.rallaria.easycamsdk.ECGetRemoteLogListCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECRemoteLogListParam;
import com.rallaria.easycamsdk.ECRtmpInfoParam;
import com.rallaria.easycamsdk.ECRtmpPushInfoGetCommand;
import com.rallaria.easycamsdk.ECRtmpPushInfoSetCommand;
import com.rallaria.easycamsdk.ECStartFileDownloadCommand;
import com.rallaria.easycamsdk.ECStartFileDownloadParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class DebugActivity extends SwipeBackBaseActivity {
    /**
     * Passed to terminateConnection and read back in ECTerminateTask.onPostExecute: only
     * TERMINATE_TYPE_FINISH makes the activity finish once logout completes, while
     * TERMINATE_TYPE_FAIL just logs out.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    private Toolbar mToolbar;

    private Spinner mLogLevelSpinner;
    private Switch mSaveLogSwitch;
    private ListView mRemoteLogListView;
    private RemoteLogListAdapter mAdapter;
    private EditText mEtRtmpPushUrl;
    private Button mBtnRtmpPushUrlSave;
    /**
     * The same list instance is handed to RemoteLogListAdapter, so clearing and refilling it here,
     * then calling notifyDataSetChanged, is all it takes to refresh the rows.
     */
    private List<RemoteLogListItemInfo> mRemoteLogList = new ArrayList<>();

    private ProgressDialog mConnectDialog;

    private String mUid;
    private int mDevType;

    /**
     * Handle of the current peer connection; -1 means there is none. onResume connects only while
     * it is negative, terminateConnection puts it back to -1, and onConnectResult compares
     * incoming handles against it.
     */
    private int mHandle = -1;
    private EasyCamPeerConnector mECPeerConnector;
    private DevListDatabaseHelper mDBHelper;

    /**
     * One parameter object shared by the debug-info get and every debug-info set, so a set always
     * carries both the current log level and the save-log flag. The share handler also reads its
     * product name.
     */
    private ECDebugInfoParam mDebugInfoParam;

    private FileDownloadDataCallback mFileDownloadDataCallback = new FileDownloadDataCallback();
    /**
     * Session number returned when a download is started. Data chunks carrying any other session
     * number are ignored by FileDownloadDataCallback.
     */
    private int mDownloadSessionNo = 0;
    private int mDownloadFileSize = 0;
    /**
     * Running byte count for the current download. It is reset to 0 when a new download starts,
     * and the download counts as complete when it equals mDownloadFileSize exactly.
     */
    private int mTotalDownloadedSize = 0;
    private String mLogFileName;
    /**
     * Stays null when no file is open, so the data callback skips writing but still counts the
     * bytes.
     */
    private FileOutputStream mLogFileOutputStream;
    private File mLogFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView)findViewById(R.id.toolbar_title);

        mLogLevelSpinner = (Spinner)findViewById(R.id.sp_debug_log_level);
        mSaveLogSwitch = (Switch)findViewById(R.id.sw_debug_save_log);
        mRemoteLogListView = (ListView)findViewById(R.id.lv_remote_log_list);
        mEtRtmpPushUrl = (EditText)findViewById(R.id.et_debug_rtmp_push_url);
        mBtnRtmpPushUrlSave = (Button)findViewById(R.id.btn_debug_rtmp_save);

        //Setup toolbar
        mToolbar.setTitle("");
        toolbarTitle.setText("Remote debug");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mConnectDialog = new ProgressDialog(this);

        // Without a "UID" extra the password lookup in onResume is skipped and the connection
        // starts with a null uid and password. Without "DEV_TYPE", 0 is used.
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);

        mDBHelper = new DevListDatabaseHelper(this);

        mECPeerConnector = new EasyCamPeerConnector();

        mDebugInfoParam = new ECDebugInfoParam();

        List<String> logLevelList = new ArrayList<>();
        logLevelList.add("NONE");
        logLevelList.add("ERROR");
        logLevelList.add("WARNING");
        logLevelList.add("DEBUG");
        logLevelList.add("ALL");
        mLogLevelSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, logLevelList));
        // The spinner starts at NONE until the peer's debug info arrives and onCommandSuccess
        // moves it to the remote level.
        mLogLevelSpinner.setSelection(0, false);
        mLogLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is used directly as the log level, from NONE = 0 to ALL =
                // 4. The debug-info get success relies on this when it passes the remote level
                // straight to setSelection.
                if (position == 0) {
                    mDebugInfoParam.setLogLevel(0);
                } else if (position == 1) {
                    mDebugInfoParam.setLogLevel(1);
                } else if (position == 2) {
                    mDebugInfoParam.setLogLevel(2);
                } else if (position == 3) {
                    mDebugInfoParam.setLogLevel(3);
                } else if (position == 4) {
                    mDebugInfoParam.setLogLevel(4);
                }

                // A negative return from send means the command was not issued. The result of an
                // issued command arrives later in EasyCamDebugInfoSetCommand's callbacks.
                EasyCamDebugInfoSetCommand cmd = new EasyCamDebugInfoSetCommand(mHandle, mDebugInfoParam);
                if (ECCommander.getInstance().send(cmd) < 0) {
                    mConnectDialog.dismiss();
                    showSetParamFailDialog();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSaveLogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mDebugInfoParam.setSaveLog(1);
                } else {
                    mDebugInfoParam.setSaveLog(0);
                }

                // Sends the whole shared parameter, so the log level chosen earlier is sent again
                // together with the new flag.
                EasyCamDebugInfoSetCommand cmd = new EasyCamDebugInfoSetCommand(mHandle, mDebugInfoParam);
                if (ECCommander.getInstance().send(cmd) < 0) {
                    mConnectDialog.dismiss();
                    showSetParamFailDialog();
                }
            }
        });

        mAdapter = new RemoteLogListAdapter(this, mRemoteLogList, new OnItemButtonClickListener() {
            @Override
            public void onShareButtonClick(int position) {
                // Builds the peer-side log folder. With a product name "P" and UID "U1" it becomes
                // "/sd/P/U1/log/". Without a product name, device types 0, 11 and 12 use one fixed
                // folder name and every other type uses the other.
                String logDirName = "";
                if (mDebugInfoParam.getProductName() == null) {
                    if (mDevType == 0 || mDevType == 11 || mDevType == 12) {
                        logDirName = "/sd/" + "LinkCam/";
                    } else {
                        logDirName = "/sd/" + "LinkBell/";
                    }
                } else {
                    logDirName = "/sd/" + mDebugInfoParam.getProductName();
                    logDirName += "/";
                }
                logDirName += mUid;
                logDirName += "/log/";

                String logFileName = mRemoteLogList.get(position).mLogFileName;

                mConnectDialog.setMessage(getString(R.string.remote_sd_card_share_record_downloading));
                mConnectDialog.show();

                // The callback is registered on the shared EasyCamApi instance before the download
                // starts, so chunks for the new session cannot arrive before it is in place.
                EasyCamApi.getInstance().setFileDownloadDataCallback(mFileDownloadDataCallback);

                ECStartFileDownloadParam downloadParam = new ECStartFileDownloadParam();
                downloadParam.setDirName(logDirName);
                downloadParam.setFileName(logFileName);

                //Call EasyCam api
                EasyCamStartFileDownloadCommand cmd = new EasyCamStartFileDownloadCommand(mHandle, downloadParam);
                // The value returned by send is the session number that tags each data chunk of
                // this download.
                int sessionNo = ECCommander.getInstance().send(cmd);
                if (sessionNo < 0) {
                    //Call fail, dismiss dialog
                    mConnectDialog.dismiss();
                    showShareRecordFailDlg(getString(R.string.remote_sd_card_share_record_fail_msg_download_fail));
                }

                // Stored even when send failed, and the byte count is reset so a new download
                // never adds to the previous total.
                mDownloadSessionNo = sessionNo;

                mTotalDownloadedSize = 0;
            }
        });
        mRemoteLogListView.setAdapter(mAdapter);

        mBtnRtmpPushUrlSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is sent as typed, including an empty string. The success or failure
                // dialog comes from EasyCamRtmpPushInfoSetCommand.
                if (mEtRtmpPushUrl.getText() != null) {
                    String pushUrl = mEtRtmpPushUrl.getText().toString();

                    //Set Rtmp push info
                    ECRtmpInfoParam rtmpInfoParam = new ECRtmpInfoParam();
                    rtmpInfoParam.setPushUrl(pushUrl);

                    mConnectDialog.setMessage(getString(R.string.remote_sd_card_share_record_downloading));
                    mConnectDialog.show();

                    //Call EasyCam api
                    EasyCamRtmpPushInfoSetCommand rtmpPushInfoSetCommand = new EasyCamRtmpPushInfoSetCommand(mHandle, rtmpInfoParam);
                    if (ECCommander.getInstance().send(rtmpPushInfoSetCommand) < 0) {
                        mConnectDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Returns without showing anything once the activity is finishing, so no dialog is attached to
     * a window that is going away.
     */
    private void showShareRecordFailDlg(String dlgMessage) {
        if (isFinishing())
            return;

        new CustomAlertDialog.Builder(this)
                .setTitle("Share file fail")
                .setMessage(dlgMessage)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        String password = null;

        //Get the UID extra and search camera password
        if (mUid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();

                password = cursor.getString(5);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cursor is closed whether or not reading it threw.
            if (cursor != null) {
                cursor.close();
            }
        }

        //Create connection to peer
        if (mHandle < 0) {
            mHandle = mECPeerConnector.start(mUid, password);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses TERMINATE_TYPE_FAIL because the activity is already being destroyed, so the logout
        // task must not call finish again.
        terminateConnection(true, TERMINATE_TYPE_FAIL);

        // Closes any partly written log file left open by an unfinished download.
        closeLogFileOutputStream();

        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar back arrow closes the screen.
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pressing OK in this dialog also finishes the activity, because the screen cannot work
     * without the remote settings.
     */
    private void showGetParamFailDialog() {
        if (isFinishing())
            return;

        //Show get param fail dialog
        new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        DebugActivity.this.finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Like the get-fail dialog, OK closes the activity. Several command failures reuse it,
     * including the log-list and RTMP gets.
     */
    private void showSetParamFailDialog() {
        //Show set param fail dialog
        new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        DebugActivity.this.finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Tells whether a file resolves to a path under a directory. Both paths are made canonical, so
     * "..", "." and symbolic links are resolved first. The trailing separator keeps a sibling such
     * as "/cache/logs2/a" from matching the directory "/cache/logs". Example: dir "/c" and file
     * "/c/../x" give "/c/" and "/x", which returns false. An IOException also returns false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    private static String getMimeType(String filename) {
        String mimetype = "*/*";
        if (filename != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filename);
                mimetype = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (RuntimeException ex) {
                return "*/*";
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mimetype;
    }

    /**
     * The field is cleared before closing, so the data callback sees null and stops writing at
     * once. A second call finds null and does nothing.
     */
    private void closeLogFileOutputStream() {
        FileOutputStream out = mLogFileOutputStream;
        mLogFileOutputStream = null;
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Log out of the current connection in the background and reset the handle.
     *
     * @param needWait
     *            Unused.
     * @param type
     *            Terminate type; the activity finishes after logout when it is
     *            TERMINATE_TYPE_FINISH.
     */
    private synchronized void terminateConnection(boolean needWait, int type) {
        // Captures the current handle in the task before the field is reset, because the logout
        // runs later on a background thread. The type is passed as the task parameter and read
        // back in onPostExecute.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);

        // Resetting right away makes stale connect results fail the handle check and lets onResume
        // start a new connection.
        mHandle = -1;
    }

    /**
     * Reports a row's share button with the position stored in the button's tag.
     */
    public interface OnItemButtonClickListener {
        void onShareButtonClick(int index);
    }

    /**
     * Renders one row per remote log file name and forwards share clicks to the listener given by
     * the activity.
     */
    public class RemoteLogListAdapter extends BaseAdapter {
        private Context context;
        private List<RemoteLogListItemInfo> logItems;
        private OnItemButtonClickListener mOnButtonClickListener;

        RemoteLogListAdapter(Context c, List<RemoteLogListItemInfo> RemoteLogList,
                             OnItemButtonClickListener onItemButtonClickListener) {
            this.context = c;
            this.logItems = RemoteLogList;
            mOnButtonClickListener = onItemButtonClickListener;
        }

        @Override
        public int getCount() {
            return logItems.size();
        }

        @Override
        public Object getItem(int position) {
            return this.logItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(this.context);
                convertView = inflater.inflate(R.layout.remote_log_list_item, null);

                holder.logName = (TextView) convertView.findViewById(R.id.tv_remote_log_list_name);
                holder.shareButton = (ImageButton) convertView
                        .findViewById(R.id.btn_remote_log_list_share);

                // The listener is attached once, when the row is inflated. It reads the position
                // from the tag, not from a captured variable, so a recycled row reports the
                // position it currently shows.
                holder.shareButton.setOnClickListener(v -> {
                    if (mOnButtonClickListener != null) {
                        mOnButtonClickListener.onShareButtonClick((int) v.getTag());
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Updated on every bind, whether or not the view was recycled, so the tag always
            // matches the displayed row.
            holder.shareButton.setTag(position);
            holder.logName
                    .setText(this.logItems.get(position).mLogFileName);

            return convertView;
        }

        class ViewHolder {
            TextView logName;
            ImageButton shareButton;
        }
    }

    /**
     * Wraps one log file name as reported by the peer. The share handler sends this name back
     * unchanged as the download file name.
     */
    public class RemoteLogListItemInfo {
        String mLogFileName;

        RemoteLogListItemInfo(String logFileName) {
            mLogFileName = logFileName;
        }
    }

    /**
     * Keeps the last uid and password so the retry button can reconnect with the same credentials.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        private String mUid;
        private String mPassword;

        /**
         * Passed to the base start call as its timeout argument.
         */
        static final int CONNECT_TIMEOUT = 30000;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            // Returns the handle for the new attempt. Callers store it in mHandle so that
            // onConnectResult accepts only results for this attempt.
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * Same as calling start again. The caller must store the returned handle, as the retry
         * dialog does.
         */
        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // Shows a cancelable progress dialog for the attempt. Back cancels it and finishes the
            // activity, while a touch outside is ignored.
            if (!isFinishing()) {
                mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
                mConnectDialog.setCancelable(true);
                mConnectDialog.setCanceledOnTouchOutside(false);
                mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Finish activity when click cancel button on dialog
                        DebugActivity.this.finish();
                    }
                });
                mConnectDialog.show();
            }
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken,
                                       int isCharging, int batPercent, int errorCode) {
            if (isFinishing()) {
                return;
            }

            // After a retry or a termination, results for earlier handles arrive with a handle
            // that no longer matches and are dropped.
            if (mHandle != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }

            // On success the debug-info get starts the chain: its success sends the log-list and
            // RTMP gets.
            if (errorCode == 0) { // Connect success
                mHandle = handle;
                //Get the remote debug info
                EasyCamDebugInfoGetCommand debugInfoGetCmd = new EasyCamDebugInfoGetCommand(mHandle, mDebugInfoParam);
                if (ECCommander.getInstance().send(debugInfoGetCmd) < 0) {
                    mConnectDialog.dismiss();
                    showGetParamFailDialog();
                }

            } else { // Connect fail
                // Any non-zero code is passed on so that onConnectFail can pick a message for it.
                mConnectDialog.dismiss();
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {// Dismiss connect dialog
                mConnectDialog.dismiss();
            }

            // A cancel that did not time out closes the screen without offering a retry.
            if (!timeout) { // Connect cancelled
                DebugActivity.this.finish();

            } else {
                // A timed-out attempt is reported as code -1, which shows the camera offline
                // message.
                onConnectFail(-1, uid);
            }
        }

        /**
         * Maps the connect error code to a message. For example, -2 shows the unauthorized text
         * and 7 falls to the default unknown reason. Code -3 leaves the message empty, so only the
         * generic failure line and the code are shown.
         */
        private void onConnectFail(int errorCode, String uid) {
            String error = "";
            switch (errorCode) {
                case -6:
                    error = getString(R.string.Timeout);
                    break;
                case -5:
                    error = getString(R.string.Unknown_Reason);
                    break;
                case -4:
                    error = getString(R.string.Unknown_Reason);
                    break;
                case -3:
                    break;
                case -2:
                    error = getString(R.string.Unauthorized);
                    break;
                case -1:
                    error = getString(R.string.Camera_Offline);
                    break;
                default:
                    error = getString(R.string.Unknown_Reason);
                    break;
            }

            Log.d("LinkBell", "Connect fail:" + error);

            // Close connection handler which cause connect fail
            terminateConnection(true, TERMINATE_TYPE_FAIL);

            if (isFinishing()) {
                return;
            }

            // Show connect fail and retry dialog
            new AlertDialog.Builder(DebugActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n"
                            + error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            //Retry connect
                            mHandle = mECPeerConnector.retry();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    // Close this activity
                                    DebugActivity.this.finish();
                                }
                            }).show();
        }
    }

    /**
     * Debug-info get. On success it fills the controls and requests the log list and the push URL.
     * On failure it shows the get-fail dialog, which closes the activity.
     */
    private class EasyCamDebugInfoGetCommand extends ECDebugInfoGetCommand {
        private EasyCamDebugInfoGetCommand(int handle, ECDebugInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDebugInfoGetCommand command, ECDebugInfoParam param) {
            Log.d("LinkBell", "ECDebugInfoParam onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();

                //Get the remote log file list
                EasyCamGetRemoteLogListCommand remoteLogListCmd = new EasyCamGetRemoteLogListCommand(mHandle, new ECRemoteLogListParam());
                if (ECCommander.getInstance().send(remoteLogListCmd) < 0) {
                    mConnectDialog.dismiss();
                    showSetParamFailDialog();
                }
                // The return value is not checked here. Any failure is reported through
                // EasyCamRtmpPushInfoGetCommand.onCommandFail.
                ECCommander.getInstance().send(new EasyCamRtmpPushInfoGetCommand(mHandle, new ECRtmpInfoParam()));

                // Works because spinner positions equal log levels 0 to 4.
                mLogLevelSpinner
                        .setSelection(param.getLogLevel());

                // setChecked fires the switch's change listener when the state actually changes,
                // which sends a debug-info set with the current values.
                if (param.getSaveLog() == 1) {
                    mSaveLogSwitch.setChecked(true);
                } else {
                    mSaveLogSwitch.setChecked(false);
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDebugInfoParam onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Replaces the displayed list with the peer's log names, but only when the result code is 0.
     * Any other result leaves the earlier rows in place.
     */
    private class EasyCamGetRemoteLogListCommand extends ECGetRemoteLogListCommand {
        private EasyCamGetRemoteLogListCommand(int handle, ECRemoteLogListParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECGetRemoteLogListCommand command, ECRemoteLogListParam param) {
            Log.d("LinkBell", "ECGetRemoteLogListCommand success");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                //Get result from the param
                int result = param.getResult();
                if (result == 0) {
                    List<String> logList = param.getLogList();
                    // Clearing first means an empty list from the peer leaves no rows.
                    mRemoteLogList.clear();
                    for (String aLog : logList) {
                        mRemoteLogList.add(new RemoteLogListItemInfo(aLog));
                    }

                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Result of the log-level or save-log change. Success just dismisses the dialog, and failure
     * shows the set-fail dialog, which closes the activity.
     */
    private class EasyCamDebugInfoSetCommand extends ECDebugInfoSetCommand {
        EasyCamDebugInfoSetCommand(int handle, ECDebugInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDebugInfoSetCommand command, ECDebugInfoParam param) {
            Log.d("LinkBell", "EasyCamDebugInfoSetCommand onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "EasyCamDebugInfoSetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Result of saving the RTMP push URL typed by the user.
     */
    private class EasyCamRtmpPushInfoSetCommand extends ECRtmpPushInfoSetCommand {
        EasyCamRtmpPushInfoSetCommand(int handle, ECRtmpInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECRtmpPushInfoSetCommand command, ECRtmpInfoParam param) {
            Log.d("LinkBell", "EasyCamRtmpPushInfoSetCommand onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "EasyCamRtmpPushInfoSetCommand onCommandFail, errorCode:" + errorCode);

            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Fetches the current push URL after connecting, and on success overwrites whatever the text
     * field holds.
     */
    private class EasyCamRtmpPushInfoGetCommand extends ECRtmpPushInfoGetCommand {
        EasyCamRtmpPushInfoGetCommand(int handle, ECRtmpInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECRtmpPushInfoGetCommand command, ECRtmpInfoParam param) {
            Log.d("LinkBell", "EasyCamRtmpPushInfoSetCommand onCommandSuccess");
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                mEtRtmpPushUrl.setText(param.getPushUrl());
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "EasyCamRtmpPushInfoSetCommand onCommandFail, errorCode:" + errorCode);

            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Handles the peer's reply to the download request. Result 0 prepares the local file and
     * records the expected size, and the data chunks then come through FileDownloadDataCallback.
     */
    private class EasyCamStartFileDownloadCommand extends ECStartFileDownloadCommand {
        EasyCamStartFileDownloadCommand(int handle, ECStartFileDownloadParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECStartFileDownloadCommand command, ECStartFileDownloadParam param) {
            if (isFinishing())
                return;

            //Get result from the param
            int result = param.getResult();

            if (result == 0) {
                // Closes any stream left from an earlier download before this one replaces the
                // fields.
                closeLogFileOutputStream();
                // The cache directory is joined to the file name with no separator added, so the
                // name's position depends on how the returned directory ends.
                String cacheDir = String.valueOf(Paths.getCacheDirectory(getBaseContext(), 4));
                mLogFileName = cacheDir + param.getFileName();

                // A name that resolves outside the cache directory, for example through "..",
                // stops the download. The session number is set to -1 so that none of its chunks
                // match.
                if (!isInsideDirectory(new File(cacheDir), new File(mLogFileName))) {
                    mDownloadSessionNo = -1;
                    mLogFileName = null;
                    mLogFile = null;
                    mLogFileOutputStream = null;
                    mConnectDialog.dismiss();
                    showShareRecordFailDlg("Can not download file");
                    return;
                }

                try {
                    new File(cacheDir).mkdirs();
                    mLogFile = new File(mLogFileName);
                    if (!mLogFile.exists()) {
                        mLogFile.createNewFile();
                    }

                    // Passing false truncates an earlier copy with the same name. If opening
                    // fails, the stream stays null, later chunks are counted but not written, and
                    // the file is not offered for sharing.
                    mLogFileOutputStream = new FileOutputStream(mLogFile, false);
                } catch (IOException e) {
                    e.printStackTrace();
                    mLogFile = null;
                }

                // The data callback compares its running total with this value to detect
                // completion.
                mDownloadFileSize = param.getFileSize();

                Log.d("LinkBell", "Start download file success, size:" + mDownloadFileSize);
            } else {
                mConnectDialog.dismiss();
                showShareRecordFailDlg("Can not download file");
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (isFinishing())
                return;

            mConnectDialog.dismiss();

            showShareRecordFailDlg("Can not download file");
        }
    }

    /**
     * Receives every downloaded chunk for the activity. It writes chunks only for the current
     * session and shares the file once the last byte has arrived.
     */
    private class FileDownloadDataCallback implements EasyCamApi.EasyCamFileDownloadDataCallback {

        public FileDownloadDataCallback() {
        }

        @Override
        public void receiveData(int handle, byte[] data, int data_len, int sessionNo) {
            // Chunks from an older or failed session carry another number and are dropped
            // entirely, even from the count.
            if (mDownloadSessionNo == sessionNo) {
                Log.d("LinkBell", "FileDownloadDataCallback receiveData, len:" + data_len);
                // Completion needs the total to hit the size exactly. Example: size 5000 with
                // chunks of 2048, 2048 and 904 gives totals 2048, 4096 and 5000, and the third
                // chunk finishes it.
                mTotalDownloadedSize += data_len;

                FileOutputStream out = mLogFileOutputStream;
                if (out != null) {
                    try {
                        out.write(data, 0, data_len);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An incomplete file is not offered for sharing.
                        closeLogFileOutputStream();
                        mLogFile = null;
                    }
                }

                // The stream is closed before sharing so the whole file is flushed to disk before
                // another app reads it.
                if (mTotalDownloadedSize == mDownloadFileSize) {
                    //Downloading complete
                    mConnectDialog.dismiss();

                    closeLogFileOutputStream();

                    //Show a window that let user choose the app to share the log file
                    if (mLogFileName != null && mLogFile != null) {
                        String type = getMimeType(mLogFile.getAbsolutePath());

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType(type);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The file is exposed through a content URI from the app's FileProvider,
                        // with the authority built as package name plus ".provider". The
                        // read-permission flag lets the receiving app open it.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                DebugActivity.this, getPackageName() + ".provider", mLogFile));
                        startActivity(Intent.createChooser(shareIntent, "Share log file"));
                    }
                }
            }
        }
    }

    /**
     * Logs a handle out off the main thread and, depending on the terminate type, finishes the
     * activity afterwards on the main thread.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The type comes from the executeOnExecutor argument and is stored so that
            // onPostExecute can read it.
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            //Finish the activity only for the finish terminate type
            if (mType == TERMINATE_TYPE_FINISH) {
                DebugActivity.this.finish();
                return;
            }
        }

    }
}
