package com.rallaria.linkbell.sdk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECGetLampStateCommand;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECLedFillLightParam;
import com.rallaria.easycamsdk.ECOpenLockCommand;
import com.rallaria.easycamsdk.ECOpenLockParam;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSetOpenLampParam;
import com.rallaria.easycamsdk.ECTalkControlCommand;
import com.rallaria.easycamsdk.ECTalkControlParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EsForceIFrameCommand;
import com.rallaria.easycamsdk.EsForceIFrameParam;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.widget.BatteryView;
import com.rallaria.linkbell.sdk.widget.StreamView;
import java.lang.ref.WeakReference;

public class VideoFragmentLiteOS extends Fragment  {
    private MyHandler mHandler;
    private StreamView mStreamViewer;

    private String mUid;
    private String mStationMac;
    private boolean mPirIsOpen;
    private ECPIRInfoParam mPirInfoParam;

    private int mDevType;
    private int mAiDetType;

    private OnFragmentInteractionListener mListener;

    private int mIsCharging;
    private boolean isShowV3OpenLampLayot;
    private boolean isVthreeDevice;
    private IECVideoFrameQueue mVideoFrameQueue;

    private int mbatPercent;
    private int mHandle;
    private int mVersionCode; //设备当前系统程序版本号
    private boolean mIsMicrophoneMute;

    private BatteryView mBatteryView;
    private Button mBtnFWUpgrade;
    private Button mBtnHuman;
    private Button mBtnHumanLand;
    private Button mBtnOpenLock1;
    private Button mBtnOpenLock1Land;
    private Button mBtnOpenLock2;
    private Button mBtnOpenLock2Land;
    private Button mBtnTFInfo;
    private Button mBtnTalk;
    private Button mBtnTalkLand;
    private CircleProgressView mLandTalkCircleProgressView;
    private CircleProgressView mTalkCircleProgressView;
    private LinearLayout mLayoutOpenLock;
    private LinearLayout mLayoutOpenLockLand1;
    private LinearLayout mOpenLampLayout;

