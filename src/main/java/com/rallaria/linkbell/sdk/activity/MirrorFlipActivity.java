/*
 * Shows a live video preview of one device and lets the user send it a flip or mirror command.
 * onCreate reads the UID, MAC and device type from the intent and builds one of two peer
 * connectors, chosen by type range. onResume looks up the stored password and starts a connection
 * when no handle is held. On a successful connect result, the connector registers
 * AVReceivedCallback, which decodes frames and draws them into the StreamView. onStop logs out on
 * a background task and clears the stream callback; mHandle is the state shared by all of these
 * steps, with -1 meaning no connection.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECFlipVideoCommand;
import com.rallaria.easycamsdk.ECMirrorVideoCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECVideoMirrorFlipParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.EsForceIFrameCommand;
import com.rallaria.easycamsdk.EsForceIFrameParam;
import com.rallaria.easycamsdk.IVPRect;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;

public class MirrorFlipActivity extends SwipeBackBaseActivity {
    /**
     * With TERMINATE_TYPE_FINISH, ECTerminateTask finishes the activity after logout; any other
     * type, such as TERMINATE_TYPE_FAIL, only logs out and leaves the screen open.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    /**
     * 1024 * 512 = 524288 bytes, the initial capacity of the encoded frame direct buffer.
     */
    private final int MAX_VIDEO_FRAME_SIZE = 1024 * 512;
    /**
     * onCreate creates only one of these two connectors, depending on mDevType, and the other
     * stays null. For that reason every use of them sits behind the same 768–773 type check.
     */
    private StationPeerConnector mStationPeerConnector;
    private EasyCamPeerConnector mECPeerConnector; // EasyCam 系设备 peerconnector
    /**
     * Handle of the current connection, or -1 when there is none. onResume starts a connection
     * only while it is negative, and terminateConnection resets it to -1. Connect results carrying
     * any other handle are ignored.
     */
    private int mHandle = -1;
    private String mUid;
    private String mDevMac;
    /**
     * Defaults to 0 when the intent lacks the extra, which selects the EasyCam path. Values 768
     * through 773 select the station path in onCreate, onResume, retry and logout alike.
     */
    private int mDevType;
    private DevListDatabaseHelper mDBHelper;

    /**
     * The decoder and both buffers are used only on the software decode path. mH264ByteBuffer
     * holds one encoded frame, and mRGBByteBuffer holds the decoded output.
     */
    private H264Decoder mH264Decoder;
    private ByteBuffer mH264ByteBuffer;
    private ByteBuffer mRGBByteBuffer;
    /**
     * Kept in a field so that onResume can dismiss a dialog left over from an earlier failure
     * before it reconnects.
     */
    private AlertDialog mConnectFailDialog;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;

    private Button mBtnFlipVideo;
    private Button mBtnMirrorVideo;
    private RelativeLayout mPlayerContainer;
    private FrameLayout mStreamViewerContainer;
    private StreamView mStreamViewer;

    private LoadingDialog mLoadingDialog;
    private CustomAlertDialog mCustomAlertDialog;

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mirror_flip);
        ImmersionBarUtil.setTopBar(this, R.id.mirror_flip_top_view);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mStreamViewerContainer = findViewById(R.id.layout_player);
        mBtnFlipVideo = findViewById(R.id.btn_flip_video);
        mBtnMirrorVideo = findViewById(R.id.btn_mirror_video);
        // The view is built in code with RGB_565 pixels and added into the layout container; both
        // decode paths draw into it.
        mStreamViewer = new StreamView(this, Bitmap.Config.RGB_565);
        mPlayerContainer = findViewById(R.id.layout_player_container);
        mStreamViewerContainer.addView(mStreamViewer);

        mBtnFlipVideo.setOnClickListener(mOnClickListener);
        mBtnMirrorVideo.setOnClickListener(mOnClickListener);

        mH264Decoder = new H264Decoder(1);
        // This is only the starting size: receiveVideoStream replaces the buffer with a larger one
        // when a frame does not fit.
        mH264ByteBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);

        mToolbar.setTitle("");
        mToolbarTitle.setText(getString(R.string.doorbell_setting_pwr_mirror_flip));
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // The dialog starts out non-cancelable. onPreparedConnection later makes it cancelable, so
        // that cancelling while connecting finishes the screen.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        // Device types 768 through 773 connect through the station connector, which also needs the
        // MAC; all other types use the EasyCam connector.
        if ( mDevType >= 768 && mDevType <= 773 ) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stays null when there is no UID, no stored row, or the query throws; the connector is
        // then started with a null password.
        String password = null;

        if (mUid != null) {
            Cursor c = null;
            try {
                c = mDBHelper.query(mUid);
                // Column 5 of the row for this UID is read as the password. On an empty cursor,
                // moveToFirst fails and getString throws; the catch absorbs that and leaves
                // password null.
                c.moveToFirst();
                password = c.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cursor is closed outside the try so that it is released whether the read
            // succeeded or threw.
            if (c != null) {
                c.close();
            }
        }

        // Dismisses dialogs left from before the pause, so that a fresh connection attempt does
        // not sit under a stale prompt.
        if ( mCustomAlertDialog != null && mCustomAlertDialog.isShowing() ) {
            mCustomAlertDialog.dismiss();
        }
        if(mConnectFailDialog != null && mConnectFailDialog.isShowing()){
            mConnectFailDialog.dismiss();
        }

        if ( mDevType >= 768 && mDevType <= 773 ) {
            // Both conditions prevent a second connection when resuming while one is pending or
            // open. Because onStop resets mHandle to -1, coming back from the background
            // reconnects.
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mStationPeerConnector.start(mUid, password, mDevMac);
            }
        }else{
            if ( !mECPeerConnector.isConnecting() && mHandle < 0 ) {
                mHandle = mECPeerConnector.start(mUid, password);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Logs out with the FAIL type, so the activity is not finished; the handle is reset, so
        // the next onResume reconnects. Clearing the stream callback stops frames from reaching
        // this screen's views while it is stopped.
        terminateConnection( true, TERMINATE_TYPE_FAIL );
        EasyCamApi.getInstance().setAVStreamCallback(null);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each button shows a non-cancelable loading dialog, then sends a command built from the
     * current mHandle through the ECCommander singleton. A negative send result shows the failure
     * dialog at once. Otherwise the command's onCommandSuccess or onCommandFail dismisses the
     * loading dialog later.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( mBtnFlipVideo == v ) {
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.toShow();

                ECVideoMirrorFlipParam param = new ECVideoMirrorFlipParam();

                EasyCamFlipVideoCommand command = new EasyCamFlipVideoCommand(mHandle, param);
                int ret = ECCommander.getInstance().send(command);
                if ( ret < 0 ) {
                    showSetParamFailDialog();
                }
            } else if ( mBtnMirrorVideo == v ) {
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.toShow();

                ECVideoMirrorFlipParam param = new ECVideoMirrorFlipParam();

                EasyCamMirrorVideoCommand command = new EasyCamMirrorVideoCommand(mHandle, param);
                int ret = ECCommander.getInstance().send(command);
                if ( ret < 0 ) {
                    showSetParamFailDialog();
                }
            }
        }
    };

    /**
     * The dialog's only button dismisses it and finishes the activity. It is non-cancelable, so
     * after a failed setting the user always leaves this screen.
     */
    private void showSetParamFailDialog() {
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    /**
     * Maps the error code to a reason text: -3 leaves the reason empty, and -4, -5 and unlisted
     * codes give the unknown reason. For example, -6 produces the Connect_Fail text, then " (-6)",
     * a newline and the Timeout text. The connection is terminated first, so mHandle is -1 before
     * Retry stores the new handle from the connector.
     */
    private void onConnectFail( int errorCode, String uid ) {
        String reason = "";
        switch(errorCode) {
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
        }

        Log.d("LinkBell", "Connect fail:" + reason);
        terminateConnection( true, TERMINATE_TYPE_FAIL );
        // Building a dialog on a finishing activity is skipped; termination above still runs.
        if (isFinishing()) { return; }
        mConnectFailDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode +")" + "\n" + reason)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ( mDevType >= 768 && mDevType <= 773 ) {
                            mHandle = mStationPeerConnector.retry();
                        } else {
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

    /**
     * The current handle is captured into the task before mHandle is reset to -1. As a result,
     * late connect results for the old handle fail the mHandle check and are ignored. Each call
     * hands its task to a newly created cached thread pool.
     */
    private synchronized void terminateConnection( boolean showLoading, int type ) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * Performs the logout off the UI thread. The terminate type arrives as the first execute
     * argument, and onPostExecute acts on it on the UI thread.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask( final int handle ) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... voids) {
            // Stored in a field because doInBackground receives the type but onPostExecute, which
            // needs it, does not.
            mType = voids[0];

            Log.d("LinkBell", "start logout, handle:" + mLocalHandle );
            int ret = -1;
            // The logout call must match the connector that made the handle, so it uses the same
            // device type range as onCreate.
            if ( mDevType >= 768 && mDevType <= 773 ) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if ( TERMINATE_TYPE_FINISH == mType ) {
                finish();
            }
        }
    }

    /**
     * Remembers the uid, password and MAC so that retry reconnects with exactly the values given
     * to the last start. The value returned by start is the handle, which callers store in
     * mHandle.
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        String mUid;
        String mPassword;
        String mMac;

        public int start(String uid, String password, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
            mUid = uid;
            mPassword = password;
            mMac = mac;
            return super.start(7, uid, mac, password, CONNECT_TIMEOUT, 1, 0);
        }

        public int retry() {
            return start(mUid, mPassword, mMac);
        }

        /**
         * Results are dropped while finishing or when the handle is not the current mHandle. On
         * success, a force-I-frame command is sent before the stream callback is registered;
         * AVReceivedCallback discards frames until one has frameType 1, so the request lets the
         * picture start. Any other code goes to onConnectFail.
         */
        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if ( isFinishing() ) { return; }

            if ( mHandle != handle ) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }

            Log.d("LinkBell", "station connect success" + errorCode);
            mLoadingDialog.toDismiss();
            if ( 0 == errorCode ) {
                mHandle = handle;
                EsStationFrame command = new EsStationFrame(mHandle, new EsForceIFrameParam());
                ECCommander.getInstance().send(command);
                EasyCamApi.getInstance().setAVStreamCallback(new AVReceivedCallback());

            } else {
                Log.d("LinkBell", "station errorCode:" + errorCode);
                onConnectFail( errorCode, uid );
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if ( !isFinishing() ) {
                mLoadingDialog.toDismiss();
            }
            // A cancel() just closes the screen. A timeout is reported as -1 (offline) and offers
            // retry.
            if ( !timeout ) {
                finish();
            } else {
                onConnectFail( -1, uid );
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }
    }

    /**
     * Unlike the station connector, this one passes the address returned by BroastAddr.getAddr
     * instead of a MAC. It remembers the uid and password for retry.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String password ) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 1, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection( int handle, String uid ) {
            if(isFinishing()){return;}
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            // Same filtering as the station connector: results that arrive while finishing, or for
            // a handle other than mHandle, are ignored.
            if ( isFinishing() ) { return; }

            if ( mHandle != handle ) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }

            // Unlike the station path, no I-frame request is sent here; the callback still
            // discards frames until frameType 1 arrives.
            if (0 == errorCode) {
                mHandle = handle;

                mLoadingDialog.toDismiss();
                EasyCamApi.getInstance().setAVStreamCallback(new AVReceivedCallback());
            } else {
                mLoadingDialog.toDismiss();
                onConnectFail( errorCode, uid );
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if ( !isFinishing() ) {
                mLoadingDialog.toDismiss();
            }
            // A cancel() just closes the screen. A timeout is reported as -1 (offline) and offers
            // retry.
            if ( !timeout ) {
                finish();
            } else {
                onConnectFail( -1, uid );
            }
        }
    }

    /**
     * On success, the loading dialog is only dismissed. On failure, it is dismissed and the
     * failure dialog is shown, which then finishes the activity. Both branches skip UI work when
     * the activity is finishing.
     */
    private class EasyCamFlipVideoCommand extends ECFlipVideoCommand {
        EasyCamFlipVideoCommand(int handle, ECVideoMirrorFlipParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECFlipVideoCommand command, ECVideoMirrorFlipParam param) {
            Log.d("LinkBell", "EasyCamDevInfoSet onCommandSuccess");
            if ( isFinishing() ) {
            } else {
                mLoadingDialog.toDismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoSet onCommandFail, errorCode:" + errorCode);
            if ( isFinishing() ) {
            } else {
                mLoadingDialog.toDismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Same handling as the flip command, for the mirror command's result.
     */
    private class EasyCamMirrorVideoCommand extends ECMirrorVideoCommand {
        EasyCamMirrorVideoCommand(int handle, ECVideoMirrorFlipParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECMirrorVideoCommand command, ECVideoMirrorFlipParam param) {
            Log.d("LinkBell", "EasyCamDevInfoSet onCommandSuccess");
            if ( isFinishing() ) {
            } else {
                mLoadingDialog.toDismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoSet onCommandFail, errorCode:" + errorCode);
            if ( isFinishing() ) {
            } else {
                mLoadingDialog.toDismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Wraps EsForceIFrameCommand without overriding any result callback, so its outcome is not
     * acted on here.
     */
    private class EsStationFrame extends EsForceIFrameCommand {
        public EsStationFrame(int handle, EsForceIFrameParam param ) {
            super(handle, param);
        }
    }

    /**
     * A new instance is registered on each successful connect, so the I-frame wait and the size
     * tracking start over for every connection.
     */
    private class AVReceivedCallback implements EasyCamApi.EasyCamAVStreamCallback {

        /**
         * True until the first frame with frameType 1 arrives. Until then every frame, whatever
         * its other fields, is dropped.
         */
        private boolean mNeedWaitIDR = true;
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;
        /**
         * Width plus height of the last layout applied. For example, 1280x720 gives 2000, and the
         * container is resized only when an incoming frame gives a different sum.
         */
        private int sum = 0;

        @Override
        public void receiveVideoStream(int mediaType, byte[] data, int size, int frameNo, long pts, int frameType, int width, int height, int encodeType, int rotation, int totalFrame, IVPRect[] rect) {
            if ( mNeedWaitIDR ) {
                // 如果需要等待I帧且不是I帧，直接丢弃
                if ( 1 != frameType ) {
                    Log.d("LinkBell", "Wait IDR frame");
                    return;
                }

                mNeedWaitIDR = false;
            }

            // Frames reporting a zero or negative size never trigger a resize.
            if(height>0 && width>0 && (sum != (height + width))){
                sum = height + width;
                // Layout params may only be changed on the UI thread, while frames arrive on the
                // SDK's callback thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WindowManager manager = getWindowManager();
                        DisplayMetrics outMetrics = new DisplayMetrics ();
                        manager.getDefaultDisplay().getMetrics(outMetrics);
                        int screenwidth = outMetrics.widthPixels;

                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mPlayerContainer.getLayoutParams();
                        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        // Scales the height to the screen width to keep the aspect ratio. For
                        // example, a 1280x720 stream on a 1080-pixel-wide screen gives 720 * 1080
                        // / 1280 = 607 after integer division.
                        layoutParams.height = height * screenwidth/width;
                        mPlayerContainer.setLayoutParams(layoutParams);
                    }
                });
            }

            mStreamViewer.setForceSoftwareDecode(true);
            // Frames received before the surface is ready are not drawn, even though the I-frame
            // wait may already have been cleared.
            if (mStreamViewer.isSurfaceReady()) {
                // 使用硬解码
                if (mStreamViewer.isHWDecoderSupported()) {
                    // When hardware decoding returns false, a warning is logged and software
                    // decoding is forced for the view.
                    if (!mStreamViewer.hardDecodeImage(data, size, width, height)) {
                        Log.w("LinkBell", "Change to software decoder");
                        mStreamViewer.setForceSoftwareDecode(true);
                    }
                }

                // 使用软解码
                if (!mStreamViewer.isHWDecoderSupported()) {
                    // Each frame is written from position 0. The buffer grows when a frame
                    // is larger than its capacity.
                    if (size > mH264ByteBuffer.capacity()) {
                        mH264ByteBuffer = ByteBuffer.allocateDirect(size);
                    }
                    mH264ByteBuffer.rewind();
                    mH264ByteBuffer.put(data, 0, size);
                    // The explicit size makes the decoder read only this frame's bytes, not stale
                    // data from the rest of the buffer's capacity.
                    mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, size, pts);

                    int decodeWidth = mH264Decoder.getWidth();
                    int decodeHeight = mH264Decoder.getHeight();
                    // The output buffer is allocated on the first frame, and again whenever the
                    // decoded dimensions change. It is sized from the decoder's getOutputByteSize.
                    if (mRGBByteBuffer == null ||
                            decodeWidth != mVideoWidth ||
                            decodeHeight != mVideoHeight) {
                        mVideoWidth = decodeWidth;
                        mVideoHeight = decodeHeight;

                        if (mRGBByteBuffer != null) {
                            mRGBByteBuffer = null;
                        }
                        mRGBByteBuffer = ByteBuffer.allocateDirect(mH264Decoder.getOutputByteSize());
                    }

                    // Rewinding lets the decoder write the new picture from the start of the
                    // reused buffer.
                    mRGBByteBuffer.rewind();
                    mH264Decoder.decodeFrameToDirectBuffer(mRGBByteBuffer);

                    // Passes the decoded size together with the stream-reported width and height,
                    // the rect array and totalFrame.
                    mStreamViewer.drawImage(mRGBByteBuffer, decodeWidth, decodeHeight, rect, totalFrame,width,height);
                }
            }
        }

        @Override
        public void receiveAudioStream(int mediaType, byte[] data, int size, int frameNo, long pts) {

        }
    }

}
