/*
 * Lets the user view and change a device's fill-light (night vision) mode over a peer-to-peer
 * session. onResume reads the device password from the local database and starts a connection
 * through one of two connector subclasses, chosen by device type, and keeps the returned handle in
 * mHandle. When the connector reports success for that handle, a get command fills
 * mLedFillLightParam and the matching mode image is shown. The three mode rows then edit that
 * shared param, and the save menu item sends it back with a set command. onPause ends the session
 * in a background task and resets mHandle to -1, so the next onResume reconnects.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetLedFillLightSettingCommand;
import com.rallaria.easycamsdk.ECLedFillLightParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSetLedFillLightSettingCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.concurrent.Executors;

public class LightSettingActivity extends SwipeBackBaseActivity {
    /**
     * These three values are what the mode rows write into mLedFillLightParam and what
     * toShowModeImage switches on; any other value leaves the images unchanged.
     */
    private final static int NIGHT_VISION_MODE_AUTO = 0;                     //自动夜视
    private final static int NIGHT_VISION_MODE_FORCE_DAY = 1;                //强制白天
    private final static int NIGHT_VISION_MODE_FORCE_NIGHT = 2;              //强制夜视

    //手动调用stop的退出方式
    private final static int TERMINATE_TYPE_FINISH = 0x00;
    /**
     * Passed to ECTerminateTask as its type. Only TERMINATE_TYPE_FINISH makes the task finish the
     * activity after logout, so the fail type closes the session but keeps the screen open.
     */
    private final static int TERMINATE_TYPE_FAIL = 0x02;

    /**
     * Handle of the current peer session, or -1 for none. onResume starts a connection only while
     * it is negative, terminateConnection resets it, and the connector callbacks drop any result
     * whose handle differs from it.
     */
    private int mHandle = -1;

    private Toolbar mToolbar;

    private AlertDialog mConnectFailDialog;                   //与设备p2p连接失败后的提示框

    //dialog控件声明
    private LoadingDialog mLoadingDialog;

    /**
     * onCreate creates only one of these two connectors, based on mDevType, and the other stays
     * null. Every use of them sits behind the same 768 to 773 range test, so the null one is never
     * reached.
     */
    private StationPeerConnector mStationPeerConnector;
    private EasyCamPeerConnector mECPeerConnector;

    private String mUid;                                        //当前需要连接的设备的uid
    private int mDevType;                                       //设备类型,用来判断是否为station门铃或独立摄像头
    private String mDevMac;

    private DevListDatabaseHelper mDBHelper;                    //数据库帮助类

    /**
     * Shared by the mode rows, the get command and the save command. A successful get replaces it
     * with the device's param, the rows change its mode, and save sends it as it stands.
     */
    private ECLedFillLightParam mLedFillLightParam;//补光灯配置

    /**
     * Holds the mode the device reported, taken only when that mode is not negative; it stays -1
     * until then.
     */
    private int mLightMode = -1;//当前设备的补光灯模式

    private TextView mTxTopDescribe;
    private LinearLayout mLlContextLayout;
    private RelativeLayout mRlModeAutoLayout;
    private RelativeLayout mRlModeForceLayout;
    private RelativeLayout mRlModeForceDayDirectionsLayout;
    private ImageView mModeAutoImage, mModeForceImage, mModeForeDayDirecTionsImage;

    //与补光灯模式结果的弹窗
    private CustomAlertDialog mGetParamFildialog;

    //保存按钮
    private Button mBtnSave;

    private TextView mToolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_light_setting);


        //初始化控件
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mToolbarTitle.setGravity(Gravity.CENTER);
        mBtnSave = (Button) findViewById(R.id.btn_light_setting_save);
        mTxTopDescribe = (TextView) findViewById(R.id.activity_light_tx_top_describe);
        mLlContextLayout = (LinearLayout) findViewById(R.id.activity_light_ll_context_layout);
        mRlModeAutoLayout = (RelativeLayout) findViewById(R.id.rl_mode_auto_layout);
        mRlModeForceLayout = (RelativeLayout) findViewById(R.id.rl_mode_force_layout);
        mRlModeForceDayDirectionsLayout = (RelativeLayout) findViewById(R.id.rl_mode_force_day_directions_layout);
        mModeAutoImage = (ImageView) findViewById(R.id.iv_mode_auto_image);
        mModeForceImage = (ImageView) findViewById(R.id.iv_mode_force_image);
        mModeForeDayDirecTionsImage = (ImageView) findViewById(R.id.iv_mode_force_day_directions_image);

        //设置toolbar
        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.night_vision_mode_title);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        //初始化dialog
        mLoadingDialog = new LoadingDialog.Builder(this)
                .setCancelable(false)
                .create();

        //初始化数据库操作类
        mDBHelper = new DevListDatabaseHelper(this);

        //获取uid
        mUid = getIntent().getStringExtra("UID");
        // Defaults to -1 when the extra is absent, which is outside the station range and so
        // selects the EasyCam connector.
        mDevType = getIntent().getIntExtra("DEV_TYPE", -1);
        mDevMac = getIntent().getStringExtra("DEV_MAC");

        //设备类型768~773为station设备
        if (mDevType >= 768 && mDevType <= 773) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();       //peer连接器
        }
        // Starts as an empty param so the mode rows have an object to write into before any device
        // result arrives; a successful get replaces this object.
        mLedFillLightParam = new ECLedFillLightParam();

        //保存按钮点击事件
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //选择自动模式
        mRlModeAutoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the local param and the check image change here; nothing reaches the device
                // until the save menu item is chosen.
                mLedFillLightParam.setmMode(0);
                toShowModeImage(0);
            }
        });

        //选择强制白天模式
        mRlModeForceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLedFillLightParam.setmMode(1);
                toShowModeImage(1);
            }
        });

        //选择强制夜视模式
        mRlModeForceDayDirectionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLedFillLightParam.setmMode(2);
                toShowModeImage(2);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        //获取与设备p2p连接时所需的信息
        if (mUid != null) {

            //从数据库里获取密码
            Cursor mCursor = null;
            String mPassword = null;
            try {
                // If no row matches, getString on the unpositioned cursor throws and the catch
                // absorbs it. mPassword then stays null, and the connection below is still started
                // with it.
                mCursor = mDBHelper.query(mUid);
                mCursor.moveToFirst();
                mPassword = mCursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cursor is closed outside the try, so it is released whether or not reading the
            // password threw.
            if (mCursor != null) {
                mCursor.close();
            }

            if (mDevType >= 768 && mDevType <= 773) {
                // This guard skips a second start while a connection is in progress or a handle is
                // still held, so repeated resumes do not open parallel sessions.
                if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                    mHandle = mStationPeerConnector.start(mUid, mPassword, mDevMac);
                }
            } else {
                if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                    mHandle = mECPeerConnector.start(mUid, mPassword);                  //开始p2p连接
                }
            }

        }
    }


    @Override
    public void onPause() {
        // The session ends on every pause. The fail type keeps the activity from finishing, and
        // because mHandle is cleared, returning to the screen runs onResume's connect again.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Each dialog is checked for null first, because it is only created once a failure has
        // happened.
        if (mGetParamFildialog != null && mGetParamFildialog.isShowing())
            mGetParamFildialog.dismiss();
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing())
            mConnectFailDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }

    }

