/*
 * Lists, caches and deletes a device's event messages over a peer connection that is opened in
 * onResume and dropped in onStop. The connection state is mHandle together with mIsConnected.
 * onResume starts a connect when no handle is held; a station's connect goes through a delayed
 * handler message. Connector callbacks lead to onConnectResult, which ignores any handle but the
 * current one and then asks for the list. Edit mode lives in each message's delete state (0, 1 or
 * 2): showList resets it, toggleSelection flips it and confirmDelete collects the selected times.
 * The event player may borrow the connection; its result hands the handle back before onResume
 * runs.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDeleteAppointCommand;
import com.rallaria.easycamsdk.ECGetMessageCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESGetMessageParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESStationGetMessageCommand;
import com.rallaria.easycamsdk.ESStationGetThumbnailsCommand;
import com.rallaria.easycamsdk.ESstationDeleteAllCommand;
import com.rallaria.easycamsdk.ESstationDeleteAppointCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.EcGetThumbnailsCommand;
import com.rallaria.easycamsdk.EsMessageGetThumbnailsParam;
import com.rallaria.easycamsdk.MessageDeleteParam;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.DeviceMessageAdapter;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.DevMessageDatabaseHelper;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.util.StationMessageDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The event messages (rings and motion alarms) kept on one device, or on a base station for a
 * paired device: newest first with a date header per day (DeviceMessageAdapter). Once connected it
 * reads the list (ECGetMessageCommand 801 / ESStationGetMessageCommand 0x1031), keeps each message
 * in DevMessageDatabaseHelper or StationMessageDatabaseHelper (the row EventPlayBackActivity fills
 * with its cached clip) and asks for the thumbnails not yet in the FileCache message cache
 * (804 / 0x1034); they arrive through EasyCamApi's thumbnail callback.
 * <p>
 * The "click to view" link plays the clip in EventPlayBackActivity on this screen's connection;
 * tapping a card shows its picture in StationMessagePhotoActivity. Edit (or a long press) selects
 * messages, and Delete removes them on the device (802 / 0x1032, or 0x1033 when every message of
 * the station's paired device is selected).
 * <p>
 * Extras: UID, DEV_NAME (shown in the message texts), isStationDev, and for a station macDev and
 * DEV_SN of the paired device.
 */
public class DeviceMessageActivity extends SwipeBackBaseActivity {

    /**
     * What codes of mHandler messages; they are a separate space from the activity request code,
     * so both may be 1.
     */
    private static final int MSG_CONNECT_STATION = 1;
    private static final int MSG_THUMBNAIL = 2;
    private static final int REQUEST_EVENT_PLAYBACK = 1;
    /**
     * Connect timeout in milliseconds, handed to both connectors' start.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    /**
     * Start of every thumbnail cache key built by thumbnailKey; changing it orphans the thumbnails
     * already saved.
     */
    private static final String THUMBNAIL_KEY_PREFIX = "Device_Message_Thumbnail_";

    private TextView mTvEdit;
    private TextView mNoMessagePrompt;
    private View mOperationBar;
    private DeviceMessageAdapter mAdapter;
    /**
     * The adapter is given this same list instance, so the list is only changed in place (clear,
     * addAll, iterator removal) and never replaced; any change needs an adapter notify to show.
     */
    private final ArrayList<ESGetMessageParam.MsgListBean> mMsgList = new ArrayList<>();

    private String mUid;
    private boolean isStationDev;
    private String mMacDev;
    /**
     * Never null (an empty string when the extra is missing), because it is written to and queried
     * in the station cache table.
     */
    private String mDevSn;
    private DevListDatabaseHelper mDBHelper;
    private DevMessageDatabaseHelper mDevMessageDBHelper;
    private StationMessageDatabaseHelper mStationMessageDBHelper;
    private FileCache mThumbnailCache;
    private LoadingDialog mLoadingDialog;
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * -1 without a connection; it also holds the handle of a connect still in progress.
     */
    private int mHandle = -1;
    /**
     * True only after a connect result of 0 or a handed-back handle of 0 or more; decides whether
     * the player is lent this connection.
     */
    private boolean mIsConnected = false;
    /**
     * Set while EventPlayBackActivity plays on this screen's connection, so onStop keeps it open.
     */
    private boolean isLendingConnection = false;
    /**
     * Mirrors the last showList call; it switches the meaning of a row tap from opening to
     * selecting.
     */
    private boolean mIsInEditMode = false;

