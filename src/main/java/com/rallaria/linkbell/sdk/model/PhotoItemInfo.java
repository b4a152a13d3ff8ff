/*
 * Media list entry holding a path string, an android Uri, a media type, a selection state, a file
 * name and a timestamp split into seven int fields.
 */
package com.rallaria.linkbell.sdk.model;

import android.net.Uri;

public class PhotoItemInfo {
    public int selectStatus;
    public String photoUri;
    public Uri QphotoUri;
    public int mediaType;
    public int photoTimeYear;
    public int photoTimeMon;
    public int photoTimeDay;
    public int photoTimeHour;
    public int photoTimeMin;
    public int photoTimeSec;
    public int photoTimeMSec;
    public String mFileName;

    /**
     * Parameter order differs from field order: the seven time parts come before selectStatus,
     * then the Uri and the file name follow, so positional callers must match this signature
     * exactly.
     */
    public PhotoItemInfo(String photoUri, int mediaType, int photoTimeYear, int photoTimeMon, int photoTimeDay, int photoTimeHour, int photoTimeMin, int photoTimeSec, int photoTimeMSec, int selectStatus,Uri qphotoUri, String fileName) {
        this.mediaType=mediaType;
        this.photoUri = photoUri;
        this.photoTimeYear = photoTimeYear;
        this.photoTimeMon = photoTimeMon;
        this.photoTimeDay = photoTimeDay;
        this.photoTimeHour = photoTimeHour;
        this.photoTimeMin = photoTimeMin;
        this.photoTimeSec = photoTimeSec;
        this.photoTimeMSec = photoTimeMSec;
        this.selectStatus = selectStatus;
        this.QphotoUri = qphotoUri;
        this.mFileName = fileName;
    }
}
