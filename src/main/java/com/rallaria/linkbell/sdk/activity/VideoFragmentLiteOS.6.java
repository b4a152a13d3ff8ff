package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECLedFillLightParam;
import com.rallaria.easycamsdk.ECSdFormatParam;
import com.rallaria.easycamsdk.ECSetOpenLampParam;
import com.rallaria.easycamsdk.ECTalkControlParam;
import com.rallaria.easycamsdk.ECVthreeChangeStreamParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.SdkVersionUtils;
import com.rallaria.linkbell.sdk.widget.BatteryView;
import com.rallaria.linkbell.sdk.widget.ButtomDialogView;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.RingSeekBar;
import java.io.File;
import java.util.concurrent.Executors;

public class VideoFragmentLiteOS extends Fragment {

    private String mUid;
    private String mPassword;
    private int mVideoWidth;
    private int mVideoHeight;

    private int dispMode;//0-竖屏；1-横屏
    private int mStreamType;
    private File mRecordFile;

    private ProgressDialog mProgressDialog;//显示视频模式切换时的progress dialog
    private LoadingDialog mLoadingDialog;

    private int mlampState;
    private int mLedValue;
    private int mHandle;
    private TextView mTextRecordTime;
    private TextView mTextRecordTimeLand;


    private boolean isRecording;
    private String mStationSn;
    private int mDevType;
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    private final Object mMP4RecorderSyncObj;
    private EasyRecord mMP4Recorder;
    private boolean mIsRecording;
    private BatteryView mBatteryView;

    /** VGA1 */
    private TextView mTxVgaOne;

    /** VGA2 */
    private TextView mTxVgaTwo;
    private TextView mTxVgaOneLand;
    private TextView mTxVgaTwoLand;

    private VideoCachGopFrameQueue mGopCachFrameQueue;
    private EasyCamApi mEasyCamApi;
    private OnFragmentInteractionListener mListener;


    private interface SetLampStateListener {
        void setLampListener(int state);

        void setLedValueListener(int ledValue);

        void setAlertListener(int state);
    }

    public interface OnFragmentInteractionListener {
        void onVideoFragmentInteraction(int action, Object args);
    }