    private final EasyCamApi.OnThumbnailRecvDataCallback mThumbnailRecvData = new EasyCamApi.OnThumbnailRecvDataCallback() {
        @Override
        public void recevieThumbnailData(int handle, long fileId, int pictureType, byte[] imageBytes) {
            // Called on the SDK's thread; the list belongs to the main thread.
            if (imageBytes == null || handle != mHandle || pictureType != EsMessageGetThumbnailsParam.MESSAGETHUMBNAIL) {
                return;
            }
            // The bitmap is decoded here, off the main thread, and then handed over;
            // onThumbnailReceived recycles it after saving.
            Bitmap bitmap = ImageFileCache.ByteToBitMap(imageBytes);
            if (bitmap != null) {
                mHandler.obtainMessage(MSG_THUMBNAIL, Pair.create(fileId, bitmap)).sendToTarget();
            }
        }
    };

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    @SuppressWarnings("unchecked")
    private void handleMsg(Message msg) {
        if (msg.what == MSG_CONNECT_STATION) {
            // Guards against a second connect, for example when onResume posts this message again
            // before the first one is handled; the password travels in msg.obj and may be null.
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mStationPeerConnector.start(mUid, (String) msg.obj);
            }
        } else if (msg.what == MSG_THUMBNAIL) {
            // The pair was built in the thumbnail callback, holding the file id (the message time)
            // and the decoded bitmap.
            Pair<Long, Bitmap> thumbnail = (Pair<Long, Bitmap>) msg.obj;
            onThumbnailReceived(thumbnail.first, thumbnail.second);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_message);
        ImmersionBarUtil.setTopBar(this, R.id.layout_device_message_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.drawer_menu_name_message);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mTvEdit = findViewById(R.id.tv_device_message_edit);
        mNoMessagePrompt = findViewById(R.id.tv_device_message_no_message_prompt);
        mOperationBar = findViewById(R.id.layout_device_message_operation_bar);
        mTvEdit.setText(R.string.message_edit);
        // Toggles edit mode, but never enters it while the list is empty: with no messages the
        // result is always false.
        mTvEdit.setOnClickListener(v -> showList(!mIsInEditMode && !mMsgList.isEmpty()));
        findViewById(R.id.layout_device_message_delete).setOnClickListener(v -> confirmDelete());
        findViewById(R.id.btn_device_message_delete).setOnClickListener(v -> confirmDelete());

        Intent intent = getIntent();
        mUid = intent.getStringExtra("UID");
        String devName = intent.getStringExtra("DEV_NAME");
        isStationDev = intent.getBooleanExtra("isStationDev", false);
        mMacDev = intent.getStringExtra("macDev");
        // The string extra is read twice so that a missing serial becomes "" rather than null.
        mDevSn = intent.getStringExtra("DEV_SN") == null ? "" : intent.getStringExtra("DEV_SN");

        mDBHelper = new DevListDatabaseHelper(this);
        // Only one of each pair (message table helper and connector) is created, so every later
        // use goes through the same isStationDev branch; the other pair stays null.
        if (isStationDev) {
            mStationMessageDBHelper = new StationMessageDatabaseHelper(this);
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mDevMessageDBHelper = new DevMessageDatabaseHelper(this);
            mECPeerConnector = new EasyCamPeerConnector();
        }
        mThumbnailCache = new FileCache(this);
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();

