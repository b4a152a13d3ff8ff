/*
 * Shows a menu screen with two tappable rows, one opening a photo list screen and the other a
 * video list screen, plus a toolbar up arrow that closes it. onCreate binds the views first and
 * then attaches one shared click listener to both rows. The listener tells the rows apart by
 * comparing the clicked view against the stored fields, so those fields must be assigned before
 * any click can arrive.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

/**
 * 这是 一个 相册 界面
 */
public class AlbumActivity extends SwipeBackBaseActivity {
    private Toolbar mToolbar;
    private RelativeLayout mPhotos;
    private RelativeLayout mVideos;

    /**
     * One listener serves both rows. It matches by object identity rather than by view id, and a
     * click from any other view does nothing.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mPhotos) {
                Intent intent = new Intent(AlbumActivity.this,PhotoListActivity.class);
                AlbumActivity.this.startActivity(intent);
            }else if (v == mVideos) {
                Intent  intent = new Intent(AlbumActivity.this,VideoListActivity.class);
                AlbumActivity.this.startActivity(intent);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        mToolbar = findViewById(R.id.toolbar);
        mPhotos = findViewById(R.id.layout_photos);
        mVideos = findViewById(R.id.layout_videos);
        mToolbar.setTitle(R.string.drawer_menu_name_media);
        setSupportActionBar(mToolbar);
        // The action bar is checked for null before the up arrow is enabled on it.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);//设置返回键可用
        }
        mPhotos.setOnClickListener(mOnClickListener);
        mVideos.setOnClickListener(mOnClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in onCreate. The call still falls through to the
        // superclass, and its result is what gets returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
