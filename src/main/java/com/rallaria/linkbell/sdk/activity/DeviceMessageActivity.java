package com.rallaria.linkbell.sdk.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.ECCommandTask;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * The event messages (rings and motion alarms) kept on one device, or on a base station for its
 * paired devices: newest first with a date header per day (DeviceMessageAdapter). It connects
 * like the other device screens, reads the list with ECGetMessageCommand (801) or
 * ESStationGetMessageCommand (0x1031), and fetches missing thumbnails (804 / 0x1034), which
 * arrive through EasyCamApi's thumbnail callback and are kept in the FileCache message cache.
 * Every message is cached in DevMessageDatabaseHelper (devices) or StationMessageDatabaseHelper
 * (stations) by uid and time, with its record id and thumbnail key, which is the row
 * EventPlayBackActivity later looks up and fills.
 * <p>
 * Tapping a card opens its photo in StationMessagePhotoActivity; the "tap to view" link plays
 * the event clip in EventPlayBackActivity, which reuses this screen's connection. Edit mode
 * (toolbar or long press) selects messages to delete (802 / 0x1032, or 0x1033 when every
 * message of a station's paired device is selected).
 * <p>
 * Extras: UID (String, required), DEV_NAME (String, shown in the message texts), isStationDev
 * (boolean), macDev (String, station only: the paired device whose messages are listed; empty
 * lists the whole station), DEV_SN (String, station only: that device's serial, the sn column
 * of the station cache).
 */
public class DeviceMessageActivity extends SwipeBackBaseActivity {

    public static final String ARG_UID = "UID";
    public static final String ARG_DEV_NAME = "DEV_NAME";
    public static final String ARG_IS_STATION_DEV = "isStationDev";
    public static final String ARG_MAC_DEV = "macDev";
    public static final String ARG_DEV_SN = "DEV_SN";

    private static final int CONNECT_STATION_SUCCESS = 1;
    private static final int MSG_ID_THUMBNAIL_RECEIVED = 2;
    private static final int REQUEST_EVENT_PLAYBACK = 1;
    /**
     * At most this many message times go into one thumbnail request.
     */
    private static final int THUMBNAIL_REQUEST_SIZE = 20;
    private static final String THUMBNAIL_KEY_PREFIX = "Device_Message_Thumbnail_";

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mTvEdit;
    private RecyclerView mRecyclerView;
    private TextView mNoMessagePrompt;
    private LinearLayout mLayoutOperationBar;
    private LinearLayout mLayoutDelete;
    private ImageButton mBtnDelete;
    private LinearLayout mLayoutSelectAll;
    private ImageButton mBtnSelectAll;

    private DeviceMessageAdapter mAdapter;
    /**
     * Handed to the adapter and never reassigned. Every element is a MessageItem.
     */
    private final ArrayList<ESGetMessageParam.MsgListBean> mMsgList = new ArrayList<>();

    private String mUid;
    private String mDevName;
    private boolean isStationDev = false;
    private String mMacDev = "";
    private String mDevSn = "";

    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    private DevListDatabaseHelper mDBHelper;
    private DevMessageDatabaseHelper mDevMessageDBHelper;
    private StationMessageDatabaseHelper mStationMessageDBHelper;
    private FileCache mThumbnailCache;
    private LoadingDialog mLoadingDialog;
    private CustomAlertDialog mConnectFailDialog;
    private final GetThumbnailRecvData mThumbnailRecvData = new GetThumbnailRecvData();
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * -1 means no connection; a connect starts only while this is negative. It holds the handle
     * of an attempt still in progress too, so mIsConnected tells whether the login succeeded.
     */
    private int mHandle = -1;
    private boolean mIsConnected = false;
    /**
     * Set when EventPlayBackActivity gets this screen's handle, so that onStop leaves the
     * connection open and the handle it returns is taken over.
     */
    private boolean isStopForEventPlayBack = false;
    private boolean isPlayBackKeepingConnection = false;
    private boolean mIsInEditMode = false;
    private boolean isSelectAllChecked = false;
    /**
     * Delete commands still waiting for their reply, and whether any of them failed.
     */
    private int mPendingDeleteCount = 0;
    private boolean mIsDeleteFailed = false;

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    private void handleMsg(Message msg) {
        switch (msg.what) {
            case CONNECT_STATION_SUCCESS:
                String password = (String) msg.obj;
                // Same guard as the device path in onResume: no second start while connecting or
                // while a handle is held.
                if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                    mHandle = mStationPeerConnector.start(mUid, password);
                }
                break;
            case MSG_ID_THUMBNAIL_RECEIVED:
                ThumbnailData data = (ThumbnailData) msg.obj;
                onThumbnailReceived(data.mFileId, data.mBitmap);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_message);
        ImmersionBarUtil.setTopBar(this, R.id.layout_device_message_toolbar);

        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mTvEdit = findViewById(R.id.tv_device_message_edit);
        mRecyclerView = findViewById(R.id.rv_device_message_list);
        mNoMessagePrompt = findViewById(R.id.tv_device_message_no_message_prompt);
        mLayoutOperationBar = findViewById(R.id.layout_device_message_operation_bar);
        mLayoutDelete = findViewById(R.id.layout_device_message_delete);
        mBtnDelete = findViewById(R.id.btn_device_message_delete);
        mLayoutSelectAll = findViewById(R.id.layout_device_message_select_all);
        mBtnSelectAll = findViewById(R.id.btn_device_message_select_all);

        Intent intent = getIntent();
        mUid = intent.getStringExtra(ARG_UID);
        mDevName = intent.getStringExtra(ARG_DEV_NAME);
        isStationDev = intent.getBooleanExtra(ARG_IS_STATION_DEV, false);
        if (isStationDev) {
            mMacDev = intent.getStringExtra(ARG_MAC_DEV) == null ? "" : intent.getStringExtra(ARG_MAC_DEV);
            mDevSn = intent.getStringExtra(ARG_DEV_SN) == null ? "" : intent.getStringExtra(ARG_DEV_SN);
        }
        // The adapter formats the name into every message text, so a missing name shows the UID.
        if (TextUtils.isEmpty(mDevName)) {
            mDevName = mUid == null ? "" : mUid;
        }
        Log.d("LinkBell", "DeviceMessageActivity uid:" + mUid + ", station:" + isStationDev + ", mac:" + mMacDev);

        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.drawer_menu_name_message);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mTvEdit.setText(R.string.message_edit);

        mTvEdit.setOnClickListener(mOnBtnClickListener);
        mLayoutDelete.setOnClickListener(mOnBtnClickListener);
        mBtnDelete.setOnClickListener(mOnBtnClickListener);
        mLayoutSelectAll.setOnClickListener(mOnBtnClickListener);
        mBtnSelectAll.setOnClickListener(mOnBtnClickListener);

        mDBHelper = new DevListDatabaseHelper(this);
        if (isStationDev) {
            mStationMessageDBHelper = new StationMessageDatabaseHelper(this);
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mDevMessageDBHelper = new DevMessageDatabaseHelper(this);
            mECPeerConnector = new EasyCamPeerConnector();
        }
        mThumbnailCache = new FileCache(this);

        mAdapter = new DeviceMessageAdapter(mMsgList, this, mDevName);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setClickCallBack(new DeviceMessageAdapter.ItemClickCallBack() {
            @Override
            public void onItemClick(int pos, int onClickId, View view) {
                // Positions are bound at bind time; one past a shrunk list is ignored.
                if (pos < 0 || pos >= mMsgList.size()) {
                    return;
                }
                if (mIsInEditMode) {
                    // In edit mode every tap on a row, its selector or its link toggles the row.
                    toggleSelection(pos);
                } else if (onClickId == DeviceMessageAdapter.ONCLICK_ID_PREVIEW) {
                    openEventPlayBack(getItem(pos));
                } else if (onClickId == DeviceMessageAdapter.ONCLICK_ID_DELETE_CARDVIEW) {
                    openMessagePhoto(getItem(pos), view);
                }
            }
        });
        mAdapter.setLongClickCallBack(new DeviceMessageAdapter.ItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // A long press enters edit mode with the pressed row selected.
                if (!mIsInEditMode && position >= 0 && position < mMsgList.size()) {
                    enterEditMode();
                    getItem(position).setMsgDeleteState(2);
                    mAdapter.notifyItemChanged(position);
                }
            }
        });

        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every return, since another screen may have taken the callback meanwhile.
        EasyCamApi.getInstance().setmThumbnailRecvDataCallback(mThumbnailRecvData);

        if (mUid == null) {
            Log.e("LinkBell", "DeviceMessageActivity: no UID");
            return;
        }
        // The password is column 5 of the device row. A missing row leaves it null, and the
        // connect then fails with its own message.
        String password = null;
        Cursor cursor = null;
        try {
            cursor = mDBHelper.query(mUid);
            cursor.moveToFirst();
            password = cursor.getString(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }

        if (isStationDev) {
            // Station connects start from handleMsg after 300 ms, as on the other station screens.
            Message msg = mHandler.obtainMessage();
            msg.what = CONNECT_STATION_SUCCESS;
            msg.obj = password;
            mHandler.sendMessageDelayed(msg, 300);
        } else {
            // No new start while a connect is in progress or a handle is held, for example when
            // coming back from the event player with its handle.
            if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, password);
            }
            Log.d("LinkBell", "Start connect to:" + mUid + ",handle:" + mHandle);
        }
    }

    @Override
    protected void onStop() {
        // Opening the event player with this screen's handle keeps the connection open; any
        // other stop (the photo screen included) logs out, and onResume connects again.
        if (!isStopForEventPlayBack) {
            terminateConnection();
        }
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }
        isStopForEventPlayBack = false;
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EventPlayBackActivity returns the handle it ended with as the result code: the same
        // handle while the connection lives, -1 after it logged out. Only a handle this screen
        // lent is taken back; the player's own connection is gone once it finishes.
        if (requestCode == REQUEST_EVENT_PLAYBACK && isPlayBackKeepingConnection) {
            Log.d("LinkBell", "Renew handle to:" + resultCode);
            mHandle = resultCode;
            mIsConnected = resultCode >= 0;
            isPlayBackKeepingConnection = false;
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        EasyCamApi.getInstance().setmThumbnailRecvDataCallback(null);
        if (mLoadingDialog != null) {
            mLoadingDialog.toDismiss();
        }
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
        // The first back press in edit mode only leaves edit mode.
        if (mIsInEditMode) {
            exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    private MessageItem getItem(int position) {
        return (MessageItem) mMsgList.get(position);
    }

    // ---- connection -----------------------------------------------------------------------------

    /**
     * Called when a connect is prepared: the loading dialog becomes cancelable, and cancelling it
     * closes the screen.
     */
    private void onPrepare() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DeviceMessageActivity.this.finish();
            }
        });
        mLoadingDialog.toShow();
    }

    /**
     * On errorCode 0 the handle is kept and the message list requested; any other code shows
     * the connect-fail dialog.
     */
    private void toDoSuccess(int handle, int errorCode) {
        if (errorCode == 0) {
            mHandle = handle;
            mIsConnected = true;
            mLoadingDialog.setCancelable(false);
            requestMessageList();
        } else {
            mLoadingDialog.toDismiss();
            onConnectFail(errorCode);
        }
    }

    /**
     * Maps the connect code to a reason. The connection is torn down first; Retry starts a new
     * one and stores its handle, and Cancel closes the screen.
     */
    private void onConnectFail(int errorCode) {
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
            case -6:
                reason = getString(R.string.Timeout);
                break;
            default:
                reason = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + reason);
        terminateConnection();
        if (isFinishing()) {
            return;
        }
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.Unfortunately);
        builder.setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + reason);
        builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // retry reuses the uid and password of the last start.
                if (isStationDev) {
                    if (!mStationPeerConnector.isConnecting()) {
                        mHandle = mStationPeerConnector.retry();
                    }
                } else {
                    if (!mECPeerConnector.isConnecting()) {
                        mHandle = mECPeerConnector.retry();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeviceMessageActivity.this.finish();
            }
        });
        mConnectFailDialog = builder.create();
        mConnectFailDialog.setCancelable(false);
        mConnectFailDialog.show();
    }

    /**
     * Drops queued commands and logs out the current handle on a background thread. mHandle is
     * cleared at once, so onResume connects again.
     */
    private synchronized void terminateConnection() {
        ECCommander.getInstance().dropAllCommand();
        if (mHandle >= 0) {
            new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool());
        }
        mHandle = -1;
        mIsConnected = false;
        mPendingDeleteCount = 0;
        if (mLoadingDialog != null) {
            mLoadingDialog.toDismiss();
        }
    }

    // ---- message list ---------------------------------------------------------------------------

    private void requestMessageList() {
        mLoadingDialog.toShow();
        MessageListParam param = new MessageListParam(isStationDev && !TextUtils.isEmpty(mMacDev) ? mMacDev : null);
        int sessionNo;
        if (isStationDev) {
            sessionNo = ECCommander.getInstance().send(new StationGetMessageCommand(mHandle, param));
        } else {
            sessionNo = ECCommander.getInstance().send(new EasyCamGetMessageCommand(mHandle, param));
        }
        if (sessionNo < 0) {
            mLoadingDialog.toDismiss();
            showGetMessageListFailDialog();
        }
    }

    /**
     * Rebuilds the list from a reply: newest first, the first message of each day flagged for the
     * date header. Each message is cached (inserted once per uid and time) and takes its
     * thumbnail from the file cache when one was saved before; the rest are requested.
     *
     * @param raw record id and MAC per message time, read from the same reply
     */
    private void toGetMessageList(ESGetMessageParam param, Map<Long, RawMessage> raw) {
        mLoadingDialog.toDismiss();
        if (param.getCmdRet() != 0) {
            Log.d("LinkBell", "get message list cmdRet:" + param.getCmdRet());
        }
        List<MessageItem> items = new ArrayList<>();
        if (param.getMsgList() != null) {
            for (ESGetMessageParam.MsgListBean bean : param.getMsgList()) {
                MessageItem item = new MessageItem();
                item.setMsgId(bean.getMsgId());
                item.setMsgTime(bean.getMsgTime());
                item.setMsgDate(bean.getMsgDate());
                RawMessage rawMessage = raw == null ? null : raw.get(bean.getMsgTime());
                if (rawMessage != null) {
                    item.setRecordId(rawMessage.mRecord);
                    item.setDevMac(TextUtils.isEmpty(rawMessage.mMac) ? mMacDev : rawMessage.mMac);
                } else {
                    item.setDevMac(mMacDev);
                }
                items.add(item);
            }
        }
        Collections.sort(items, new Comparator<MessageItem>() {
            @Override
            public int compare(MessageItem o1, MessageItem o2) {
                return Long.compare(o2.getMsgTime(), o1.getMsgTime());
            }
        });

        for (MessageItem item : items) {
            cacheMessage(item);
            String path = mThumbnailCache.getMessagePathThumbnail(getThumbnailKey(item));
            if (!TextUtils.isEmpty(path)) {
                item.setThumbnailPath(path);
            }
        }

        mIsInEditMode = false;
        isSelectAllChecked = false;
        mTvEdit.setText(R.string.message_edit);
        mLayoutOperationBar.setVisibility(View.GONE);
        mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);

        mMsgList.clear();
        mMsgList.addAll(items);
        updateDateHeaders();
        mAdapter.notifyDataSetChanged();
        updateNoMessagePrompt();

        requestThumbnails();
    }

    /**
     * A header above a row when its date differs from the row before (the list is newest first).
     */
    private void updateDateHeaders() {
        String lastDate = null;
        for (ESGetMessageParam.MsgListBean bean : mMsgList) {
            bean.isShowMsgTime = lastDate == null || !lastDate.equals(bean.getMsgDate());
            lastDate = bean.getMsgDate();
        }
    }

    private void updateNoMessagePrompt() {
        mNoMessagePrompt.setVisibility(mMsgList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Station rows are keyed by the paired device's serial; without one, its MAC stands in.
     */
    private String getStationSn(MessageItem item) {
        if (!TextUtils.isEmpty(mDevSn)) {
            return mDevSn;
        }
        return item.getDevMac() == null ? "" : item.getDevMac();
    }

    /**
     * The FileCache key of a message's thumbnail; also the "url" StationMessagePhotoActivity
     * loads and the value of the url column.
     */
    private String getThumbnailKey(MessageItem item) {
        if (isStationDev) {
            return THUMBNAIL_KEY_PREFIX + mUid + "_" + (item.getDevMac() == null ? "" : item.getDevMac())
                    + "_" + item.getMsgTime();
        }
        return THUMBNAIL_KEY_PREFIX + mUid + "_" + item.getMsgTime();
    }

    /**
     * Inserts the message row once (uid, record, time, plus sn and mac for stations). The video
     * columns stay empty until EventPlayBackActivity has cached the clip.
     */
    private void cacheMessage(MessageItem item) {
        Cursor cursor = null;
        try {
            if (isStationDev) {
                String sn = getStationSn(item);
                // query rather than isExistMessage, which leaves its cursor open.
                cursor = mStationMessageDBHelper.query(mUid, sn, item.getMsgTime());
                if (cursor != null && cursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("uid", mUid);
                    values.put("sn", sn);
                    values.put("mac", item.getDevMac());
                    values.put("record", item.getRecordId());
                    values.put("time", item.getMsgTime());
                    mStationMessageDBHelper.insert(values);
                }
            } else {
                cursor = mDevMessageDBHelper.query(mUid, item.getMsgTime());
                if (cursor != null && cursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("uid", mUid);
                    values.put("record", item.getRecordId());
                    values.put("time", item.getMsgTime());
                    mDevMessageDBHelper.insert(values);
                }
            }
        } catch (Exception e) {
            Log.d("LinkBell", "cache message fail:" + e.getMessage());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void showGetMessageListFailDialog() {
        if (isFinishing()) {
            return;
        }
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.Unfortunately);
        builder.setMessage(R.string.device_message_get_list_fail);
        builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a connection onResume connects again, and the list follows.
                if (mIsConnected && mHandle >= 0) {
                    requestMessageList();
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
        updateNoMessagePrompt();
    }

    // ---- thumbnails -----------------------------------------------------------------------------

    /**
     * Asks for the thumbnails not yet cached, by message time, at most THUMBNAIL_REQUEST_SIZE per
     * request. Station requests go per paired device (MAC). The pictures arrive through
     * GetThumbnailRecvData.
     */
    private void requestThumbnails() {
        if (mHandle < 0 || !mIsConnected) {
            return;
        }
        Map<String, List<String>> timesByMac = new LinkedHashMap<>();
        for (ESGetMessageParam.MsgListBean bean : mMsgList) {
            MessageItem item = (MessageItem) bean;
            if (!TextUtils.isEmpty(item.getmThumbailUrl())) {
                continue;
            }
            String mac = isStationDev && item.getDevMac() != null ? item.getDevMac() : "";
            List<String> times = timesByMac.get(mac);
            if (times == null) {
                times = new ArrayList<>();
                timesByMac.put(mac, times);
            }
            times.add(String.valueOf(item.getMsgTime()));
        }
        for (Map.Entry<String, List<String>> entry : timesByMac.entrySet()) {
            List<String> times = entry.getValue();
            for (int start = 0; start < times.size(); start += THUMBNAIL_REQUEST_SIZE) {
                EsMessageGetThumbnailsParam param = new EsMessageGetThumbnailsParam();
                param.setThumbnailType(EsMessageGetThumbnailsParam.MESSAGETHUMBNAIL);
                param.setmTimeList(new ArrayList<>(times.subList(start, Math.min(times.size(), start + THUMBNAIL_REQUEST_SIZE))));
                if (isStationDev) {
                    param.setmMac(TextUtils.isEmpty(entry.getKey()) ? null : entry.getKey());
                    ECCommander.getInstance().send(new StationGetThumbnailsCommand(mHandle, param));
                } else {
                    ECCommander.getInstance().send(new EasyCamGetThumbnailsCommand(mHandle, param));
                }
            }
        }
    }

    /**
     * Saves a received thumbnail under the message's key, records the key in the message row and
     * refreshes that row. Runs on the main thread.
     */
    private void onThumbnailReceived(long fileId, Bitmap bitmap) {
        int index = -1;
        for (int i = 0; i < mMsgList.size(); i++) {
            // The device answers with the id that was asked for, the message time.
            if (mMsgList.get(i).getMsgTime() == fileId) {
                index = i;
                break;
            }
        }
        if (index < 0 || isFinishing()) {
            bitmap.recycle();
            return;
        }
        MessageItem item = getItem(index);
        String key = getThumbnailKey(item);
        mThumbnailCache.saveMessageBitmap(bitmap, key);
        // Only the file path is kept; the bitmap is not needed any more.
        bitmap.recycle();
        item.setThumbnailPath(mThumbnailCache.getMessagePathThumbnail(key));
        ContentValues values = new ContentValues();
        values.put("url", key);
        if (isStationDev) {
            mStationMessageDBHelper.updateMessage(values, getStationSn(item), item.getMsgTime());
        } else {
            mDevMessageDBHelper.updateMessage(values, mUid, item.getMsgTime());
        }
        mAdapter.notifyItemChanged(index);
    }

    // ---- next screens ---------------------------------------------------------------------------

    /**
     * Plays the event clip. A live connection is lent to the player (HANDLE, isKeepConnect) and
     * taken back in onActivityResult; otherwise the player connects by itself.
     */
    private void openEventPlayBack(MessageItem item) {
        boolean lendConnection = mIsConnected && mHandle >= 0;
        Intent intent = new Intent(this, EventPlayBackActivity.class);
        intent.putExtra("UID", mUid);
        intent.putExtra("TIME_UTC", item.getMsgTime());
        intent.putExtra("EVENT_ID", item.getRecordId());
        intent.putExtra("isStation", isStationDev);
        intent.putExtra("MAC", item.getDevMac());
        intent.putExtra("HANDLE", lendConnection ? mHandle : -1);
        intent.putExtra("isKeepConnect", lendConnection);
        isStopForEventPlayBack = lendConnection;
        isPlayBackKeepingConnection = lendConnection;
        startActivityForResult(intent, REQUEST_EVENT_PLAYBACK);
    }

    /**
     * Shows the message picture full screen; the thumbnail flies over as the shared element.
     */
    private void openMessagePhoto(MessageItem item, View thumbnailView) {
        Intent intent = new Intent(this, StationMessagePhotoActivity.class);
        intent.putExtra("url", getThumbnailKey(item));
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                thumbnailView, StationMessagePhotoActivity.VIEW_NAME_HEADER_IMAGE);
        ActivityCompat.startActivity(this, intent, options.toBundle());
    }

    // ---- edit mode and delete -------------------------------------------------------------------

    private void enterEditMode() {
        mIsInEditMode = true;
        mTvEdit.setText(R.string.message_cancel);
        mLayoutOperationBar.setVisibility(View.VISIBLE);
        for (ESGetMessageParam.MsgListBean bean : mMsgList) {
            ((MessageItem) bean).setMsgDeleteState(1);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void exitEditMode() {
        mIsInEditMode = false;
        isSelectAllChecked = false;
        mTvEdit.setText(R.string.message_edit);
        mLayoutOperationBar.setVisibility(View.GONE);
        mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
        for (ESGetMessageParam.MsgListBean bean : mMsgList) {
            ((MessageItem) bean).setMsgDeleteState(0);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void toggleSelection(int position) {
        MessageItem item = getItem(position);
        item.setMsgDeleteState(item.getMsgDeleteState() == 2 ? 1 : 2);
        // Any single toggle clears the select-all state.
        isSelectAllChecked = false;
        mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
        mAdapter.notifyItemChanged(position);
    }

    private final View.OnClickListener mOnBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mTvEdit) {
                if (mIsInEditMode) {
                    exitEditMode();
                } else if (mMsgList.size() > 0) {
                    enterEditMode();
                }
            } else if (v == mLayoutDelete || v == mBtnDelete) {
                List<MessageItem> selected = new ArrayList<>();
                for (ESGetMessageParam.MsgListBean bean : mMsgList) {
                    if (((MessageItem) bean).getMsgDeleteState() == 2) {
                        selected.add((MessageItem) bean);
                    }
                }
                showDeleteSelectedMessageAlertDialog(selected);
            } else if (v == mLayoutSelectAll || v == mBtnSelectAll) {
                if (!mIsInEditMode || mMsgList.size() == 0) {
                    return;
                }
                isSelectAllChecked = !isSelectAllChecked;
                for (ESGetMessageParam.MsgListBean bean : mMsgList) {
                    ((MessageItem) bean).setMsgDeleteState(isSelectAllChecked ? 2 : 1);
                }
                mBtnSelectAll.setBackgroundResource(isSelectAllChecked
                        ? R.drawable.btn_pic_select_selected_style : R.drawable.btn_pic_select_style);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private void showDeleteSelectedMessageAlertDialog(final List<MessageItem> selected) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.message_list_delete_title);
        if (selected.size() > 0) {
            builder.setMessage(R.string.message_list_delete_message);
            builder.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteMessages(selected);
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setMessage(R.string.message_list_delete_no_message_selected);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Asks the device to delete the selected messages by time. A device takes one request; a
     * station one per paired device (MAC), or the delete-all command when every message of the
     * listed paired device is selected. Rows leave the list as their command succeeds.
     */
    private void deleteMessages(List<MessageItem> selected) {
        if (mHandle < 0 || !mIsConnected) {
            showDeleteFailDialog();
            return;
        }
        mPendingDeleteCount = 0;
        mIsDeleteFailed = false;
        mLoadingDialog.toShow();

        if (!isStationDev) {
            MessageDeleteParam param = new MessageDeleteParam();
            param.setmTimeList(getTimes(selected));
            sendDeleteCommand(new EasyCamDeleteAppointCommand(mHandle, param));
        } else if (!TextUtils.isEmpty(mMacDev) && selected.size() == mMsgList.size()) {
            MessageDeleteParam param = new MessageDeleteParam();
            param.setmMac(mMacDev);
            param.setmTimeList(getTimes(selected));
            sendDeleteCommand(new StationDeleteAllCommand(mHandle, param));
        } else {
            Map<String, List<MessageItem>> byMac = new LinkedHashMap<>();
            for (MessageItem item : selected) {
                String mac = item.getDevMac() == null ? "" : item.getDevMac();
                List<MessageItem> list = byMac.get(mac);
                if (list == null) {
                    list = new ArrayList<>();
                    byMac.put(mac, list);
                }
                list.add(item);
            }
            for (Map.Entry<String, List<MessageItem>> entry : byMac.entrySet()) {
                MessageDeleteParam param = new MessageDeleteParam();
                param.setmMac(TextUtils.isEmpty(entry.getKey()) ? null : entry.getKey());
                param.setmTimeList(getTimes(entry.getValue()));
                sendDeleteCommand(new StationDeleteAppointCommand(mHandle, param));
            }
        }
        if (mPendingDeleteCount == 0) {
            onAllDeleteCommandsDone();
        }
    }

    private void sendDeleteCommand(ECCommander.ECCommand command) {
        if (ECCommander.getInstance().send(command) < 0) {
            mIsDeleteFailed = true;
        } else {
            mPendingDeleteCount++;
        }
    }

    private static List<Long> getTimes(List<MessageItem> items) {
        List<Long> times = new ArrayList<>();
        for (MessageItem item : items) {
            times.add(item.getMsgTime());
        }
        return times;
    }

    /**
     * One delete command's outcome. On success (cmdRet 0) its messages leave the list, the cache
     * rows and the thumbnail files.
     */
    private void onDeleteResult(MessageDeleteParam param, boolean success) {
        if (isFinishing()) {
            return;
        }
        if (success && param != null && param.getmCmdRet() == MessageDeleteParam.DELETE_RESULT_SUCCESS
                && param.getmTimeList() != null) {
            Set<Long> times = new HashSet<>(param.getmTimeList());
            Iterator<ESGetMessageParam.MsgListBean> iterator = mMsgList.iterator();
            while (iterator.hasNext()) {
                MessageItem item = (MessageItem) iterator.next();
                if (!times.contains(item.getMsgTime())) {
                    continue;
                }
                // A station command only covers its own paired device.
                if (isStationDev && param.getmMac() != null && !param.getmMac().equals(item.getDevMac())) {
                    continue;
                }
                removeCachedMessage(item);
                iterator.remove();
            }
        } else {
            Log.d("LinkBell", "delete message fail, cmdRet:" + (param == null ? "none" : param.getmCmdRet()));
            mIsDeleteFailed = true;
        }
        mPendingDeleteCount--;
        if (mPendingDeleteCount <= 0) {
            onAllDeleteCommandsDone();
        }
    }

    private void onAllDeleteCommandsDone() {
        mPendingDeleteCount = 0;
        mLoadingDialog.toDismiss();
        updateDateHeaders();
        exitEditMode();
        updateNoMessagePrompt();
        if (mIsDeleteFailed) {
            showDeleteFailDialog();
        }
    }

    private void removeCachedMessage(MessageItem item) {
        try {
            if (isStationDev) {
                mStationMessageDBHelper.delete(getStationSn(item), item.getMsgTime());
            } else {
                mDevMessageDBHelper.delete(mUid, item.getMsgTime());
            }
        } catch (Exception e) {
            Log.d("LinkBell", "delete cached message fail:" + e.getMessage());
        }
        File thumbnail = new File(mThumbnailCache.getMessageThumbnailPath(getThumbnailKey(item)));
        if (thumbnail.exists() && !thumbnail.delete()) {
            Log.d("LinkBell", "delete message thumbnail fail:" + thumbnail.getPath());
        }
    }

    private void showDeleteFailDialog() {
        if (isFinishing()) {
            return;
        }
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.Unfortunately);
        builder.setMessage(R.string.device_message_delete_fail);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    // ---- list items and request ----------------------------------------------------------------

    /**
     * A message as this screen shows it: MsgListBean plus what the list needs and the bean does
     * not expose (record id, MAC, cached thumbnail path, selection state).
     */
    private static class MessageItem extends ESGetMessageParam.MsgListBean {
        private long mRecord;
        private String mMac;
        private String mThumbnailPath;
        /**
         * 0 not in edit mode, 1 unselected, 2 selected.
         */
        private int mDeleteState;

        @Override
        public void setRecordId(long recordId) {
            super.setRecordId(recordId);
            mRecord = recordId;
        }

        public long getRecordId() {
            return mRecord;
        }

        @Override
        public void setDevMac(String devMac) {
            super.setDevMac(devMac);
            mMac = devMac;
        }

        public String getDevMac() {
            return mMac;
        }

        public void setThumbnailPath(String path) {
            mThumbnailPath = path;
        }

        @Override
        public String getmThumbailUrl() {
            return mThumbnailPath;
        }

        public void setMsgDeleteState(int state) {
            mDeleteState = state;
        }

        @Override
        public int getMsgDeleteState() {
            return mDeleteState;
        }
    }

    /**
     * The list request: every message, limited to one paired device when a station MAC is given.
     */
    private static class MessageListParam extends ESGetMessageParam {
        private final String mDevMac;

        MessageListParam(String devMac) {
            mDevMac = devMac;
        }

        @Override
        public String getMac() {
            return mDevMac;
        }
    }

    /**
     * What the list reply holds beyond the parsed beans: each message's record id and, from a
     * station, its paired device's MAC.
     */
    private static class RawMessage {
        long mRecord;
        String mMac;
    }

    /**
     * Reads record and mac per message time from a list reply, the fields the get-message
     * commands parse but MsgListBean keeps to itself. The first message with a time wins, as in
     * the commands' own de-duplication.
     */
    private static Map<Long, RawMessage> parseRawMessages(String message) {
        Map<Long, RawMessage> result = new HashMap<>();
        if (message == null) {
            return result;
        }
        try {
            JSONArray array = new JSONObject(message).optJSONArray("msgList");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null || !object.has("t") || result.containsKey(object.optLong("t"))) {
                    continue;
                }
                RawMessage raw = new RawMessage();
                raw.mRecord = object.optLong("record");
                raw.mMac = object.optString("mac", "");
                result.put(object.optLong("t"), raw);
            }
        } catch (JSONException e) {
            Log.d("LinkBell", "parse message list fail:" + e.getMessage());
        }
        return result;
    }

    private static class ThumbnailData {
        final long mFileId;
        final Bitmap mBitmap;

        ThumbnailData(long fileId, Bitmap bitmap) {
            mFileId = fileId;
            mBitmap = bitmap;
        }
    }

    // ---- commands ------------------------------------------------------------------------------

    private class EasyCamGetMessageCommand extends ECGetMessageCommand {
        private volatile Map<Long, RawMessage> mRaw;

        EasyCamGetMessageCommand(int handle, ESGetMessageParam param) {
            super(handle, param);
        }

        @Override
        public void onCommandResult(ECCommandTask task, int handle, int type, String message) {
            // Read before the command posts its result, so it is ready in onCommandSuccess.
            if (handle == getHandle()) {
                mRaw = parseRawMessages(message);
            }
            super.onCommandResult(task, handle, type, message);
        }

        @Override
        protected void onCommandSuccess(ECGetMessageCommand command, ESGetMessageParam param) {
            super.onCommandSuccess(command, param);
            if (!isFinishing()) {
                toGetMessageList(param, mRaw);
            }
        }

        @Override
        protected void onCommandFail(int reason) {
            super.onCommandFail(reason);
            Log.d("LinkBell", "get device message list fail:" + reason);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetMessageListFailDialog();
            }
        }
    }

    private class StationGetMessageCommand extends ESStationGetMessageCommand {
        private volatile Map<Long, RawMessage> mRaw;

        StationGetMessageCommand(int handle, ESGetMessageParam param) {
            super(handle, param);
        }

        @Override
        public void onCommandResult(ECCommandTask task, int handle, int errorCode, String result) {
            if (handle == getHandle()) {
                mRaw = parseRawMessages(result);
            }
            super.onCommandResult(task, handle, errorCode, result);
        }

        @Override
        protected void onCommandSuccess(ESStationGetMessageCommand command, ESGetMessageParam param) {
            super.onCommandSuccess(command, param);
            if (!isFinishing()) {
                toGetMessageList(param, mRaw);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.d("LinkBell", "get station message list fail:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetMessageListFailDialog();
            }
        }
    }

    private class EasyCamGetThumbnailsCommand extends EcGetThumbnailsCommand {
        EasyCamGetThumbnailsCommand(int handle, EsMessageGetThumbnailsParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(EcGetThumbnailsCommand command, EsMessageGetThumbnailsParam param) {
            super.onCommandSuccess(command, param);
            Log.d("LinkBell", "get device message thumbnails cmdRet:" + param.getCmdRet());
        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            Log.d("LinkBell", "get device message thumbnails fail:" + errCode);
        }
    }

    private class StationGetThumbnailsCommand extends ESStationGetThumbnailsCommand {
        StationGetThumbnailsCommand(int handle, EsMessageGetThumbnailsParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESStationGetThumbnailsCommand command, EsMessageGetThumbnailsParam param) {
            super.onCommandSuccess(command, param);
            Log.d("LinkBell", "get station message thumbnails cmdRet:" + param.getCmdRet());
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.d("LinkBell", "get station message thumbnails fail:" + errorCode);
        }
    }

    private class EasyCamDeleteAppointCommand extends ECDeleteAppointCommand {
        private final MessageDeleteParam mDeleteParam;

        EasyCamDeleteAppointCommand(int handle, MessageDeleteParam param) {
            super(handle, param);
            mDeleteParam = param;
        }

        @Override
        protected void onCommandSuccess(ECDeleteAppointCommand command, MessageDeleteParam param) {
            super.onCommandSuccess(command, param);
            onDeleteResult(param, true);
        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            Log.d("LinkBell", "delete device message fail:" + errCode);
            onDeleteResult(mDeleteParam, false);
        }
    }

    private class StationDeleteAppointCommand extends ESstationDeleteAppointCommand {
        private final MessageDeleteParam mDeleteParam;

        StationDeleteAppointCommand(int handle, MessageDeleteParam param) {
            super(handle, param);
            mDeleteParam = param;
        }

        @Override
        protected void onCommandSuccess(ESstationDeleteAppointCommand command, MessageDeleteParam param) {
            super.onCommandSuccess(command, param);
            onDeleteResult(param, true);
        }

        @Override
        protected void onCommandFail(int result) {
            super.onCommandFail(result);
            Log.d("LinkBell", "delete station message fail:" + result);
            onDeleteResult(mDeleteParam, false);
        }
    }

    /**
     * Deletes every message of one paired device. The param's time list is not sent; it names
     * the rows to drop on success.
     */
    private class StationDeleteAllCommand extends ESstationDeleteAllCommand {
        private final MessageDeleteParam mDeleteParam;

        StationDeleteAllCommand(int handle, MessageDeleteParam param) {
            super(handle, param);
            mDeleteParam = param;
        }

        @Override
        protected void onCommandSuccess(ESstationDeleteAllCommand command, MessageDeleteParam param) {
            super.onCommandSuccess(command, param);
            onDeleteResult(param, true);
        }

        @Override
        protected void onCommandFail(int result) {
            super.onCommandFail(result);
            Log.d("LinkBell", "delete all station messages fail:" + result);
            onDeleteResult(mDeleteParam, false);
        }
    }

    // ---- callbacks, tasks, connectors -----------------------------------------------------------

    /**
     * Thumbnail replies arrive on the SDK's thread: the picture is decoded there and handed to
     * the main thread, which owns the list.
     */
    private class GetThumbnailRecvData implements EasyCamApi.OnThumbnailRecvDataCallback {

        @Override
        public void recevieThumbnailData(int handle, long fileId, int pictureType, byte[] imageBytes) {
            if (imageBytes == null || handle != mHandle
                    || pictureType != EsMessageGetThumbnailsParam.MESSAGETHUMBNAIL || isFinishing()) {
                return;
            }
            Bitmap bitmap = ImageFileCache.ByteToBitMap(imageBytes);
            if (bitmap == null) {
                Log.d("LinkBell", "message thumbnail is not a picture, id:" + fileId);
                return;
            }
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_ID_THUMBNAIL_RECEIVED;
            msg.obj = new ThumbnailData(fileId, bitmap);
            mHandler.sendMessage(msg);
        }
    }

    private class ECTerminateTask extends AsyncTask<Void, Void, Void> {

        private final int mLocalHandle;
        private final boolean mIsStation;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
            mIsStation = isStationDev;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            // The logout call must match the connector type.
            int ret = mIsStation ? EasyCamApi.getInstance().logoutStation(mLocalHandle)
                    : EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }
    }

    private class EasyCamPeerConnector extends ECPeerConnector {

        /**
         * A 30 s connect timeout, in milliseconds.
         */
        static final int CONNECT_TIMEOUT = 30 * 1000;
        private String mConnUid;
        private String mConnPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mConnUid = uid;
            mConnPassword = password;
            return super.start(7, uid, password,
                    BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mConnUid, mConnPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            DeviceMessageActivity.this.onPrepare();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging,
                                       int batPercent, int errorCode) {
            if (DeviceMessageActivity.this.isFinishing()) {
                return;
            }
            // A result for another handle comes from an earlier attempt.
            if (mHandle != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            toDoSuccess(handle, errorCode);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!DeviceMessageActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            // A timeout is reported as code -6 with the retry dialog; a plain cancel closes the
            // screen.
            if (timeout) {
                onConnectFail(-6);
            } else {
                DeviceMessageActivity.this.finish();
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
            return super.start(7, uid, "", password, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mStaUid, mStaPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            DeviceMessageActivity.this.onPrepare();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging,
                                       int batPercent, int errorCode) {
            if (DeviceMessageActivity.this.isFinishing()) {
                return;
            }
            if (mHandle != handle) {
                Log.d("LinkBell", "Ignore old station connect result");
                return;
            }
            Log.d("LinkBell", "station connect result:" + errorCode);
            toDoSuccess(handle, errorCode);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean fromTimeout) {
            if (!DeviceMessageActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            if (fromTimeout) {
                onConnectFail(-6);
            } else {
                DeviceMessageActivity.this.finish();
            }
        }
    }

    /**
     * Holds the activity weakly, so a pending connect or thumbnail message does not keep it
     * reachable.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<DeviceMessageActivity> reference;

        MyHandler(DeviceMessageActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceMessageActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }
}
