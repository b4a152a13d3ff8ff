package com.rallaria.linkbell.sdk.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.RequiresApi;

import com.rallaria.linkbell.sdk.model.DcimFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * The app's public album under DCIM/<app label>/: saving pictures into it, publishing snapshots
 * and recordings from the app's private directory, and listing them. From Android Q on this goes
 * through MediaStore; before, through plain files in the public DCIM directory plus a media scan.
 */
public class ImageFileCache {

    /**
     * Decodes JPEG/PNG bytes such as a device thumbnail; null for null, empty or undecodable
     * data.
     */
    public static Bitmap ByteToBitMap(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Saves the bitmap as a JPEG named name (which includes ".jpg") in DCIM/<app label><subDir>,
     * e.g. subDir "/Messages/" gives DCIM/<label>/Messages/<name>. Returns true when it was
     * written.
     */
    public static boolean addPictureToAlbum(Context context, Bitmap bitmap, String name, String subDir) {
        if (context == null || bitmap == null || name == null) {
            return false;
        }
        String folder = Paths.getAppFolder(context) + (subDir == null ? "/" : subDir);
        if (SdkVersionUtils.checkedAndroid_Q()) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = insertPending(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, "image/jpeg",
                    Environment.DIRECTORY_DCIM + folder);
            if (uri == null) {
                return false;
            }
            boolean ok = false;
            try (OutputStream out = resolver.openOutputStream(uri)) {
                ok = out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                Log.d("LinkBell", "addPictureToAlbum failed: " + e.getMessage());
            }
            return publish(resolver, uri, ok);
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.d("LinkBell", "addPictureToAlbum: cannot create " + dir);
            return false;
        }
        File file = new File(dir, name);
        boolean ok = false;
        try (FileOutputStream out = new FileOutputStream(file)) {
            ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.d("LinkBell", "addPictureToAlbum failed: " + e.getMessage());
        }
        if (ok) {
            Paths.mediaScan(context, file);
        }
        return ok;
    }

    /**
     * Copies a snapshot (isImage) or recording from the app's private directory into the public
     * album, DCIM/<label>/<label>-snap or DCIM/<label>/<label>-record, under fileName: the folders
     * that queryAndroidQDcimImage lists from Android Q on. Before Q the private directory already
     * is the public one, so nothing is copied and the result says whether the file exists.
     */
    public static boolean copyPrivateToPublicpath(Context context, String privatePath, String fileName, boolean isImage) {
        if (context == null || privatePath == null) {
            return false;
        }
        File source = new File(privatePath);
        if (!source.isFile()) {
            Log.d("LinkBell", "copyPrivateToPublicpath: no file " + privatePath);
            return false;
        }
        if (!SdkVersionUtils.checkedAndroid_Q()) {
            return true;
        }
        if (fileName == null) {
            fileName = source.getName();
        }
        String relativePath = Environment.DIRECTORY_DCIM + Paths.getAppFolder(context) + "/"
                + Paths.getAppName(context) + (isImage ? "-snap" : "-record");
        Uri collection = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String mimeType = getMimeType(fileName, isImage ? "image/jpeg" : "video/mp4");
        ContentResolver resolver = context.getContentResolver();
        Uri uri = insertPending(resolver, collection, fileName, mimeType, relativePath);
        if (uri == null) {
            return false;
        }
        boolean ok = false;
        try (InputStream in = new FileInputStream(source);
             OutputStream out = resolver.openOutputStream(uri)) {
            if (out != null) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                ok = true;
            }
        } catch (IOException e) {
            Log.d("LinkBell", "copyPrivateToPublicpath failed: " + e.getMessage());
        }
        return publish(resolver, uri, ok);
    }

    /**
     * Lists the photos (images true) or videos of one album folder, newest first. From Android Q
     * on dir is the MediaStore relative path such as "DCIM/<label>/<label>-snap" and the Uri is a
     * content Uri; before Q dir is an absolute directory, listed directly, with file Uris. Never
     * returns null.
     */
    public static ArrayList<DcimFileInfo> queryAndroidQDcimImage(Context context, String dir, boolean images) {
        ArrayList<DcimFileInfo> result = new ArrayList<>();
        if (context == null || dir == null) {
            return result;
        }
        if (SdkVersionUtils.checkedAndroid_Q()) {
            queryMediaStore(context, dir, images, result);
        } else {
            listDirectory(dir, images, result);
        }
        Log.d("LinkBell", "queryAndroidQDcimImage " + dir + ": " + result.size());
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static void queryMediaStore(Context context, String dir, boolean images, ArrayList<DcimFileInfo> result) {
        Uri collection = images ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // MediaStore keeps relative paths with a trailing '/'.
        String relativePath = dir.endsWith("/") ? dir : dir + "/";
        String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
        };
        try (Cursor cursor = context.getContentResolver().query(collection, projection,
                MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{relativePath},
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                String path = cursor.getString(2);
                if (path == null) {
                    path = new File(Environment.getExternalStorageDirectory(), relativePath + name).getPath();
                }
                result.add(new DcimFileInfo(name, path, ContentUris.withAppendedId(collection, id)));
            }
        } catch (RuntimeException e) {
            Log.d("LinkBell", "queryAndroidQDcimImage failed: " + e.getMessage());
        }
    }

    private static void listDirectory(String dir, boolean images, ArrayList<DcimFileInfo> result) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        String wanted = images ? "image/" : "video/";
        for (File file : files) {
            if (file.isFile() && getMimeType(file.getName(), "").startsWith(wanted)) {
                result.add(new DcimFileInfo(file.getName(), file.getPath(), Uri.fromFile(file)));
            }
        }
    }

    /**
     * A MediaStore entry that stays hidden from other apps until publish clears IS_PENDING.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static Uri insertPending(ContentResolver resolver, Uri collection, String name, String mimeType, String relativePath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        try {
            return resolver.insert(collection, values);
        } catch (RuntimeException e) {
            Log.d("LinkBell", "MediaStore insert failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Makes the entry visible when written, or deletes it when the write failed; returns ok.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static boolean publish(ContentResolver resolver, Uri uri, boolean ok) {
        try {
            if (ok) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                resolver.delete(uri, null, null);
            }
        } catch (RuntimeException e) {
            Log.d("LinkBell", "MediaStore publish failed: " + e.getMessage());
            return false;
        }
        return ok;
    }

    private static String getMimeType(String fileName, String fallback) {
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
            if (type != null) {
                return type;
            }
        }
        return fallback;
    }
}
