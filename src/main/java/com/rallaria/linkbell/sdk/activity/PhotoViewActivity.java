package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.SharedElementCallback;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.PhotoViewMode;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.util.SdkVersionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Full-screen pager over the album photos that PhotoListActivity passes in PHOTO_LIST, opened at
 * POSITION. Each page is a zoomable PhotoView. The result (RESULT_OK) carries ALBUM_PHOTO_URL of
 * the photo last shown, in the form PhotoListActivity matches its rows with: the file name from
 * Android Q on, the "file://" photo URI before. The shared element "AlumPhotoListTransition" is
 * mapped to the page on screen, so the return animation lands on that photo's grid cell.
 */
public class PhotoViewActivity extends SwipeBackBaseActivity {

    public static final String ARG_PHOTO_LIST = "PHOTO_LIST";
    public static final String ARG_POSITION = "POSITION";
    public static final String RESULT_ALBUM_PHOTO_URL = "ALBUM_PHOTO_URL";
    /**
     * Must equal the name PhotoListActivity passes to makeSceneTransitionAnimation and puts into
     * its exit shared-element map.
     */
    private static final String TRANSITION_NAME = "AlumPhotoListTransition";

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private ViewPager mViewPager;
    private final List<PhotoViewMode> mPhotoList = new ArrayList<>();
    private int mCurrentPosition = 0;
    /**
     * The enter transition waits for the first photo; this keeps it from being started twice.
     */
    private boolean mIsEnterTransitionStarted = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        ImmersionBarUtil.setTopBar(this, R.id.layout_photo_view_toolbar);

        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mViewPager = findViewById(R.id.vp_photo_view_pager);

        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        Serializable extra = getIntent().getSerializableExtra(ARG_PHOTO_LIST);
        if (extra instanceof List) {
            for (Object item : (List<?>) extra) {
                if (item instanceof PhotoViewMode) {
                    mPhotoList.add((PhotoViewMode) item);
                }
            }
        }
        int position = getIntent().getIntExtra(ARG_POSITION, 0);
        // An index outside the list falls back to the nearest end.
        if (position >= mPhotoList.size()) {
            position = mPhotoList.size() - 1;
        }
        mCurrentPosition = Math.max(position, 0);
        Log.d("LinkBell", "PhotoViewActivity: " + mPhotoList.size() + " photos, start at " + mCurrentPosition);

        // The shared-element animation starts once the opened photo is loaded, so it does not
        // animate an empty view. Postponed before the pager creates its pages, since a photo in
        // Glide's memory cache is delivered at once. With nothing to show there is nothing to
        // wait for.
        if (mPhotoList.size() > 0) {
            ActivityCompat.postponeEnterTransition(this);
        }

        // The return transition must end on the photo now shown, not on the one that was opened.
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                View current = mViewPager.findViewWithTag(mCurrentPosition);
                if (current != null) {
                    names.clear();
                    names.add(TRANSITION_NAME);
                    sharedElements.clear();
                    sharedElements.put(TRANSITION_NAME, current);
                }
            }
        });

        mViewPager.setAdapter(new PhotoPagerAdapter());
        mViewPager.setCurrentItem(mCurrentPosition, false);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only the page on screen carries the transition name, so exactly one view matches.
                View old = mViewPager.findViewWithTag(mCurrentPosition);
                if (old != null) {
                    ViewCompat.setTransitionName(old, null);
                }
                mCurrentPosition = position;
                View current = mViewPager.findViewWithTag(position);
                if (current != null) {
                    ViewCompat.setTransitionName(current, TRANSITION_NAME);
                }
                updateTitleAndResult();
            }
        });
        updateTitleAndResult();
    }

    /**
     * The result is refreshed on every page change, so every way out (back key, toolbar, the
     * transition's own finish) returns the photo on screen.
     */
    private void updateTitleAndResult() {
        if (mPhotoList.size() == 0) {
            mToolbarTitle.setText("");
            setResult(RESULT_OK, new Intent());
            return;
        }
        mToolbarTitle.setText(String.format(Locale.getDefault(), "%d/%d", mCurrentPosition + 1, mPhotoList.size()));
        PhotoViewMode photo = mPhotoList.get(mCurrentPosition);
        Intent data = new Intent();
        data.putExtra(RESULT_ALBUM_PHOTO_URL, SdkVersionUtils.checkedAndroid_Q() ? photo.mFileName : photo.myPhotoUri);
        setResult(RESULT_OK, data);
    }

    /**
     * From Android Q the album is read through MediaStore, so the content URI is loaded; before Q
     * the "file://" URI of the file. Either one stands in when the other is missing.
     */
    private Uri getPhotoUri(PhotoViewMode photo) {
        String first = SdkVersionUtils.checkedAndroid_Q() ? photo.myQPhotoUri : photo.myPhotoUri;
        String second = SdkVersionUtils.checkedAndroid_Q() ? photo.myPhotoUri : photo.myQPhotoUri;
        String uri = !TextUtils.isEmpty(first) ? first : second;
        return TextUtils.isEmpty(uri) ? null : Uri.parse(uri);
    }

    private void startEnterTransitionOnce() {
        if (!mIsEnterTransitionStarted) {
            mIsEnterTransitionStarted = true;
            ActivityCompat.startPostponedEnterTransition(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Runs the shared-element transition in reverse, like the back key.
            ActivityCompat.finishAfterTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Horizontal paging would fight the swipe-back gesture.
     */
    @Override
    protected boolean supportSlideBack() {
        return false;
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    /**
     * One PhotoView per page, tagged with its position so the activity can find the page on
     * screen.
     */
    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPhotoList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            PhotoView photoView = new PhotoView(PhotoViewActivity.this);
            photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            photoView.setTag(position);
            if (position == mCurrentPosition) {
                ViewCompat.setTransitionName(photoView, TRANSITION_NAME);
            }
            container.addView(photoView);

            Uri uri = getPhotoUri(mPhotoList.get(position));
            if (uri == null) {
                if (position == mCurrentPosition) {
                    startEnterTransitionOnce();
                }
                return photoView;
            }
            // No cross-fade: the transition animates the view itself.
            final boolean isOpenedPhoto = position == mCurrentPosition;
            Glide.with(PhotoViewActivity.this)
                    .load(uri)
                    .dontAnimate()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {
                            Log.d("LinkBell", "PhotoViewActivity: load failed " + model);
                            if (isOpenedPhoto) {
                                startEnterTransitionOnce();
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            if (isOpenedPhoto) {
                                startEnterTransitionOnce();
                            }
                            return false;
                        }
                    })
                    .into(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View view = (View) object;
            Glide.with(PhotoViewActivity.this).clear(view);
            container.removeView(view);
        }
    }
}
