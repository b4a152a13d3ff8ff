/*
 * Shows one message photo full screen, with Share and Save actions. onCreate loads the image named
 * by the "url" extra from the thumbnail cache into a zoomable PhotoView. When nothing is cached,
 * it falls back to a vendor-specific default picture. Save writes the cached bitmap to the album,
 * while Share sends the cached thumbnail file through a FileProvider content URI, and each reports
 * failure with the same toast. Both rely on the url and bitmap fields set in onCreate.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.util.Paths;

import java.io.File;

public class StationMessagePhotoActivity extends SwipeBackBaseActivity {

    private PhotoView mMessagePhoto;
    private FileCache mThumbnailCache;

    private Toolbar mToolbar;
    private RadioGroup mRbLayout;
    private RadioButton mRbShare;
    private RadioButton mRbSave;
    /**
     * Transition name given to the photo view, so a shared-element transition started with the
     * same name lines up with it.
     */
    public static final String VIEW_NAME_HEADER_IMAGE = "MessagePhoto";

    private Animation mBottomLayoutAnimationEnter;

    private String url;
    /**
     * Stays null when no thumbnail is cached or no url is given; savePhoto checks for this.
     */
    private Bitmap bitmap;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_message_photo_layout);
        //设置沉浸式顶部导航栏
        ImmersionBarUtil.setTopBar(this, R.id.message_photo_top_view);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mBottomLayoutAnimationEnter = AnimationUtils.loadAnimation(this, R.anim.dialog_enter);
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mMessagePhoto = findViewById(R.id.activity_station_message_photoView);
        mRbLayout = findViewById(R.id.radioGroup_bottom_layout);
        mRbShare = findViewById(R.id.rb_message_photo_share);
        mRbSave = findViewById(R.id.rb_message_photo_save);
        ViewCompat.setTransitionName(mMessagePhoto, VIEW_NAME_HEADER_IMAGE);
        mThumbnailCache = new FileCache(this);

        // The url is both the cache key and, in savePhoto, the base name of the saved file.
        url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            bitmap = mThumbnailCache.getMessageThumbnailBitmap(url);
            // With no cached bitmap, the default picture for the configured OEM vendor is picked,
            // keeping the generic one when no vendor matches. Only the picture shown changes;
            // bitmap stays null, so Save reports failure.
            if (bitmap == null) {
                Drawable defaultDrawable = this.getDrawable(R.drawable.default_thumbnail);
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                    defaultDrawable = this.getDrawable(R.drawable.default_thumbnail_ylt);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
                    defaultDrawable = this.getDrawable(R.drawable.default_thumbnail_angoo);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL)) {
                    defaultDrawable = this.getDrawable(R.drawable.default_thumbnail_purebell);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
                    defaultDrawable = this.getDrawable(R.drawable.default_thumbnail_nvdp);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
                    defaultDrawable = this.getDrawable(R.drawable.default_thumbnail_kodak);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
                    defaultDrawable = getDrawable(R.drawable.default_thumbnail_besthome);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER)) {
                    defaultDrawable = getDrawable(R.drawable.default_thumbnail_ace_viewer);
                }
                Glide.with(this).load(defaultDrawable).into(mMessagePhoto);
            } else {
                Glide.with(this).load(bitmap).into(mMessagePhoto);
            }
        }
        // Attaches the dialog_enter animation to the bottom button group and starts it as the
        // screen opens.
        mRbLayout.setAnimation(mBottomLayoutAnimationEnter);
        mBottomLayoutAnimationEnter.start();
        Drawable btnDrawable1 = getResources().getDrawable(R.drawable.btn_station_message_share, null);
        // setCompoundDrawables draws using the drawable's own bounds, which default to zero size,
        // so they are fixed at 80 by 80 pixels before attaching.
        btnDrawable1.setBounds(0, 0, 80, 80);
        mRbShare.setCompoundDrawables(null, btnDrawable1, null, null);
        mRbShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tosharePhoto();
            }
        });
        Drawable btnDrawable2 = getResources().getDrawable(R.drawable.btn_station_message_save, null);
        btnDrawable2.setBounds(0, 0, 80, 80);
        mRbSave.setCompoundDrawables(null, btnDrawable2, null, null);
        mRbSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhoto();
            }
        });
    }

    /**
     * Fails with a toast while the default picture is shown, since no bitmap is held then. For url
     * "abc", the album file is "abc.jpg" under "/Messages/".
     */
    private void savePhoto() {
        if (bitmap == null) {
            ActivtyUtil.openToast(this, getString(R.string.dev_share_page_save_qr_false));
            return;
        }
        String pictureName = url + ".jpg";
        boolean res = ImageFileCache.addPictureToAlbum(this, bitmap, pictureName, "/Messages/");
        if (res) {
            ActivtyUtil.openToast(this,  getString(R.string.station_message_save_photo));
        } else{
            ActivtyUtil.openToast(this, getString(R.string.dev_share_page_save_qr_false));
        }
    }

    private void tosharePhoto() {
        // Creates the cache directory if needed; mkdir makes only the last level, so a missing
        // parent ends in the failure toast.
        String path = Paths.getCacheDirectory(this, 1);
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            if(!dirFile.mkdir()){
                ActivtyUtil.openToast(this, getString(R.string.dev_share_page_save_qr_false));
                return;
            }
        }
        // Shares the cached thumbnail file itself; when it is not on disk, nothing is sent.
        String picPath = mThumbnailCache.getMessageThumbnailPath(url);
        File file = new File(picPath);

        if(file.exists() == false){
            ActivtyUtil.openToast(this, getString(R.string.dev_share_page_save_qr_false));
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpg");
        // Lets the app the user picks read the content URI without needing file access of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri contentUri = null;
        try {
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority. contentUri then stays null and the failure toast is
            // shown.
            contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        } catch (IllegalArgumentException e) {
            Log.e("File Selector", "The selected file can't be shared: ");
        }

        if (contentUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(intent, getString(R.string.dev_share_page_title)));
            return;
        }
        ActivtyUtil.openToast(this, getString(R.string.dev_share_page_save_qr_false));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // finishAfterTransition plays the return shared-element transition back to the caller,
            // where one is set up, before closing.
            ActivityCompat.finishAfterTransition(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Not recycled: Glide still holds the bitmap and measures it when super.onDestroy releases
        // this screen's requests, which throws for a recycled one.
        bitmap = null;

        super.onDestroy();
    }

    @Override
    protected boolean supportSlideBack() {
        return false;
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }
}
