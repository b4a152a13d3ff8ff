/*
 * Android screen for setting a doorbell's motion (PIR) detection sensitivity with a three-stop
 * ring seek bar and, on non-V3 devices, a loitering detection time of 1 to 10 seconds. On resume
 * it reads the device password from the local device database and opens a peer connection: a
 * station connector for device types 768..773, otherwise an EasyCam connector. After a successful
 * connect it sends a get-PIR command, whose result replaces mPIRInfoParam and redraws the controls
 * through showUi. Saving sends a set-PIR command on the current handle, and leaving by back or
 * Home returns the handle and parameters to the caller. mHandle is the shared connection state:
 * connectors set it, connect callbacks compare against it to drop stale results, and
 * terminateConnection logs it out in the background and resets it to -1.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSetPIRInfoCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.RingSeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class DoorBellPirSpaceActivity extends SwipeBackBaseActivity {

	/**
	 * Passed to ECTerminateTask; only this type makes onPostExecute finish the activity once
	 * logout completes.
	 */
	private static final int TERMINATE_TYPE_FINISH = 0;

	/**
	 * Logs out without closing the screen; used by onConnectFail and onStop.
	 */
	private static final int TERMINATE_TYPE_FAIL = 2;
	private Toolbar mToolbar;

	private TextView mToolbarTitle;

	private ImageView mDoorbellSpacePhoto;

	/**
	 * Set when leaving by back or Home, so onStop keeps the connection open because its handle is
	 * handed back to the caller; cleared again in onResume.
	 */
	private boolean mIsBackToPrevious = false;

	private RingSeekBar mRingSeekBarDoorbellSetting;

	/**
	 * Exactly one of the two connectors is created in onCreate, chosen by device type; the other
	 * stays null.
	 */
	private StationPeerConnector mStationPeerConnector;

	private EasyCamPeerConnector mECPeerConnector;

	/**
	 * The parameters the controls edit and the save command sends. Starts as an empty object, then
	 * the PIR_PARAM extra if one is present, and is replaced by the device's values after a
	 * successful get.
	 */
	private ECPIRInfoParam mPIRInfoParam;

	/**
	 * -1 means no open connection. It starts from the HANDLE extra, so when the caller passes a
	 * valid handle onResume skips connecting and the screen shows the PIR_PARAM values as given.
	 */
	private int mHandle;

	private DevListDatabaseHelper mDBHelper;

	private String mUid;

	private String mDevMac = "";

	private int mDevType;

	private LoadingDialog mLoadingDialog;

	private AlertDialog mConnectFailDialog;

	private CustomAlertDialog mCustomAlertDialog;

	private Animation bigAnimation;
	private Animation middleBigAimation;
	private Animation higBigAnimation;
	private TextView mTitleLow, mTitleMedium, mTitleHigh;
	/**
	 * When true the loitering-time row is left as the layout defines it and its spinner is never
	 * filled.
	 */
	private boolean isVthreeDevice;

	private LinearLayout mVtwoLoiteringDetTimeLayout;
	private Spinner mLoiteringDetTimeSpinner;
	private TextView mTvLoiteringDetTimeExplanation1;
	private TextView mTvLoiteringDetTimeExplanation2;

	@Override
	protected boolean isShowWhiteBar() {
		return false;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doorbell_pir_space_layout);
		ImmersionBarUtil.setTopBar(this, R.id.toolbar_layout);
		mToolbar = findViewById(R.id.toolbar);
		mToolbarTitle = findViewById(R.id.toolbar_title);
		mToolbar.setTitle("");
		mToolbarTitle.setText(R.string.motion_detection_range);
		setSupportActionBar(mToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		//set navigation icon
		mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
		mDBHelper = new DevListDatabaseHelper(DoorBellPirSpaceActivity.this);
		mPIRInfoParam = new ECPIRInfoParam();
		// Extras read here: UID, DEV_MAC, DEV_TYPE (default 0), PIR_PARAM, isVthreeDevice and
		// HANDLE (default -1).
		mUid = getIntent().getStringExtra("UID");
		mDevMac = getIntent().getStringExtra("DEV_MAC");
		mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
		if (getIntent().getSerializableExtra("PIR_PARAM") != null)
			mPIRInfoParam = (ECPIRInfoParam) getIntent().getSerializableExtra("PIR_PARAM");
		//加载一个loadingDialog
		mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
		isVthreeDevice = getIntent().getBooleanExtra("isVthreeDevice", false);
		mHandle = getIntent().getIntExtra("HANDLE", -1);
		// station device types use the station connector
		if (mDevType >= 768 && mDevType <= 773) {
			mStationPeerConnector = new StationPeerConnector();
		} else {
			mECPeerConnector = new EasyCamPeerConnector();
		}
		mDoorbellSpacePhoto = (ImageView) findViewById(R.id.Image_layout_pir_setting_doorbell_photo);
		mTitleLow = findViewById(R.id.tv_activity_pir_setting_title_low);
		mTitleMedium = findViewById(R.id.tv_activity_pir_setting_title_medium);
		mTitleHigh = findViewById(R.id.tv_activity_pir_setting_title_high);
		mRingSeekBarDoorbellSetting = findViewById(R.id.sb_doorbell_setting_sensitivity);
		mVtwoLoiteringDetTimeLayout = findViewById(R.id.activity_doorbell_pir_loitering_det_time_layout);
		mLoiteringDetTimeSpinner = findViewById(R.id.sp_pir_setting_loitering_det_time);
		mTvLoiteringDetTimeExplanation1 = findViewById(R.id.tv_pir_setting_det_time_explanation1);
		mTvLoiteringDetTimeExplanation2 = findViewById(R.id.tv_pir_setting_det_time_explanation2);
		//加载动画
		bigAnimation = AnimationUtils.loadAnimation(DoorBellPirSpaceActivity.this, R.anim.textview_big);
		middleBigAimation = AnimationUtils.loadAnimation(DoorBellPirSpaceActivity.this, R.anim.textview_middle_big);
		higBigAnimation = AnimationUtils.loadAnimation(DoorBellPirSpaceActivity.this, R.anim.textview_hig_big);
		// Progress values 0, 50 and 100 select low, middle and high sensitivity; every other value
		// seen mid-drag only clears the highlights and leaves the stored sensitivity unchanged.
		mRingSeekBarDoorbellSetting.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Keeps the ring widget's own progress field in step with the SeekBar progress.
				mRingSeekBarDoorbellSetting.setmProgress(progress);
				//当前拖动位置清除
				mTitleLow.clearAnimation();
				mTitleMedium.clearAnimation();
				mTitleHigh.clearAnimation();
				mTitleLow.setSelected(false);
				mTitleMedium.setSelected(false);
				mTitleHigh.setSelected(false);
				if (seekBar.getProgress() == 0) {
					mDoorbellSpacePhoto.setImageResource(R.drawable.doorbell_pir_two);
					mTitleLow.setSelected(true);
					mTitleLow.startAnimation(bigAnimation);
					mPIRInfoParam.setSensitivity(ECPIRInfoParam.PIR_SENS_LOW);
				} else if (seekBar.getProgress() == 50) {
					mDoorbellSpacePhoto.setImageResource(R.drawable.doorbell_pir_three);
					mTitleMedium.setSelected(true);
					mTitleMedium.startAnimation(middleBigAimation);
					mPIRInfoParam.setSensitivity(ECPIRInfoParam.PIR_SENS_MIDDLE);
				} else if (seekBar.getProgress() == 100) {
					mDoorbellSpacePhoto.setImageResource(R.drawable.doorbell_pir_four);
					mTitleHigh.setSelected(true);
					mTitleHigh.startAnimation(higBigAnimation);
					mPIRInfoParam.setSensitivity(ECPIRInfoParam.PIR_SENS_HIGH);
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Snaps the released thumb to the nearest stop: 0..33 goes to 0, 34..66 to 50, and
				// above 66 to 100. For example, releasing at 40 sets 50, which fires
				// onProgressChanged again and selects middle sensitivity.
				if (seekBar.getProgress() <= 33) {
					seekBar.setProgress(0);
				} else if (seekBar.getProgress() > 33 && seekBar.getProgress() <= 66) {
					seekBar.setProgress(50);
				} else {
					seekBar.setProgress(100);
				}

			}
		});
		showUi();
	}

	//显示那张图片
	private void showUi() {
		if (mPIRInfoParam.getSensitivity() == 0) {
			mRingSeekBarDoorbellSetting.setProgress(0);
		} else if (mPIRInfoParam.getSensitivity() == 1) {
			mRingSeekBarDoorbellSetting.setProgress(50);
		} else if (mPIRInfoParam.getSensitivity() == 2) {
			mRingSeekBarDoorbellSetting.setProgress(100);
		} else {
			mRingSeekBarDoorbellSetting.setProgress(50);
		}

		// Only non-V3 devices get the loitering spinner; showUi runs again after each get command,
		// so the adapter and listener are rebuilt each time.
		if (!isVthreeDevice) {
			//非V3设备显示徘徊检测时间设置
			mVtwoLoiteringDetTimeLayout.setVisibility(View.VISIBLE);
			List<String> list = new ArrayList<>();
			// Entries "1s" through "10s", so spinner position p stands for p + 1 seconds.
			for (int idx = 1; idx <= 10; idx++) {
				list.add(idx + "s");
			}
			//display
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(DoorBellPirSpaceActivity.this, R.layout.pir_spinner_layout, R.id.spinner_content_tx, list);
			mLoiteringDetTimeSpinner.setAdapter(spinnerAdapter);
			mLoiteringDetTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// "5s" is shown only if the position falls outside 0..9. In that case, or
					// while the row is hidden (the spinner still reports its first entry once on
					// layout), the stored loitering time is left unchanged.
					String temp = "5s";
					if (position >= 0 && position <= 9 && mVtwoLoiteringDetTimeLayout.getVisibility() == View.VISIBLE) {
						int time = position + 1;
						temp = time + "s";
						mPIRInfoParam.setLoiteringDetTime(time);
					}
					// The first explanation text shows the chosen time, or "5s" when the selection
					// was not applied.
					mTvLoiteringDetTimeExplanation1.setText(String.format(Locale.getDefault(),
							getString(R.string.doorbell_setting_pir_detection_time_explanation1), temp));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			//get default value
			int currentPos = mPIRInfoParam.getLoiteringDetTime();
			// The spinner is first reset to "1s"; the listener still runs once for the selection
			// after layout. A stored time outside 1..10 hides the whole loitering row. Otherwise
			// time t selects position t-1, for example 3 seconds selects "3s" at position 2.
			mLoiteringDetTimeSpinner.setSelection(0, false);
			if (currentPos <= 0 || currentPos > 10) {
				mVtwoLoiteringDetTimeLayout.setVisibility(View.GONE);
			} else {
				mLoiteringDetTimeSpinner.setSelection(currentPos - 1, false);
			}
		}
	}

	/**
	 * Turns a connect error code into a reason string: -6 is timeout, -2 unauthorized, -1 offline,
	 * -3 leaves the reason empty, and -4, -5 or any other code give an unknown reason. The reason
	 * is logged and shown with the raw code in a non-cancelable dialog.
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

		Log.d("LinkBell", "Connect fail:" + reason + "");

		// Logs out the failed handle first, leaving mHandle at -1 until a retry stores a new one.
		terminateConnection(true, TERMINATE_TYPE_FAIL);
		// Showing a dialog on a finishing activity would fail, so it is skipped then.
		if (!isFinishing()) {
			//自定义弹框
			mConnectFailDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.Unfortunately)
					.setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + reason)
					.setCancelable(false)
					.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry restarts with the uid, password and MAC the connector
							// remembered, unless an attempt is already running; Cancel closes the
							// screen.
							if (mDevType >= 768 && mDevType <= 773) {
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
							finish();
						}
					}).show();
		}
	}

	/**
	 * Connector for non-station devices; it keeps uid and password so retry can start the same
	 * connection again.
	 */
	private class EasyCamPeerConnector extends ECPeerConnector {
		private final static int CONNECT_TIMEOUT = 30000;
		private String mUid;

		private String mPassword;

		public int start(String uid, String password) {
			Log.d("LinkBell", "Start connect to peer:" + uid);
			mUid = uid;
			mPassword = password;
			// Connects with a 30000 ms timeout and the local broadcast address from BroastAddr;
			// the returned handle becomes mHandle in the caller.
			return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
		}

		public int retry() {
			return start(mUid, mPassword);
		}

		@Override
		protected void onPreparedConnection(int handle, String uid) {
			// While connecting, the loading dialog can be cancelled, and cancelling it closes the
			// screen.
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
			if (!isFinishing()) {
				// The loading dialog is dismissed before the handle check, so it also goes away
				// when a stale result arrives.
				mLoadingDialog.toDismiss();
				// A result for another handle is from an earlier attempt and is dropped.
				if (mHandle != handle) {
					Log.d("LinkBell", "Ignore old connect result");
					return;
				}

				if (errorCode == 0) {
					mHandle = handle;
					//连接成功，去获取摄像头的参数
					EasyCamGetPIRInfoCommand command = new EasyCamGetPIRInfoCommand(mHandle, mPIRInfoParam);
					// A negative send result means the command did not go out; the failure
					// dialog's OK button then closes the screen.
					if (ECCommander.getInstance().send(command) < 0) {
						//命令发送错误，提示获取数据错误.弹框提示
						mLoadingDialog.toDismiss();
						showSetOrGetParamFailDialog(getString(R.string.doorbell_setting_get_param_fail));
					}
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
				finish();
			} else {
				// A cancellation by timeout is reported as error -1, which
				// onConnectFail shows as the camera being offline. Without timeout the screen
				// just closes.
				onConnectFail(-1, uid);
			}
		}
	}

	/**
	 * Result handler for the save command: success dismisses the loading dialog and shows a toast,
	 * failure shows the set-failure dialog.
	 */
	private class EasyCamSetPIRInfoCommand extends ECSetPIRInfoCommand {

		EasyCamSetPIRInfoCommand(final int handle, final ECPIRInfoParam params) {
			super(handle, params);
		}

		@Override
		protected void onCommandSuccess(ECSetPIRInfoCommand command, ECPIRInfoParam params) {
			//命令发送成功执行.弹框提示保存成功
			if (!isFinishing()) {
				mLoadingDialog.toDismiss();
				ActivtyUtil.openToast(DoorBellPirSpaceActivity.this, getString(R.string.doorbell_setting_pir_settings_saved_success));
			}
		}

		@Override
		protected void onCommandFail(int errorCode) {
			if (!isFinishing()) {
				mLoadingDialog.toDismiss();
				//命令发送失败
				showSetOrGetParamFailDialog(getString(R.string.doorbell_setting_set_param_fail));
			}
		}
	}

	/**
	 * Result handler for the get command sent after a connect succeeds.
	 */
	private class EasyCamGetPIRInfoCommand extends ECGetPIRInfoCommand {

		EasyCamGetPIRInfoCommand(final int handle, final ECPIRInfoParam params) {
			super(handle, params);
		}

		@Override
		protected void onCommandSuccess(ECGetPIRInfoCommand command, ECPIRInfoParam params) {
			//命令发送成功执行
			if (!isFinishing()) {
				mLoadingDialog.toDismiss();
				// The device's parameters replace the local object, and showUi moves the seek bar
				// and spinner to match them.
				mPIRInfoParam = params;
				showUi();
			}
		}

		@Override
		protected void onCommandFail(int errorCode) {
			Log.e("LinkBell", "ECDevInfoSet onCommandFail, errorCode:" + errorCode);
			if (!isFinishing()) {
				mLoadingDialog.toDismiss();
				//命令发送失败
				showSetOrGetParamFailDialog(getString(R.string.doorbell_setting_get_param_fail));
			}
		}
	}

	/**
	 * Connector for station device types 768..773; besides uid and password it keeps the MAC,
	 * which the station start call needs.
	 */
	private class StationPeerConnector extends ESPeerConnector {
		private final static int CONNECT_TIMEOUT = 30000;
		String mUid;

		String mPassword;

		String mMac;

		public int start(String uid, String password, String mac) {
			Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
			mUid = uid;
			mPassword = password;
			mMac = mac;
			// Note the argument order here: uid, then MAC, then password, with the same 30000 ms
			// timeout.
			return super.start(7, uid, mac, password, CONNECT_TIMEOUT, 0, 0);
		}

		public int retry() {
			return start(mUid, mPassword, mMac);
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

		@Override
		protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
			// Unlike the EasyCam connector, the loading dialog stays up on success until the get
			// command reports back, and is dismissed here only on error.
			if (!isFinishing()) {
				// A result for another handle is from an earlier attempt and is dropped.
				if (mHandle != handle) {
					Log.d("LinkBell", "Ignore old connect result");
					return;
				}
				Log.d("LinkBell", "station connect success" + errorCode);
				if (errorCode == 0) {
					mHandle = handle;
					//连接成功，去获取摄像头的参数
					EasyCamGetPIRInfoCommand command = new EasyCamGetPIRInfoCommand(mHandle, mPIRInfoParam);
					if (ECCommander.getInstance().send(command) < 0) {
						//命令发送错误，提示获取数据错误.
						mLoadingDialog.toDismiss();
						showSetOrGetParamFailDialog(getString(R.string.doorbell_setting_get_param_fail));
					}
				} else {
					Log.d("LinkBell", "station errorCode:" + errorCode);
					mLoadingDialog.toDismiss();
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
				finish();
			} else {
				// As with the EasyCam connector, a timeout is reported as error -1 and a plain
				// cancel closes the screen.
				onConnectFail(-1, uid);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsBackToPrevious = false;
		if (null != mUid) {
			Cursor cursor = null;
			String mPassword = null;
			try {
				// The password is column 5 of the uid's row. Any exception, such as an empty
				// cursor, is only printed, so the connect below still runs with a null password.
				cursor = mDBHelper.query(mUid);
				cursor.moveToFirst();
				mPassword = cursor.getString(5);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cursor != null) {
				cursor.close();
			}

			if (mDevType >= 768 && mDevType <= 773) {
				// Connects only when no attempt is running and no handle is held, so a handle from
				// the caller or an earlier connect is reused rather than reopened.
				if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
					mHandle = mStationPeerConnector.start(mUid, mPassword, mDevMac);
				}
			} else {
				if (!mECPeerConnector.isConnecting() && mHandle < 0) {
					mHandle = mECPeerConnector.start(mUid, mPassword);
				}
			}
		}
	}

	/**
	 * The task captures the current handle before mHandle is reset to -1, so the logout uses the
	 * old value while later code sees no connection. Each call creates a new cached thread pool
	 * for the task.
	 */
	private synchronized void terminateConnection(boolean doLogout, int type) {
		new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
		mHandle = -1;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A normal stop (home screen, another app) closes the connection, while leaving by back or
		// Home keeps it because the handle was returned in the result.
		if (!mIsBackToPrevious) {
			terminateConnection(true, TERMINATE_TYPE_FAIL);
		}
		// Both dialogs this screen can open are dismissed here.
		if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
			mConnectFailDialog.dismiss();
		}
		if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
			mCustomAlertDialog.dismiss();
		}
	}

	/**
	 * Logs out one handle in the background, using the station logout for types 768..773 and the
	 * EasyCam logout otherwise; the result code is only logged.
	 */
	private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
		private int mLocalHandle = -1;
		private int mType = 0;

		private ECTerminateTask(int handle) {
			mLocalHandle = handle;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// The terminate type comes from the execute argument and decides in onPostExecute
			// whether the screen finishes.
			mType = params[0];
			Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
			int ret;
			if (mDevType >= 768 && mDevType <= 773) {
				ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
			} else {
				ret = EasyCamApi.getInstance().logOut(mLocalHandle);
			}
			Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mType == TERMINATE_TYPE_FINISH) {
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//设置ActionBar 右上角显示
		getMenuInflater().inflate(R.menu.pir_schedule_action_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//保存参数
		if (item.getItemId() == R.id.action_save) {
			// Saving cannot be cancelled; the loading dialog stays until the set command reports
			// back or fails to send.
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.toShow();
			// The command sends the current mPIRInfoParam, which the seek bar and spinner have
			// already updated, on whatever handle is held now.
			EasyCamSetPIRInfoCommand command = new EasyCamSetPIRInfoCommand(mHandle, mPIRInfoParam);
			if (ECCommander.getInstance().send(command) < 0) {
				//命令发送错误，提示设置数据错误.
				mLoadingDialog.toDismiss();
				showSetOrGetParamFailDialog(getString(R.string.doorbell_setting_set_param_fail));
			}
		} else if (item.getItemId() == android.R.id.home) {
			// Home behaves like back: the handle and edited parameters go back to the caller as
			// RESULT_OK, and onStop leaves the connection open.
			mIsBackToPrevious = true;
			Intent intent = new Intent();
			intent.putExtra("HANDLE", mHandle);
			intent.putExtra("PIR_PARAM", mPIRInfoParam);
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onBackPressed() {
		// Sets the result before finishing so the caller gets the live handle and the current
		// parameters even when nothing was saved.
		mIsBackToPrevious = true;
		Intent intent = new Intent();
		intent.putExtra("HANDLE", mHandle);
		intent.putExtra("PIR_PARAM", mPIRInfoParam);
		setResult(RESULT_OK, intent);
		finish();
		super.onBackPressed();
	}

	/**
	 * 显示设置参数或获取参数失败的dialog
	 */
	private void showSetOrGetParamFailDialog(String message) {
		// Used for both get and set failures; acknowledging it closes the screen. It is kept in
		// mCustomAlertDialog so onStop can dismiss it.
		mCustomAlertDialog = new CustomAlertDialog.Builder(this)
				.setTitle(R.string.Unfortunately)
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						finish();
					}
				})
				.create();
		mCustomAlertDialog.setCancelable(false);
		mCustomAlertDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the database helper that onCreate opened for the password lookup.
		if (mDBHelper != null)
			mDBHelper.close();
	}

}
