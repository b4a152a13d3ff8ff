/*
 * Shows the app's snapshot images and recorded videos in a three-column grid with a date header
 * row before each day, and lets the user view, play, share or delete them. getPhotoList queries
 * both media folders, reads time fields from each file name, sorts newest first and rebuilds the
 * shared mPhotoList, marking header rows with a null photoUri. The adapter, span lookup,
 * SpaceItemDecoration and click handlers all index into that one list. A long press enters edit
 * mode, where taps toggle each row's selectStatus and the bottom bar's share, delete and
 * select-all buttons act on rows marked 2. On return from the photo viewer, onActivityReenter and
 * the exit shared-element callback use the returned bundle to scroll to and animate the matching
 * cell.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.ActivityOptions;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.SharedElementCallback;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.PhotoListRecylerAdapter;
import com.rallaria.linkbell.sdk.model.DcimFileInfo;
import com.rallaria.linkbell.sdk.model.PhotoItemInfo;
import com.rallaria.linkbell.sdk.model.PhotoViewMode;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.SdkVersionUtils;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhotoListActivity extends SwipeBackBaseActivity {
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private RecyclerView mRecylerView;
    private TextView mNoPhotoPrompt;
    private PhotoListRecylerAdapter mImageAdapter;

    private LinearLayout mLayoutShare;
    private ImageButton mBtnShare;

    private LinearLayout mLayoutDelte;
    private ImageButton mBtnDelete;

    private LinearLayout mLayoutSelectAll;
    private ImageButton mBtnSelectAll;

    private LinearLayout mLayoutOperationBar;

    /**
     * Slide-in and slide-out animations for the operation bar. The exit animation's listener hides
     * the bar when it finishes, so code that leaves edit mode only starts this animation and never
     * sets the bar to GONE itself.
     */
    private Animation mBottomLayoutAnimationEnter;
    private Animation mBottomLayoutAnimationExit;

    /**
     * Extras returned by the activity being reentered from. onActivityReenter sets it and the exit
     * shared-element callback reads it once and then nulls it, so later exits use the default
     * mapping.
     */
    private Bundle mBundle;

    // selectStatus: 0 = not in edit mode, 1 = unchecked, 2 = checked; mediaType: 0 = photo, 1 = video
    private List<PhotoItemInfo> mPhotoList = new ArrayList<PhotoItemInfo>();
    /**
     * Cancel-selection menu item; it is null until onCreateOptionsMenu runs, which is why most
     * uses check it first.
     */
    private MenuItem mCancelSelectMenuItem;
    /**
     * True while the grid is in multi-select mode; taps then toggle selection instead of opening
     * the viewer or player.
     */
    private boolean isInEditMode = false;
    /**
     * Tracks the select-all toggle. Any single-item toggle clears it, so the next select-all press
     * checks every row again.
     */
    private boolean isSelectAllChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_list);

        ImmersionBarUtil.setTopBar(this, R.id.layout_toolbar);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mRecylerView = (RecyclerView) findViewById(R.id.recycler);

        mNoPhotoPrompt = (TextView) findViewById(R.id.tv_photo_list_no_photo_prompt);
        mNoPhotoPrompt.setText(getString(R.string.empty_no_photo) + "/" + getString(R.string.media_videos));
        mLayoutShare = (LinearLayout) findViewById(R.id.layout_photo_list_share);
        mBtnShare = (ImageButton) findViewById(R.id.btn_photo_list_share);
        mLayoutDelte = (LinearLayout) findViewById(R.id.layout_photo_list_delete);
        mBtnDelete = (ImageButton) findViewById(R.id.btn_photo_list_delete);
        mLayoutSelectAll = (LinearLayout) findViewById(R.id.layout_photo_list_select_all);
        mBtnSelectAll = (ImageButton) findViewById(R.id.btn_photo_list_select_all);
        mLayoutOperationBar = (LinearLayout) findViewById(R.id.layout_photo_list_operation_bar);

        mLayoutShare.setOnClickListener(mOnClickListener);
        mBtnShare.setOnClickListener(mOnClickListener);
        mLayoutDelte.setOnClickListener(mOnClickListener);
        mBtnDelete.setOnClickListener(mOnClickListener);
        mLayoutSelectAll.setOnClickListener(mOnClickListener);
        mBtnSelectAll.setOnClickListener(mOnClickListener);

        mBottomLayoutAnimationEnter = AnimationUtils.loadAnimation(this, R.anim.dialog_enter);
        mBottomLayoutAnimationExit = AnimationUtils.loadAnimation(this, R.anim.dialog_exit);
        mBottomLayoutAnimationExit.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLayoutOperationBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mToolbar.setTitle("");
        mToolbarTitle.setText(getString(R.string.drawer_menu_name_media));
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // Must run before the adapter is built, because the adapter, span lookup and decoration
        // all index into mPhotoList.
        getPhotoList();

        mImageAdapter = new PhotoListRecylerAdapter(PhotoListActivity.this, mPhotoList);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(PhotoListActivity.this, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Rows with a null photoUri are the date headers built in getPhotoList, so they
                // span all three columns while media cells take one.
                if (mPhotoList.get(position).photoUri == null) {
                    return gridLayoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
        mRecylerView.setLayoutManager(gridLayoutManager);
        // The 5 passed here is the gap SpaceItemDecoration uses for left, bottom and last-column
        // right edges.
        mRecylerView.addItemDecoration(new SpaceItemDecoration(5));
        mRecylerView.setAdapter(mImageAdapter);
        // 去掉局部刷新的闪烁动画效果
        ((SimpleItemAnimator) mRecylerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mImageAdapter.setOnItemClickListener(mOnItemClickListener);
        // The play button on video cells mirrors the item click listener: in edit mode it toggles
        // the row between 1 and 2, otherwise it opens VideoPlayerActivity.
        mImageAdapter.setOnPlayButtonClickListener(new PhotoListRecylerAdapter.OnPlayButtonClickListener() {
            @Override
            public void onPlayButtonClick(int position, String path) {
                if (isInEditMode) {
                    if (mPhotoList.get(position).selectStatus == 1) {
                        mPhotoList.get(position).selectStatus = 2;
                    } else if (mPhotoList.get(position).selectStatus == 2) {
                        mPhotoList.get(position).selectStatus = 1;
                    }
                    // Any single toggle clears the select-all flag and resets its button drawable.
                    isSelectAllChecked = false;
                    mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
                    mImageAdapter.notifyItemChanged(position);
                } else {
                    Intent intent = new Intent(PhotoListActivity.this, VideoPlayerActivity.class);
                    intent.putExtra("VIDEO_PATH", path.replace("file://", ""));
                    intent.putExtra("VIDEO_URL", mPhotoList.get(position).QphotoUri.toString());
                    intent.putExtra("VIDEO_NAME", mPhotoList.get(position).mFileName);
                    startActivityForResult(intent, 0);
                }
            }

            @Override
            public void onPlayButtonLongClick(int position) {
                // Entering edit mode marks every row unchecked (1), headers included, then checks
                // the pressed row; a long press while already in edit mode does nothing.
                if (!isInEditMode) {
                    isInEditMode = true;
                    // PhotoListRecylerAdapter.test is a static flag set to true on entering edit
                    // mode; nothing in this class sets it back.
                    PhotoListRecylerAdapter.test = true;
                    for (PhotoItemInfo photoInfo : mPhotoList) {
                        photoInfo.selectStatus = 1;
                    }
                    mPhotoList.get(position).selectStatus = 2;
                    mImageAdapter.notifyDataSetChanged();

                    mLayoutOperationBar.setVisibility(View.VISIBLE);
                    mLayoutOperationBar.setAnimation(mBottomLayoutAnimationEnter);
                    mBottomLayoutAnimationEnter.start();

                    if (null != mCancelSelectMenuItem)
                        mCancelSelectMenuItem.setVisible(true);
                }
            }
        });

        // The empty prompt reflects the list built above; the delete handler repeats this check
        // after rebuilding.
        if (mPhotoList.size() == 0) {
            mNoPhotoPrompt.setVisibility(View.VISIBLE);
        } else {
            mNoPhotoPrompt.setVisibility(View.GONE);
        }

        // Runs when this activity takes part in a shared-element transition. Only when mBundle
        // holds a result from onActivityReenter does it map the transition name used when
        // launching PhotoViewActivity onto the image view of the matching row.
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (null != mBundle) {
                    String photoUrl = mBundle.getString("ALBUM_PHOTO_URL");
                    int index = 0;
                    if (null != photoUrl) {
                        for (PhotoItemInfo info : mPhotoList) {
                            if (SdkVersionUtils.checkedAndroid_Q()) {
                                if (null != info.mFileName && info.mFileName.equals(photoUrl)) {
                                    break;
                                }
                            } else {
                                if (null != info.photoUri && info.photoUri.equals(photoUrl)) {
                                    break;
                                }
                            }
                            index++;
                        }
                    }
                    // Map the first shared element name to the child ImageView.
                    sharedElements.clear();
                    sharedElements.put("AlumPhotoListTransition", mRecylerView.getLayoutManager().findViewByPosition(index).findViewById(R.id.image));
                    // Cleared so the remapping applies to this one return only.
                    mBundle = null;
                }
            }
        });
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // Saves the returned extras for the shared-element callback, which reads them later in the
        // same return transition.
        mBundle = data.getExtras();
        // Same lookup as in the shared-element callback; position stays 0 when there is no bundle
        // or no photo URL.
        int position = 0;
        if (null != mBundle) {
            String photoUrl = mBundle.getString("ALBUM_PHOTO_URL");
            if (null != photoUrl) {
                for (PhotoItemInfo info : mPhotoList) {
                    if (SdkVersionUtils.checkedAndroid_Q()) {
                        if (null != info.mFileName && info.mFileName.equals(photoUrl)) {
                            break;
                        }
                    } else {
                        if (null != info.photoUri && info.photoUri.equals(photoUrl)) {
                            break;
                        }
                    }
                    position++;
                }
            }
        }
        // Scrolls first so the target cell gets laid out, and holds back the enter transition
        // until that cell's image is about to draw, so the transition animates into a view that is
        // in place.
        mRecylerView.scrollToPosition(position);
        ActivityCompat.postponeEnterTransition(PhotoListActivity.this);
        final int finalPosition = position;
        mRecylerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so the lookup runs once per reenter. When the cell is
                // not found, no pre-draw listener is added.
                mRecylerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final View currentView = mRecylerView.getLayoutManager().findViewByPosition(finalPosition);
                if (currentView != null) {
                    currentView.findViewById(R.id.image).getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    currentView.getViewTreeObserver().removeOnPreDrawListener(this);
                                    ActivityCompat.startPostponedEnterTransition(PhotoListActivity.this);
                                    return true;
                                }
                            });
                }
            }
        });
    }

    /**
     * Handles both each button and its surrounding layout, so a tap on either area of the
     * operation bar acts the same.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((v.getId() == R.id.btn_photo_list_share) || (v.getId() == R.id.layout_photo_list_share)) {
                boolean isShare = false;
                ArrayList<Uri> uris = new ArrayList<Uri>();
                Iterator iter = mPhotoList.iterator();
                while (iter.hasNext()) {
                    PhotoItemInfo info = (PhotoItemInfo) iter.next();
                    // Collects content URIs of checked rows; headers have a null QphotoUri and are
                    // skipped even when select-all marked them 2. If nothing qualifies, nothing
                    // happens and edit mode stays on.
                    if (info.selectStatus == 2 && info.QphotoUri != null) {
                        uris.add(info.QphotoUri);
                        isShare = true;
                    }
                }

                if (isShare) {
                    boolean send_multiple = false;
                    if (uris.size() > 1) {
                        send_multiple = true;
                    }
                    // One URI uses ACTION_SEND, more than one uses ACTION_SEND_MULTIPLE with a
                    // generic image type.
                    Intent shareIntent = new Intent(send_multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
                    if (send_multiple) {
                        shareIntent.setType("image/*");
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    } else {
                        String uri2Str = uris.get(0).getPath();
                        String strSplit[] = uri2Str.split("/");
                        Log.e("TAN", "split" + strSplit[2]);
                        if (null != strSplit[2] && strSplit[2].equals("images")) {
                            shareIntent.setType("image/jpeg");
                        } else if (strSplit[2].equals("video")) {
                            shareIntent.setType("video/mp4");
                        } else {
                            shareIntent.setType("*/*");
                        }

                        shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    }
                    // Grants the chosen app read access to the content URIs, then leaves edit mode
                    // before the chooser opens.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    isInEditMode = false;
                    isSelectAllChecked = false;
                    mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
                    for (PhotoItemInfo photoInfo : mPhotoList) {
                        photoInfo.selectStatus = 0;
                    }
                    mImageAdapter.notifyDataSetChanged();
                    mLayoutOperationBar.setAnimation(mBottomLayoutAnimationExit);
                    mBottomLayoutAnimationExit.start();
                    mCancelSelectMenuItem.setVisible(false);
                    startActivity(Intent.createChooser(shareIntent, "Share"));
                }
            } else if ((v.getId() == R.id.btn_photo_list_delete) || (v.getId() == R.id.layout_photo_list_delete)) {
                // Delete asks for confirmation first; only the positive button touches storage.
                final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(PhotoListActivity.this);
                builder.setTitle(getString(R.string.media_snaps_delete_alert_title) + "/" + getString(R.string.media_videos));
                builder.setMessage(getString(R.string.media_snaps_delete_alert_message) + "/" + getString(R.string.media_videos));
                builder.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Iterator iter = mPhotoList.iterator();
                        while (iter.hasNext()) {
                            PhotoItemInfo info = (PhotoItemInfo) iter.next();
                            // The null photoUri check skips headers. Each checked item is removed
                            // from MediaStore by its row id and then from disk by path.
                            if (info.selectStatus == 2 && info.photoUri != null) {
                                int MediaType = info.mediaType;
                                String path = info.photoUri.replace("file://", "");
                                String id = "";
                                String[] strSplit = info.QphotoUri.toString().split("/");
                                if (strSplit.length == 7) {
                                    id = strSplit[6];
                                }
                                try {
                                    // mediaType 1 selects the video table and anything else the
                                    // images table; both tables use the same _ID column name in
                                    // the selection.
                                    Uri mediaUri = MediaType == 1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                    ContentResolver mContentResolver = getContentResolver();
                                    String selection = MediaStore.Images.Media._ID + "=?";

                                    mContentResolver.delete(mediaUri, selection, new String[]{id});

                                    File file = new File(path);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                } catch (Exception e) {
                                    Log.e("linkbell", "ContentResolver delete Exception");
                                }
                                // Removing through the iterator keeps the loop valid while
                                // mPhotoList shrinks.
                                iter.remove();
                            }
                        }
                        isInEditMode = false;
                        isSelectAllChecked = false;
                        mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
                        // Rebuilding from storage regenerates the date headers, so a day whose
                        // items were all deleted loses its header.
                        getPhotoList();
                        mImageAdapter.notifyDataSetChanged();
                        mLayoutOperationBar.setAnimation(mBottomLayoutAnimationExit);
                        mBottomLayoutAnimationExit.start();
                        mCancelSelectMenuItem.setVisible(false);

                        if (mPhotoList.size() == 0) {
                            mNoPhotoPrompt.setVisibility(View.VISIBLE);
                        } else {
                            mNoPhotoPrompt.setVisibility(View.GONE);
                        }
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            } else if ((v.getId() == R.id.btn_photo_list_select_all) || (v.getId() == R.id.layout_photo_list_select_all)) {
                // Select-all acts only in edit mode. It flips every row, headers included, between
                // 1 and 2 and swaps the button drawable to match.
                if (isInEditMode) {
                    if (isSelectAllChecked) {
                        for (PhotoItemInfo photoInfo : mPhotoList) {
                            photoInfo.selectStatus = 1;
                        }
                        // A range change over the whole list rebinds every cell without the change
                        // animation.
                        mImageAdapter.notifyItemRangeChanged(0, mPhotoList.size());
                        isSelectAllChecked = false;
                        mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
                    } else {
                        for (PhotoItemInfo photoInfo : mPhotoList) {
                            photoInfo.selectStatus = 2;
                        }
                        mImageAdapter.notifyItemRangeChanged(0, mPhotoList.size());
                        isSelectAllChecked = true;
                        mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_selected_style);
                    }
                }
            }
        }
    };

    private PhotoListRecylerAdapter.OnItemClickListener mOnItemClickListener = new PhotoListRecylerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (isInEditMode) {
                if (mPhotoList.get(position).selectStatus == 1) {
                    mPhotoList.get(position).selectStatus = 2;
                } else if (mPhotoList.get(position).selectStatus == 2) {
                    mPhotoList.get(position).selectStatus = 1;
                }
                isSelectAllChecked = false;
                mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
                mImageAdapter.notifyItemChanged(position);
            } else {
                // Outside edit mode a photo opens PhotoViewActivity with only the photo rows.
                // position2_ counts photos seen so far and position2 records the tapped photo's
                // index in that list: for rows [header, video, photo A, header, photo B], tapping
                // photo B at 4 gives list [A, B] and position2 1.
                int position2 = 0;
                int position2_ = 0;
                ArrayList<PhotoViewMode> photoList = new ArrayList<>();
                Iterator iter = mPhotoList.iterator();
                while (iter.hasNext()) {
                    PhotoItemInfo info = (PhotoItemInfo) iter.next();
                    if (info.photoUri != null) {
                        if (SdkVersionUtils.checkedAndroid_Q()) {
                            if (info.mFileName.equals(mPhotoList.get(position).mFileName) && info.mediaType == 0) {
                                position2 = position2_;
                            }
                        } else {
                            if (info.photoUri.equals(mPhotoList.get(position).photoUri) && info.mediaType == 0) {
                                position2 = position2_;
                            }
                        }
                        if (info.mediaType == 0) {
                            PhotoViewMode mp = new PhotoViewMode();
                            mp.myPhotoUri = info.photoUri;
                            mp.myQPhotoUri = info.QphotoUri.toString();
                            mp.mFileName = info.mFileName;
                            photoList.add(mp);
                            position2_++;
                        }
                    }
                }
                if (mPhotoList.get(position).mediaType == 0) {
                    Intent intent = new Intent(PhotoListActivity.this, PhotoViewActivity.class);
                    intent.putExtra("PHOTO_LIST", photoList);
                    intent.putExtra("POSITION", position2);
                    // Shares the tapped cell's image under the name that onMapSharedElements
                    // remaps on return; request code 0 is also used for the video player.
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(PhotoListActivity.this, view.findViewById(R.id.image), "AlumPhotoListTransition");
                    ActivityCompat.startActivityForResult(PhotoListActivity.this, intent, 0, options.toBundle());
                } else {
                    // Videos go straight to the player with the same extras as the play button.
                    Intent intent = new Intent(PhotoListActivity.this, VideoPlayerActivity.class);
                    intent.putExtra("VIDEO_PATH", mPhotoList.get(position).photoUri.replace("file://", ""));
                    intent.putExtra("VIDEO_URL", mPhotoList.get(position).QphotoUri.toString());
                    intent.putExtra("VIDEO_NAME", mPhotoList.get(position).mFileName);
                    startActivityForResult(intent, 0);
                }
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
            // Same entry into edit mode as the play button long press, but it refreshes by range
            // instead of the whole data set.
            if (!isInEditMode) {
                isInEditMode = true;
                PhotoListRecylerAdapter.test = true;
                for (PhotoItemInfo photoInfo : mPhotoList) {
                    photoInfo.selectStatus = 1;
                }
                mPhotoList.get(position).selectStatus = 2;
                mImageAdapter.notifyItemRangeChanged(0, mPhotoList.size());

                mLayoutOperationBar.setVisibility(View.VISIBLE);
                mLayoutOperationBar.setAnimation(mBottomLayoutAnimationEnter);
                mBottomLayoutAnimationEnter.start();

                if (null != mCancelSelectMenuItem)
                    mCancelSelectMenuItem.setVisible(true);
            }
        }
    };

    /**
     * Adds gaps around grid cells: media cells get left and bottom space, and any row whose
     * computed column is a multiple of the span count also gets right space. Headers get no left
     * or bottom gap but can still receive the right one, and each call walks every earlier row.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        SpaceItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Reads mPhotoList directly, so the list and adapter must stay in step whenever
            // offsets are computed.
            int itemPosition = parent.getChildLayoutPosition(view);
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            int spanCount = layoutManager.getSpanCount();
            // Header rows (null photoUri) get no left or bottom gap.
            if (mPhotoList.get(itemPosition).photoUri != null) {
                outRect.left = space;
                outRect.bottom = space;
            }
            // Counts the media cells since the last header before this row. A header resets the
            // count and a media row adds one. With spanCount 3 and rows [header, item, item, item],
            // the third item sees 0+1+1 = 2. That makes it column 3, and 3 % 3 == 0 gives it the
            // right gap.
            int column = 0;
            for (int i = 0; i < itemPosition; i++) {
                if (mPhotoList.get(i).photoUri == null) {
                    column = 0; //新的一天头，直接列数一次清0
                } else {
                    column++;
                }
            }
            column = column + 1;//当前item列数
            //最后一列
            if (column % spanCount == 0) {
                outRect.right = space;
            }
        }
    }

    /**
     * Rebuilds mPhotoList from storage: snapshot images, then recorded videos, sorted newest first
     * with a header row before each new calendar day. It clears mPhotoList in place rather than
     * replacing it, so the adapter made in onCreate keeps seeing the same list object. Returns
     * whether any rows were added.
     */
    private boolean getPhotoList() {
        List<PhotoItemInfo> photoList = new ArrayList<PhotoItemInfo>();

        File filesDir = Paths.getSnapshotDirectory(this, Paths.getAppName(this));
        if (null != filesDir) {
            String snapSubDir = filesDir.toString();
            // On Android Q and later the query gets a DCIM-relative folder built from the app
            // folder and name with a -snap suffix; earlier versions pass the absolute snapshot
            // directory. The flag is true here and false in the recording query.
            final ArrayList<DcimFileInfo> snapFiles = ImageFileCache.queryAndroidQDcimImage(PhotoListActivity.this, SdkVersionUtils.checkedAndroid_Q() ? Environment.DIRECTORY_DCIM + Paths.getAppFolder(this) + "/" + Paths.getAppName(this) + "-snap" : snapSubDir, true);
            final ArrayList<DcimFileInfo> snapShotFiles = new ArrayList<>();
            // A null result counts as no files.
            if (snapFiles != null) {
                snapShotFiles.addAll(snapFiles);
            }
            for (int i = 0; i < snapShotFiles.size(); i++) {
                // Names are split on -, _ and . characters. With 7 tokens, tokens 0 to 2 fill the
                // year, month and day arguments; with 8, tokens 3 to 6 also fill hour, minute,
                // second and millisecond. Other counts are skipped, and a non-numeric token makes
                // Integer.valueOf throw, which is not caught here.
                String strSplit[] = snapShotFiles.get(i).getmFileName().split("[-_.]");
                if (strSplit.length == 7)
                {
                    photoList.add(new PhotoItemInfo("file://" + snapShotFiles.get(i).getmFilePath(),
                            0,
                            Integer.valueOf(strSplit[0]).intValue(),
                            Integer.valueOf(strSplit[1]).intValue(),
                            Integer.valueOf(strSplit[2]).intValue(),
                            0,
                            0,
                            0,
                            0, 0, snapShotFiles.get(i).getmUri(), snapShotFiles.get(i).getmFileName()));
                } else if (strSplit.length == 8)
                {
                    photoList.add(new PhotoItemInfo("file://" + snapShotFiles.get(i).getmFilePath(),
                            0,
                            Integer.valueOf(strSplit[0]).intValue(),
                            Integer.valueOf(strSplit[1]).intValue(),
                            Integer.valueOf(strSplit[2]).intValue(),
                            Integer.valueOf(strSplit[3]).intValue(),
                            Integer.valueOf(strSplit[4]).intValue(),
                            Integer.valueOf(strSplit[5]).intValue(),
                            Integer.valueOf(strSplit[6]).intValue(), 0, snapShotFiles.get(i).getmUri(), snapShotFiles.get(i).getmFileName()));
                }
            }
        }

        File filesDir2 = Paths.getRecordingDirectory(this, Paths.getAppName(this));
        if (null != filesDir2) {
            String recordSubDir = filesDir2.toString();
            final ArrayList<DcimFileInfo> recordVideos = ImageFileCache.queryAndroidQDcimImage(PhotoListActivity.this, SdkVersionUtils.checkedAndroid_Q() ? Environment.DIRECTORY_DCIM + Paths.getAppFolder(this) + "/" + Paths.getAppName(this) + "-record" : recordSubDir, false);
            final ArrayList<DcimFileInfo> recordFiles = new ArrayList<>();
            if (recordVideos != null) {
                recordFiles.addAll(recordVideos);
            }
            for (int i = 0; i < recordFiles.size(); i++) {
                // Recording names carry three extra leading tokens: 10 tokens fill year, month and
                // day from tokens 3 to 5, and 11 tokens add hour through millisecond from tokens 6
                // to 9. mediaType is 1 for these rows.
                String strSplit[] = recordFiles.get(i).getmFileName().split("[-_.]");

                if (strSplit.length == 10)
                {
                    photoList.add(new PhotoItemInfo("file://" + recordFiles.get(i).getmFilePath(),
                            1,
                            Integer.valueOf(strSplit[3]).intValue(),
                            Integer.valueOf(strSplit[4]).intValue(),
                            Integer.valueOf(strSplit[5]).intValue(),
                            0,
                            0,
                            0,
                            0, 0, recordFiles.get(i).getmUri(), recordFiles.get(i).getmFileName()));
                } else if (strSplit.length == 11)
                {
                    photoList.add(new PhotoItemInfo("file://" + recordFiles.get(i).getmFilePath(),
                            1,
                            Integer.valueOf(strSplit[3]).intValue(),
                            Integer.valueOf(strSplit[4]).intValue(),
                            Integer.valueOf(strSplit[5]).intValue(),
                            Integer.valueOf(strSplit[6]).intValue(),
                            Integer.valueOf(strSplit[7]).intValue(),
                            Integer.valueOf(strSplit[8]).intValue(),
                            Integer.valueOf(strSplit[9]).intValue(), 0, recordFiles.get(i).getmUri(), recordFiles.get(i).getmFileName()));
                }
            }
        }

        // Orders newest first by year, month, day, hour, minute, second, then millisecond. Year
        // and month return 1 or -1 directly, and the lower fields compare in reverse through
        // Integer.compare. For example, two items in the same year with months 3 and 2 put month 3
        // first, because the month branch returns -1 for the larger month.
        Collections.sort(photoList, new Comparator<PhotoItemInfo>() {
            @Override
            public int compare(PhotoItemInfo o1, PhotoItemInfo o2) {
                if (o1.photoTimeYear < o2.photoTimeYear) {
                    return 1;
                } else {
                    if (o1.photoTimeYear == o2.photoTimeYear) {
                        if (o1.photoTimeMon < o2.photoTimeMon) {
                            return 1;
                        } else {
                            if (o1.photoTimeMon == o2.photoTimeMon) {
                                if (o1.photoTimeDay == o2.photoTimeDay) {
                                    if (o1.photoTimeHour == o2.photoTimeHour) {
                                        if (o1.photoTimeMin == o2.photoTimeMin) {
                                            if (o1.photoTimeSec == o2.photoTimeSec) {
                                                return Integer.compare(o2.photoTimeMSec, o1.photoTimeMSec);
                                            } else {
                                                return Integer.compare(o2.photoTimeSec, o1.photoTimeSec);
                                            }
                                        } else {
                                            return Integer.compare(o2.photoTimeMin, o1.photoTimeMin);
                                        }
                                    } else {
                                        return Integer.compare(o2.photoTimeHour, o1.photoTimeHour);
                                    }
                                } else {
                                    return Integer.compare(o2.photoTimeDay, o1.photoTimeDay);
                                }
                            } else {
                                return -1;
                            }
                        }
                    } else {
                        return -1;
                    }
                }
            }
        });

        // mPhotoList is cleared in place, then the first sorted item always gets a header.
        mPhotoList.clear();
        if (photoList.size() > 0) {
            // Header rows carry only the date, with null URIs and name; the null photoUri is how
            // the span lookup, decoration and click handlers tell them apart.
            mPhotoList.add(new PhotoItemInfo(null, 0,
                    photoList.get(0).photoTimeYear, photoList.get(0).photoTimeMon, photoList.get(0).photoTimeDay,
                    0, 0, 0, 0, 0, null, null));
            // Items are copied into new PhotoItemInfo objects rather than reused.
            mPhotoList.add(new PhotoItemInfo(photoList.get(0).photoUri,
                    photoList.get(0).mediaType, photoList.get(0).photoTimeYear, photoList.get(0).photoTimeMon,
                    photoList.get(0).photoTimeDay, photoList.get(0).photoTimeHour, photoList.get(0).photoTimeMin,
                    photoList.get(0).photoTimeSec, photoList.get(0).photoTimeMSec, 0, photoList.get(0).QphotoUri, photoList.get(0).mFileName));

        }
        // Later items get a header only when year, month or day differs from the previous item:
        // sorted days D1, D1, D2 give header D1, item, item, header D2, item.
        for (int i = 1; i < photoList.size(); i++) {
            if (photoList.get(i).photoTimeYear != photoList.get(i - 1).photoTimeYear ||
                    photoList.get(i).photoTimeMon != photoList.get(i - 1).photoTimeMon ||
                    photoList.get(i).photoTimeDay != photoList.get(i - 1).photoTimeDay) {
                mPhotoList.add(new PhotoItemInfo(null, 0,
                        photoList.get(i).photoTimeYear, photoList.get(i).photoTimeMon, photoList.get(i).photoTimeDay,
                        0, 0, 0, 0, 0, null, null));
            }
            mPhotoList.add(new PhotoItemInfo(photoList.get(i).photoUri,
                    photoList.get(i).mediaType, photoList.get(i).photoTimeYear, photoList.get(i).photoTimeMon,
                    photoList.get(i).photoTimeDay, photoList.get(i).photoTimeHour, photoList.get(i).photoTimeMin,
                    photoList.get(i).photoTimeSec, photoList.get(i).photoTimeMSec, 0, photoList.get(i).QphotoUri, photoList.get(i).mFileName));
        }

        return (mPhotoList.size() > 0);
    }

    /**
     * Recursively collects files under dir whose absolute path contains .jpg, descending into
     * subdirectories except those whose path contains .thumnail. listFiles returns null for a
     * missing or unreadable directory, which ends that branch.
     */
    private void getSnapFiles(ArrayList<File> result, String dir) {
        File[] fileAry = new File(dir).listFiles();
        if (fileAry == null) {
            return;
        }
        for (File file : fileAry) {
            if (file.isFile()) {
                if (file.getAbsolutePath().contains(".jpg")) {
                    result.add(file);
                }
            } else {
                if (!file.getAbsolutePath().contains(".thumnail")) {
                    getSnapFiles(result, file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Same walk as getSnapFiles, collecting paths that contain .mp4.
     */
    private void getRecordFiles(ArrayList<File> result, String dir) {
        File[] fileAry = new File(dir).listFiles();
        if (fileAry == null) {
            return;
        }
        for (File file : fileAry) {
            if (file.isFile()) {
                if (file.getAbsolutePath().contains(".mp4")) {
                    result.add(file);
                }
            } else {
                if (!file.getAbsolutePath().contains(".thumnail")) {
                    getRecordFiles(result, file.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode back only leaves selection mode: rows reset to 0, the bar slides out and
        // the activity stays open.
        if (isInEditMode) {
            isInEditMode = false;

            if (null != mCancelSelectMenuItem)
                mCancelSelectMenuItem.setVisible(false);

            isSelectAllChecked = false;
            mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
            for (PhotoItemInfo photoInfo : mPhotoList) {
                photoInfo.selectStatus = 0;
            }
            mImageAdapter.notifyItemRangeChanged(0, mPhotoList.size());

            mLayoutOperationBar.setAnimation(mBottomLayoutAnimationExit);
            mBottomLayoutAnimationExit.start();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pic_sel_action_menu, menu);
        // Cached so the edit-mode handlers can show and hide the cancel item.
        mCancelSelectMenuItem = menu.findItem(R.id.action_cancel_select);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Home finishes directly, even in edit mode, unlike the back key.
            finish();
        } else if (itemId == R.id.action_cancel_select) {
            // Cancel repeats the back-key reset of edit mode and does nothing outside it.
            if (isInEditMode) {
                isInEditMode = false;

                if (null != mCancelSelectMenuItem)
                    mCancelSelectMenuItem.setVisible(false);

                mLayoutOperationBar.setAnimation(mBottomLayoutAnimationExit);
                mBottomLayoutAnimationExit.start();

                isSelectAllChecked = false;
                mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
                for (PhotoItemInfo photoInfo : mPhotoList) {
                    photoInfo.selectStatus = 0;
                }
                mImageAdapter.notifyItemRangeChanged(0, mPhotoList.size());
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
