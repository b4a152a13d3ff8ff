/*
 * Shows a device UID as text and as a QR code, and lets the user save the code to the photo album
 * or send it through a share chooser. onCreate builds the QR bitmap in two steps from the UID
 * extra and keeps it in mQRCodeBmp, which both button handlers read. If the bitmap could not be
 * built, each button only shows the failure toast. Sharing writes the bitmap as "<uid>.jpg" into
 * the directory from Paths.getCacheDirectory(this, 1) and hands it out through the FileProvider
 * authority "<package>.provider". onResume deletes that same file each time the screen comes back
 * to the foreground.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.QRCodeCreater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DeviceShareActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mTextUid;
    private ImageView mImgUIDQRCode;
    private Button mBtnSaveToAlbum;
    private Button mBtnShareToFriends;

    /**
     * Taken from the "UID" extra. It is null if the caller did not set it, and it also forms the
     * saved and shared file names.
     */
    private String mUid;
    /**
     * The final QR image, left null when either creation step returns null. Each click handler
     * checks it before using it.
     */
    private Bitmap mQRCodeBmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_share);
        ImmersionBarUtil.setTopBar(this, R.id.device_share_top_view);

        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mTextUid = findViewById(R.id.tv_device_share_uid);
        mImgUIDQRCode = findViewById(R.id.iv_device_share_qr_code);
        mBtnSaveToAlbum = findViewById(R.id.btn_device_share_save_to_album);
        mBtnShareToFriends = findViewById(R.id.btn_device_share_share);

        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.dev_share_page_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mUid = this.getIntent().getStringExtra("UID");
        mTextUid.setText(mUid);

        mBtnSaveToAlbum.setOnClickListener(mOnClickListener);
        mBtnShareToFriends.setOnClickListener(mOnClickListener);

        // First step: a 512-pixel bitmap is made from the UID and passed into
        // createQRCodeWithLogo, which builds the 1280-pixel code shown on screen.
        Bitmap bitmapQRCodeTmp = QRCodeCreater.createBmpFromUid(mUid, 512);
        if (bitmapQRCodeTmp != null) {
            mQRCodeBmp = QRCodeCreater.createQRCodeWithLogo(mUid, 1280, bitmapQRCodeTmp);
            if (mQRCodeBmp != null) {
                mImgUIDQRCode.setImageBitmap(mQRCodeBmp);
            }
            // The temporary bitmap is recycled only after createQRCodeWithLogo has returned, and
            // it is not used again here.
            bitmapQRCodeTmp.recycle();
        }
    }

    @Override
    protected boolean isShowWhiteBar(){
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when the user returns from the share chooser. Because this uses the
        // same directory and file name as the share handler, the JPEG written for sharing is
        // removed at that point.
        File cacheDir = new File(Paths.getCacheDirectory(this, 1));
        // mkdirs also creates the app folder above it, which a fresh install does not have yet.
        if (cacheDir.exists() || cacheDir.mkdirs()) {
            String filePath = mUid + ".jpg";
            File QRCodeFile = new File(cacheDir, filePath);
            if (QRCodeFile.exists()) {
                QRCodeFile.delete();
            }
        } else {
            ActivtyUtil.openToast(this, getString(R.string.dev_share_page_save_qr_false));
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == mBtnSaveToAlbum) {
                if (mQRCodeBmp == null) {
                    ActivtyUtil.openToast(DeviceShareActivity.this,
                    getString(R.string.dev_share_page_save_qr_false));
                    return;
                }
                // The album copy uses the same "<uid>.jpg" name and is placed under the "/UIDs/"
                // subfolder passed to addPictureToAlbum; the returned boolean picks the toast.
                String bmpId = mUid+".jpg";
                boolean isSaved = ImageFileCache.addPictureToAlbum(
                DeviceShareActivity.this, mQRCodeBmp, bmpId, "/UIDs/");
                if (isSaved) {
                    ActivtyUtil.openToast(DeviceShareActivity.this,
                    getString(R.string.dev_share_page_save_qr_success));
                } else {
                    ActivtyUtil.openToast(DeviceShareActivity.this,
                    getString(R.string.dev_share_page_save_qr_false));
                }
            } else if (v == mBtnShareToFriends) {
                if (mQRCodeBmp == null) {
                    ActivtyUtil.openToast(DeviceShareActivity.this,
                    getString(R.string.dev_share_page_save_qr_false));
                    return;
                }
                String filePath = Paths.getCacheDirectory(DeviceShareActivity.this, 1);
                File cacheDir = new File(filePath);
                // Make sure the cache folder exists
                if (cacheDir.exists() || cacheDir.mkdirs()) {
                    String QRCodeFileName = mUid + ".jpg";
                    File QRCodeFile = new File(cacheDir, QRCodeFileName);
                    // Any existing file of the same name is overwritten. The stream is flushed and
                    // closed before the intent is built, so the file is complete by the time
                    // another app reads it. The later close by try-with-resources has no effect,
                    // as Closeable specifies for a stream that is already closed.
                    try (FileOutputStream fos = new FileOutputStream(QRCodeFile)) {
                        // Encodes as JPEG at quality 100. If compress returns false, no intent is
                        // sent and the failure toast is shown.
                        boolean isCompressOk = mQRCodeBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        if (isCompressOk) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpg");
                            // This flag lets the app chosen in the chooser read the content URI.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri fileUri = null;
                            try {
                                // getUriForFile throws IllegalArgumentException when the file lies
                                // outside the paths configured for the provider. In that case
                                // fileUri stays null and the else branch shows the failure toast.
                                fileUri = FileProvider.getUriForFile(DeviceShareActivity.this,
                                DeviceShareActivity.this.getPackageName()+".provider",
                                QRCodeFile);
                            } catch (IllegalArgumentException ex) {
                                Log.e("File Selector", "The selected file can't be shared: ");
                            }
                            if (fileUri != null) {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                // The chooser is titled with the page title string.
                                DeviceShareActivity.this.startActivity(Intent.createChooser(shareIntent,
                                getString(R.string.dev_share_page_title)));
                            } else {
                                ActivtyUtil.openToast(DeviceShareActivity.this,
                                getString(R.string.dev_share_page_save_qr_false));
                            }
                        } else {
                            ActivtyUtil.openToast(DeviceShareActivity.this,
                            getString(R.string.dev_share_page_save_qr_false));
                        }
                    } catch (IOException e) {
                        // Reached when opening, writing or flushing the file fails; the user gets
                        // the same failure toast as for the other error paths.
                        e.printStackTrace();
                        ActivtyUtil.openToast(DeviceShareActivity.this,
                        getString(R.string.dev_share_page_save_qr_false));
                    }
                } else {
                    ActivtyUtil.openToast(DeviceShareActivity.this,
                    getString(R.string.dev_share_page_save_qr_false));
                }
            }
        }
    };
}
