package com.rallaria.linkbell.sdk.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scans the QR code on a device label with the camera preview and decodes it with zxing. The
 * decoded text, trimmed, is taken as the device UID. With BURN_UID the UID goes back to the caller
 * (RESULT_OK, extra "UID"); otherwise the add flow goes on: a station child (isStationDev with
 * StationUID) to naming and pairing (AddDeviceStep3_2Activity, IS_STATION), an online device
 * (SKIP_NET_CONFIG) to entering its password (AddDeviceStep2_2Activity, FROM 1), a station (type
 * 14) to LAN discovery (StationDiscoveryActivity), and any other device to its Wi-Fi setup
 * (AddDeviceStep2_1Activity).
 */
public class QRCodeScan extends SwipeBackBaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private static final int MSG_SCAN_RESULT = 1;

    /**
     * Longest UID the device list stores (tb_device_list.uid is VARCHAR(128)).
     */
    private static final int MAX_UID_LENGTH = 128;

    /**
     * Preview size asked for when the camera offers it; the closest offered size is used.
     */
    private static final int PREFERRED_PREVIEW_WIDTH = 1280;
    private static final int PREFERRED_PREVIEW_HEIGHT = 720;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private TextView mTvHint;
    private TextView mTvFindUid;

    private boolean mSkipNetConfig;
    private int mDevType;
    private int mBatType;
    private boolean isStationDev;
    private String mStationUID;
    private boolean mIsBurnUid;

    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private boolean mHasSurface = false;
    private boolean mIsResumed = false;
    private boolean mPermissionRequested = false;

    /**
     * Set once a valid code has been accepted; later frames and results are ignored.
     */
    private volatile boolean mScanFinished = false;

    /**
     * Keeps one preview frame in decoding at a time; frames that arrive meanwhile are dropped.
     */
    private final AtomicBoolean mDecoding = new AtomicBoolean(false);
    private ExecutorService mDecodeExecutor;
    private ScanHandler mHandler;

    /**
     * The last text that was rejected, so the same wrong code does not toast on every frame.
     */
    private String mLastRejectedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scan);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mSurfaceView = findViewById(R.id.sv_qr_code_scan_preview);
        mTvHint = findViewById(R.id.tv_qr_code_scan_hint);
        mTvFindUid = findViewById(R.id.tv_qr_code_scan_find_uid);

        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mSkipNetConfig = getIntent().getBooleanExtra("SKIP_NET_CONFIG", false);
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mBatType = getIntent().getIntExtra("BAT_TYPE", 0);
        isStationDev = getIntent().getBooleanExtra("isStationDev", false);
        mStationUID = getIntent().getStringExtra("StationUID");
        mIsBurnUid = getIntent().getBooleanExtra("BURN_UID", false);

        // The UID help is for the add flow only; burning reads a factory label code.
        if (mIsBurnUid) {
            mToolbarTitle.setText(R.string.qr_code_scan_burn_uid_title);
            mTvFindUid.setVisibility(View.GONE);
        } else {
            mTvFindUid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(QRCodeScan.this, FindbackUidHelperActivity.class);
                    intent.putExtra("DEV_TYPE", mDevType);
                    intent.putExtra("isStationDev", isStationDev);
                    startActivity(intent);
                }
            });
        }

        mHandler = new ScanHandler(this);
        mDecodeExecutor = Executors.newSingleThreadExecutor();
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        if (hasCameraPermission()) {
            if (mHasSurface) {
                startCamera();
            }
        } else if (!mPermissionRequested) {
            // Asked once per screen; a refusal leaves the hint saying why nothing is scanned.
            mPermissionRequested = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        mIsResumed = false;
        stopCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        mDecodeExecutor.shutdownNow();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mIsResumed && mHasSurface) {
                startCamera();
            }
        } else {
            Log.d("LinkBell", "QRCodeScan camera permission denied");
            mTvHint.setText(R.string.qr_code_scan_camera_permission_needed);
            ActivtyUtil.openToast(this, getString(R.string.qr_code_scan_camera_permission_needed));
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        mHasSurface = true;
        if (mIsResumed && hasCameraPermission()) {
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        mHasSurface = false;
        stopCamera();
    }

    /**
     * Opens the back camera (or the first one), sets an NV21 preview near 1280x720 turned to the
     * display, and starts delivering frames to onPreviewFrame.
     */
    private void startCamera() {
        if (mCamera != null || mScanFinished) {
            return;
        }
        try {
            int cameraId = findBackCamera();
            mCamera = Camera.open(cameraId);
            if (mCamera == null) {
                throw new RuntimeException("no camera");
            }
            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null) {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            mCamera.setParameters(parameters);
            // The size the camera really uses is the one frames come in.
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = previewSize.width;
            mPreviewHeight = previewSize.height;
            mCamera.setDisplayOrientation(getDisplayOrientation(cameraId));
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
            Log.d("LinkBell", "QRCodeScan preview " + mPreviewWidth + "x" + mPreviewHeight);
        } catch (Exception e) {
            Log.e("LinkBell", "QRCodeScan open camera fail:" + e.getMessage());
            stopCamera();
            mTvHint.setText(R.string.qr_code_scan_camera_open_fail);
        }
    }

    private void stopCamera() {
        if (mCamera != null) {
            try {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.e("LinkBell", "QRCodeScan stop preview fail:" + e.getMessage());
            }
            mCamera.release();
            mCamera = null;
        }
    }

    private int findBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The offered size whose pixel count is closest to 1280x720. Null leaves the camera default.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        long target = (long) PREFERRED_PREVIEW_WIDTH * PREFERRED_PREVIEW_HEIGHT;
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            long diff = Math.abs((long) size.width * size.height - target);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }

    /**
     * Preview rotation so the picture stands upright for the current display rotation.
     */
    private int getDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Camera frames (NV21 by default) are decoded one at a time on a worker thread; frames that
     * arrive while one is being decoded are dropped.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (mScanFinished || data == null || !mDecoding.compareAndSet(false, true)) {
            return;
        }
        final int width = mPreviewWidth;
        final int height = mPreviewHeight;
        try {
            mDecodeExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        handleFrame(data, width, height);
                    } finally {
                        mDecoding.set(false);
                    }
                }
            });
        } catch (Exception e) {
            // The executor is shut down once the screen is destroyed.
            mDecoding.set(false);
        }
    }

    /**
     * Decodes one NV21 frame (from the camera, or handed over by the host) and, when it holds a QR
     * code, passes its text on to the main thread. May be called on any thread.
     *
     * @return true when a QR code was found in the frame
     */
    public boolean handleFrame(byte[] nv21, int width, int height) {
        if (mScanFinished) {
            return false;
        }
        String text = decodeFrame(nv21, width, height);
        if (text == null) {
            return false;
        }
        Message msg = mHandler.obtainMessage(MSG_SCAN_RESULT, text);
        mHandler.sendMessage(msg);
        return true;
    }

    /**
     * Decodes a QR code from the luminance (Y) plane of an NV21 frame of width x height.
     *
     * @return the code's text, or null when the frame holds no readable QR code or is too short
     */
    public static String decodeFrame(byte[] nv21, int width, int height) {
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height) {
            return null;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new QRCodeReader().decode(bitmap, hints);
            return result.getText();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        }
    }

    /**
     * The UID rule: the trimmed text is not empty, fits the device list (128 characters) and has
     * no whitespace or control characters, since the UID is used as a key, a file name part and a
     * connection argument. Nothing in the code fixes a stricter form ("LBCS-…", "SN@…" and
     * 19-character "…XY" UIDs are all handled).
     */
    public static boolean isValidUid(String uid) {
        if (uid == null || uid.isEmpty() || uid.length() > MAX_UID_LENGTH) {
            return false;
        }
        for (int i = 0; i < uid.length(); i++) {
            char c = uid.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles a decoded text on the main thread: a valid UID ends the scan and either returns it
     * (BURN_UID) or opens the next step of the add flow; anything else keeps scanning.
     */
    private void onScanResult(String text) {
        if (mScanFinished || isFinishing()) {
            return;
        }
        String uid = text == null ? null : text.trim();
        if (!isValidUid(uid)) {
            Log.d("LinkBell", "QRCodeScan ignore code:" + text);
            if (!TextUtils.equals(text, mLastRejectedText)) {
                mLastRejectedText = text;
                ActivtyUtil.openToast(this, getString(R.string.qr_code_scan_not_device_code));
            }
            return;
        }
        mScanFinished = true;
        stopCamera();
        Log.d("LinkBell", "QRCodeScan uid:" + uid);
        if (mIsBurnUid) {
            Intent data = new Intent();
            data.putExtra("UID", uid);
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        startActivity(getNextStepIntent(uid));
        finish();
    }

    /**
     * The next screen of the add flow for the scanned UID.
     */
    private Intent getNextStepIntent(String uid) {
        Intent intent;
        if (isStationDev && !TextUtils.isEmpty(mStationUID)) {
            // A device joining a station: the code is its serial, paired through the station
            // after it has been named.
            intent = new Intent(this, AddDeviceStep3_2Activity.class);
            intent.putExtra("IS_STATION", true);
            intent.putExtra("UID", mStationUID);
            intent.putExtra("DEV_SN", uid);
            intent.putExtra("DEV_TYPE", mDevType);
        } else if (mSkipNetConfig) {
            // Already online: only its password is asked, then it is connected without Wi-Fi
            // configuration.
            intent = new Intent(this, AddDeviceStep2_2Activity.class);
            intent.putExtra("FROM", 1);
            intent.putExtra("UID", uid);
            intent.putExtra("DEV_TYPE", mDevType);
            intent.putExtra("BAT_TYPE", mBatType);
        } else if (mDevType == 14) {
            // A station on the network cable is found on the LAN, then gets its password.
            intent = new Intent(this, StationDiscoveryActivity.class);
            intent.putExtra("UID", uid);
            intent.putExtra("DEV_TYPE", mDevType);
        } else {
            intent = new Intent(this, AddDeviceStep2_1Activity.class);
            intent.putExtra("UID", uid);
            intent.putExtra("DEV_TYPE", mDevType);
            intent.putExtra("BAT_TYPE", mBatType);
        }
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class ScanHandler extends Handler {
        private WeakReference<QRCodeScan> reference;

        ScanHandler(QRCodeScan activity) {
            super(Looper.getMainLooper());
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            QRCodeScan activity = reference.get();
            if (activity == null) {
                return;
            }
            if (msg.what == MSG_SCAN_RESULT) {
                activity.onScanResult((String) msg.obj);
            }
        }
    }
}
