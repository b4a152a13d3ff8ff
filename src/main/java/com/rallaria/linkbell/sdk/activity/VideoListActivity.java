/*
 * Lists the recorded .mp4 videos found under the app's recording folder, newest first, and lets
 * the user play, share or swipe-delete each one. onCreate fills mVideoList through getVideoList,
 * which walks the folder with getFiles, then hands that same list object to VideoListAdapter, so a
 * later rescan shows up after notifyDataSetChanged without building a new adapter. Row taps and
 * play buttons both open VideoPlayerActivity with the path, file Uri and name as extras, and the
 * share button wraps the file in a FileProvider Uri. Thumbnails come from a FileCache keyed by the
 * full path; on a miss a background task extracts a frame and refreshes the list when it is done.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/*
 * 历史录像activity*/
public class VideoListActivity extends SwipeBackBaseActivity {
    private Toolbar mToolbar;
    private SwipeMenuListView mListView;            //展示列表
    private VideoListAdapter mVideoListAdapter;
    /**
     * Shared by reference with the adapter and cleared and refilled in place by getVideoList; the
     * swipe-menu and item-click handlers index it by list position, so its order must stay the
     * order the adapter shows.
     */
    private List<String> mVideoList = new ArrayList<>();        //要显示的视频列表
    private TextView mNoVideoPrompt;            //没有视频显示的提示
    private LinearLayout mLayoutDelte;
    private ImageButton mBtnDelete;


    private  LinearLayout mLayoutSelectAll;
    private ImageButton mBtnSelectAll;
    private LinearLayout mLayoutOperationBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        mToolbar = findViewById(R.id.toolbar);
        mListView = findViewById(R.id.lv_video_list);
        mNoVideoPrompt = findViewById(R.id.tv_video_list_no_video_prompt);
        mLayoutDelte = findViewById(R.id.layout_photo_list_delete);
        mBtnDelete = findViewById(R.id.btn_photo_list_delete);
        mLayoutSelectAll = findViewById(R.id.layout_photo_list_select_all);
        mBtnSelectAll = findViewById(R.id.btn_photo_list_select_all);
        mLayoutOperationBar = findViewById(R.id.layout_photo_list_operation_bar);
        mToolbar.setTitle(R.string.media_videos);
        setSupportActionBar(mToolbar);

        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //获取本地视频
        if (!getVideoList()) {
            ActivtyUtil.openToast(this, getString(R.string.drawer_menu_name_media_no_sd_card));
        }

        mVideoListAdapter = new VideoListAdapter(this, mVideoList, new OnPlayButtonClickListener() {
            @Override
            public void onPlayButtonClick(String url) {
                Intent playIntent = new Intent(VideoListActivity.this, VideoPlayerActivity.class);
                playIntent.putExtra("VIDEO_PATH", url);
                // Uri.fromFile gives a file: Uri string, which the player parses back and uses for
                // Glide and, on Android Q and later, for loadThumbnail.
                playIntent.putExtra("VIDEO_URL", Uri.fromFile(new File(url)).toString());
                playIntent.putExtra("VIDEO_NAME", new File(url).getName());
                startActivityForResult(playIntent, 0);
            }
        }, new OnShareButtonClickListener() {
            @Override
            public void OnShareButtonClick(String url) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/mp4");
                // These flags grant the app chosen in the chooser access to the content Uri, which
                // it can't open on its own.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                File audioFile = new File(url);
                // The authority must match a FileProvider declared as the package name plus
                // .provider; getUriForFile throws IllegalArgumentException for a file outside that
                // provider's configured paths.
                Uri contentUri = FileProvider.getUriForFile(VideoListActivity.this, getPackageName() + ".provider", audioFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                startActivity(Intent.createChooser(shareIntent, "Share"));
            }
        });
        mListView.setAdapter(mVideoListAdapter);
        mListView.setVerticalScrollBarEnabled(false);
        // Only a left swipe opens a row's menu.
        mListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        mListView.setOnItemClickListener(mOnItemClickListener);

        //设置listview每一项滑动删除
        initSwipeListMenu();