    private class EsStationFrame extends EsForceIFrameCommand {
        public EsStationFrame(int handle, EsForceIFrameParam param) {
            super(handle, param);
        }
    }

    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {
        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam param) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess, fwVer:" + param.getFWVerCode());
            if(param.getCapability() != null) {
                // Set only when a capability block is present and never cleared here, so once true
                // it stays true for this fragment.
                isVthreeDevice = true;
                Log.d("tanyi","param.getCapability() : " + param.getCapability().getPlatform() + "---" + param.getCapability().getDevType());
            }
            // Devices whose type is 768 through 773 inclusive never get this type-0 callback;
            // every other type receives the full info param.
            if (mListener != null && (mDevType < 768 || mDevType > 773)) mListener.onVideoFragmentInteraction(0,param);
            mBatteryView.setVisibility(View.VISIBLE);
            // The charging flag is true only when mIsCharging is exactly 1; the last argument is 1
            // when the CW2015 flag is 1 and 0 for any other value.
            if (param.getSupportCW2015() == 1) {
                mBatteryView.setBatteryPercent(mIsCharging == 1 ? true : false,mbatPercent,1);
            } else {
                mBatteryView.setBatteryPercent(mIsCharging == 1 ? true : false,mbatPercent,0);
            }
            mVersionCode = param.getFWVerCode();
            mTFCardFreeMB = param.getSdFreeMB();
            mTFCardTotalMB = param.getSdTotalMB();
            mBtnFWUpgrade.setEnabled(true);
            mBtnTFInfo.setEnabled(true);
            // The lock layouts are only ever made visible here, for model names "M6ProL" and "D1";
            // other models keep whatever visibility they already had.
            if (param.getModelName().equals("M6ProL") || param.getModelName().equals("D1")) {
                mLayoutOpenLock.setVisibility(View.VISIBLE);
                mLayoutOpenLockLand1.setVisibility(View.VISIBLE);
            }
            // The support flag is recorded whatever the orientation, but the layout is shown only
            // in portrait. The lamp-state reply then chains into the LED fill-light request.
            if (param.getCapability() != null && param.getCapability().getLedType() == 1) {
                isShowV3OpenLampLayot = true;
                //开灯关灯根据设备判断是否显示
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mOpenLampLayout.setVisibility(View.VISIBLE);
                }
               //获取开灯关灯状态
                EasyCamGetLampStateCommand command2 = new EasyCamGetLampStateCommand(mHandle,
                        new ECSetOpenLampParam());
                ECCommander.getInstance().send(command2);
            }

            if(param.getSdCardFormatErr() == 1){
                // The ignore choice is stored per device under its uid in the "isIgnoreSd"
                // preferences, so the dialog appears only for devices the user has not dismissed.
                SharedPreferences preferences = getActivity().getSharedPreferences("isIgnoreSd", 0);
                boolean isIgnoreSd = preferences.getBoolean(mUid, false);
                if (!isIgnoreSd) {
                    showSdCardTypeErrorDialog();
                }
            }

            Log.d("LinkBell", "Total:" + mTFCardTotalMB + ",Free:" + mTFCardFreeMB);
            if (AppConstants.isLanTestMode) {
                mHandler.sendEmptyMessage(8);
            }
            // The PIR request is sent on every successful info reply, after the optional lamp
            // request, so the human-detection buttons update last.
            EasyCamGetPIRInfoCommand command = new EasyCamGetPIRInfoCommand(mHandle, new ECPIRInfoParam());
            ECCommander.getInstance().send(command);
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            // On failure the battery is still shown, using the values saved at connect time and
            // mode 0, and only while the fragment is attached.
            if (VideoFragmentLiteOS.this.getActivity() != null) {
                mBatteryView.setVisibility(View.VISIBLE);
                mBatteryView.setBatteryPercent(mIsCharging == 1 ? true : false,mbatPercent,0);
            }
        }
    }

    private class EasyCamGetLampStateCommand extends ECGetLampStateCommand {
        public EasyCamGetLampStateCommand(int handle, ECSetOpenLampParam param){
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECGetLampStateCommand command, ECSetOpenLampParam param) {
            super.onCommandSuccess(command, param);
            // The state is kept even if the fragment has detached; only the follow-up LED request
            // needs an attached activity.
            mlampState = param.getmLampState();
            if (VideoFragmentLiteOS.this.getActivity() != null) {
                EasyCamGetLedLightSettingCommand command2 = new EasyCamGetLedLightSettingCommand(mHandle,
                        new ECLedFillLightParam());
                ECCommander.getInstance().send(command2);
            }

        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
        }
    }

    private class VideoQueueProcess extends Thread {
        boolean interrupt;

        VideoQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            // The flag is reset at the start of run, so setting it before start() does not stop
            // the thread. Either the flag or a thread interrupt ends the loop.
            interrupt = false;
            while (!interrupt && !isInterrupted()) {
                try {
                    // Frames are taken from the queue only while the viewer surface is ready; an
                    // InterruptedException from take() ends the thread.
                    if (mStreamViewer != null && mStreamViewer.isSurfaceReady()) {
                        mVideoFrameQueue.take();
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private class StationPeerConnector extends ESPeerConnector {
        /**
         * 30 * 1000 = 30000, passed as the connect timeout argument.
         */
        static final int CONNECT_TIMEOUT = 30*1000;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            return super.start(7, uid, mStationMac, password, CONNECT_TIMEOUT, 1, 1);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken,int isCharging,int batPercent, int errorCode) {
            Log.d("LinkBell", "station connect success" + errorCode);
            if (errorCode == 0) {
                // The handle must be stored before the forced I-frame command is built, because
                // that command and every later command are addressed by mHandle.
                mHandle = handle;
                EsStationFrame frame = new EsStationFrame(mHandle, new EsForceIFrameParam());
                ECCommander.getInstance().send(frame);
                toDoSuccess(uid,notificationToken,isCharging,batPercent);
            } else {
                Log.d("LinkBell", "station errorCode:" + errorCode);
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean userCancel) {
            // A cancel the user did not start closes the whole activity, while a user cancel is
            // reported through onConnectFail with code -6.
            if (!userCancel) {
                if (VideoFragmentLiteOS.this.getActivity() != null)
                    VideoFragmentLiteOS.this.getActivity().finish();
            } else {
                onConnectFail(-6, uid);
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
        }
    }

    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30*1000;

        @Override
        protected void onPreparedConnection(int handle, String uid) {
        }

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            return super.start(7, uid, password,
                    BroastAddr.getAddr(VideoFragmentLiteOS.this.getActivity()), CONNECT_TIMEOUT, 1, 1);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken,int isCharging,int batPercent, int errorCode) {
            // Unlike the station path, success is handled only while the fragment is attached;
            // failures are passed on either way.
            if (errorCode == 0) {
                if (VideoFragmentLiteOS.this.getActivity() != null) {
                    toDoSuccess(uid,notificationToken,isCharging,batPercent);
                }
            } else {
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean userCancel) {
            if (!userCancel) {
                if (VideoFragmentLiteOS.this.getActivity() != null)
                    VideoFragmentLiteOS.this.getActivity().finish();
            } else {
                onConnectFail(-6, uid);
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onVideoFragmentInteraction(int type, Object param);
    }

    private class EasyCamGetPIRInfoCommand extends ECGetPIRInfoCommand {

        EasyCamGetPIRInfoCommand(int handle, ECPIRInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECGetPIRInfoCommand command, ECPIRInfoParam param) {
            if (VideoFragmentLiteOS.this.getActivity() != null) {
                mPirIsOpen = param.isEnable();
                // The param is kept even when PIR is off. In that case mAiDetType and the human
                // buttons keep their previous values.
                mPirInfoParam = param;
                if (!param.isEnable()) {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.pir_close_state_prompt));
                } else {
                    Log.e("tanyi","展示人形开关按钮 " + param.getmAiDetType());
                    mAiDetType = param.getmAiDetType();
                    // Detection types 1 and 2 select both human buttons; any other type clears
                    // them.
                    if(mAiDetType == 2 || mAiDetType ==1){
                        mBtnHumanLand.setSelected(true);
                        mBtnHuman.setSelected(true);
                    }else {
                        mBtnHumanLand.setSelected(false);
                        mBtnHuman.setSelected(false);
                    }
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
        }
    }

    private class DevInfoSetCommand extends ECDevInfoSetCommand {
        DevInfoSetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam param) {
        }

        @Override
        protected void onCommandFail(int errorCode) {
        }
    }

    private class EasyCamOpenLockCommand extends ECOpenLockCommand {
        EasyCamOpenLockCommand(int handle, ECOpenLockParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECOpenLockCommand command, ECOpenLockParam param) {
            // Lock 0 maps to the first button pair and lock 1 to the second; any other index
            // leaves all buttons untouched.
            if(param.getLock() == 0){
                mBtnOpenLock1.setEnabled(true);
                mBtnOpenLock1Land.setEnabled(true);
                mBtnOpenLock1.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock1Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            }else if(param.getLock() == 1){
                mBtnOpenLock2.setEnabled(true);
                mBtnOpenLock2Land.setEnabled(true);
                mBtnOpenLock2.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock2Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            }
        }

        /**
         * Failure restores the same enabled, closed-icon state as success, so a lock button is
         * never left disabled after a reply.
         */
        protected void onCommandFail(int errorCode, ECOpenLockParam param) {
            if(param.getLock() == 0){
                mBtnOpenLock1.setEnabled(true);
                mBtnOpenLock1Land.setEnabled(true);
                mBtnOpenLock1.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock1Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            }else if(param.getLock() == 1){
                mBtnOpenLock2.setEnabled(true);
                mBtnOpenLock2Land.setEnabled(true);
                mBtnOpenLock2.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock2Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            }
        }
    }

    private class TalkOnOffControlCommand extends ECTalkControlCommand {
        TalkOnOffControlCommand(int handle, ECTalkControlParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECTalkControlCommand command, ECTalkControlParam param) {
            Log.d("LinkBell", "Talk on off success, enalbe:" + param.getIsEnable());
            // A close request is handled only by onMicEnabled, and none of the talk button state
            // below is touched.
            if(param.ismIsClose()){
                VideoFragmentLiteOS.this.onMicEnabled(true,false);
            }else {
                // The mute flag is the inverse of the requested enable state, whatever result the
                // device reports.
                mIsMicrophoneMute = !param.getIsEnable();
                mBtnTalk.setEnabled(true);
                mBtnTalkLand.setEnabled(true);
                mTalkCircleProgressView.setVisibility(View.INVISIBLE);
                mLandTalkCircleProgressView.setVisibility(View.INVISIBLE);

                // Results 1 and -1 keep the button selection matching the request. Any other
                // result means the device is busy with a call, so the selection is reverted.
                if(param.getOpenTalkResult() == 1 || param.getOpenTalkResult() == -1){
                    if (VideoFragmentLiteOS.this.getActivity() != null) {
                        mBtnTalk.setSelected(param.getIsEnable());
                        mBtnTalkLand.setSelected(param.getIsEnable());
                    }
                }else { //设备通话忙
                    if (VideoFragmentLiteOS.this.getActivity() != null) {
                        mBtnTalk.setSelected(!param.getIsEnable());
                        mBtnTalkLand.setSelected(!param.getIsEnable());
                        ActivtyUtil.openToast(getContext(),getString(R.string.talk_is_busy));
                    }
                }
            }

        }

        @Override
        protected void onCommandFail(int errorCode, ECTalkControlParam param) {
            if (VideoFragmentLiteOS.this.getActivity() != null) {
                if(param.ismIsClose()){
                    VideoFragmentLiteOS.this.onMicEnabled(true,false);
                }else {
                    mTalkCircleProgressView.setVisibility(View.INVISIBLE);
                    mLandTalkCircleProgressView.setVisibility(View.INVISIBLE);
                    mBtnTalk.setEnabled(true);
                    mBtnTalkLand.setEnabled(true);
                    // On failure the selection is reverted to the state before the request, and
                    // the toast includes the error code.
                    mBtnTalk.setSelected(!param.getIsEnable());
                    mBtnTalkLand.setSelected(!param.getIsEnable());
                    String toastString = getString(R.string.talk_do_failed) + "(" + errorCode + ")";
                    Toast.makeText(getActivity(), toastString, Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    private class DoorbellPressedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VideoFragmentLiteOS.this.getActivity() != null) {
                // The ZJT vendor build uses its own doorbell prompt string.
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBellZjt));
                } else {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBell));
                }
            }
        }
    }

    /**
     * Static, holding only a weak reference, so queued messages do not keep a destroyed fragment
     * reachable.
     */
    private static class MyHandler extends Handler {
        private WeakReference<VideoFragmentLiteOS> reference;

        MyHandler(VideoFragmentLiteOS fragment) {
            reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            VideoFragmentLiteOS fragment = reference.get();
            // The fragment may already have been collected
            if (fragment != null) {
                fragment.handleMsg(message);
            }
        }
    }

    /**
     * Filled from the device info reply, in MB, and logged as total and free.
     */
    private int mTFCardFreeMB;
    private int mTFCardTotalMB;
}
