package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetLampStateCommand;
import com.rallaria.easycamsdk.ECGetLedFillLightSettingCommand;
import com.rallaria.easycamsdk.ECLedFillLightParam;
import com.rallaria.easycamsdk.ECSetLedFillLightSettingCommand;
import com.rallaria.easycamsdk.ECSetOpenLampParam;
import com.rallaria.easycamsdk.ECStartPlaySirenCommand;
import com.rallaria.easycamsdk.ECStartPlaySirenParam;
import com.rallaria.easycamsdk.ECStopPlaySirenCommand;
import com.rallaria.easycamsdk.ECStopPlaySirenParam;
import com.rallaria.easycamsdk.ECVthreeChangeStreamParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.EsForceIFrameCommand;
import com.rallaria.easycamsdk.EsForceIFrameParam;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.PasswordErrorAlertDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class VideoFragmentLiteOS extends Fragment {
    private ProgressDialog mProgressDialog;
    private String mDevName;
    private int mStreamType;
    private String mPassword;
    private String mUserName;
    private int mIsCharging;
    private boolean mIsTerminating;

    private StreamView mStreamViewer;

    private LinearLayout mVgaLayout;
    private Button mBtnRecord;
    private Button mBtnSnap;
    private Button mBtnTalk;
    private Button mBtnAudio;
    private Button mBtnHuman;
    private Button mBtnOpenLock1;
    private Button mBtnOpenLock2;
    private TextView mTxVgaOne;
    private TextView mTxVgaTwo;
    private String mStationSn;
    private String mUid;
    private Button mBtnRecordLand;
    private Button mBtnSnapLand;
    private Button mBtnTalkLand;
    private Button mBtnAudioLand;
    private Button mBtnHumanLand;
    private Button mBtnOpenLock1Land;
    private Button mBtnOpenLock2Land;
    private TextView mTxVgaOneLand;
    private TextView mTxVgaTwoLand;
    private Button mBtnAudioYieye;
    private Button mBtnBurnUid;
    private Button mBtnSleepNow;
    private RelativeLayout mLoadingLayout;
    private Button mRefreshButton;
    private int mHandle;
    private AVReceivedCallback mAVReceivedCallback;

    private int mbatPercent;
    private EasyCamApi mEasyCamApi;
    private int mDevType;
    private int mNeedSubscribeMessage;
    String deviceName;

    private String mLockId;
    private String mMsgToken;
    private int mAlertState;
    private int mlampState;
    private int mLedValue;
    private boolean mIsPlaybackMute;
    private SetLampStateListener mSetLampStateListener;

    private MyHandler mHandler;

    /**
     * Maps a connect result code to a message and ends the session. It returns at once when
     * detached, since getString and the dialogs need an activity. Codes -4, -5 and any unlisted
     * code share the unknown-reason text, and -3 leaves the reason empty.
     */
    private void onConnectFail(int resultCode, String resultMsg) {
        if(getActivity() == null){
            return;
        }
        String reason = "";
        switch (resultCode) {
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
        mLoadingLayout.setVisibility(View.GONE);
        // On -2 the session is ended before the password dialog opens, so the retry posted through
        // mHandler starts after this connection is closed.
        if (resultCode == -2) {
            terminateConnection(mHandle, 2);

            final PasswordErrorAlertDialog.Builder builder = new PasswordErrorAlertDialog.Builder(getContext());
            builder.setTitle(R.string.PasswordErrorPrompt);
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View mPasswordEditLayout = inflater.inflate(R.layout.password_error_edit, null);
            builder.setContentView(mPasswordEditLayout);

            builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // The stored notification flag is read back into mNeedSubscribeMessage before
                    // the row is rewritten. If the row is missing or the read throws, this is only
                    // logged and the previous value stays. The cursor is closed either way.
                    DevListDatabaseHelper db_helper= new DevListDatabaseHelper(getContext());
                    if (mUid != null){
                        Cursor cursor = null;
                        try {
                            cursor = db_helper.query(mUid);
                            cursor.moveToFirst();
                            mNeedSubscribeMessage = cursor.getInt(6);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    EditText et_password= (EditText) mPasswordEditLayout.findViewById(R.id.et_password_error_edit_password);
                    String pass_word= et_password.getText().toString().trim();


                    // The row is rewritten with notification forced to 0 and the trimmed password,
                    // which may be empty.
                    ContentValues values = new ContentValues();
                    // station device types are stored as a single type
                    if (mDevType>=768 && mDevType<=773){
                        values.put("devType",14);
                    }else{
                        values.put("devType",mDevType);
                    }
                    values.put("devName",mDevName);
                    values.put("uid",mUid);
                    values.put("userName",mUserName);
                    values.put("password",pass_word);
                    values.put("notification",0);
                    values.put("lockId",mLockId);
                    values.put("msgToken",mMsgToken);

                    // mPassword takes the new value before the database write, so the retry uses
                    // it even if the update throws.
                    mPassword=pass_word;
                    try{
                        db_helper.update(values,mUid);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    finally {
                        db_helper.close();
                    }

                    // The retry is posted only after the row and mPassword have been updated.
                    mHandler.sendEmptyMessage(2);
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mRefreshButton.setText(String.format(Locale.getDefault(),"%s,%s",getString(R.string.Unauthorized),getString(R.string.Refresh)));
                }
            });

            PasswordErrorAlertDialog mAlertDialog = builder.create();
            // The dialog cannot be dismissed by back or outside touch, so the user must choose
            // retry or cancel.
            mAlertDialog.setCancelable(false);
            mAlertDialog.setCanceledOnTouchOutside(false);
            mAlertDialog.show();
        } else {
            // While terminating on purpose the refresh label keeps its text, but the connection is
            // still closed below.
            if (!mIsTerminating) {
                mRefreshButton.setText(String.format(Locale.getDefault(),"%s,%s",reason,getString(R.string.Refresh)));
            }

            terminateConnection(mHandle, 2);
        }
    }

    /**
     * Runs after a successful connect. It stores the charge state, decides whether to subscribe
     * for messages again, attaches the stream callback and enables the controls.
     */
    private void toDoSuccess(String uid, int notification, int is_charging, int bat_percent) {

        this.mIsCharging = is_charging;
        this.mbatPercent = bat_percent;
        DevListDatabaseHelper db_helper= new DevListDatabaseHelper(getContext());
        Cursor cursor= db_helper.query(mUid);
        // A stored token that differs from the current one while notifications are on forces a new
        // subscription. With no row, mNeedSubscribeMessage keeps its value.
        if(cursor!=null&&cursor.getCount()>0){
            cursor.moveToFirst();
            int token = cursor.getInt(8);
            int notify = cursor.getInt(6);
            deviceName=cursor.getString(2);
            cursor.close();
            if (token != notification && notify != 0) {
                mNeedSubscribeMessage = 1;
            }
        }
        // Copied into a final local for the worker thread below.
        final int notificationToken = notification;
        final ContentValues contentValue = new ContentValues();
        // reserve2 holds the latest token. The values are written only when a subscription attempt
        // runs, so with subscription skipped the token is not saved.
        contentValue.put("reserve2",notification);

        if(!AppConstants.isLanTestMode && mNeedSubscribeMessage!=0){
            // subscribeMessage runs off the UI thread. A non-zero result stores notification 0 and
            // sends message 9 with errorCode -1 and the uid. Zero stores notification 1 with the
            // current time in milliseconds as a string and clears the resubscribe flag. This
            // thread closes db_helper, which outlives the method.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(EasyCamApi.getInstance().subscribeMessage(uid, AppConstants.getAppName(uid), AppConstants.getPushArg(uid), mMsgToken, deviceName, notificationToken)!=0){
                        contentValue.put("notification",0);
                        Message msg = mHandler.obtainMessage();
                        msg.what = 9;
                        Bundle bundle  = new Bundle();
                        bundle.putInt("errorCode",-1);
                        bundle.putString("mUid",uid);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }else{
                        contentValue.put("notification",1);

                        contentValue.put("subscriptionTime",String.valueOf(System.currentTimeMillis()));

                        mNeedSubscribeMessage = 0;
                    }
                    try{
                        db_helper.update(contentValue,mUid);
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally {
                        db_helper.close();
                    }
                }
            }).start();
        }


        // Sent whether or not the subscription has run. The worker thread may finish later.
        mHandler.sendEmptyMessage(7);

        // Each successful connect installs a new callback, replacing the earlier one. When
        // mEasyCamApi is null, no frames reach this callback.
        mAVReceivedCallback = new AVReceivedCallback();

        if(mEasyCamApi!=null)mEasyCamApi.setAVStreamCallback(mAVReceivedCallback);

        mStreamViewer.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
        mRefreshButton.setVisibility(View.GONE);
        mBtnRecord.setEnabled(true);
        mBtnRecordLand.setEnabled(true);
        mBtnSnap.setEnabled(true);
        mBtnSnapLand.setEnabled(true);
        mBtnAudio.setEnabled(true);
        mBtnAudio.setSelected(true);
        mBtnAudioLand.setSelected(true);
        mBtnAudioYieye.setEnabled(true);
        mBtnAudioYieye.setSelected(true);
        mBtnSnapLand.setEnabled(true);
        mBtnTalk.setEnabled(true);
        mBtnTalkLand.setEnabled(true);
        mBtnBurnUid.setEnabled(true);
        mBtnSleepNow.setEnabled(true);
        mBtnHumanLand.setEnabled(true);
        mBtnHuman.setEnabled(true);
        mVgaLayout.setEnabled(true);
        mTxVgaTwo.setEnabled(true);
        mTxVgaTwoLand.setEnabled(true);
        // The lock buttons may be absent. The landscape buttons are only touched when the portrait
        // ones exist.
        if(mBtnOpenLock1!=null){
            mBtnOpenLock1.setEnabled(true);
            mBtnOpenLock1Land.setEnabled(true);
        }
        if(mBtnOpenLock2!=null){
            mBtnOpenLock2.setEnabled(true);
            mBtnOpenLock2Land.setEnabled(true);
        }

        // The YLT vendor and the listed device types start with playback muted. The audio buttons
        // are shown unselected, overriding the selected state set above.
        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)){
            mIsPlaybackMute = true;
            mBtnAudio.setSelected(false);
            mBtnAudioYieye.setSelected(false);
            mBtnAudioLand.setSelected(false);
        }else if(mDevType==0||11==mDevType||12==mDevType||770==mDevType||771==mDevType||772==mDevType||16==mDevType||17==mDevType||18==mDevType||773==mDevType){
            mIsPlaybackMute = true;
            mBtnAudio.setSelected(false);
            mBtnAudioYieye.setSelected(false);
            mBtnAudioLand.setSelected(false);
        }

    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks and decodes it with the platform
     * default charset. Any exception returns null.
     */
    private String streamToString(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int count;
            while ((count = in.read(b)) != -1) {
                out.write(b, 0, count);
            }
            out.close();
            in.close();
            byte[] strbyte = out.toByteArray();
            String rst = new String(strbyte);
            return rst;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stream type 1 puts the HD label in the first slot. Any other value puts smooth first.
     * Portrait and landscape labels change together.
     */
    private void toChangeStreamSucces(ECVthreeChangeStreamParam param) {
        if(getActivity() == null)
            return;
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        mStreamType=param.getmStreamType();
        if(mStreamType==1){
            mTxVgaOne.setText(R.string.video_mode_hd);
            mTxVgaOneLand.setText(R.string.video_mode_hd);
            mTxVgaTwo.setText(R.string.video_mode_smooth);
            mTxVgaTwoLand.setText(R.string.video_mode_smooth);
        }else {
            mTxVgaOne.setText(R.string.video_mode_smooth);
            mTxVgaTwo.setText(R.string.video_mode_hd);
            mTxVgaOneLand.setText(R.string.video_mode_smooth);
            mTxVgaTwoLand.setText(R.string.video_mode_hd);
        }

        // station devices keep the stream type under the station serial number
        SharedPreferences preferences= getActivity().getSharedPreferences("StreamType", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= preferences.edit();
        // The key follows the same 768–773 range that stores station devices as a single type in
        // the database.
        if(mDevType>=768 && mDevType<=773){
            editor.putInt(mStationSn,mStreamType);
        }else {
            editor.putInt(mUid,mStreamType);
        }
        // apply writes in the background. The new value is visible to reads from these preferences
        // right away.
        editor.apply();
    }

    /**
     * OK switches to stream type 1 before closing the dialog, and cancel only closes it. Returns
     * without showing anything when detached.
     */
    private void showDecodeWeakDialog() {
        if(getActivity() == null)
            return;
        CustomAlertDialog.Builder customBuilder = new CustomAlertDialog.Builder(getActivity());
        customBuilder.setMessage(R.string.phone_decode_weak_message);
        customBuilder.setTitle(R.string.doorbell_main_self_start_check_alert_title);
        customBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toSwitchVga(1);
                        dialog.dismiss();
                    }

                });
        customBuilder.setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        customBuilder.create().show();

    }

    /**
     * Adds no behaviour. It only builds the force-I-frame command for a handle.
     */
    private class EsStationFrame extends EsForceIFrameCommand{

        public EsStationFrame(int handle, EsForceIFrameParam param) {
            super(handle, param);
        }

    }

    /**
     * On success the alert state becomes 0 and the listener receives 0. On failure the listener
     * receives -1 and a toast shows only while attached, and mAlertState is left unchanged.
     */
    private class EasyStopPlaySirenCommand extends ECStopPlaySirenCommand {

        public EasyStopPlaySirenCommand(int handle, ECStopPlaySirenParam param) {
            super(handle, param);
        }


        @Override
        protected void onCommandSuccess(ECStopPlaySirenCommand cmd, ECStopPlaySirenParam param) {
            super.onCommandSuccess(cmd, param);
            if (mSetLampStateListener != null) {
                mSetLampStateListener.setAlertListener(0);
            }
            mAlertState =0;
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (getActivity() != null) {
                if (mSetLampStateListener != null) {
                    mSetLampStateListener.setAlertListener(-1);
                }
                ActivtyUtil.openToast(getActivity(),getString(R.string.doorbell_setting_set_param_fail));
            }
        }
    }

    private class EasyCamStartPlaySirenCommand extends ECStartPlaySirenCommand {

        public EasyCamStartPlaySirenCommand(int handle, ECStartPlaySirenParam param) {
            super(handle, param);
        }


        /**
         * mAlertState is set to 1 before the listener is told the siren type, so a listener
         * reading the state sees the new value.
         */
        @Override
        protected void onCommandSuccess(ECStartPlaySirenCommand cmd, ECStartPlaySirenParam param) {
            super.onCommandSuccess(cmd, param);
            mAlertState =1;
            if (mSetLampStateListener != null) {
                mSetLampStateListener.setAlertListener(param.getSirenType());
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (getActivity() != null) {
                if (mSetLampStateListener != null) {
                    mSetLampStateListener.setAlertListener(-1);
                }
                ActivtyUtil.openToast(getActivity(),getString(R.string.doorbell_setting_set_param_fail));
            }

        }
    }

    /**
     * Each callback receives -1 when its command failed. Otherwise it receives the new state or
     * value.
     */
    private interface SetLampStateListener{
        void setLampListener(int isOpen);
        void setAlertListener(int isAlarmState);
        void setLedValueListener(int ledValue);
    }

    private class EasyCamGetLedLightSettingCommand extends ECGetLedFillLightSettingCommand{

        public EasyCamGetLedLightSettingCommand(int handle, ECLedFillLightParam param) {
            super(handle, param);
        }

        /**
         * The intensity is cached only while attached. A failure is only logged and leaves
         * mLedValue unchanged.
         */
        @Override
        protected void onCommandSuccess(ECGetLedFillLightSettingCommand cmd, ECLedFillLightParam param) {
            if (getActivity() != null){
                Log.e("tanyi","get lamp value"+param.getmIntensity());
                mLedValue= param.getmIntensity();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "GetLEDFillLightSetting onCommandFail, errorCode:"+errorCode);
        }
    }

    private class EasyCamSetLedFillLightSettingCommand extends ECSetLedFillLightSettingCommand{

        public EasyCamSetLedFillLightSettingCommand(int handle, ECLedFillLightParam param) {
            super(handle, param);
        }

        /**
         * On success the intensity is stored even when detached, and the listener gets the new
         * value. On failure the listener gets -1 and a toast shows, only while attached.
         */
        @Override
        protected void onCommandSuccess(ECSetLedFillLightSettingCommand cmd, ECLedFillLightParam param) {
            mLedValue= param.getmIntensity();
            if (mSetLampStateListener != null) {
                mSetLampStateListener.setLedValueListener(mLedValue);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (getActivity() != null) {
                if (mSetLampStateListener != null) {
                    mSetLampStateListener.setLedValueListener(-1);
                }
                ActivtyUtil.openToast(getActivity(),getString(R.string.doorbell_setting_set_param_fail));
            }
        }
    }

    private class EasyCamGetLampStateCommand extends ECGetLampStateCommand{

        public EasyCamGetLampStateCommand(int handle, ECSetOpenLampParam param) {
            super(handle, param);
        }

        /**
         * The lamp state is stored first. The fill-light read is then chained on the same handle
         * only while attached, so mLedValue is refreshed after mlampState.
         */
        @Override
        protected void onCommandSuccess(ECGetLampStateCommand cmd, ECSetOpenLampParam param) {
            super.onCommandSuccess(cmd, param);
            mlampState = param.getmLampState();
            if (getActivity() != null){
                EasyCamGetLedLightSettingCommand command= new EasyCamGetLedLightSettingCommand(mHandle, new ECLedFillLightParam());
                ECCommander.getInstance().send(command);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
        }
    }
}
