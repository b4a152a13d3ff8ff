package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.widget.StreamView;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment for one device's live stream. It is built through newInstance, which packs the device
 * details into the argument bundle that onCreate reads back.
 */
public class VideoFragmentLiteOS extends Fragment {

    private interface SetLampStateListener {
        void setLedValueListener(int ledValue);

        void setLampListener(int lampState);

        void setAlertListener(int alertMode);
    }

    private String mDevName;
    private String mUid;
    private String mUserName;
    private String mPassword;
    private String mLockId;
    private int mDevType;
    private ImageView mIconWifiQuality;
    private String mMsgToken;
    private String mProductName;
    private String mModelName;
    private String mStationMac;

    private String mStationSn;
    private int mAudioPayloadType;
    private RelativeLayout mLoadingLayout;
    private int mWifiQuality;
    private StreamView mStreamViewer;
    private TextView mTextBitrate;

    private ProgressDialog mProgressDialog;
    private Button mRefreshButton;
    private TextView mTextFps;

    private FileCache mThumbnailCache;

    private EasyRecord mMP4Recorder;
    private int mVideoFps;

    private int mVideoPayloadType;

    private int mHandle;

    private int mReceivedStreamSize;
    private SetLampStateListener mSetLampStateListener;
    public void setmSetLampStateListener(SetLampStateListener setLampStateListener) {
        mSetLampStateListener = setLampStateListener;
    }

    private class DevInfoSetCommand extends ECDevInfoSetCommand {
        DevInfoSetCommand(int handle, ECDevInfoParam infoParam) {
            super(handle, infoParam);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand getCommand, ECDevInfoParam infoParam) {
        }

        @Override
        protected void onCommandFail(int errorCode) {
        }

    }

