package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECFWUpgradeCommand;
import com.rallaria.easycamsdk.ECFWUpgradeParam;
import com.rallaria.easycamsdk.ECFactoryDataParam;
import com.rallaria.easycamsdk.ECFactoryDataSetCommand;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECSdFormatCommand;
import com.rallaria.easycamsdk.ECSdFormatParam;
import com.rallaria.easycamsdk.ECSetLampStateCommand;
import com.rallaria.easycamsdk.ECSetOpenLampParam;
import com.rallaria.easycamsdk.ECSetPIRInfoCommand;
import com.rallaria.easycamsdk.ECVthreeChangeStreamCommand;
import com.rallaria.easycamsdk.ECVthreeChangeStreamParam;
import com.rallaria.easycamsdk.ESVthreeChangeStreamCommand;
import com.rallaria.easycamsdk.EsForceIFrameCommand;
import com.rallaria.easycamsdk.EsForceIFrameParam;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.SnapshotTask;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VideoFragmentLiteOS extends Fragment {
    private ProgressDialog mProgressDialog;
    private LoadingDialog mLoadingDialog;
    private SetLampStateListener mSetLampStateListener;
    private int mHandle;
    private String mUid;
    private int mVersionCode;
    private String mProductName;
    private String mModelName;
    private int mAiDetType;
    private ECPIRInfoParam mPirInfoParam;

    //保存摄像头灯光状态
    private int mlampState;

    private Toast mSnapShotToast;

    private Button mBtnSnap;
    private Button mBtnSnapLand;


    private Button mBtnHuman;
    private Button mBtnHumanLand;



    private class EasyCamSdFormatCommand extends ECSdFormatCommand {
        EasyCamSdFormatCommand(int handle, ECSdFormatParam arguments) {
            super(handle, arguments);
        }

        @Override
        protected void onCommandSuccess(ECSdFormatCommand cmd, ECSdFormatParam result) {
            if (getActivity() == null) {
                return;
            }
            if (mLoadingDialog != null) {
                mLoadingDialog.toDismiss();
            }
            if (result.getFormatRet() == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                ActivtyUtil
                        .openToast(getActivity(), getString(R.string.remote_sd_card_format_success));
            } else {
                ActivtyUtil.openToast(getActivity(), getString(R.string.remote_sd_card_format_fail));
            }
        }

        @Override
        protected void onCommandFail(int errCode) {
            if (getActivity() == null) {
                return;
            }
            if (mLoadingDialog != null) {
                mLoadingDialog.toDismiss();
            }
            ActivtyUtil.openToast(getActivity(), getString(R.string.remote_sd_card_format_fail));

        }
    }

    private class ECCheckFWUpgradeInfoTask extends AsyncTask<Void, Object, Void> {

        // 检查OTA升级信息失败
        private static final int CASE_CHECK_FW_INFO_FAIL = 1;
        // 不需要升级
        private static final int CASE_NO_NEED_UPGRADE = 2;
        // 需要升级
        private static final int CASE_NEED_UPGRADE = 4;

        @Override
        protected void onPreExecute() {
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog
                    .setMessage(getString(R.string.doorbell_setting_dev_info_checking_latest_fw));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                final  String URL_FW_CHECK = "http://fw.device-vendor.example:8080/fw/check.php?";
                StringBuilder urlSB = new StringBuilder();
                urlSB.append(URL_FW_CHECK);
                urlSB.append("product_name=");
                urlSB.append(mProductName);
                urlSB.append("&model_name=");
                urlSB.append(mModelName);
                urlSB.append("&version_code=");
                urlSB.append(mVersionCode);
                urlSB.append("&uid=");
                urlSB.append(mUid);
                urlSB.append("&lg=");
                Locale curLocale = getResources().getConfiguration().locale;
                String curLang = curLocale.getLanguage();
                String lang = curLang.endsWith("zh") ? "cn" : "en";
                urlSB.append(lang);
                URL url = new URL(urlSB.toString());
                HttpURLConnection conn;
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10 * 1000);
                int code = conn.getResponseCode();
                if (code == 200) {
                    InputStream in = conn.getInputStream();
                    String response = streamToString(in);
                    JSONObject responseJson = new JSONObject(response);
                    // 是否有新版本
                    int hasNewVersion = responseJson.getInt("has_new_version");
                    if (hasNewVersion == 1) {
                        // 固件版本名称
                        String fwVerName = responseJson.getString("version_name");
                        // 固件下载路径
                        String fwDownloadUrl = responseJson.getString("download_url");
                        // 固件发布说明
                        String fwReleaseNote = responseJson.getString("release_note");
                        publishProgress(CASE_NEED_UPGRADE, fwVerName, fwDownloadUrl, fwReleaseNote);
                    } else {
                        publishProgress(CASE_NO_NEED_UPGRADE);
                    }
                } else {
                    // http请求失败
                    publishProgress(CASE_CHECK_FW_INFO_FAIL);
                }

            } catch (Exception e) {
                publishProgress(CASE_CHECK_FW_INFO_FAIL);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(final Object... values) {
            mProgressDialog.dismiss();
            int kase = (int) values[0];
            switch (kase) {
                case CASE_CHECK_FW_INFO_FAIL:
                    showErrorDialog(getString(R.string.doorbell_setting_dev_info_get_ota_info_fail));
                    break;
                case CASE_NO_NEED_UPGRADE:
                    if (getActivity() == null) {
                        return;
                    }
                    CustomAlertDialog.Builder tipBuilder = new CustomAlertDialog.Builder(getContext());
                    tipBuilder.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                    tipBuilder.setMessage(R.string.doorbell_setting_dev_info_no_need_upgrade_msg);
                    tipBuilder.setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    tipBuilder.create().show();
                    break;
                case CASE_NEED_UPGRADE:
                    if (getActivity() == null) {
                        return;
                    }
                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getContext());
                    final String fwDownloadUrl = (String) values[2];
                    StringBuilder msg = new StringBuilder();
                    msg.append(getString(R.string.doorbell_setting_dev_info_need_upgrade_msg1));
                    msg.append("V");
                    msg.append(values[1]);
                    msg.append("\n\n");
                    msg.append(values[3]);
                    msg.append("\n\n");
                    msg.append(getString(R.string.doorbell_setting_dev_info_need_upgrade_msg2));
                    builder.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                    builder.setMessage(msg.toString());
                    builder.setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ECFWUpgradeParam upgradeParam = new ECFWUpgradeParam();
                                    upgradeParam.setFWDownloadUrl(fwDownloadUrl);
                                    int sentId = ECCommander.getInstance()
                                            .send(new ECFWUpgradeCommand(mHandle, upgradeParam));
                                    if (sentId >= 0) {
                                        new AlertDialog.Builder(getContext(),
                                                R.style.CustomAlertDialogStyle)
                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                .setTitle(R.string.doorbell_setting_dev_info_fw_upgrade_alert_title)
                                                .setMessage(R.string.doorbell_setting_dev_info_fw_upgrade_alert_msg)
                                                .setCancelable(false)
                                                .setPositiveButton(R.string.btn_ok,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface alertDialog, int alertWhich) {
                                                                dialog.dismiss();
                                                            }
                                                        }).show();
                                    } else {
                                        showErrorDialog(getOuter().getString(R.string.Unknown_Reason));
                                    }
                                }
                            });
                    builder.setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                    break;
            }
        }

        private void showErrorDialog(String msg) {
            if (getActivity() == null) {
                return;
            }
            new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }

        final VideoFragmentLiteOS getOuter() {
            return VideoFragmentLiteOS.this;
        }

    }

    private class EasyCamFactoryDataGetCommand extends ECFactoryDataSetCommand {

        EasyCamFactoryDataGetCommand(int handle, ECFactoryDataParam factoryDataParam) {
            super(handle, factoryDataParam);
        }

        @Override
        protected void onCommandSuccess(ECFactoryDataSetCommand cmd,
                                        ECFactoryDataParam result) {
            Log.d("LinkBell", "ECFactoryDataSetCommand onCommandSuccess");
            if (getActivity() == null) {
                return;
            }
            mProgressDialog.dismiss();

            if(result.getResult() == 0){
                ActivtyUtil.openToast(getContext(),"UID烧录成功");
            }else {
                ActivtyUtil.showAlert(getContext(),"烧录失败","UID烧录失败，错误码:" + result.getResult(),"OK");

            }
        }

        @Override
        protected void onCommandFail(int errCode) {
            Log.e("LinkBell", "ECFactoryDataSetCommand onCommandFail, errorCode:" + errCode);
            if (getActivity() == null) {
                return;
            }
            mProgressDialog.dismiss();
            ActivtyUtil.showAlert(getContext(),"烧录失败","UID烧录失败，错误码:" + errCode,"OK");
        }
    }

    private class MyECVthreeChangeStreamCommand extends ECVthreeChangeStreamCommand {

        public MyECVthreeChangeStreamCommand(int id, ECVthreeChangeStreamParam msgParam) {
            super(id, msgParam);
        }

        @Override
        protected void onCommandSuccess(ECVthreeChangeStreamCommand cmd, ECVthreeChangeStreamParam result) {
            super.onCommandSuccess(cmd, result);
            toChangeStreamSucces(result);
        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            if (getActivity() == null) {
                return;
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            ActivtyUtil.openToast(getActivity(), getString(R.string.video_model_failed));

        }
    }

    private class EasyCamOnOffLampCommand extends ECSetLampStateCommand{
        public EasyCamOnOffLampCommand(int handle, ECSetOpenLampParam other) {
            super(handle, other);
        }

        @Override
        protected void onCommandSuccess(ECSetLampStateCommand cmd, ECSetOpenLampParam result) {
            super.onCommandSuccess(cmd, result);
            if (getActivity() == null) {
                return;
            }
            mlampState = result.getmLampState();
            if(mSetLampStateListener != null){
                mSetLampStateListener.setLampListener(mlampState);
            }

        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            if (getActivity() == null) {
                return;
            }

            if(mSetLampStateListener != null){
                mSetLampStateListener.setLampListener(-1);
            }
            ActivtyUtil.openToast(getActivity(), getString(R.string.doorbell_setting_set_param_fail));

        }
    }

    private class EasyCamSetPIRInfoCommand extends ECSetPIRInfoCommand{
        public EasyCamSetPIRInfoCommand(int handle, ECPIRInfoParam pirInfoParam) {
            super(handle, pirInfoParam);
        }

        @Override
        protected void onCommandSuccess(ECSetPIRInfoCommand cmd, ECPIRInfoParam result) {
            super.onCommandSuccess(cmd, result);
            if (getActivity() == null) {
                return;
            }
            mPirInfoParam = result;
            mAiDetType = result.getmAiDetType();

            if (mAiDetType == 1
                    || mAiDetType == 2) {
                mBtnHumanLand.setSelected(true);
                mBtnHuman.setSelected(true);
            } else {
                mBtnHumanLand.setSelected(false);
                mBtnHuman.setSelected(false);
            }
        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            if (getActivity() == null) {
                return;
            }
            ActivtyUtil.openToast(getActivity(), getString(R.string.doorbell_setting_set_param_fail));
        }
    }

    private class EsVthreeChangeStreamCommand extends ESVthreeChangeStreamCommand {
        public EsVthreeChangeStreamCommand(int id, ECVthreeChangeStreamParam msgParam) {
            super(id, msgParam);
        }

        @Override
        protected void onCommandSuccess(ESVthreeChangeStreamCommand cmd, ECVthreeChangeStreamParam result) {
            super.onCommandSuccess(cmd, result);

            EsStationFrame esForceIFrameCommand = new EsStationFrame(mHandle,new EsForceIFrameParam());
            ECCommander.getInstance().send(esForceIFrameCommand);
            toChangeStreamSucces(result);

        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            if (getActivity() == null) {
                return;
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            ActivtyUtil.openToast(getActivity(), getString(R.string.video_model_failed));

        }
    }

    private class EsStationFrame extends EsForceIFrameCommand{
        public EsStationFrame(int hStation, EsForceIFrameParam iFrameParam) {
            super(hStation, iFrameParam);
        }
    }

    private class  Snapshot extends SnapshotTask {

        private Snapshot(Context context, String location, Bitmap bitmap) throws NullPointerException {
            super(context, location, bitmap);

        }

        @Override
        protected void onPostExecute(Integer result) {
            if (getActivity() == null) {
                return;
            }
            if (mSnapShotToast != null) {
                mSnapShotToast.cancel();
            }
            if (result == 0) {
                mSnapShotToast = Toast.makeText(getActivity(),
                        getActivity().getString(R.string.Snapshot_OK), Toast.LENGTH_SHORT);
                mSnapShotToast.show();
            } else {
                String msg = getActivity().getString(R.string.Snapshot_Fail) + "(" + result + ")";
                Log.e("LinkBell", "Snap fail:" + msg);
                mSnapShotToast = Toast
                        .makeText(getActivity(), msg, Toast.LENGTH_SHORT);
                mSnapShotToast.show();
            }
            mBtnSnap.setSelected(false);
            mBtnSnapLand.setSelected(false);


        }
    }

    private static class RecordingTimer extends TimerTask {
        private int recTime;
        private TextView disp;
        private TextView dispLand;
        private static Timer sTimer;

        private static void schedule(TextView textView, TextView textViewLand) {
            if (sTimer == null) {
                sTimer = new Timer();
                sTimer.schedule(new RecordingTimer(textView, textViewLand), 0, 1000);
            }
        }

        public static void stop() {
            if (sTimer != null) {
                sTimer.cancel();
                sTimer = null;
            }
        }

        @Override
        public void run() {
            int hour, min, sec;
            hour = recTime / (3600);
            min = recTime % 3600 / (60);
            sec = recTime % (60);
            final String time = String.format(Locale.getDefault(), "REC %02d" + ":%02d" + ":%02d", hour, min, sec);
            disp.post(new Runnable() {
                @Override
                public void run() {
                    disp.setText(time);
                }
            });
            dispLand.post(new Runnable() {
                @Override
                public void run() {
                    dispLand.setText(time);

                }
            });
            recTime++;
        }

        private RecordingTimer(TextView textView, TextView textViewLand) {
            disp = textView;
            dispLand = textViewLand;

        }
    }
}
