/*
 * Lets the user draw and erase PIR detection zones on an 18 by 32 grid laid over a live camera
 * picture, and saves them to the device. The zones come in through the "PIR_PARAM" intent extra
 * and are unpacked into mPositionMap; the grid's touch handler edits that map and mChessHandler
 * together; savePirData packs the map back into 32-bit words and sends them in an
 * ECSetPIRInfoCommand. In parallel, onResume opens a peer session whose handle is kept in mHandle,
 * and onPause closes it. The session's stream callback decodes H.264 frames into the StreamView
 * and resizes the player to the video's aspect ratio. Device types 768 through 773 use the station
 * connector and station logout; all other types use the EasyCam connector.
 */
package com.rallaria.linkbell.sdk.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSetPIRInfoCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.EsForceIFrameCommand;
import com.rallaria.easycamsdk.EsForceIFrameParam;
import com.rallaria.easycamsdk.IVPRect;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.VthreeGridViewAdapter;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.ChessHandler;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.StationGridView;
import com.rallaria.linkbell.sdk.widget.StreamView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class VThreePirZoneSetting extends AppCompatActivity {

    /**
     * ECTerminateTask finishes the activity after logout only for TERMINATE_TYPE_FINISH. The two
     * calls shown, in onPause and onConnectFail, both pass TERMINATE_TYPE_FAIL, so logout leaves
     * the screen open.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    private StreamView mStreamViewer;
    private ByteBuffer mRGBByteBuffer;

    private H264Decoder mH264Decoder;
    private ByteBuffer mH264ByteBuffer;
    /**
     * Starting capacity of the direct buffer that receives compressed frames. The software decode
     * path replaces it with a larger buffer when a frame exceeds its capacity.
     */
    private final static int MAX_VIDEO_FRAME_SIZE = 512 * 1024;
    private EasyCamPeerConnector mConnector;
    private StationPeerConnector mStationPeerConnector;
    private AlertDialog mConnectFailDialog;
    /**
     * Session handle from the current connect attempt; -1 means none. onResume connects only while
     * it is negative, onConnectResult drops results for any other handle, and terminateConnection
     * puts it back to -1.
     */
    private int mHandle = -1;
    private String mPassword;
    private String mUid;
    private LoadingDialog mLoadingDialog;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private Button mPirSenSitivitySave;
    private int mDevType;
    private ImageView mIvCleanDis;// 清除区域
    private boolean isRubberDis = false;
    private ImageView mIvRubberDis;
    private FrameLayout mFrameLayout;//播放器布局容器
    private StationGridView mGridView;// 网格
    private VthreeGridViewAdapter vthreeGridViewAdapter;//列表适配器
    private ECPIRInfoParam mEcpirInfoParam; // 设备布防数据对象
    /**
     * Scratch list holding one 0 or 1 per grid cell in row-major order. binaryToDecimal rebuilds
     * it when loading and savePirData rebuilds it when saving, so its contents are only meaningful
     * inside those calls.
     */
    private List<Long> integersList = new ArrayList<>(); // 2进制数据集合
    /**
     * Keys are cell indexes (row * 32 + column); a key being present means that cell is armed. The
     * value stored is always true. The adapter is built with this same map, which is why
     * notifyDataSetChanged is enough to redraw after the map changes.
     */
    private HashMap<Integer, Boolean> mPositionMap = new HashMap<>(); // 选中的布防区域
    /**
     * 18 rows times 32 columns gives 576 cells. Because there are 32 columns, each row packs into
     * exactly one 32-bit word, so a saved zone list holds 18 values.
     */
    private int mNumberRows = 18, mNumberColumns = 32; // 行数 列数
    private ChessHandler mChessHandler; // 棋盘算法
    private View mToolbalLayout; // 顶部布局
    private TextView mAlertTitle; // 绘制区域提示语
    private LinearLayout mbottomlayout;
    private RelativeLayout mControlLayout; // 顶部按钮布局
    private RelativeLayout mPlayerLayout; // 播放容器布局
    private CustomAlertDialog mCustomAlertDialog;
    private ImageView mIvChangeSize;// 横屏
    private RelativeLayout mLandHeadLayout; // 横屏顶部按钮布局
    private ImageView mBtnLandPlayBack; // 返回按钮
    private Button mBtnLandSave; // 保存按钮
    private RelativeLayout mConTrolLayotland; // 下部功能按钮布局
    private ImageView mCleanDisLand; // 横屏清除区域
    private ImageView mIvRubberDisLand; // 横屏橡皮擦
    private String mDevMac = "";

    /**
     * Ratio used to size the player before the first frame arrives, 16:9 by default.
     * receiveVideoStream overwrites both values with the stream's real width and height.
     */
    private int mLayoutVideoHight = 9; // 设备视频的宽高
    private int mLayoutVideoWidth = 16;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vthree_setting);
        ImmersionBarUtil.setTopBar(this, R.id.toolbar_layout);

        mToolbar = findViewById(R.id.toolbar);
        mToolbalLayout = findViewById(R.id.toolbar_layout);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mPirSenSitivitySave = findViewById(R.id.btn_pir_sensitivity_save);
        mIvChangeSize = findViewById(R.id.iv_activity_vThree_change_size);
        mIvCleanDis = findViewById(R.id.iv_clean_dis);
        mIvRubberDis = findViewById(R.id.iv_rubber_dis);
        mPlayerLayout = findViewById(R.id.activity_vThree_layout_player_container);
        mFrameLayout = findViewById(R.id.activity_vThree_layout_player);
        mControlLayout = findViewById(R.id.activity_vThree_control_layout);
        mAlertTitle = findViewById(R.id.tx_area_alert_title);
        mbottomlayout = findViewById(R.id.ll_bottom_indicator_diagram);
        mLandHeadLayout = findViewById(R.id.rl_land_head_layout);
        mBtnLandPlayBack = findViewById(R.id.btn_play_back);
        mBtnLandSave = findViewById(R.id.btn_land_save);
        mConTrolLayotland = findViewById(R.id.activity_vThree_control_layout_land);
        mCleanDisLand = findViewById(R.id.iv_clean_dis_land);
        mIvRubberDisLand = findViewById(R.id.iv_rubber_dis_land);

        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.doorbell_setting_pir);

        // Credentials and device identity for the connection started later in onResume. A missing
        // DEV_TYPE counts as 0, which selects the EasyCam connector.
        mPassword = getIntent().getStringExtra("PASSWORD");
        mUid = getIntent().getStringExtra("UID");
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mEcpirInfoParam = new ECPIRInfoParam();
        // Must be created before binaryToDecimal runs below, because that method calls
        // selectPosition for every armed cell it finds.
        mChessHandler = new ChessHandler(mNumberColumns, mNumberRows);

        // Without the extra, the blank ECPIRInfoParam is kept and the grid starts empty. With it,
        // the device's current zones are unpacked into mPositionMap and mChessHandler before the
        // adapter is attached.
        if (getIntent().getSerializableExtra("PIR_PARAM") != null) {
            mEcpirInfoParam = (ECPIRInfoParam) getIntent().getSerializableExtra("PIR_PARAM");
            binaryToDecimal(mEcpirInfoParam.getmAiDetRoi()); // 布防区域
        }
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();

        // Only one of the two connector fields is ever set. Every later branch (onResume,
        // onConnectFail, ECTerminateTask) repeats this same type test, so the field it uses is
        // always the one that exists.
        if (mDevType >= 768 && mDevType <= 773) { // 基站类设备
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mConnector = new EasyCamPeerConnector();
        }

        mH264Decoder = new H264Decoder(1);
        // A direct buffer, as consumeNalUnitsFromDirectBuffer expects a direct ByteBuffer.
        mH264ByteBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);

        mStreamViewer=new StreamView(this, Bitmap. Config.RGB_565);
        mFrameLayout.addView(mStreamViewer);

        // Added to the FrameLayout after the StreamView, so the grid is drawn on top of the video
        // and receives touches first.
        mGridView = new StationGridView(this);
        mGridView.setTouch(true);
        mGridView.setNumColumns(mNumberColumns);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mGridView.setLayoutParams(layoutParams);
        mFrameLayout.addView(mGridView);

        vthreeGridViewAdapter = new VthreeGridViewAdapter(this, mPositionMap);
        mGridView.setAdapter(vthreeGridViewAdapter);

        // The activity can be created already in landscape, so the matching layout is applied here
        // as well as in onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 判断屏幕方向
            showLandUi();
        } else {
            showPortraitUi();
        }
        initListener(); //初始化点击事件
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDevType >= 768 && mDevType <= 773) {
            // Skips the connect when an attempt is already running or a handle is already held.
            // This stops repeated resumes from opening duplicate sessions.
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mStationPeerConnector.start(mUid, mPassword, mDevMac);
            }
        } else {
            if (!mConnector.isConnecting() && mHandle < 0) {
                mHandle = mConnector.start(mUid, mPassword);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Logout runs on a background task with the current handle, and mHandle becomes -1, so the
        // next onResume reconnects. The stream callback is cleared so that no further frames reach
        // this activity's views.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        EasyCamApi.getInstance().setAVStreamCallback(null);
        super.onPause();
    }

    /**
     * Command sent right after a station session connects, carrying the new handle and an empty
     * EsForceIFrameParam.
     */
    private class EsStationFrame extends EsForceIFrameCommand {
        public EsStationFrame(int handle, EsForceIFrameParam data) {
            super(handle, data);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        mIvChangeSize.setOnClickListener(mClickListener);
        mIvCleanDis.setOnClickListener(mClickListener);
        mBtnLandSave.setOnClickListener(mClickListener);
        mBtnLandPlayBack.setOnClickListener(mClickListener);
        mCleanDisLand.setOnClickListener(mClickListener);
        mIvRubberDisLand.setOnClickListener(mClickListener);
        mIvRubberDis.setOnClickListener(mClickListener);
        mIvRubberDisLand.setOnClickListener(mClickListener);
        // Handles every touch event, so a drag across the grid arms or erases each cell passed
        // over, not just the first cell touched.
        mGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // pointToPosition returns -1 when the touch falls outside any cell, and the check
                // below ignores such events.
                int point = mGridView.pointToPosition((int) event.getX(), (int) event.getY());
                if (point >= 0) {
                    // Example: cell 37 gives column 37 % 32 = 5 and row 37 / 32 = 1.
                    int positionX = point % mNumberColumns;
                    int positionY = point / mNumberColumns;
                    if (!isRubberDis) {
                        // Drawing over an already armed cell does nothing, so mChessHandler is
                        // told about each cell only once.
                        if (!mPositionMap.containsKey(point)) {
                            mPositionMap.put(point, true);
                            mChessHandler.selectPosition(
                                    positionX,
                                    positionY
                            );
                            // Each item returned by mChessHandler is turned back into a cell index
                            // and armed as well, so the map can gain more cells than the one
                            // touched. The list is computed twice, once for the size test and once
                            // for the loop.
                            if (mChessHandler.calculateSelectList().size() > 0) {
                                for (ChessHandler.Item item : mChessHandler.calculateSelectList()) {
                                    int position = item.getPositionY() * mNumberColumns + item.getPositionX();
                                    mPositionMap.put(position, true);
                                }
                            }
                        }
                    } else {
                        // In eraser mode only armed cells are removed. The handler is told through
                        // onSelectPosition so that it stays in step with the map.
                        if (mPositionMap.containsKey(point)) {
                            mPositionMap.remove(point);
                            mChessHandler.onSelectPosition(positionX, positionY);
                        }
                    }
                    vthreeGridViewAdapter.notifyDataSetChanged();
                }
                // Returning true consumes the event, so the grid itself never treats the gesture
                // as a click or a scroll.
                return true;
            }
        });
    }


    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view == mIvChangeSize) {// 切换横竖屏，切换方向
                // Rotation is allowed only while a session handle above zero is held and the
                // activity is not closing.
                if (mHandle > 0 && !isFinishing()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else if (view == mIvCleanDis || view == mCleanDisLand) { // 点击删除区域
                // Only the icon for the current orientation is highlighted; both dialog buttons
                // later clear both icons.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mCleanDisLand.setSelected(true);
                } else {
                    mIvCleanDis.setSelected(true);
                }
                showCleanDialog();
            } else if (view == mBtnLandPlayBack) { // 从横屏切换成竖屏
                if (mHandle > 0 && !isFinishing()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else if (view == mBtnLandSave) { // 保存数据
                savePirData();
            } else if (view == mIvRubberDis || view == mIvRubberDisLand) { // 点击橡皮擦
                // One shared flag drives both the portrait and landscape eraser icons, so the mode
                // carries over when the screen rotates.
                if (isRubberDis) {
                    isRubberDis = false;
                } else {
                    isRubberDis = true;
                }
                mIvRubberDis.setSelected(isRubberDis);
                mIvRubberDisLand.setSelected(isRubberDis);
            }
        }
    };

    // 清除全部区域的确认对话框
    private void showCleanDialog() {
        if (isFinishing()) {
            return;
        }
        // The dialog cannot be cancelled by the back key or an outside tap, so one of the two
        // buttons always runs and resets the icon highlight.
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setMessage(getString(R.string.video_area_delete_all_alert))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        mCleanDisLand.setSelected(false);
                        mIvCleanDis.setSelected(false);
                        // The map, the adapter and mChessHandler are all cleared here, so later
                        // drawing starts from an empty board in all three.
                        mPositionMap.clear();
                        vthreeGridViewAdapter.notifyDataSetChanged();
                        mChessHandler.clear();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        mCleanDisLand.setSelected(false);
                        mIvCleanDis.setSelected(false);
                    }
                })
                .create();
        mCustomAlertDialog.setCanceledOnTouchOutside(false);
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    // region 菜单栏
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pir_schedule_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_save) {// 保存
            savePirData();
        } else if (item.getItemId() == android.R.id.home) {// 返回
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    // endregion

    // region 保存
    private void savePirData() {
        // Dismissed by either EasyCamSetPIRInfoCommand callback.
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.toShow();
        ArrayList<Long> data = new ArrayList<>();
        // With no armed cells the else branch sends 18 zero words directly, which gives the same
        // result as packing an all-zero list.
        if (mPositionMap.size() > 0) { // 清空并填充全部置0
            integersList.clear();
            // 32 * 18 = 576 zeros, one per cell. Each key in mPositionMap must be below 576, or
            // set will throw IndexOutOfBoundsException.
            for (int i = 0; i < mNumberColumns * mNumberRows; i++) {
                integersList.add(0L);
            }
            for (Map.Entry<Integer, Boolean> entry : mPositionMap.entrySet()) {
                integersList.set(entry.getKey(), 1L); // 替换选中的区域，其余区域置0
            }
            // 循环遍历2进制数据，每32位转换为一个10进制数
            long sum = 0;
            // i counts bit positions 1 to 32 within the current word, and position i adds 2^(32 -
            // i), so the first cell of a row is the most significant bit. Example: if cells 0 and
            // 31 of a row are armed, the sum is 2^31 + 2^0 = 2147483649.
            int i = 1;
            for (long getInt : integersList) {
                if (i % 32 != 0) {
                    if (getInt == 1) { // 每一组数据根据位数乘2
                        sum += Math.pow(2, 32 - i);
                    }
                } else {
                    if (getInt == 1) {
                        sum += Math.pow(2, 32 - i);
                    }
                    data.add(sum);
                    sum = 0;
                    i = 0; // 从头继续累加2进制
                }
                i++;
            }
        } else {
            for (int i = 0; i < mNumberRows; i++) {
                data.add(0L);
            }
        }

        // The other fields of the ECPIRInfoParam received from the intent go back to the device
        // unchanged; only the zone list is replaced.
        mEcpirInfoParam.setmAiDetRoi(data); // 布防区域
        EasyCamSetPIRInfoCommand easyCamSetPIRInfoCommand = new EasyCamSetPIRInfoCommand(mHandle, mEcpirInfoParam);
        ECCommander.getInstance().send(easyCamSetPIRInfoCommand);
    }

    private class EasyCamSetPIRInfoCommand extends ECSetPIRInfoCommand {
        EasyCamSetPIRInfoCommand(int nHandle, ECPIRInfoParam info) {
            super(nHandle, info);
        }


        @Override
        protected void onCommandSuccess(ECSetPIRInfoCommand cmd, ECPIRInfoParam pInfo) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                ActivtyUtil.openToast(VThreePirZoneSetting.this, getString(R.string.doorbell_setting_pir_settings_saved_success));
                VThreePirZoneSetting.this.finish();
            }
        }

        @Override
        protected void onCommandFail(int error) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showSetParamFailDialog();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In landscape, Back rotates to portrait instead of leaving. The key is consumed in both
        // cases, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // 判断屏幕方向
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

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // This runs only when the activity handles orientation changes itself; otherwise Android
        // recreates it, and onCreate picks the layout instead.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showLandUi(); // 横屏
        } else {
            showPortraitUi(); // 竖屏
        }
        super.onConfigurationChanged(newConfig);
    }

    // region 显示布防区域
    public void binaryToDecimal(List<Long> data) {
        // This only clears integersList. mPositionMap and mChessHandler are added to, not reset,
        // so the method expects to start from an empty board, as it does in onCreate.
        integersList.clear();
        if (data.size() > 0) {
            // 循环遍历10进制数据转换为2进制
            for (int i = 0; i < data.size(); i++) {// 遍历有几组 32 位数据
                // Bits are read from bit 31 down to bit 0, the same order savePirData writes them.
                // Example: a second word equal to 1 sets only index 32 + 31 = 63, which is column
                // 31 of row 1.
                for (int j = 31; j >= 0; j--) { // 遍历每组数据的第几位
                    integersList.add((data.get(i) >>> j) & 1);
                }
            }
            if (integersList.size() > 0) {
                for (int i = 0; i < integersList.size(); i++) {
                    if (integersList.get(i) == 1) {
                        mPositionMap.put(i, true);
                        // Cells are rebuilt from the flat index, so the index here must match the
                        // one the touch handler computes from column and row.
                        int positionX = i % mNumberColumns;
                        int positionY = i / mNumberColumns;
                        mChessHandler.selectPosition(
                                positionX,
                                positionY
                        );
                    }
                }
            }
        }
    }
    // endregion

    private void showSetParamFailDialog() {
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        VThreePirZoneSetting.this.finish();
                    }
                })
                .create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    // endregion

    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30 * 1000; // 30 seconds
        String mUid;
        String mPassword;
        String mMac;

        /**
         * Stores the arguments so that retry can start again with the same values. The returned
         * handle becomes mHandle in onResume or in the retry button handler.
         */
        public int start(String uid, String password, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
            mUid = uid;
            mPassword = password;
            mMac = mac;
            return start(
                    7,
                    uid, mac,
                    password, CONNECT_TIMEOUT,
                    1, 0
            );
        }

        /**
         * Restarts only when no attempt is already running. Otherwise it returns -1 (no session)
         * without starting anything.
         */
        public int retry() {
            // Returns -1 while an attempt is still running, and the caller stores that value in
            // mHandle.
            if (!mStationPeerConnector.isConnecting()) {
                return start(mUid, mPassword, mMac);
            }
            return -1;
        }

        @Override
        protected void onConnectResult(final int handle, final String uid,
                                       final int notificationToken, final int isCharging,
                                       final int batPercent, final int errorCode) {
            if (!isFinishing()) {
                // Dismissed on every result, so the loading dialog shown by onPrepared never
                // outlives the attempt.
                mLoadingDialog.toDismiss();
                // The handle is compared with the handle stored from start(). Any other handle
                // is from an earlier attempt and is dropped.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                Log.d("LinkBell", "station connect success" + errorCode);
                // After a successful connect the command for the new handle is sent first, and
                // then the stream callback is registered so that frames start arriving in
                // AVReceivedCallback.
                if (errorCode == 0) { // success
                    mHandle = handle;
                    EsStationFrame stationFrame = new EsStationFrame(mHandle, new EsForceIFrameParam());
                    ECCommander.getInstance().send(stationFrame);
                    EasyCamApi.getInstance().setAVStreamCallback(new AVReceivedCallback());
                } else {
                    Log.d("LinkBell", "station errorCode:" + errorCode);
                    mLoadingDialog.toDismiss();
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // A cancel that is not a timeout closes the screen. A timeout is reported as error -1,
            // which shows the offline message with a retry option.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            if (!timeout) {
                VThreePirZoneSetting.this.finish();
            } else {
                onConnectFail(-1, uid);
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // Unlike the EasyCam connector, this calls onPrepared even while the activity is
            // finishing.
            onPrepared();
        }
    }

    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30 * 1000; // 30 seconds
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            return start(7, uid, password,
                    BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 1, 0);
        }

        public int retry() {
            // Unlike the station retry, this starts a new attempt even if one is already running.
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            if (!isFinishing()) {
                onPrepared();
            }
        }

        @Override
        protected void onConnectResult(final int handle, final String uid,
                                       final int notificationToken, final int isCharging,
                                       final int batPercent, final int errorCode) {
            // Same handle filtering as the station connector, but no command is sent before the
            // stream callback is registered.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                if (errorCode == 0) { // success
                    mHandle = handle;
                    EasyCamApi.getInstance().setAVStreamCallback(new AVReceivedCallback());
                } else {
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            if (!timeout) {
                VThreePirZoneSetting.this.finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Maps the error code to a message and closes the current session. It then shows a dialog
     * whose Retry button starts a new attempt and whose Cancel button closes the screen.
     */
    private void onConnectFail(final int errorCode, final String uid) {
        String errorInfo = "";
        switch (errorCode) {
            case -1:
                errorInfo = getString(R.string.Camera_Offline);
                break;
            case -2:
                errorInfo = getString(R.string.Unauthorized);
                break;
            case -3:
                // Code -3 leaves errorInfo empty, so the dialog shows only the generic failure
                // line and the code.
                break;
            case -4:
                errorInfo = getString(R.string.Unknown_Reason);
                break;
            case -5:
                errorInfo = getString(R.string.Unknown_Reason);
                break;
            case -6:
                errorInfo = getString(R.string.Timeout);
                break;
            default:
                errorInfo = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + errorInfo);
        // Resets mHandle to -1 before the dialog appears, so a retry result is matched against the
        // new handle that the button stores.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            // An older failure dialog is dismissed first, so repeated failures never stack
            // dialogs.
            if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
                mConnectFailDialog.dismiss();
            }
            mConnectFailDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + errorInfo)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mDevType >= 768 && mDevType <= 773) {
                                // A -1 from the station retry (attempt still running) leaves no
                                // handle to match, so that attempt's result is later ignored.
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VThreePirZoneSetting.this.finish();
                        }
                    })
                    .create();
            mConnectFailDialog.show();
        }
    }

    /**
     * Called when a connection is prepared. It shows a cancellable loading dialog, and cancelling
     * it closes the screen. The connector's onConnectResult dismisses it.
     */
    private void onPrepared() {
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                VThreePirZoneSetting.this.finish();
            }
        });
        mLoadingDialog.toShow();
    }

    private class AVReceivedCallback implements EasyCamApi.EasyCamAVStreamCallback {
        private boolean mNeedWaitIDR = true;
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;
        private int sum = 0;

        @Override
        public void receiveVideoStream(int handle, final byte[] data,
                                       final int dataSize, int timestamp_s, long timestamp_ms,
                                       int type, final int width,
                                       final int height, int streamType, int fps,
                                       final int brightness, IVPRect[] ivpRects) { // 视频流回调 显示画面
            // Frames are dropped until the first frame of type 1 arrives; after that every frame
            // is passed on. The flag belongs to each callback instance, so every new connection
            // waits again.
            if (mNeedWaitIDR) {
                if (type != 1) { // 等待I帧
                    Log.d("LinkBell", "Wait IDR frame");
                    return;
                }
                mNeedWaitIDR = false;
            }
            // The layout is redone only when width plus height changes. Example: the first
            // 1920x1080 frame stores 3000, and later frames of the same size skip the relayout.
            if (height > 0 && width > 0 && sum != height + width) {
                sum = height + width;
                mLayoutVideoHight = height; // 视频流获取宽高
                mLayoutVideoWidth = width;
                // Layout parameters must be changed on the UI thread, so the resize is posted
                // there. The captured width and height are the values from this frame.
                runOnUiThread(new Runnable() { // 视频宽高改变 重新布局

                    @Override
                    public void run() {
                        WindowManager wm = getWindowManager();
                        DisplayMetrics outMetrics = new DisplayMetrics();
                        wm.getDefaultDisplay().getMetrics(outMetrics);
                        int height1 = outMetrics.heightPixels; // 屏幕高度像素
                        int width1 = outMetrics.widthPixels; // 屏幕宽度像素
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mPlayerLayout.getLayoutParams());
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // 判断屏幕方向
                            // Landscape keeps the screen height and scales the width. Example: a
                            // screen height of 1080 with 1280x720 video gives 1080 * 1280 / 720 =
                            // 1920.
                            layoutParams.width = height1 * width / height;
                            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        } else {
                            layoutParams.width = width1;
                            // Portrait keeps the screen width and scales the height with integer
                            // division. Example: a width of 1080 with 1920x1080 video gives 607.
                            layoutParams.height = width1 * height / width;
                        }
                        layoutParams.gravity = Gravity.CENTER;
                        mPlayerLayout.setLayoutParams(layoutParams);
                    }
                });
            }
            mStreamViewer.setForceSoftwareDecode(true);
            // Frames that arrive before the surface is ready are dropped without decoding.
            if (mStreamViewer.isSurfaceReady()) {
                if (mStreamViewer.isHWDecoderSupported()) {
                    if (!mStreamViewer.hardDecodeImage(data, dataSize, width, height)) {
                        Log.w("LinkBell", "Change to software decoder");
                        mStreamViewer.setForceSoftwareDecode(true);
                    }
                }
                if (!mStreamViewer.isHWDecoderSupported()) { // 软解码
                    // The direct buffer starts at MAX_VIDEO_FRAME_SIZE (512 KiB) and grows for a
                    // larger frame. Rewinding first makes every frame start at position 0.
                    if (dataSize > mH264ByteBuffer.capacity()) {
                        mH264ByteBuffer = ByteBuffer.allocateDirect(dataSize);
                    }
                    mH264ByteBuffer.rewind();
                    mH264ByteBuffer.put(data, 0, dataSize);
                    // The decoder reads dataSize bytes from the start of the buffer. getWidth and
                    // getHeight are read after this call so that they reflect the frame just
                    // consumed.
                    mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, dataSize, timestamp_ms);
                    int outWidth = mH264Decoder.getWidth();
                    int outHeight = mH264Decoder.getHeight();
                    // The RGB buffer is allocated on the first frame and again whenever the
                    // decoded size changes, using getOutputByteSize so that the decoded frame
                    // fits.
                    if (mRGBByteBuffer == null || outWidth != mVideoWidth || outHeight != mVideoHeight) {
                        mVideoWidth = outWidth;
                        mVideoHeight = outHeight;
                        if (mRGBByteBuffer != null) {
                            mRGBByteBuffer = null;
                        }
                        mRGBByteBuffer = ByteBuffer.allocateDirect(mH264Decoder.getOutputByteSize());
                    }
                    mRGBByteBuffer.rewind();
                    mH264Decoder.decodeFrameToDirectBuffer(mRGBByteBuffer);
                    // The decoded size is passed together with the stream's reported size, along
                    // with the frame's brightness and any rectangles it carries.
                    mStreamViewer.drawImage(mRGBByteBuffer, outWidth, outHeight, ivpRects, brightness,
                            width, height);
                }
            }
        }

        @Override
        public void receiveAudioStream(int handle, byte[] data, int dataSize,
                                       int timestamp, long time) {
        }

    }

    /**
     * The handle is copied into the task before mHandle is reset, so the logout always targets the
     * session that was current at the time of the call.
     */
    private synchronized void terminateConnection(boolean async, int type) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * Logs out one session handle on a pooled background thread. Afterwards it finishes the
     * activity only if the type passed to execute was TERMINATE_TYPE_FINISH.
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
        protected Void doInBackground(Integer... integers) {
            // The termination type arrives as the single execute argument and is kept for
            // onPostExecute, which runs on the UI thread.
            mType = integers[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            String result;
            // Uses the same device-type range as onCreate, so a station session is closed with the
            // station logout call.
            if (mDevType >= 768 && mDevType <= 773) {
                result = String.valueOf(EasyCamApi.getInstance().logoutStation(mLocalHandle));
            } else {
                result = String.valueOf(EasyCamApi.getInstance().logOut(mLocalHandle));
            }
            Log.d("LinkBell", "logout complete, return = " + result + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mType == TERMINATE_TYPE_FINISH) {
                VThreePirZoneSetting.this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the references to the direct buffers so that the decoding buffers can be reclaimed
        // together with the activity.
        if (mH264ByteBuffer != null) {
            mH264ByteBuffer = null;
        }

        if (mRGBByteBuffer != null) {
            mRGBByteBuffer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) { // 底部按钮实现全屏
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are applied again each time the window regains focus, for example after
        // a dialog closes, so the system bars stay hidden.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    // region 横竖屏UI更新
    private void showLandUi() {
        // Landscape fills the screen height and derives the width from the stored video ratio.
        // Example: before any frame, a height of 1080 gives 1080 * 16 / 9 = 1920.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager wm = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int height = outMetrics.heightPixels; // 屏幕高度像素
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mPlayerLayout.getLayoutParams());
        layoutParams.width = height * mLayoutVideoWidth / mLayoutVideoHight;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        mPlayerLayout.setLayoutParams(layoutParams);
        // The grid is redrawn because the player area it covers has just changed size.
        vthreeGridViewAdapter.notifyDataSetChanged();
        // Landscape hides the toolbar and bottom legend and shows the landscape header and
        // controls. showPortraitUi reverses each of these four visibility changes.
        mbottomlayout.setVisibility(View.GONE);
        mToolbalLayout.setVisibility(View.GONE);
        mLandHeadLayout.setVisibility(View.VISIBLE);
        mConTrolLayotland.setVisibility(View.VISIBLE);
    }

    private void showPortraitUi() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager wm = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels; // 屏幕宽度像素
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mPlayerLayout.getLayoutParams());
        layoutParams.width = width;
        // Example: before any frame, a width of 1080 gives 1080 * 9 / 16 = 607 with integer
        // division.
        layoutParams.height = width * mLayoutVideoHight / mLayoutVideoWidth;
        layoutParams.gravity = Gravity.CENTER;
        mPlayerLayout.setLayoutParams(layoutParams);
        vthreeGridViewAdapter.notifyDataSetChanged();
        mLandHeadLayout.setVisibility(View.GONE);
        mbottomlayout.setVisibility(View.VISIBLE);
        mToolbalLayout.setVisibility(View.VISIBLE);
        mConTrolLayotland.setVisibility(View.GONE);
    }
    // endregion
}
