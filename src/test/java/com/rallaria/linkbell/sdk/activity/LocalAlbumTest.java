/*
 * Builds a real album by running the app's own snapshot task and recording publish call against an
 * in-memory MediaStore provider, then walks the home drawer into the album and on to the photo and
 * video lists. Each test calls fillAlbum, gets the list's intent from fromAlbum, builds the list
 * with open, and checks ordering, sharing through a chooser, deletion after a confirm dialog, or
 * playback. MediaStoreHost turns each inserted row into a file path under shared storage, and
 * published() rebuilds that path, so the delete and play checks look at the files the provider
 * wrote. A fresh provider is registered before every test, so tables start empty, which is what
 * the empty-album test relies on.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SharedElementCallback;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.SnapshotTask;
import com.rallaria.linkbell.sdk.videoplayer.MyJzvdStd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.jzvd.Jzvd;

/**
 * The local album from the home screen's drawer (MEDIA → AlbumActivity), over two snapshots
 * and two recordings put there the way the live view does (SnapshotTask; a recording file published
 * with ImageFileCache.copyPrivateToPublicpath).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalAlbumTest {
    /**
     * Names every snapshot and recording; the video list shows it in parentheses and shows the
     * recording name with the UID and one following character stripped.
     */
    private static final String UID = "BHDB-000101-FRONT";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Snapshot and recording files in the app's own folders, oldest first. */
    private final List<File> snaps = new ArrayList<>();
    /**
     * Filled in creation order, so index 0 is the older recording and index 1 the newer.
     */
    private final List<File> recs = new ArrayList<>();

    /**
     * The host's MediaStore, which Robolectric lacks: its images and video tables in memory, each
     * file at the shared storage root/RELATIVE_PATH/DISPLAY_NAME; pending rows stay out of
     * listings; no thumbnails.
     */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * A null path gives an in-memory database, so nothing outlives the provider instance.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Table names match the second path segment of MediaStore URIs, which table() uses to
            // route each call.
            for (String table : new String[]{"images", "video"}) {
                // Columns are left untyped; only _data and date_added are filled by insert itself,
                // the rest come from the app's ContentValues.
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _display_name, mime_type,"
                        + " relative_path, is_pending, _data, date_added)");
            }
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * A URI with more than three segments ends in a row id and selects just that row, pending
         * or not, so the app can still write to and update a row it inserted as pending; a
         * collection URI instead hides rows with is_pending 1, NULL counting as 0.
         * concatenateWhere ANDs this with the caller's selection.
         */
        private static String where(Uri uri, String selection) {
            return DatabaseUtils.concatenateWhere(selection, uri.getPathSegments().size() > 3
                    ? "_id=" + ContentUris.parseId(uri) : "IFNULL(is_pending,0)=0");
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Makes the stored relative path end in a slash, e.g. "DCIM/App" becomes "DCIM/App/",
            // so the display name can be appended directly.
            String dir = values.getAsString("relative_path").replaceAll("/?$", "/");
            // The parent of the public DCIM folder is the shared storage root, so a relative path
            // such as "DCIM/..." resolves beneath it.
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile();
            values.put("relative_path", dir);
            // _data holds the real file path that delete and openFile read back.
            values.put("_data", new File(root, dir + values.getAsString("_display_name")).getPath());
            // Stored in seconds, the unit MediaStore uses for date_added.
            values.put("date_added", System.currentTimeMillis() / 1000);
            // Appending the new row id gives a four-segment URI, so later calls on it go through
            // the single-row branch of where().
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only URIs whose third segment is "media" are answered; any other returns a null
            // cursor.
            return "media".equals(uri.getPathSegments().get(2))
                    ? db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder) : null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes the files first, using the same selection and pending filter as the row
            // delete below, so only rows that are about to go lose their files.
            try (Cursor c = query(uri, new String[]{"_data"}, selection, args, null)) {
                while (c.moveToNext()) {
                    new File(c.getString(0)).delete();
                }
            }
            return db.delete(table(uri), where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Goes through query, so an id URI finds its row even while pending; an unknown id
            // throws FileNotFoundException.
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (!c.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                File file = new File(c.getString(0));
                // insert only computes the path, so the folders are created here before the first
                // open for writing.
                file.getParentFile().mkdirs();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            }
        }
    }

    @Before
    public void setUpMediaStore() {
        // Registers under MediaStore.AUTHORITY so the app's ContentResolver calls on MediaStore
        // URIs reach MediaStoreHost.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    /** Two snapshots and two recordings of UID, a second apart. */
    private void fillAlbum() throws Exception {
        // Each round makes a snapshot, then 5 ms later a recording, then moves the clock on by a
        // second; two rounds give snap 1, rec 1, snap 2, rec 2 in time order, which the photo list
        // shows reversed.
        for (int i = 0; i < 2; i++) {
            // The task must report 0 on both rounds.
            assertEquals(0, (int) new SnapshotTask(app, UID, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888)).execute().get());
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            // The name is built from UID and the current clock, in the private recording folder
            // the live view uses.
            File rec = new File(Paths.getRecordingDirectory(app, Paths.getAppName(app)), Paths.getFormattedName(UID, "mp4", System.currentTimeMillis()));
            Files.write(rec.toPath(), ("mp4 " + i).getBytes());
            // Sets the file's modification time from the same clock the name was built from.
            rec.setLastModified(System.currentTimeMillis());
            // Publishing must succeed; published() later rebuilds where this copy lands.
            assertTrue(ImageFileCache.copyPrivateToPublicpath(app, rec.getPath(), rec.getName(), false));
            recs.add(rec);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        // Sorted by path so the tests can take snaps.get(1) as the newer snapshot.
        File[] shots = Paths.getSnapshotDirectory(app, Paths.getAppName(app)).listFiles();
        Arrays.sort(shots);
        snaps.addAll(Arrays.asList(shots));
        assertEquals(2, snaps.size());
    }

    /** The drawer's MEDIA item on the home screen, then the album's row rowId. */
    private static Intent fromAlbum(int rowId) {
        // A new home screen is built on every call, so each call starts navigation from scratch.
        DoorBellMainActivity home = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        // Position 1 of the drawer list is the MEDIA item.
        shadowOf((ListView) home.findViewById(R.id.lv_main_drawer)).performItemClick(1);
        AlbumActivity album = open(AlbumActivity.class, shadowOf(home).getNextStartedActivity());
        album.findViewById(rowId).performClick();
        // Returns the list's intent without starting it; callers build the list with open.
        return shadowOf(album).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Fails straight away if navigation led to a different screen.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs work the new screen posted to the main looper, such as loading its list.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Robolectric does not lay views out on its own; without this pass a RecyclerView or ListView
     * binds no children, and getChildAt or findViewHolderForAdapterPosition would return null.
     */
    private static <V extends View> V laidOut(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private static View cell(RecyclerView grid, int position) {
        // Lays the grid out on every call, so changes such as a delete are bound before the cell
        // is looked up.
        return laidOut(grid).findViewHolderForAdapterPosition(position).itemView;
    }

    private static Intent sent(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The app shares through a chooser; the actual SEND intent travels as the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private byte[] read(Uri uri) throws Exception {
        // Reads through the ContentResolver, so a media URI is served by MediaStoreHost.openFile
        // from its _data path.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static void confirm() {
        // Accepts the latest dialog, then idles so the work started by the confirmation runs
        // before the next assertion.
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds, each moving main-looper time on by 20 ms and sleeping 20 ms of real
        // time so background threads such as the player's can progress, about 5 s in all.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void photoListShowsTheAlbumOpensAPhotoSharesOneAndDeletesOne() throws Exception {
        fillAlbum();
        PhotoListActivity list = open(PhotoListActivity.class, fromAlbum(R.id.layout_photos));
        RecyclerView grid = list.findViewById(R.id.recycler);
        // One day header, then newest first: recording 2, snapshot 2, recording 1, snapshot 1.
        assertEquals(View.GONE, list.findViewById(R.id.tv_photo_list_no_photo_prompt).getVisibility());
        // One day header plus four entries.
        assertEquals(5, grid.getAdapter().getItemCount());
        // Cell 1 is the newer recording and shows a play button; cell 2, the newer snapshot, does
        // not.
        assertEquals(View.VISIBLE, cell(grid, 1).findViewById(R.id.btn_video_list_play).getVisibility());
        assertEquals(View.GONE, cell(grid, 2).findViewById(R.id.btn_video_list_play).getVisibility());

        // The older snapshot opens full screen as the second of the two photos; paging to the
        // newer one and going back lands the return transition on the newer one's cell.
        cell(grid, 4).performClick();
        PhotoViewActivity photo = open(PhotoViewActivity.class, shadowOf(list).getNextStartedActivity());
        ViewPager pager = photo.findViewById(R.id.vp_photo_view_pager);
        // The pager holds only the two snapshots, newest first, so the older one sits at index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        photo.onBackPressed();
        // Hands the viewer's result to the list as the framework would on return.
        list.onActivityReenter(Activity.RESULT_OK, shadowOf(photo).getResultIntent());
        // Reads Activity's private exit-transition listener, the shared-element callback the list
        // installed, and asks it which view the return transition maps.
        Field exit = Activity.class.getDeclaredField("mExitTransitionListener");
        exit.setAccessible(true);
        Map<String, View> shared = new HashMap<>();
        ((SharedElementCallback) exit.get(list)).onMapSharedElements(new ArrayList<>(), shared);
        // After paging to index 0 the mapped view is the image in cell 2, the newer snapshot.
        assertEquals(cell(grid, 2).findViewById(R.id.image), shared.get("AlumPhotoListTransition"));

        // A long press selects the newer snapshot; Share sends its album entry.
        cell(grid, 2).performLongClick();
        list.findViewById(R.id.btn_photo_list_share).performClick();
        Intent send = sent(list);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The shared stream must serve exactly the bytes of the newer snapshot file.
        assertArrayEquals(Files.readAllBytes(snaps.get(1).toPath()), read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));

        // The older recording is deleted from the album and from the disk.
        cell(grid, 3).performLongClick();
        list.findViewById(R.id.btn_photo_list_delete).performClick();
        confirm();
        assertEquals(4, grid.getAdapter().getItemCount());
        // After the delete, cell 3 holds snapshot 1, which has no play button.
        assertEquals(View.GONE, cell(grid, 3).findViewById(R.id.btn_video_list_play).getVisibility());
        // The public copy is gone while the other recording's copy stays.
        assertFalse(published(recs.get(0)).exists());
        assertTrue(published(recs.get(1)).exists());
    }

    private File published(File recording) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                Paths.getAppFolder(app) + "/" + Paths.getAppName(app) + "-record/" + recording.getName());
    }

    @Test
    public void videoListShowsTheRecordingsSharesOneAndDeletesOne() throws Exception {
        fillAlbum();
        VideoListActivity list = open(VideoListActivity.class, fromAlbum(R.id.layout_videos));
        ListView rows = laidOut((ListView) list.findViewById(R.id.lv_video_list));
        // Only the two recordings are listed, snapshots excluded.
        assertEquals(2, rows.getCount());
        // Child 0 is the newest recording.
        View newest = rows.getChildAt(0);
        assertEquals("(" + UID + ")", ((TextView) newest.findViewById(R.id.video_list_item_uid)).getText().toString());
        assertEquals(recs.get(1).getName().substring(UID.length() + 1),
                ((TextView) newest.findViewById(R.id.video_list_item_name)).getText().toString());

        newest.findViewById(R.id.btn_video_list_item_share).performClick();
        Intent send = sent(list);
        assertEquals("video/mp4", send.getType());
        assertArrayEquals(Files.readAllBytes(recs.get(1).toPath()), read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));

        // Swiping the older row left reveals its delete item.
        View older = rows.getChildAt(1);
        float y = older.getTop() + older.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A synthetic left swipe on the older row from x 1000 to 300, each event 20 ms after the
        // last.
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 1000}, {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_MOVE, 600},
                {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, (int) e[0], e[1], y, 0));
        }
        // Lets the swipe's animation finish before the menu is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The row's second child is its swipe menu, whose first child is the delete item.
        View delete = ((ViewGroup) ((ViewGroup) older).getChildAt(1)).getChildAt(0);
        assertEquals(View.VISIBLE, ((View) delete.getParent()).getVisibility());
        delete.performClick();
        confirm();
        assertEquals(1, rows.getCount());
        // Here the recording's file in the app's own folder is the one checked after the delete.
        assertFalse(recs.get(0).exists());
        assertTrue(recs.get(1).exists());
    }

    @Test
    public void aRecordingPlaysFromBothLists() throws Exception {
        fillAlbum();
        PhotoListActivity photos = open(PhotoListActivity.class, fromAlbum(R.id.layout_photos));
        // Cell 1 is the newer recording, so its play button should play recs.get(1).
        cell(photos.findViewById(R.id.recycler), 1).findViewById(R.id.btn_video_list_play).performClick();
        assertPlays(shadowOf(photos).getNextStartedActivity(), recs.get(1));

        VideoListActivity videos = open(VideoListActivity.class, fromAlbum(R.id.layout_videos));
        // Row 1 of the video list is the older recording.
        shadowOf(laidOut((ListView) videos.findViewById(R.id.lv_video_list))).performItemClick(1);
        assertPlays(shadowOf(videos).getNextStartedActivity(), recs.get(0));
    }

    /** The player plays the album copy of the recording once the window gives it a surface. */
    private void assertPlays(Intent intent, File recording) throws Exception {
        File file = published(recording);
        assertTrue(file.isFile());
        // Robolectric's MediaInfo takes a duration and a preparation delay: 60 s long, prepared at
        // once.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The shadow player reports video rendering start 40 ms into playback.
        info.scheduleInfoAtOffset(40, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // Every data source gets the same info, whatever path the player opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        MyJzvdStd jz = player.get().findViewById(R.id.jz_video);
        // No real window supplies a surface, so the texture callback is fired by hand with a
        // 1280×720 surface.
        jz.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1280, 720);
        await(() -> jz.state == Jzvd.STATE_PLAYING);
        // The player must have been given the public album copy, not the private recording.
        assertEquals(file, new File(jz.jzDataSource.getCurrentUrl().toString()));
        // Walks the player through its lifecycle to the end so its MediaPlayer is released.
        player.pause().stop().destroy();
    }

    @Test
    public void anEmptyAlbumSaysSoInBothLists() {
        // fillAlbum is not called, so both lists load from empty storage.
        PhotoListActivity photos = open(PhotoListActivity.class, fromAlbum(R.id.layout_photos));
        assertEquals(View.VISIBLE, photos.findViewById(R.id.tv_photo_list_no_photo_prompt).getVisibility());
        VideoListActivity videos = open(VideoListActivity.class, fromAlbum(R.id.layout_videos));
        assertEquals(View.VISIBLE, videos.findViewById(R.id.tv_video_list_no_video_prompt).getVisibility());
    }
}