    /**
     * The dialog opens to match mlampState: with 1 the brightness ring is enabled at full alpha,
     * with anything else it is disabled at half alpha.
     */
    private void showOpenLampDialog() {
        ButtomDialogView dialogView = new ButtomDialogView(getActivity(), R.layout.open_lamp_dialog_layout, true, true);
        dialogView.show();
        final RingSeekBar mRingSeekBar = (RingSeekBar) dialogView.findViewById(R.id.RingSeekBar_open_lamp_light_value);
        final ImageView mOpenLampImage = (ImageView) dialogView.findViewById(R.id.ima_dialog_open_lamp);
        ImageView openLampTimeImage = (ImageView) dialogView.findViewById(R.id.ima_dialog_open_lamp_time);
        final RelativeLayout mOpenLampLayout = (RelativeLayout) dialogView.findViewById(R.id.dialog_open_lamp_rl);
        final RelativeLayout mLoading = (RelativeLayout) dialogView.findViewById(R.id.open_lamp_loading_layout);
        if (mlampState == 1) {
            mRingSeekBar.setEnabled(true);
            mOpenLampLayout.setAlpha(1.0F);
            mOpenLampImage.setSelected(true);
        } else {
            mOpenLampImage.setSelected(false);
            mRingSeekBar.setEnabled(false);
            mOpenLampLayout.setAlpha(0.5F);
        }
        // The timer icon only shows a toast and sends no command.
        openLampTimeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.station_sdcard_format_tips));
                }
            }
        });
        mOpenLampImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controls stay locked behind the loading view until the device answers
                // through SetLampStateListener.
                mLoading.setVisibility(View.VISIBLE);
                mOpenLampImage.setEnabled(false);
                mRingSeekBar.setEnabled(false);
                // Request the opposite of the current lamp state
                ECSetOpenLampParam param = new ECSetOpenLampParam();
                if (mlampState == 1) {
                    param.setmLampState(0);
                } else {
                    param.setmLampState(1);
                }
                EasyCamOnOffLampCommand cmd = new EasyCamOnOffLampCommand(mHandle, param);
                ECCommander.getInstance().send(cmd);
            }
        });
        // These callbacks are bound to this dialog's views and end the loading state.
        setmSetLampStateListener(new SetLampStateListener() {
            @Override
            public void setLampListener(int state) {
                mLoading.setVisibility(View.GONE);
                mOpenLampImage.setEnabled(true);
                // A state other than 0 or 1 only unlocks the toggle. The ring stays as the click
                // left it, which is disabled.
                if (state == 1) {
                    mOpenLampImage.setSelected(true);
                    mRingSeekBar.setEnabled(true);
                    mOpenLampLayout.setAlpha(1.0F);
                } else if (state == 0) {
                    mOpenLampImage.setSelected(false);
                    mRingSeekBar.setEnabled(false);
                    mOpenLampLayout.setAlpha(0.5F);
                }
            }

            @Override
            public void setLedValueListener(int ledValue) {
                mLoading.setVisibility(View.GONE);
                mOpenLampImage.setEnabled(true);
                mRingSeekBar.setEnabled(true);
                // A value of -1 keeps the ring's current progress.
                if (ledValue != -1) {
                    mRingSeekBar.setProgress(ledValue);
                }
            }

            @Override
            public void setAlertListener(int state) {
            }
        });
        // One parameter object is reused for every send, and its intensity is overwritten with the
        // ring's progress each time.
        final ECLedFillLightParam ecLedFillLightParam = new ECLedFillLightParam();
        ecLedFillLightParam.setmIntensity(mLedValue);
        mRingSeekBar.setProgress(mLedValue);
        mRingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("devlog", "onStopTrackingTouch progress" + seekBar.getProgress());
                mLoading.setVisibility(View.VISIBLE);
                mOpenLampImage.setEnabled(false);
                mRingSeekBar.setEnabled(false);
                ecLedFillLightParam.setmIntensity(seekBar.getProgress());
                EasyCamSetLedFillLightSettingCommand cmd = new EasyCamSetLedFillLightSettingCommand(mHandle, ecLedFillLightParam);
                ECCommander.getInstance().send(cmd);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Shows the mode-switch progress dialog only if it exists and is not already up, so repeated
     * taps don't stack it. The request goes out either way.
     */
    private void toSwitchVga(int streamType) {
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(getString(R.string.video_mode_alert));
            mProgressDialog.show();
        }
        ECVthreeChangeStreamParam param = new ECVthreeChangeStreamParam();
        param.setmStreamType(streamType);
        // Device types 768..773 are stations
        if (mDevType >= 768 && mDevType <= 773) {
            EsVthreeChangeStreamCommand cmd = new EsVthreeChangeStreamCommand(mHandle, param);
            ECCommander.getInstance().send(cmd);
        } else {
            MyECVthreeChangeStreamCommand cmd = new MyECVthreeChangeStreamCommand(mHandle, param);
            ECCommander.getInstance().send(cmd);
        }
    }

    private void startConnectToDevice() {
        Log.d("LinkBell", "Start connect to device");
        mBatteryView.setVisibility(View.GONE);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("StreamType", Context.MODE_PRIVATE);
        mEasyCamApi = EasyCamApi.getInstance();
        // Stations keep their saved stream type under the station serial number; other devices
        // keep it under the UID. The default of -1 means nothing was saved yet.
        if (mDevType >= 768 && mDevType <= 773) {
            mStationPeerConnector = new StationPeerConnector();
            mStreamType = sharedPreferences.getInt(mStationSn, -1);
            toShowStreamType();
            if (!mStationPeerConnector.isConnecting()) {
                mHandle = mStationPeerConnector.start(mUid, mPassword);
            }
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
            mStreamType = sharedPreferences.getInt(mUid, -1);
            toShowStreamType();
            if (!mECPeerConnector.isConnecting()) {
                mHandle = mECPeerConnector.start(mUid, mPassword);
            }
        }
    }

    /**
     * Only stream type 1 reaches the connector. Any other value, including the unsaved -1, is
     * reset to 0 and leaves the connector as it is. The caller must have just created exactly one
     * connector, since a null EC connector means the station one is used.
     */
    private void toShowStreamType() {
        if (mStreamType == 1) {
            if (mECPeerConnector != null) {
                mECPeerConnector.setmStreamType(mStreamType);
            } else {
                mStationPeerConnector.setmStreamType(mStreamType);
            }
            mTxVgaOne.setText(R.string.video_mode_hd);
            mTxVgaOneLand.setText(R.string.video_mode_hd);
            mTxVgaTwo.setText(R.string.video_mode_smooth);
            mTxVgaTwoLand.setText(R.string.video_mode_smooth);
        } else {
            mStreamType = 0;
            mTxVgaOne.setText(R.string.video_mode_smooth);
            mTxVgaOneLand.setText(R.string.video_mode_smooth);
            mTxVgaTwo.setText(R.string.video_mode_hd);
            mTxVgaTwoLand.setText(R.string.video_mode_hd);
        }
    }

    /**
     * Synchronized so overlapping teardown calls don't interleave. Commands still queued are
     * discarded before the terminate task runs on its own executor.
     */
    private synchronized void terminateConnection(int option, int handle) {
        ECCommander.getInstance().dropAllCommand();
        Log.d("LinkBell", "terminateConnection");
        new ECTerminateTask(option).executeOnExecutor(Executors.newCachedThreadPool(), handle);
    }

    private void showSdCardTypeErrorDialog() {
        if (getActivity() != null) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getContext());
            builder.setTitle(R.string.doorbell_main_self_start_check_alert_title);
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = layoutInflater.inflate(R.layout.dialog_sd_card_type_error_layout, null);
            builder.setContentView(contentView);
            // "Ignore" stores true under this UID in the "isIgnoreSd" preferences.
            builder.setNegativeButton(getString(R.string.ignore_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("isIgnoreSd", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(mUid, true);
                    editor.apply();
                }
            });
            builder.setPositiveButton(getString(R.string.remote_sd_card_format), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showFormatSdDialog();
                }

            });
            CustomAlertDialog configFailDlg = builder.create();
            // Not cancelable, so the user has to pick ignore or format.
            configFailDlg.setCancelable(false);
            configFailDlg.show();
        }
    }

    private void showFormatSdDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog);
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = layoutInflater.inflate(R.layout.dialog_new_format_sd_layout, null);
            final Button btnStart = (Button) contentView.findViewById(R.id.station_format_btn_start);
            final Button btnCancel = (Button) contentView.findViewById(R.id.station_format_btn_cancel);

            builder.setView(contentView);
            // Not cancelable. Only the two content buttons close it.
            final AlertDialog configFailDlg = builder.create();
            configFailDlg.setCancelable(false);

            configFailDlg.show();
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configFailDlg.dismiss();
                    if (mLoadingDialog != null) {
                        mLoadingDialog.toShow();
                    }
                    // The format request is sent with a default ECSdFormatParam.
                    EasyCamSdFormatCommand cmd = new EasyCamSdFormatCommand(mHandle, new ECSdFormatParam());
                    ECCommander.getInstance().send(cmd);
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configFailDlg.dismiss();
                }
            });
        }
    }

    public void doSnapshot(String name, final Bitmap bitmap) {
        new Snapshot(getActivity(), name, bitmap).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Always returns true, whatever happens to the command. isBack is passed on as the close flag.
     */
    protected boolean onMicEnabled(boolean enabled, boolean isBack) {

        Log.d("LinkBell", "onMicEnabled, enabled:" + enabled + ",handle:" + mHandle);
        ECTalkControlParam param = new ECTalkControlParam();
        param.setIsEnable(enabled);
        param.setmIsClose(isBack);
        TalkOnOffControlCommand command = new TalkOnOffControlCommand(mHandle, param);
        ECCommander.getInstance().send(command);
        return true;
    }

    /**
     * Returns false and leaves nothing recording when the directory can't be resolved or
     * createMp4File returns non-zero. The timer starts and mIsRecording is set only after the file
     * is created and the cached frames are written.
     */
    private boolean onRecordEnabled(View view, boolean enabled) {
        if (enabled) {
            Log.d("LinkBell", "Start record");
            File recordingDirectory = Paths.getRecordingDirectory(getContext(), Paths.getAppName(getContext()));
            if (recordingDirectory == null) {
                Log.e("LinkBell", "Get record directory fail");
                Toast.makeText(getContext(), R.string.GettingFilePathFail, Toast.LENGTH_SHORT).show();
                return false;
            }
            // The name is built from the UID, the "mp4" extension and the current time in
            // milliseconds.
            String fileName = Paths.getFormattedName(mUid, "mp4", System.currentTimeMillis());
            mRecordFile = new File(recordingDirectory, fileName);
            String filePath = mRecordFile.getAbsolutePath();
            if (mMP4Recorder.createMp4File(filePath, mVideoWidth, mVideoHeight, 16000) == 0) {
                // Flush the cached GOP frames into the new file first
                mGopCachFrameQueue.todrainTo();
                startRecordingTimer();
                mIsRecording = true;
                return true;
            }
            mIsRecording = false;
            return false;
        }
        Log.d("LinkBell", "Stop record");
        stopVideoRecording();
        return true;
    }

    /**
     * Safe to call when no recording is running, as release() does. The file steps are skipped
     * when mRecordFile is null.
     */
    private void stopVideoRecording() {
        stopRecordingTimer();
        // The recorder is closed under the same lock object that guards it, and the flag is
        // cleared there too.
        synchronized (mMP4RecorderSyncObj) {
            if (mMP4Recorder != null) {
                mMP4Recorder.closeMp4File();
            }
            mIsRecording = false;
        }
        if (mRecordFile != null) {
            // On Android Q and later the private file is also copied to a public path before the
            // media scan.
            if (SdkVersionUtils.checkedAndroid_Q()) {
                ImageFileCache.copyPrivateToPublicpath(getActivity(), mRecordFile.getPath(), mRecordFile.getName(), false);
            }
            Paths.mediaScan(getContext(), mRecordFile);
            // Clearing the file stops a second stop call from copying and scanning it again.
            mRecordFile = null;
        }
    }

    /**
     * isRecording follows the timer, while mIsRecording follows the MP4 file. Only the label for
     * the current display mode is shown.
     */
    private void startRecordingTimer() {
        isRecording = true;
        RecordingTimer.schedule(mTextRecordTime, mTextRecordTimeLand);
        if (dispMode == 0) {
            mTextRecordTime.setVisibility(View.VISIBLE);
        } else {
            mTextRecordTimeLand.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both labels are hidden, whatever the display mode.
     */
    private void stopRecordingTimer() {
        isRecording = false;
        RecordingTimer.stop();
        mTextRecordTime.setVisibility(View.GONE);
        mTextRecordTimeLand.setVisibility(View.GONE);
    }

    public void release() {
        stopVideoRecording();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching fails.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