//==================================================================================================

    private void showGetOrSetParamFailDialog(String title, String content) {
        // No dialog is shown once the activity is finishing. Confirming the dialog finishes the
        // screen, so any failed get or set ends it.
        if (!isFinishing()) {
            mGetParamFildialog = new CustomAlertDialog.Builder(LightSettingActivity.this)
                    .setTitle(title)
                    .setMessage(content)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            LightSettingActivity.this.finish();
                        }
                    }).create();
            mGetParamFildialog.setCanceledOnTouchOutside(false);
            // With both cancel paths turned off, the OK button, which finishes the activity, is
            // the only way to close the dialog.
            mGetParamFildialog.setCancelable(false);
            mGetParamFildialog.show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            LightSettingActivity.this.finish();
        } else if (item.getItemId() == R.id.action_save) {
            // The loading dialog stays up until the set command's success or fail callback
            // dismisses it. A negative result from send is treated as an immediate failure and
            // handled right here.
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.toShow();
            EasyCamSetLedFillLightSettingCommand mSetLedFillLightSettingCommand = new EasyCamSetLedFillLightSettingCommand(mHandle, mLedFillLightParam);
            if (ECCommander.getInstance().send(mSetLedFillLightSettingCommand) < 0) {
                mLoadingDialog.toDismiss();
                showGetOrSetParamFailDialog(getString(R.string.Unfortunately), getString(R.string.doorbell_setting_set_param_fail));
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * 通知用户p2p连接失败，并提供重试的选项
     *
     * @param errorCode p2p连接失败的错误码
     * @param uid       p2p连接失败的设备uid
     */
    private void onConnectFail(int errorCode, String uid) {
        // Maps the connector's error code to a message: -1 is offline, -2 unauthorized and -6
        // timeout, -3 leaves the message empty, and -4, -5 and any other code fall back to
        // unknown. For example, -6 gives the connect-fail text, then "(-6)", then the timeout
        // string on a new line.
        String mErrorMessage = "";
        //显示错误
        switch (errorCode) {
            case -1:
                mErrorMessage = getString(R.string.Camera_Offline);
                break;
            case -2:
                mErrorMessage = getString(R.string.Unauthorized);
                break;
            case -3:
                break;
            case -4:
                mErrorMessage = getString(R.string.Unknown_Reason);
                break;
            case -5:
                mErrorMessage = getString(R.string.Unknown_Reason);
                break;
            case -6:
                mErrorMessage = getString(R.string.Timeout);
                break;
            default:
                mErrorMessage = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + mErrorMessage);
        //关闭p2p连接通道
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        //弹窗提示
        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(LightSettingActivity.this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + mErrorMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //点击重试后的处理
                            if (mDevType >= 768 && mDevType <= 773) {
                                // Retry reuses the uid, password and MAC saved by the last start.
                                // It stores the new handle so that handle's connect result passes
                                // the equality check in onConnectResult.
                                if (mStationPeerConnector != null && !mStationPeerConnector.isConnecting())
                                    mHandle = mStationPeerConnector.retry();
                            } else {
                                if (!mECPeerConnector.isConnecting()) {
                                    mHandle = mECPeerConnector.retry();
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //点击取消后的处理
                            LightSettingActivity.this.finish();
                        }
                    }).create();
            mConnectFailDialog.show();
        }
    }


    /**
     * 中止p2p连接
     */
    synchronized private void terminateConnection(final boolean finish, int aTerminateType) {
        //在异步任务中调用logout
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), aTerminateType);
        // The task took a copy of the old handle in its constructor, so clearing mHandle here does
        // not change which session it logs out. Late results for the old handle are then ignored
        // by the connectors.
        mHandle = -1;
    }


    /**
     * 根据补光灯模式来进行图片的显示
     *
     * @param modeType 当前设备的补光灯模式
     */
    private void toShowModeImage(int modeType) {
        // Shows exactly one of the three check images for modes 0, 1 and 2. Any other value leaves
        // visibility as it was, so the previous selection, or none, stays on screen.
        switch (modeType) {

            case NIGHT_VISION_MODE_AUTO: {
                mModeAutoImage.setVisibility(View.VISIBLE);
                mModeForceImage.setVisibility(View.GONE);
                mModeForeDayDirecTionsImage.setVisibility(View.GONE);
                break;
            }
            case NIGHT_VISION_MODE_FORCE_DAY: {
                mModeAutoImage.setVisibility(View.GONE);
                mModeForceImage.setVisibility(View.VISIBLE);
                mModeForeDayDirecTionsImage.setVisibility(View.GONE);
                break;
            }

            case NIGHT_VISION_MODE_FORCE_NIGHT: {
                mModeAutoImage.setVisibility(View.GONE);
                mModeForceImage.setVisibility(View.GONE);
                mModeForeDayDirecTionsImage.setVisibility(View.VISIBLE);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pir_schedule_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * ECTerminateTask:进行连接关闭的异步任务，用于不阻塞主界面的stop
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Keeps its own copy of the handle. The type defaults to FINISH but is overwritten from
         * params[0] in doInBackground before onPostExecute reads it.
         */
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int aHandle) {
            super();
            mLocalHandle = aHandle;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            int error;
            // params[0] is the terminate type given to executeOnExecutor. It is read on the
            // background thread and used later on the main thread in onPostExecute.
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            // Reads the activity's mDevType to pick the logout call that matches the station or
            // EasyCam session; the return code is only logged.
            if (mDevType >= 768 && mDevType <= 773) {
                error = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                error = EasyCamApi.getInstance().logOut(mLocalHandle);
            }

            Log.d("LinkBell", "logout complete, return = " + error + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only the finish type closes the activity; the fail type passed by onPause and
            // onConnectFail leaves it open.
            if (mType == TERMINATE_TYPE_FINISH) {
                LightSettingActivity.this.finish();
            }
        }
    }

    private class StationPeerConnector extends ESPeerConnector {
        /**
         * Timeout value handed to the SDK start call; the EasyCam connector uses the same value.
         */
        final static int CONNECT_TIMEOUT = 30000;

        String mUid;
        String mPassword;
        String mMac;

        /**
         * Saves uid, password and MAC so retry can repeat the same start. The SDK call takes the
         * MAC before the password, unlike this method's parameter order, and the handle it returns
         * is what the activity keeps in mHandle.
         */
        public int start(String uid, String pwd, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
            mUid = uid;
            mPassword = pwd;
            mMac = mac;
            int handle = super.start(7, uid, mac, pwd, CONNECT_TIMEOUT, 0, 0);
            return handle;
        }

        public int retry() {
            return start(mUid, mPassword, mMac);
        }


        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            // Results can arrive after the screen has started finishing; returning early avoids
            // touching dialogs then.
            if (isFinishing()) {
                // 已经结束的activity不需要处理p2p连接后续事项
                return;
            }
            // On the station path, a result for a handle other than mHandle is logged as stale and
            // dropped without a dialog.
            if (LightSettingActivity.this.mHandle != handle) {
                // 连接句柄和保存的mHandle不相同, 是旧的连接结果
                Log.d("LinkBell", "Ignore old connect result");

                return;
            }

            Log.d("LinkBell", "station connect success" + errorCode);
            if (errorCode == 0) {
                //连接成功后发送获取补光灯模式的命令
                LightSettingActivity.this.mHandle = handle;
                // The loading dialog shown in onPreparedConnection stays up until the get
                // command's callback dismisses it. A negative send result dismisses it here and
                // shows the fail dialog, which closes the screen.
                EasyCamGetLedLightSettingCommand mGetLedLightSettingCommand = new EasyCamGetLedLightSettingCommand(LightSettingActivity.this.mHandle, mLedFillLightParam);
                if (ECCommander.getInstance().send(mGetLedLightSettingCommand) < 0) {
                    mLoadingDialog.toDismiss();
                    showGetOrSetParamFailDialog(getString(R.string.Unfortunately), getString(R.string.doorbell_setting_get_param_fail));
                }

            } else {
                Log.d("LinkBell", "station errorCode:" + errorCode);
                // 设备p2p连接失败
                mLoadingDialog.toDismiss();
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // The loading dialog is dismissed only while not finishing, but the finish or fail
            // branch below runs either way.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            // timeout false means stop was called, so the screen just closes. Otherwise the
            // failure is reported as code -1 (offline message).
            if (!timeout) {
                // 没有设置自动重连选项, 表示调用了stop, 所以将activity结束, 不再进行其他处理
                LightSettingActivity.this.finish();
            } else {
                // 连接失败, 对失败原因进行提示
                onConnectFail(-1, uid);
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // Runs before the connect result arrives. The loading dialog becomes cancelable, and
            // cancelling it finishes the activity; the save path later makes it non-cancelable
            // again.
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    LightSettingActivity.this.finish();
                }
            });
            mLoadingDialog.toShow();
        }
    }

    /**
     * Follows the same flow as the station connector, but starts with an address from BroastAddr
     * instead of a MAC and stores no MAC for retry.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        final static int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String pwd) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = pwd;
            // The address is fetched again on every start, so retry uses its current value rather
            // than one saved earlier.
            int handle = super.start(7, uid, pwd, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
            return handle;
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    LightSettingActivity.this.finish();
                }
            });
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (isFinishing()) {
                // 已经结束的activity不需要处理p2p连接后续事项
                return;
            }
            // Results for a handle other than the current one come from an earlier session that
            // has been terminated or replaced by a retry, so they are dropped.
            if (LightSettingActivity.this.mHandle != handle) {
                // 连接句柄和保存的mHandle不相同, 是旧的连接结果, 不需要再处理
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }

            if (errorCode == 0) {
                //连接成功后发送获取设备灯光配置的命令
                LightSettingActivity.this.mHandle = handle;
                EasyCamGetLedLightSettingCommand mGetLedLightSettingCommand = new EasyCamGetLedLightSettingCommand(LightSettingActivity.this.mHandle, mLedFillLightParam);
                if (ECCommander.getInstance().send(mGetLedLightSettingCommand) < 0) {
                    mLoadingDialog.toDismiss();
                    showGetOrSetParamFailDialog(getString(R.string.Unfortunately), getString(R.string.doorbell_setting_get_param_fail));
                }
            } else {
                // 设备p2p连接失败
                mLoadingDialog.toDismiss();
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            // A timeout is reported as code -1, which onConnectFail shows as the offline message
            // with a retry option.
            if (!timeout) {
                // 没有设置自动重连选项, 表示调用了stop, 所以将activity结束, 不再进行其他处理
                LightSettingActivity.this.finish();
            } else {
                // 连接失败, 对失败原因进行提示
                onConnectFail(-1, uid);
            }
        }
    }


    /**
     * EasyCamSetLedFillLightSettingCommand　将手机端设置的补光灯模式发送给设备
     */
    private class EasyCamSetLedFillLightSettingCommand extends ECSetLedFillLightSettingCommand {
        public EasyCamSetLedFillLightSettingCommand(int handle, ECLedFillLightParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECSetLedFillLightSettingCommand command, ECLedFillLightParam param) {
            // Success only closes the loading dialog. The screen stays open, and
            // mLedFillLightParam keeps the mode that was sent.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            // Unlike success, failure shows the dialog whose OK button finishes the activity.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetOrSetParamFailDialog(getString(R.string.Unfortunately), getString(R.string.doorbell_setting_set_param_fail));
            }
        }
    }


    private class EasyCamGetLedLightSettingCommand extends ECGetLedFillLightSettingCommand {
        public EasyCamGetLedLightSettingCommand(int handle, ECLedFillLightParam param) {
            super(handle, param);

        }

        @Override
        protected void onCommandSuccess(ECGetLedFillLightSettingCommand command, ECLedFillLightParam param) {
            // The device's param object replaces mLedFillLightParam, so later mode taps and save
            // act on what the device reported, and the settings area is shown only now. A negative
            // mode stays in the param but selects no check image.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                mLedFillLightParam = param;
                mTxTopDescribe.setVisibility(View.VISIBLE);
                mLlContextLayout.setVisibility(View.VISIBLE);
                if (param.getmMode() >= 0) {
                    mLightMode = param.getmMode();
                    toShowModeImage(mLightMode);
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "GetLEDFillLightSetting onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetOrSetParamFailDialog(getString(R.string.Unfortunately), getString(R.string.doorbell_setting_get_param_fail));
            }
        }
    }
}
