/*
 * Builds storage paths and time-stamped file names, and copies finished pictures into the shared
 * media store. getCacheDirectory and getUidsDirectory join an external-storage root with a
 * slash-prefixed app label and a fixed subfolder. getDirectory instead creates a chain of nested
 * folders under a typed directory, and the snapshot and recording methods use it with DCIM. On
 * Android Q and later, SavePictureFile first inserts a MediaStore image row, then opens that row
 * for writing and streams the file into it through copy.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Paths {
    /**
     * These select the path argument of the cache and UIDs folder methods; only olderPath changes
     * the result, choosing the legacy external root, and every other value uses app-specific
     * storage.
     */
    public static final int PHOTO = 1;
    public static final int VIDEO = 2;
    public static final int AUDIO = 3;
    public static final int OTHER = 4;
    public static final int olderPath = 5;

    private static final String TAG = Paths.class.getSimpleName();

    /**
     * Gives the application label with a leading slash, for example "/Demo", so it can be appended
     * directly to a storage root.
     */
    public static String getAppFolder(Context context) {
        String folder = null;
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (Exception ignore) {
        }
        folder = "/" + (String) packageManager.getApplicationLabel(applicationInfo);
        return folder;
    }

    public static String getAppName(Context context) {
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * Prefix "snap" and extension "jpg" give "snap_", then the timestamp formatted as
     * yyyy-MM-dd_HH.mm.ss.SSS in the default time zone, then ".jpg". A null prefix or extension
     * also drops its separator, so when both are null only the formatted time remains.
     */
    public static String getFormattedName(String prefix, String extension, final long timestamp) {
        if (prefix == null) prefix = "";
        else prefix += "_";
        if (extension == null) extension = "";
        else extension = "." + extension;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS", Locale.getDefault());
        Date date = new Date(timestamp);
        String fileName = prefix + dateFormat.format(date) + extension;
        return prefix + dateFormat.format(date) + extension;
    }

    /**
     * With storage mounted and path PHOTO, a label of Demo gives the app files directory followed
     * by "/Demo/cache/"; when storage is not mounted the root is empty, giving just
     * "/Demo/cache/".
     */
    public static String getCacheDirectory(Context context, int path) {
        String sdPath = getSDPath(context, path);
        String cacheDirectory = sdPath + getAppFolder(context) + "/cache/";
        return cacheDirectory;
    }

    public static String getUidsDirectory(Context context, int path) {
        String sdPath = getSDPath(context, path);
        String cacheDirectory = sdPath + getAppFolder(context) + "/UIDs/";
        return cacheDirectory;
    }

    /**
     * 获取SD卡路径，SD卡不可用时返回空字符串
     */
    private static String getSDPath(Context context, int path) {
        File sdDir = null;
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, such as removed or
        // read-only, yields the empty root.
        boolean sdCardExist = Environment.getExternalStorageState().equals("mounted");   //判断sd卡是否存在
        if (sdCardExist) {
            if (path == olderPath) {
                sdDir = Environment.getExternalStorageDirectory();//获取SD卡目录
            } else {
                // getExternalFilesDir can itself return null when storage is unavailable, and the
                // check below also turns that into an empty string.
                sdDir = context.getExternalFilesDir(null);
            }
        }
        if (sdDir != null) {
            return sdDir.toString();
        } else {
            return "";
        }
    }

    @Nullable
    public static File getSnapshotDirectory(@NonNull Context context, int resId) {
        return getSnapshotDirectory(context, context.getString(resId));
    }

    @Nullable
    public static File getSnapshotDirectory(@NonNull Context context, @Nullable String appName) {
        // appName names two nested levels, so for "Cam" the result is the DCIM-type directory,
        // then Cam, then Cam-snap, each created if missing.
        return getDirectory(context, Environment.DIRECTORY_DCIM, appName, appName + "-snap");
    }

    @Nullable
    public static File getRecordingDirectory(@NonNull Context context, int resId) {
        return getRecordingDirectory(context, context.getString(resId));
    }

    @Nullable
    public static File getRecordingDirectory(@NonNull Context context, @Nullable String appName) {
        return getDirectory(context, Environment.DIRECTORY_DCIM, appName,appName + "-record");
    }

    @Nullable
    public static File getDirectory(@NonNull Context context, @NonNull String type, String... pathArray) {
        File directory;
        // When SdkVersionUtils.checkedAndroid_Q() is true, the type folder sits in app-specific
        // external storage; otherwise the shared public directory of that type is used.
        if (SdkVersionUtils.checkedAndroid_Q()) {
            directory = context.getExternalFilesDir(type);
        } else {
            directory = Environment.getExternalStoragePublicDirectory(type);
        }

        // && binds tighter than ||, so the base directory is accepted when it already exists as a
        // folder or when mkdirs creates it.
        if (directory != null && (directory.exists() && directory.isDirectory() || directory.mkdirs())) {
            if (pathArray != null && pathArray.length != 0) {
                // Each non-null entry nests one level deeper under the previous one, and null
                // entries are skipped. The first level that cannot be created makes the result
                // null.
                for (String path : pathArray) {
                    if (path != null) {
                        File dir = new File(directory, path);
                        if (dir.exists() && dir.isDirectory() || dir.mkdirs()) {
                            directory = dir;
                        } else {
                            Log.w(TAG,"create directory fail, path = " + directory);
                            directory = null;
                            break;
                        }
                    }
                }
                return directory;
            } else {
                return directory;
            }
        } else {
            Log.w(TAG, "create directory fail, path = " + directory);
            return null;
        }
    }


    public static void mediaScan(Context context, File file) {
        // The extension is taken from the file URI to look up a MIME type for the scanner; an
        // unknown extension gives a null type.
        String mmrStr = Uri.fromFile(file).toString();
        String fileExtenstion = MimeTypeMap.getFileExtensionFromUrl(mmrStr);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtenstion);
        MediaScannerConnection.scanFile(context, new String[]{file.toString()}, new String[]{mimeType}, null);
    }


    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static Uri insertFileIntoMediaStore(Context context, File file) {
        Uri uri = null;
        ContentValues values = new ContentValues();
        values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());


        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        try {
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();

        }

        return uri;
    }


    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static boolean SavePictureFile(Context context, File file) {
        if (file == null)
            return false;

        Uri mediaStoreuri = insertFileIntoMediaStore(context, file);
        return  SaveFile(context,file,mediaStoreuri);
    }


    /**
     * Writes the bytes of file to the content URI url; once the output stream exists, both streams
     * are closed on every return path.
     */
    private static boolean SaveFile(Context context, File file, Uri url) {
        if (url == null) {
            Log.e("linkbell", "url is null");
            return false;
        }
        Log.i("linkbell", "SaveFile: " + file.getName());
        //通过Uri获取图片的输出流（OutputStream）
        ContentResolver resolver = context.getContentResolver();
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = resolver.openFileDescriptor(url, "w");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (parcelFileDescriptor == null) {
            Log.e("linkbell", "parcelFileDescriptor is null");
            return false;
        }

        FileOutputStream fos = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("linkbell", e.toString());
            try {
                fos.close();
            } catch (IOException ioException) {
                Log.e("linkbell", ioException.toString());
            }

            return false;
        }


        try {
            copy(fis, fos);
        } catch (IOException e) {
            return false;
        } finally {


            try {
                fos.close();
            } catch (IOException e) {

            }
            try {
                fis.close();
            } catch (IOException e) {

            }
        }

        return true;
    }


    /**
     * Copies in 4096-byte chunks until read returns -1 at end of stream, then flushes; neither
     * stream is closed here, because SaveFile closes them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int len = -1;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }
}