        // The adapter puts the name into every message text.
        mAdapter = new DeviceMessageAdapter(mMsgList, this, TextUtils.isEmpty(devName) ? mUid : devName);
        RecyclerView recyclerView = findViewById(R.id.rv_device_message_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        mAdapter.setClickCallBack((pos, onClickId, view) -> {
            // A click can come for a position that a refresh has already removed, so positions
            // past the list end are ignored.
            if (pos >= mMsgList.size()) {
                return;
            }
            if (mIsInEditMode) {
                toggleSelection(pos);
            } else if (onClickId == DeviceMessageAdapter.ONCLICK_ID_PREVIEW) {
                openEventPlayBack(mMsgList.get(pos));
            } else if (onClickId == DeviceMessageAdapter.ONCLICK_ID_DELETE_CARDVIEW) {
                openMessagePhoto(mMsgList.get(pos), view);
            }
        });
        mAdapter.setLongClickCallBack(position -> {
            // A long press outside edit mode enters it (every row reset to unselected) and then
            // selects the pressed row, so that row ends in state 2.
            if (!mIsInEditMode && position < mMsgList.size()) {
                showList(true);
                toggleSelection(position);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every return, since another screen may have taken the callback meanwhile.
        EasyCamApi.getInstance().setmThumbnailRecvDataCallback(mThumbnailRecvData);
        // A handle is held while connecting, and after the event player gave its handle back.
        if (mHandle >= 0) {
            return;
        }
        String password = null;
        // The password is the sixth column of the device's row; with no row it stays null and is
        // passed on as such.
        try (Cursor cursor = mDBHelper.query(mUid)) {
            if (cursor != null && cursor.moveToFirst()) {
                password = cursor.getString(5);
            }
        }
        if (isStationDev) {
            // Station connects start 300 ms later, as on the other station screens.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CONNECT_STATION, password), 300);
        } else if (!mECPeerConnector.isConnecting()) {
            // The handle is stored before the result arrives, so onConnectResult can tell this
            // attempt from older ones.
            mHandle = mECPeerConnector.start(mUid, password);
        }
    }

    @Override
    protected void onStop() {
        // While the player borrows the connection this screen stops without logging out, so the
        // player can keep using the same handle.
        if (!isLendingConnection) {
            terminateConnection();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EventPlayBackActivity returns the handle it ended with: the one lent while the
        // connection lives, -1 once it logged out (onResume then connects again).
        if (requestCode == REQUEST_EVENT_PLAYBACK && isLendingConnection) {
            isLendingConnection = false;
            // The result code is the handle itself: 0 or more is a live connection, and -1 clears
            // it so that onResume connects again.
            mHandle = resultCode;
            mIsConnected = resultCode >= 0;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes a station connect still waiting on its 300 ms delay, and any thumbnail not yet
        // shown, so neither runs after destruction.
        mHandler.removeCallbacksAndMessages(null);
        // Unhooks the shared thumbnail callback so the API no longer refers to this activity.
        EasyCamApi.getInstance().setmThumbnailRecvDataCallback(null);
        mLoadingDialog.toDismiss();
        if (mDevMessageDBHelper != null) {
            mDevMessageDBHelper.close();
        }
        if (mStationMessageDBHelper != null) {
            mStationMessageDBHelper.close();
        }
        mDBHelper.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode and clears every selection; only a second back leaves the
        // screen.
        if (mIsInEditMode) {
            showList(false);
        } else {
            super.onBackPressed();
        }
    }

    // ---- connection -----------------------------------------------------------------------------

    private void onConnectResult(int handle, int errorCode) {
        // Results for a handle that was since dropped, or that arrive while finishing, are
        // ignored; terminateConnection sets mHandle to -1, so any late result fails this check.
        if (isFinishing() || handle != mHandle) {
            return;
        }
        if (errorCode == 0) {
            mIsConnected = true;
            requestMessageList();
        } else {
            onConnectFail(errorCode);
        }
    }

    private void onConnectFail(int errorCode) {
        // The handle is dropped before the alert, so the failed attempt is logged out and the
        // alert's finish leaves nothing open.
        terminateConnection();
        // Maps the connector's error code to a reason; -6 is also what onConnectCancelled passes
        // on a timeout, giving the Timeout text, and any other code shows Unknown_Reason.
        int reason = errorCode == -1 ? R.string.Camera_Offline : errorCode == -2 ? R.string.Unauthorized
                : errorCode == -6 ? R.string.Timeout : R.string.Unknown_Reason;
        showAlert(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + getString(reason), true);
    }

    /**
     * Drops queued commands and logs out on a background thread; onResume connects again.
     */
    private void terminateConnection() {
        // Queued commands still bound to the old handle are discarded before that handle is logged
        // out.
        ECCommander.getInstance().dropAllCommand();
        if (mHandle >= 0) {
            // The task gets a copy of the handle, because mHandle is reset on the next line.
            new ECTerminateTask(mHandle, isStationDev).executeOnExecutor(Executors.newCachedThreadPool());
        }
        mHandle = -1;
        mIsConnected = false;
        mLoadingDialog.toDismiss();
    }

    private void showAlert(String message, boolean finishOnOk) {
        // A dialog cannot be shown on a finishing activity, so the alert is skipped then.
        if (isFinishing()) {
            return;
        }
        new CustomAlertDialog.Builder(this).setTitle(R.string.Unfortunately).setMessage(message)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    if (finishOnOk) {
                        finish();
                    }
                }).create().show();
    }

    // ---- list -----------------------------------------------------------------------------------

    private void requestMessageList() {
        mLoadingDialog.toShow();
        ESGetMessageParam param = new ESGetMessageParam();
        ECCommander.ECCommand command;
        if (isStationDev) {
            // An empty MAC is sent as null, which leaves it out of the request, so the station
            // returns the messages of all of its paired devices.
            param.setMac(TextUtils.isEmpty(mMacDev) ? null : mMacDev);
            command = new ESStationGetMessageCommand(mHandle, param) {
                @Override
                protected void onCommandSuccess(ESStationGetMessageCommand command, ESGetMessageParam param) {
                    onMessageList(param);
                }

                @Override
                protected void onCommandFail(int errorCode) {
                    onMessageList(null);
                }
            };
        } else {
            command = new ECGetMessageCommand(mHandle, param) {
                @Override
                protected void onCommandSuccess(ECGetMessageCommand command, ESGetMessageParam param) {
                    onMessageList(param);
                }

                @Override
                protected void onCommandFail(int reason) {
                    onMessageList(null);
                }
            };
        }
        // A negative send result means the command was never queued, so it is handled as a failure
        // at once and the loading dialog is closed.
        if (ECCommander.getInstance().send(command) < 0) {
            onMessageList(null);
        }
    }

    /**
     * Shows a list reply (null when the command failed) newest first, keeps each message in the
     * cache table, and asks for the thumbnails not yet saved.
     */
    private void onMessageList(ESGetMessageParam param) {
        if (isFinishing()) {
            return;
        }
        mLoadingDialog.toDismiss();
        if (param == null) {
            showAlert(getString(R.string.device_message_get_list_fail), false);
            return;
        }
        mMsgList.clear();
        if (param.getMsgList() != null) {
            mMsgList.addAll(param.getMsgList());
        }
        // Newest first: with times 100 and 200 the comparator sees b=200 and a=100, so 200 comes
        // first; this order also keeps messages of the same day next to each other for the date
        // headers.
        Collections.sort(mMsgList, (a, b) -> Long.compare(b.getMsgTime(), a.getMsgTime()));
        List<String> missing = new ArrayList<>();
        for (ESGetMessageParam.MsgListBean bean : mMsgList) {
            cacheMessage(bean);
            // A message already having a saved thumbnail gets its path at once; the others are
            // asked for by their time as a string, which the device echoes back as the file id.
            String path = mThumbnailCache.getMessagePathThumbnail(thumbnailKey(bean));
            if (TextUtils.isEmpty(path)) {
                missing.add(String.valueOf(bean.getMsgTime()));
            } else {
                bean.setmThumbailUrl(path);
            }
        }
        showList(false);
        if (!missing.isEmpty()) {
            EsMessageGetThumbnailsParam thumbnails = new EsMessageGetThumbnailsParam();
            thumbnails.setThumbnailType(EsMessageGetThumbnailsParam.MESSAGETHUMBNAIL);
            thumbnails.setmTimeList(missing);
            if (isStationDev) {
                // The reply param is the request object filled in, so its MAC is the one sent
                // (null for all paired devices).
                thumbnails.setmMac(param.getMac());
                ECCommander.getInstance().send(new ESStationGetThumbnailsCommand(mHandle, thumbnails));
            } else {
                ECCommander.getInstance().send(new EcGetThumbnailsCommand(mHandle, thumbnails));
            }
        }
    }

    /**
     * Redraws the list, in or out of edit mode: a date header above the first message of each day
     * and, in edit mode, an unselected selector on every row.
     */
    private void showList(boolean editMode) {
        mIsInEditMode = editMode;
        mTvEdit.setText(editMode ? R.string.message_cancel : R.string.message_edit);
        mOperationBar.setVisibility(editMode ? View.VISIBLE : View.GONE);
        String lastDate = null;
        for (ESGetMessageParam.MsgListBean bean : mMsgList) {
            // Every row is reset to hidden (0) or unselected (1), so entering or leaving edit mode
            // always clears the selection.
            bean.setMsgDeleteState(editMode ? 1 : 0);
            // A header shows where the date differs from the row above: dates A, A, B give true,
            // false, true, and the first row always gets one since lastDate starts null.
            bean.isShowMsgTime = !TextUtils.equals(lastDate, bean.getMsgDate());
            lastDate = bean.getMsgDate();
        }
        mNoMessagePrompt.setVisibility(mMsgList.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    private void toggleSelection(int position) {
        ESGetMessageParam.MsgListBean bean = mMsgList.get(position);
        // Flips between selected (2) and unselected (1); a row in state 0 becomes selected as
        // well.
        bean.setMsgDeleteState(bean.getMsgDeleteState() == 2 ? 1 : 2);
        mAdapter.notifyItemChanged(position);
    }

    /**
     * The FileCache key of a message's picture: the "url" StationMessagePhotoActivity loads and
     * the url column of the cache row.
     */
    private String thumbnailKey(ESGetMessageParam.MsgListBean bean) {
        // For a device with uid U and time 1000 the key is the prefix followed by U_1000; for a
        // station with paired MAC M it is the prefix followed by U_M_1000, so two paired devices
        // with the same time do not share a file.
        return THUMBNAIL_KEY_PREFIX + mUid + "_" + (isStationDev ? bean.getDevMac() + "_" : "") + bean.getMsgTime();
    }

    /**
     * Inserts the message's cache row once (by uid and time; for a station also by the paired
     * device's serial).
     */
    private void cacheMessage(ESGetMessageParam.MsgListBean bean) {
        try (Cursor cursor = isStationDev ? mStationMessageDBHelper.query(mUid, mDevSn, bean.getMsgTime())
                : mDevMessageDBHelper.query(mUid, bean.getMsgTime())) {
            // A null cursor or an existing row both skip the insert, so calling this on every
            // refresh adds each message at most once.
            if (cursor == null || cursor.getCount() > 0) {
                return;
            }
        }
        ContentValues values = new ContentValues();
        values.put("uid", mUid);
        values.put("record", bean.getRecordId());
        values.put("time", bean.getMsgTime());
        if (isStationDev) {
            values.put("sn", mDevSn);
            values.put("mac", bean.getDevMac());
            mStationMessageDBHelper.insert(values);
        } else {
            mDevMessageDBHelper.insert(values);
        }
    }

    /**
     * Saves a received thumbnail (the device answers with the message time asked for) and shows
     * it in its row.
     */
    private void onThumbnailReceived(long time, Bitmap bitmap) {
        for (int i = 0; i < mMsgList.size(); i++) {
            ESGetMessageParam.MsgListBean bean = mMsgList.get(i);
            // The device answers with the time asked for, so the time alone finds the row; only
            // the first match is updated.
            if (bean.getMsgTime() == time) {
                String key = thumbnailKey(bean);
                mThumbnailCache.saveMessageBitmap(bitmap, key);
                bean.setmThumbailUrl(mThumbnailCache.getMessagePathThumbnail(key));
                ContentValues values = new ContentValues();
                values.put("url", key);
                if (isStationDev) {
                    // The station row is found by the paired device's serial and time, while a
                    // device row is found by uid and time, matching how cacheMessage keyed them.
                    mStationMessageDBHelper.updateMessage(values, mDevSn, time);
                } else {
                    mDevMessageDBHelper.updateMessage(values, mUid, time);
                }
                mAdapter.notifyItemChanged(i);
                break;
            }
        }
        // Recycled whether or not a row matched, since the file on disk now holds the picture and
        // the path is what the adapter loads.
        bitmap.recycle();
    }

    // ---- next screens ---------------------------------------------------------------------------

    /**
     * Plays the event clip, lending the player this screen's connection when there is one.
     */
    private void openEventPlayBack(ESGetMessageParam.MsgListBean bean) {
        // Must be set before starting the player: onStop runs as the player covers this screen and
        // reads the flag to keep the connection.
        isLendingConnection = mIsConnected;
        Intent intent = new Intent(this, EventPlayBackActivity.class)
                .putExtra("UID", mUid)
                .putExtra("TIME_UTC", bean.getMsgTime())
                .putExtra("EVENT_ID", bean.getRecordId())
                .putExtra("isStation", isStationDev)
                .putExtra("MAC", bean.getDevMac())
                .putExtra("HANDLE", mIsConnected ? mHandle : -1)
                .putExtra("isKeepConnect", mIsConnected);
        startActivityForResult(intent, REQUEST_EVENT_PLAYBACK);
    }

    /**
     * Shows the message picture full screen; the thumbnail flies over as the shared element.
     */
    private void openMessagePhoto(ESGetMessageParam.MsgListBean bean, View thumbnailView) {
        Intent intent = new Intent(this, StationMessagePhotoActivity.class).putExtra("url", thumbnailKey(bean));
        // The transition name must match the one the photo screen gives its image for the shared
        // element to animate.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                thumbnailView, StationMessagePhotoActivity.VIEW_NAME_HEADER_IMAGE);
        ActivityCompat.startActivity(this, intent, options.toBundle());
    }

    // ---- delete ---------------------------------------------------------------------------------

    private void confirmDelete() {
        List<Long> times = new ArrayList<>();
        for (ESGetMessageParam.MsgListBean bean : mMsgList) {
            // Only rows in state 2 are deleted; with none selected the dialog merely says so and
            // offers no delete.
            if (bean.getMsgDeleteState() == 2) {
                times.add(bean.getMsgTime());
            }
        }
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this).setTitle(R.string.message_list_delete_title);
        if (times.isEmpty()) {
            builder.setMessage(R.string.message_list_delete_no_message_selected).setPositiveButton(R.string.btn_ok, null);
        } else {
            builder.setMessage(R.string.message_list_delete_message)
                    .setPositiveButton(R.string.btn_delete, (dialog, which) -> deleteMessages(times))
                    .setNegativeButton(R.string.btn_cancel, null);
        }
        builder.create().show();
    }

    /**
     * Asks the device to delete the messages of these times; a station's paired device whose
     * every message is selected gets the delete-all command.
     */
    private void deleteMessages(List<Long> times) {
        MessageDeleteParam param = new MessageDeleteParam();
        param.setmTimeList(times);
        ECCommander.ECCommand command;
        if (!isStationDev) {
            command = new ECDeleteAppointCommand(mHandle, param) {
                @Override
                protected void onCommandSuccess(ECDeleteAppointCommand command, MessageDeleteParam param) {
                    onDeleteResult(param);
                }

                @Override
                protected void onCommandFail(int errCode) {
                    onDeleteResult(null);
                }
            };
        } else if (!TextUtils.isEmpty(mMacDev) && times.size() == mMsgList.size()) {
            param.setmMac(mMacDev);
            command = new ESstationDeleteAllCommand(mHandle, param) {
                @Override
                protected void onCommandSuccess(ESstationDeleteAllCommand command, MessageDeleteParam param) {
                    onDeleteResult(param);
                }

                @Override
                protected void onCommandFail(int result) {
                    onDeleteResult(null);
                }
            };
        } else {
            param.setmMac(mMacDev);
            command = new ESstationDeleteAppointCommand(mHandle, param) {
                @Override
                protected void onCommandSuccess(ESstationDeleteAppointCommand command, MessageDeleteParam param) {
                    onDeleteResult(param);
                }

                @Override
                protected void onCommandFail(int result) {
                    onDeleteResult(null);
                }
            };
        }
        // Shown before sending so that a send failing at once, which also calls onDeleteResult,
        // closes it again.
        mLoadingDialog.toShow();
        if (ECCommander.getInstance().send(command) < 0) {
            onDeleteResult(null);
        }
    }

    /**
     * On success (cmdRet 0) the deleted messages leave the list, the cache table and the
     * thumbnail files; null means the command failed.
     */
    private void onDeleteResult(MessageDeleteParam param) {
        if (isFinishing()) {
            return;
        }
        mLoadingDialog.toDismiss();
        // Anything but the success code, including a command failure (null), keeps the list
        // unchanged and shows an alert.
        if (param == null || param.getmCmdRet() != MessageDeleteParam.DELETE_RESULT_SUCCESS) {
            showAlert(getString(R.string.device_message_delete_fail), false);
            return;
        }
        // An iterator is used so rows can be removed while walking the list; each row removed also
        // loses its cache row and thumbnail file.
        Iterator<ESGetMessageParam.MsgListBean> iterator = mMsgList.iterator();
        while (iterator.hasNext()) {
            ESGetMessageParam.MsgListBean bean = iterator.next();
            // Rows are matched against the time list sent back in the reply, so only the times the
            // device reports as deleted leave the list.
            if (param.getmTimeList().contains(bean.getMsgTime())) {
                if (isStationDev) {
                    mStationMessageDBHelper.delete(mDevSn, bean.getMsgTime());
                } else {
                    mDevMessageDBHelper.delete(mUid, bean.getMsgTime());
                }
                // A missing thumbnail file is only logged; the row is still removed.
                if (!new File(mThumbnailCache.getMessageThumbnailPath(thumbnailKey(bean))).delete()) {
                    Log.d("LinkBell", "no message thumbnail to delete: " + bean.getMsgTime());
                }
                iterator.remove();
            }
        }
        // Leaves edit mode, which also recomputes the date headers and the empty prompt after the
        // removals.
        showList(false);
    }

    // ---- connectors and tasks -------------------------------------------------------------------

    private static class ECTerminateTask extends AsyncTask<Void, Void, Void> {
        private final int mLocalHandle;
        private final boolean mIsStation;

        private ECTerminateTask(int handle, boolean isStation) {
            mLocalHandle = handle;
            mIsStation = isStation;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A station handle is logged out through the station call and a device handle through
            // the device one, so mIsStation must match the kind of connector that made the handle.
            int ret = mIsStation ? EasyCamApi.getInstance().logoutStation(mLocalHandle)
                    : EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }
    }

    private class EasyCamPeerConnector extends ECPeerConnector {
        /**
         * Passes this phone's LAN broadcast address and the connect timeout; the returned handle
         * identifies this attempt.
         */
        int start(String uid, String password) {
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // The loading dialog stays up until the list reply, or until a connect failure closes
            // it through terminateConnection.
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging,
                                       int batPercent, int errorCode) {
            DeviceMessageActivity.this.onConnectResult(handle, errorCode);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // A timeout is reported like a connect error code of -6; any other cancellation closes
            // the screen without an alert.
            if (timeout) {
                onConnectFail(-6);
            } else {
                finish();
            }
        }
    }

    private class StationPeerConnector extends ESPeerConnector {
        int start(String uid, String password) {
            // Unlike the device connector, no broadcast address is passed here; the slot gets an
            // empty string.
            return super.start(7, uid, "", password, CONNECT_TIMEOUT, 0, 0);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging,
                                       int batPercent, int errorCode) {
            DeviceMessageActivity.this.onConnectResult(handle, errorCode);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (timeout) {
                onConnectFail(-6);
            } else {
                finish();
            }
        }
    }

    /**
     * Holds the activity weakly, so a pending connect or thumbnail message does not keep it.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<DeviceMessageActivity> reference;

        MyHandler(DeviceMessageActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceMessageActivity activity = reference.get();
            // Messages arriving after the activity has been collected are dropped.
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }
}