        // Shows the prompt when the scan found nothing, including the case where no folder was
        // available.
        if (mVideoList.size() == 0) {
            //如果一个都没有查询到，就给用户提示
            mNoVideoPrompt.setVisibility(View.VISIBLE);
        } else {
            mNoVideoPrompt.setVisibility(View.GONE);
        }
    }

    private void initSwipeListMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Builds one menu per row with one item, so index 0 in the click listener below is
                // always that delete item.
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };

        mListView.setMenuCreator(creator);
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // The file is only removed once the user confirms in the dialog; position
                        // indexes mVideoList directly, which matches the row because the adapter
                        // holds this same list.
                        showDeleteVideoAlertDialog(mVideoList.get(position));
                        break;
                }
                return false;
            }
        });
    }

    private int dp2px(int dp) {
        // Converts dp to pixels with the screen density and truncates, e.g. 90 dp gives 135 px at
        // density 1.5 and 247.5, truncated to 247, at density 2.75.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /*
     * 删除视频确认对话框
     * */
    private void showDeleteVideoAlertDialog(final String videoPathName) {
        // Confirmation dialog for deleting one video file; OK deletes and rescans, Cancel only
        // dismisses.
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.message_video_delete_title).setMessage(R.string.message_video_delete_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                // A null path skips deletion and the rescan, but the dialog is still dismissed
                // below.
                if (null != videoPathName) {
                    try {
                        File file = new File(videoPathName);
                        if (file.exists()) {
                            file.delete();
                        }
                        // Rescans the whole folder instead of removing one entry, so list, adapter
                        // and empty prompt follow what is still on disk whatever file.delete
                        // returned.
                        getVideoList();
                        mVideoListAdapter.notifyDataSetChanged();
                        mNoVideoPrompt.setVisibility(mVideoList.isEmpty() ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        builder.create().show();
    }

    /*
     * Item单击事件
     * */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // This opens the player with the absolute file path under VIDEO_PATH, its file Uri
            // under VIDEO_URL and its name under VIDEO_NAME, the same extras the play button sends.
            String videoPath = mVideoList.get(position);
            Intent intent = new Intent(VideoListActivity.this, VideoPlayerActivity.class);
            intent.putExtra("VIDEO_PATH", videoPath);
            intent.putExtra("VIDEO_URL", Uri.fromFile(new File(videoPath)).toString());
            intent.putExtra("VIDEO_NAME", new File(videoPath).getName());
            startActivityForResult(intent, 0);
        }
    };

    /**
     * Lets the adapter hand a row's absolute path back to the activity, which decides how to play
     * or share it.
     */
    interface OnPlayButtonClickListener {
        void onPlayButtonClick(String url);
    }

    interface OnShareButtonClickListener {
        void OnShareButtonClick(String url);
    }

    /*
     * listView Adapter
     * */
    public class VideoListAdapter extends BaseAdapter {
        /**
         * Reads every item as a String holding an absolute file path, so the List<?> it gets must
         * hold only Strings.
         */
        private Context context;
        private List<?> videoItems;
        /**
         * Keyed by the video's full path, the same key VideoPlayerActivity writes its thumbnails
         * under.
         */
        private FileCache mThumbnailCache;
        private OnPlayButtonClickListener mOnPlayButtonClickListener;
        private OnShareButtonClickListener mOnShareButtonClickListener;

        private VideoListAdapter(Context context, List<?> videoItems, OnPlayButtonClickListener onPlayButtonClickListener,
                                 OnShareButtonClickListener onShareButtonClickListener) {
            this.context = context;
            this.videoItems = videoItems;
            mThumbnailCache = new FileCache(context);
            mOnPlayButtonClickListener = onPlayButtonClickListener;
            mOnShareButtonClickListener = onShareButtonClickListener;
        }

        @Override
        public int getCount() {
            return videoItems.size();
        }

        @Override
        public Object getItem(int pos) {
            return videoItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;
            // Views and click listeners are set up only when a row is inflated; recycled rows
            // reuse them through the holder stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.video_list_item, null);
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.video_list_item_thumbnail);
                holder.titleText = (TextView) convertView.findViewById(R.id.video_list_item_name);
                holder.uidText = convertView.findViewById(R.id.video_list_item_uid);
                holder.playButton = (Button) convertView.findViewById(R.id.btn_video_list_play);
                holder.shareButton = (ImageButton) convertView.findViewById(R.id.btn_video_list_item_share);
                convertView.setTag(holder);

                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button's tag is reset on every bind, so a recycled row reports the
                        // path it shows now, not the one it was inflated for.
                        if (mOnPlayButtonClickListener != null) {
                            mOnPlayButtonClickListener.onPlayButtonClick((String) view.getTag());
                        }
                    }
                });

                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnShareButtonClickListener != null) {
                            mOnShareButtonClickListener.OnShareButtonClick((String) view.getTag());
                        }
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String videoName = (String) videoItems.get(position);
            // Keeps the text after the last slash, e.g. /x/rec/12345_clip.mp4 gives
            // 12345_clip.mp4.
            String title = videoName.substring(videoName.lastIndexOf('/')+1);
            holder.playButton.setTag(videoName);
            holder.shareButton.setTag(videoName);

            // Splits at the first underscore: 12345_clip.mp4 shows (12345) as the uid and clip.mp4
            // as the title; a name without an underscore is shown whole and the uid view is
            // hidden.
            int pos = title.indexOf('_');
            if (pos != -1) {
                String uid = title.substring(0, pos);

                holder.uidText.setText(String.format(Locale.getDefault(), "(%s)", uid));
                holder.titleText.setText(title.substring(pos + 1));
                holder.uidText.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setText(title);
                holder.uidText.setVisibility(View.GONE);
            }

            //查询缩略图缓存，如果有就直接用，没有就异步生成缩略图，缩略图生成后就notifyDataSetChanged刷新界面
            Bitmap thumbnail = mThumbnailCache.getBitmap(videoName);
            if (thumbnail != null) {
                holder.thumbImage.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.thumbImage.setImageBitmap(thumbnail);
            } else {
                // On a miss the frame is extracted off the main thread; on success the task caches
                // it and calls notifyDataSetChanged, so the next bind of this row finds the bitmap
                // in the cache.
                new AsyncGetThumbnail(this, position, videoName).executeOnExecutor(Executors.newCachedThreadPool());
            }

            return convertView;
        }

        /**
         * Caches a row's views so findViewById runs only when the row is first inflated.
         */
        class ViewHolder {
            ImageView thumbImage;
            Button playButton;
            ImageButton shareButton;
            TextView titleText;
            TextView uidText;
        }

        /**
         * 异步获取缩略图的任务，完成后刷新BaseAdapter
         */
        public class AsyncGetThumbnail extends AsyncTask<Void, Void, Bitmap> {
            /**
             * Extracts one video's thumbnail on a background thread, then on the main thread saves
             * it under mVideoPath and refreshes mAdapter.
             */
            private BaseAdapter mAdapter;
            private String mVideoPath;
            private int mPosition = 0;
            private Bitmap mThumbnail;

            private AsyncGetThumbnail(BaseAdapter adapter, int position, String videoPath) {
                mAdapter = adapter;
                mPosition = position;
                mVideoPath = videoPath;
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                // Target size is 640 by 360; the result is null when no frame can be decoded.
                mThumbnail = getVideoThumbnail(mVideoPath, 640, 360);
                return mThumbnail;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A null result leaves the cache and list untouched, so a later bind of that row
                // starts another attempt.
                if (mThumbnail != null) {
                    mThumbnailCache.saveBitmap(mThumbnail, mVideoPath, true);
                    mAdapter.notifyDataSetChanged();
                }
            }

            private Bitmap getVideoThumbnail(String videoPath, int width, int height) {
                // createVideoThumbnail decodes a full-screen-kind frame from the file;
                // extractThumbnail crops and scales it to width by height, and
                // OPTIONS_RECYCLE_INPUT recycles the intermediate frame.
                return ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND), width, height,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        }
    }

    /*
     * 地址（just video）
     * */
    private boolean getVideoList() {
        // Rebuilds mVideoList in place: clears it, collects .mp4 files from the recording folder
        // and its subfolders, sorts them newest first and stores their absolute paths. It returns
        // false, with the list left empty, when Paths gives no folder.
        int i = 0;
        mVideoList.clear();
        File folder = Paths.getRecordingDirectory(this, Paths.getAppName(this));
        if (null != folder) {
            String videoPath = folder.toString();
            ArrayList<File> videoFiles = new ArrayList<>();

            //获取本地的.mp4格式的文件
            getFiles(videoFiles, videoPath);

            //按修改时间从新到旧排序
            Collections.sort(videoFiles, new Comparator<File>() {
                @Override
                public int compare(File file, File t1) {
                    // Arguments are swapped to sort descending, e.g. files modified at 100 and 200
                    // come out as 200 then 100.
                    return Long.compare(t1.lastModified(), file.lastModified());
                }
            });
            for (i = 0; i < videoFiles.size(); i++) {
                mVideoList.add(videoFiles.get(i).toString());
            }
        } else {
            return false;
        }
        return true;
    }

    /*
     * 获取本地.mp4格式文件
     * */
    private void getFiles(ArrayList<File> fileList, String filePath) {
        // Depth-first walk that appends each file whose absolute path contains .mp4 anywhere, not
        // only as the extension; directories are descended unless their path contains .thumnail.
        // The order collected here follows listFiles and is replaced by the sort in getVideoList.
        File path = new File(filePath);
        File[] files = path.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                String name = files[i].getAbsolutePath();
                if (name.contains(".mp4")) {
                    fileList.add(files[i]);
                }
            } else {
                String name = files[i].getAbsolutePath();
                if (!name.contains(".thumnail")) {
                    getFiles(fileList, files[i].getAbsolutePath());
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes the list and returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
