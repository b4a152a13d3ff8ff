/*
 * Runs an incoming-call screen for one device whose details come from the arguments that
 * newInstance packs and onCreate reads. onCreateView binds the buttons, starts vibration,
 * schedules the ringtone after 500 ms when the ringer mode is normal, and schedules a 60-second
 * timeout on mHandler. Refuse, accept and timeout each set END_RING to true in the LINKBELL
 * preferences, store a message record for device types outside 768 to 773, and report refuse or
 * answer to the host activity through OnFragmentInteractionListener. The pending handler messages,
 * media player, vibrator and LinkBellApplication.isInCallPage are shared state that onDestroyView
 * clears.
 */
package com.rallaria.linkbell.sdk.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.MsgItemInfo;
import com.rallaria.linkbell.sdk.util.MessageManager;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CallFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CallFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CallFragment extends Fragment {
    /**
     * newInstance writes the arguments and onCreate reads them under these keys, so both sides
     * must use the same constants.
     */
    private static final String ARG_LINE_ID = "LINE_ID";
    private static final String ARG_UID = "UID";
    private static final String ARG_DEVNAME = "DEV_NAME";
    private static final String ARG_EVENT_TIME = "EVENT_TIME";
    private static final String ARG_RECORD_ID = "RECORD_ID";
    private static final String ARG_RECORD_MAC = "RECORD_MAC";
    private static final String ARG_RECORD_SN = "RECORD_SN";
    private static final String ARG_RECORD_DEV_TYPE = "RECORD_DEV_TYPE";

    /**
     * Values passed to onCallFragmentInteraction: the refuse button and the timeout both send 0,
     * and the accept button sends 1.
     */
    public static final int COMMAND_ID_REFUSE_CALL = 0x00;
    public static final int COMMAND_ID_ANSWER_CALL = 0x01;

    public static final int MSG_ID_CALL_TIMEOUT = 0x00;//呼叫超时
    public static final int MSG_ID_START_PLAY_MUSIC = 0x01;//开启音乐

    private int mLineId;
    private String mUid;
    private String mDevName;
    private String mStationMac;
    private String mStationSn;
    private int mRecordId;

    /**
     * Device types 768 through 773 inclusive show mStationMac instead of mUid and skip both the
     * message record and the missed-call broadcast.
     */
    private int mDeviceType;
    private long mEventTime;

    private OnFragmentInteractionListener mListener;

    private Button mRefuseButton;
    private Button mAcceptButton;
    private TextView mTvDevName;
    private TextView mTvCallPromopt;
    private TextView mTvUid;

    private MessageManager mMessageManager;
    private Vibrator mVibrator;
    private MediaPlayer mMediaPlayer;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Fires 60 s after onCreateView unless the refuse button or onDestroyView removed
                // it; the accept path does not remove it, so it stays pending until the view is
                // destroyed.
                case MSG_ID_CALL_TIMEOUT: {
                    //呼叫超时
                    Log.d("LinkBell", "Video call timeout");
                    // With no attached activity, the preference write and the broadcast are
                    // skipped, while the message record and the listener call below still run.
                    if (getActivity() != null) {
                        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("LINKBELL", Context.MODE_PRIVATE);
                        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                        mEditor.putBoolean("END_RING", true);
                        mEditor.apply();
                        Log.d("LinkBell", "Set to need end ring activity");

                        //发送错过呼叫的广播
                        if(!(mDeviceType >= 768 && mDeviceType <= 773)) {
                            Intent intent = new Intent();
                            intent.setAction("action.show_missed_call");
                            intent.setPackage(getActivity().getPackageName());
                            intent.putExtra("MSG_TIME", mEventTime);
                            intent.putExtra("RECORD_ID", mRecordId);
                            intent.putExtra("UID", mUid);
                            intent.putExtra("DEV_NAME", mDevName);
                            getActivity().sendBroadcast(intent);
                        }
                    }
                    if(!(mDeviceType >= 768 && mDeviceType <= 773)) {
                        //加一条错过呼叫的消息
                        MsgItemInfo info = new MsgItemInfo();
                        info.mEventId = 2;
                        info.mUid = mUid;
                        info.mTime = mEventTime;
                        info.mRecordId = mRecordId;
                        mMessageManager.insertMessage(info);
                    }
                    // Only stopped here; the player is released and nulled in onDestroyView.
                    if (mMediaPlayer != null) {
                        mMediaPlayer.stop();
                    }
                    if (mVibrator != null) {
                        mVibrator.cancel();
                    }
                    // To the host, a timeout looks the same as a refusal.
                    mListener.onCallFragmentInteraction(COMMAND_ID_REFUSE_CALL);
                }
                break;
                case MSG_ID_START_PLAY_MUSIC: {
                    if (getActivity() != null) {
                        // A new looping player is created each time this message runs;
                        // onCreateView schedules it at most once per view, and it plays until
                        // stopped.
                        mMediaPlayer = MediaPlayer.create(getActivity(), R.raw.call);
                        mMediaPlayer.setLooping(true);
                        mMediaPlayer.start();
                    }
                }
                break;
                default: {

                }
                break;
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mRefuseButton) {
                // Removing both pending messages first keeps the timeout from later reporting a
                // second refusal and stops the ringtone from starting after the call was refused.
                mHandler.removeMessages(MSG_ID_CALL_TIMEOUT);
                mHandler.removeMessages(MSG_ID_START_PLAY_MUSIC);
                SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("LINKBELL", Context.MODE_PRIVATE);
                SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                mEditor.putBoolean("END_RING", true);
                mEditor.apply();
                Log.d("LinkBell", "Set to need end ring activity");
                if(!(mDeviceType >= 768 && mDeviceType <= 773)) {
                    //加一条没有接听的消息
                    MsgItemInfo info = new MsgItemInfo();
                    info.mEventId = 1;
                    info.mUid = mUid;
                    info.mTime = mEventTime;
                    info.mRecordId = mRecordId;
                    mMessageManager.insertMessage(info);
                }
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                }
                if (mVibrator != null) {
                    mVibrator.cancel();
                }
                mListener.onCallFragmentInteraction(COMMAND_ID_REFUSE_CALL);
            } else if (v == mAcceptButton) {
                SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("LINKBELL", Context.MODE_PRIVATE);
                SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                mEditor.putBoolean("END_RING", true);
                mEditor.apply();
                Log.d("LinkBell", "Set to need end ring activity");
                if(!(mDeviceType >= 768 && mDeviceType <= 773)) {
                    //加一条接通的消息
                    MsgItemInfo info = new MsgItemInfo();
                    info.mEventId = 0;
                    info.mUid = mUid;
                    info.mTime = mEventTime;
                    info.mRecordId = mRecordId;
                    mMessageManager.insertMessage(info);
                }
                mListener.onCallFragmentInteraction(COMMAND_ID_ANSWER_CALL);
            }
        }
    };

    public CallFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param lineId Line ID.
     * @param uid Uid.
     * @param devName Device Name.
     * @param eventTime Event Time.
     * @param recordId Record Id.
     * @return A new instance of fragment CallFragment.
     */
    public static CallFragment newInstance(int lineId, String uid, String devName, long eventTime, int recordId,
                                           String mac, String sn, int deviceType) {
        // Values go into the arguments Bundle instead of fields so that the framework restores
        // them when it recreates the fragment.
        CallFragment fragment = new CallFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LINE_ID, lineId);
        args.putString(ARG_UID, uid);
        args.putString(ARG_DEVNAME, devName);
        args.putLong(ARG_EVENT_TIME,eventTime);
        args.putInt(ARG_RECORD_ID,recordId);
        args.putString(ARG_RECORD_MAC,mac);
        args.putString(ARG_RECORD_SN,sn);
        args.putInt(ARG_RECORD_DEV_TYPE,deviceType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing line id reads as -1; missing strings read as null and missing numbers as
            // 0.
            mLineId = getArguments().getInt(ARG_LINE_ID,-1);
            mUid = getArguments().getString(ARG_UID);
            mDevName = getArguments().getString(ARG_DEVNAME);
            mEventTime = getArguments().getLong(ARG_EVENT_TIME);
            mRecordId = getArguments().getInt(ARG_RECORD_ID);
            mStationMac = getArguments().getString(ARG_RECORD_MAC);
            mStationSn = getArguments().getString(ARG_RECORD_SN);
            mDeviceType = getArguments().getInt(ARG_RECORD_DEV_TYPE);

            Log.d("LinkBell", "CallFragment onCreate, lineId:" + mLineId + ",uid:" + mUid +
                    ",mStationMac" +mStationMac + ",mStationSn" + mStationSn + ",mDeviceType" + mDeviceType);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_call, container, false);
        mRefuseButton = (Button) view.findViewById(R.id.btn_call_refuse);
        mAcceptButton = (Button) view.findViewById(R.id.btn_call_accept);
        mTvDevName = (TextView) view.findViewById(R.id.tv_fragment_call_dev_name);
        mTvCallPromopt = (TextView) view.findViewById(R.id.tv_call_promopt);
        mTvUid = (TextView) view.findViewById(R.id.tv_call_uid);
        // For a device type of 768 to 773 the label shows the MAC in parentheses, for example
        // "(mac)"; other types show the UID the same way.
        if(mDeviceType >= 768 && mDeviceType <= 773) {
            mTvUid.setText(String.format(Locale.getDefault(),"(%s)", mStationMac));
        }else{
            mTvUid.setText(String.format(Locale.getDefault(),"(%s)", mUid));
        }

        mRefuseButton.setOnClickListener(mOnClickListener);
        mAcceptButton.setOnClickListener(mOnClickListener);
        mMessageManager = new MessageManager(getActivity());
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // Stays true while this view exists; onDestroyView sets it back to false.
        LinkBellApplication.isInCallPage = true;

        if (mDevName != null) {
            mTvDevName.setText(mDevName);
        }

        if (mVibrator != null) {
            // The pattern {1000, 1000} with repeat index 0 waits 1 s, vibrates 1 s and repeats
            // from the start until cancel is called.
            mVibrator.vibrate(new long[] { 1000, 1000 }, 0);
        }
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The ringtone starts only in normal ringer mode; in silent or vibrate mode there is
        // vibration only, and in normal mode the ringtone starts 500 ms after vibration.
        if (audioManager != null && AudioManager.RINGER_MODE_NORMAL == audioManager.getRingerMode()){
            mHandler.sendEmptyMessageDelayed(MSG_ID_START_PLAY_MUSIC, 500);
        }

        // 60 * 1000 = 60000 ms, so an unanswered call times out after one minute.
        mHandler.sendEmptyMessageDelayed(MSG_ID_CALL_TIMEOUT, 60 * 1000);

        return view;
    }

    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            // Hosts must implement the listener, because refuse, accept and timeout all report
            // through it; any other host makes attaching throw.
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing pending messages stops the timeout or ringtone start from running after the
        // view and its player are gone.
        mHandler.removeMessages(MSG_ID_CALL_TIMEOUT);
        mHandler.removeMessages(MSG_ID_START_PLAY_MUSIC);
        if (mMessageManager != null) {
            mMessageManager.release();
        }
        if (mMediaPlayer != null) {
            // Stops only while playing, then releases and nulls the player so no later code reuses
            // a released instance.
            if(mMediaPlayer.isPlaying()){
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        LinkBellApplication.isInCallPage = false;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Ring Fragment Action Listener.
         *
         * @param comandID Command ID.
         */
        void onCallFragmentInteraction(int comandID);
    }

    public void onBackPressed(){

    }
}
