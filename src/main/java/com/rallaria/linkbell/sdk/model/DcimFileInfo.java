package com.rallaria.linkbell.sdk.model;

import android.net.Uri;

/**
 * One photo or video of the app's album, as listed by ImageFileCache.queryAndroidQDcimImage: its
 * file name, file path and a Uri to open it (a MediaStore content Uri from Android Q on, a file
 * Uri before).
 */
public class DcimFileInfo {
    private String mFileName;
    private String mFilePath;
    private Uri mUri;

    public DcimFileInfo(String fileName, String filePath, Uri uri) {
        this.mFileName = fileName;
        this.mFilePath = filePath;
        this.mUri = uri;
    }

    public String getmFileName() {
        return mFileName;
    }

    public String getmFilePath() {
        return mFilePath;
    }

    public Uri getmUri() {
        return mUri;
    }
}
