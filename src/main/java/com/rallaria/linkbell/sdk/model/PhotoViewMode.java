/*
 * Serializable holder of two photo location strings and a file name.
 */
package com.rallaria.linkbell.sdk.model;

import java.io.Serializable;

public class PhotoViewMode implements Serializable {

    public   String myPhotoUri;
    public   String myQPhotoUri;
    public   String mFileName;

}
