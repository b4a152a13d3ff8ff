/*
 * Plays one local video full screen through a Jzvd player, using the path, Uri string and name
 * passed as extras. Before playing it stores a thumbnail for the path in FileCache, the cache
 * VideoListActivity reads, and loads a preview frame into the player with Glide. On Android Q and
 * later the play path is rebuilt under the public DCIM folder from the name. Without a path it
 * only shows an error Snackbar whose OK closes the screen, and the lifecycle callbacks forward
 * pause, resume, back and release to Jzvd.
 */
package com.rallaria.linkbell.sdk.activity;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.jzvd.Jzvd;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.gyf.immersionbar.ImmersionBar;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.SdkVersionUtils;
import com.rallaria.linkbell.sdk.videoplayer.MyJzvdStd;

import java.io.File;
import java.io.IOException;

public class VideoPlayerActivity extends AppCompatActivity {
    private MyJzvdStd myJzvdStd;
    private RelativeLayout mRootLayout;
    private Uri mVideoUrl;
    private FileCache mFileCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        ImmersionBar.with(this).transparentNavigationBar().init();
        mRootLayout = (RelativeLayout) findViewById(R.id.video_player_root_layout);

        myJzvdStd = (MyJzvdStd) findViewById(R.id.jz_video);

        mFileCache = new FileCache(this);
        String videoPath = getIntent().getStringExtra("VIDEO_PATH");
        String videoUrl  = getIntent().getStringExtra("VIDEO_URL");
        String videoName = getIntent().getStringExtra("VIDEO_NAME");

        // mVideoUrl stays null when the extra is missing or empty; it is the source for
        // loadThumbnail and Glide below.
        if (!TextUtils.isEmpty(videoUrl)) {
            mVideoUrl = Uri.parse(videoUrl);
        }

        if (null != videoPath && videoPath.length() > 0) {
            if (SdkVersionUtils.checkedAndroid_Q()) {
                Bitmap bitmap = null;
                try {
                    // On Q and later the thumbnail is always regenerated from the content Uri at a
                    // 1280 by 720 size hint and stored under videoPath, the key VideoListAdapter
                    // looks up.
                    bitmap = getContentResolver().loadThumbnail(mVideoUrl, new Size(1280, 720), null);
                    mFileCache.saveBitmap(bitmap, videoPath, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                // Before Q a thumbnail is extracted from the file only when no cached file for
                // this path exists yet.
                String thumbnailPath = mFileCache.getCacheFilePath(videoPath);
                File videoThumnailFile = new File(thumbnailPath);
                if (!videoThumnailFile.exists()) {
                    // 生成缩略图并保存
                    Bitmap bitmap = getVideoThumbnail(videoPath, 1280, 720);
                    mFileCache.saveBitmap(bitmap, videoPath, true);
                }
            }

            Glide.with(this).load(mVideoUrl).into(myJzvdStd.thumbImageView);
            if (SdkVersionUtils.checkedAndroid_Q()) {
                File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (folder != null) {
                    // The path becomes DCIM/<app folder>/<app name>-record/<video name>, replacing
                    // the extra's path; it is changed only when the DCIM folder is non-null.
                    videoPath = folder.toString() + "/" + Paths.getAppFolder(this) + "/" + Paths.getAppName(this) + "-record/" + videoName;
                }
            }

            // The source is set before switching to full screen and starting playback.
            myJzvdStd.setUp(videoPath, videoName);
            myJzvdStd.setScreenFullscreen();
            myJzvdStd.startVideo();

            // The player's own back control closes the activity.
            myJzvdStd.setmOnClicklistener(new MyJzvdStd.onClickBackListener() {
                @Override
                public void onClickBack() {
                    finish();
                }
            });
        }
        else {
            Snackbar snackbar = Snackbar.make(mRootLayout, getString(R.string.video_play_start_fail), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(getString(R.string.btn_ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            snackbar.show();
        }
    }

    private Bitmap getVideoThumbnail(String videoPath, int width, int height) {
        return ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND), width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Jzvd.goOnPlayOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved playback progress is cleared, so a video reopened later starts again from the
        // beginning.
        Jzvd.clearSavedProgress(this, null);
        Jzvd.goOnPlayOnPause();
    }

    @Override
    public void onBackPressed() {
        // When Jzvd handles the back press itself, the activity is closed as well; otherwise
        // default back handling runs.
        if (Jzvd.backPress()) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player once the activity is destroyed.
        Jzvd.releaseAllVideos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