    /**
     * Runs each UI step picked by msg.what. Most cases first check getActivity(), so views and
     * resources are touched only while the fragment is attached.
     */
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case 0:
                if (getActivity() != null) {
                    // Converts the bytes received since the last tick to kilobits, e.g. 250000
                    // bytes * 8 / 1000 = 2000. Both counters are then reset, so each tick shows
                    // only its own interval.
                    mTextBitrate.setText(String.format(Locale.getDefault(), "%dkbps", (mReceivedStreamSize * 8) / 1000));
                    mTextFps.setText(String.format(Locale.getDefault(), "%dfps", mVideoFps));
                    mReceivedStreamSize = 0;
                    mVideoFps = 0;
                    return;
                }
                return;
            case 1:
                Log.d("LinkBell", "Start MIC");
                if (getActivity() != null) {
                    onMicEnabled(true, false);
                    return;
                }
                return;
            case 2:
                if (getActivity() != null) {
                    mRefreshButton.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mStreamViewer.setPause(false);
                    // A negative handle is treated as having no connection, so a reconnect starts
                    // only then. An existing handle is reused.
                    if (mHandle < 0) {
                        startConnectToDevice();
                        return;
                    }
                    return;
                }
                return;
            case 3:
                if (getActivity() != null) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getString(R.string.door_unlock_success), Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case 4:
                if (getActivity() != null) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getString(R.string.door_unlock_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case 5:
                if (getActivity() != null && mStreamViewer != null) {
                    // A null frame or a missing cache skips saving without error.
                    Bitmap frame = mStreamViewer.getImage(1280, 720);
                    if (frame == null) {
                        return;
                    }
                    if (mThumbnailCache == null) {
                        return;
                    }
                    // Device types 768-773 cache their thumbnail under the station serial number
                    if (768 <= mDevType && mDevType <= 773) {
                        // The cache key has the form "Thumbnail_<id>_large". A later save under
                        // the same id writes to the same key.
                        mThumbnailCache.saveBitmap(frame, "Thumbnail_" + mStationSn + "_large", false);
                        return;
                    } else {
                        mThumbnailCache.saveBitmap(frame, "Thumbnail_" + mUid + "_large", false);
                        return;
                    }
                }
                return;
            case 6:
                // A value of -1 leaves the icon unchanged. Otherwise the thresholds are checked
                // from the top down, so 85 shows ic_wifi_3 and 49 shows ic_wifi_0.
                if (getActivity() != null && mWifiQuality != -1) {
                    mIconWifiQuality.setVisibility(View.VISIBLE);
                    if (mWifiQuality >= 90) {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_4);
                        return;
                    } else if (mWifiQuality >= 80) {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_3);
                        return;
                    } else if (mWifiQuality >= 60) {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_2);
                        return;
                    } else if (mWifiQuality >= 50) {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_1);
                        return;
                    } else {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_0);
                        return;
                    }
                }
                return;
            case 7:
                if (getActivity() != null) {
                    // Sends the query on the current handle with an empty parameter object.
                    EasyCamDevInfoGetCommand getCommand = new EasyCamDevInfoGetCommand(mHandle, new ECDevInfoParam());
                    ECCommander.getInstance().send(getCommand);
                    return;
                }
                return;
            case 8:
                // This case does not check getActivity(). It only reads the locale, the clock and
                // mHandle.
                ECDevInfoParam infoParam = new ECDevInfoParam();
                String country = Locale.getDefault().getLanguage();
                TimeZone tz = TimeZone.getDefault();
                // Only these language codes map to a nonzero code; all others send 0. Java's
                // Locale reports Hebrew as "iw", which is why that code is listed.
                switch (country) {
                    case "zh": {
                        infoParam.setLangCode(1);
                        break;
                    }
                    case "de": {
                        infoParam.setLangCode(2);
                        break;
                    }
                    case "fr": {
                        infoParam.setLangCode(3);
                        break;
                    }
                    case "iw": {
                        infoParam.setLangCode(4);
                        break;
                    }
                    default: {
                        infoParam.setLangCode(0);
                        break;
                    }
                }
                // Milliseconds since the epoch are divided down to whole seconds.
                infoParam.setUtcTimeSec((int) (Calendar.getInstance().getTimeInMillis() / 1000L));
                // The raw offset excludes daylight saving and is sent in seconds, e.g. UTC+8 gives
                // 28800000 / 1000 = 28800.
                infoParam.setTimeZone(tz.getRawOffset() / 1000);
                DevInfoSetCommand getCommand = new DevInfoSetCommand(mHandle, infoParam);
                ECCommander.getInstance().send(getCommand);
                return;
            case 9:
                if (getActivity() != null) {
                    Bundle bundle = msg.getData();
                    // The failing uid comes from the message bundle, not from mUid.
                    onConnectFail(bundle.getInt("errorCode"), bundle.getString("mUid"));
                    return;
                }
                return;
            case 10:
                showDecodeWeakDialog();
                return;
            default:
                return;
        }
    }

    /**
     * The argument keys written here must match the keys onCreate reads. Changing one without the
     * other leaves that field null or 0.
     */
    public static VideoFragmentLiteOS newInstance(String devName, String devId, String userName, String password, String lockId, int devType, String msgToken, String productName, String modelName, String stationMac, String stationSn, int vThreeDevice) {
        VideoFragmentLiteOS fragment = new VideoFragmentLiteOS();
        Bundle args = new Bundle();
        args.putString("DEV_NAME", devName);
        args.putString("UID", devId);
        args.putString("USERNAME", userName);
        args.putString("PASSWORD", password);
        args.putString("LOCKID", lockId);
        args.putInt("DEVTYPE", devType);

        args.putString("MSGTOKEN", msgToken);
        args.putString("PRODUCTNAME", productName);
        args.putString("MODELNAME", modelName);
        args.putString("MAC", stationMac);
        args.putString("SN", stationSn);
        args.putInt("VTHREEDEVICE", vThreeDevice);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every device field stays null or 0.
        if (getArguments() != null) {
            mDevName = getArguments().getString("DEV_NAME");
            mUid = getArguments().getString("UID");
            mUserName = getArguments().getString("USERNAME");
            mPassword = getArguments().getString("PASSWORD");
            mLockId = getArguments().getString("LOCKID");
            mDevType = getArguments().getInt("DEVTYPE");

            mMsgToken = getArguments().getString("MSGTOKEN");
            mProductName = getArguments().getString("PRODUCTNAME");
            mModelName = getArguments().getString("MODELNAME");
            mStationMac = getArguments().getString("MAC");
            mStationSn = getArguments().getString("SN");
            Log.d("LinkBell", "VideoFragment onCreate, uid:" + mUid + ",userName:" + mUserName + ",mStationMac:"+mStationMac+",mStationSn:"+mStationSn);
        }
        // Both payload types are reset to Integer.MIN_VALUE on every create, whether or not
        // arguments were given.
        mVideoPayloadType = Integer.MIN_VALUE;
        mAudioPayloadType = Integer.MIN_VALUE;
        mMP4Recorder.initialize();
    }
}
