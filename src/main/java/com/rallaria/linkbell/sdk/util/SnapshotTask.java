/*
 * Saves a bitmap as a JPEG snapshot off the main thread and reports the outcome as an integer. The
 * codes are -1 for no bitmap, -2 for no snapshot directory, -3 for failed compression, -4 for a
 * file that cannot be opened, -5 for other I/O errors and -6 for a failed public copy. The file
 * goes into the directory Paths gives for the app name, is named from the current time and is
 * media-scanned. When SdkVersionUtils.checkedAndroid_Q() is true, it is also copied with
 * ImageFileCache.copyPrivateToPublicpath.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Snapshot
 * <p>
 * 0 - snapshot successful.
 */
public class SnapshotTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = "SnapshotTask";

    private Context mContext;
    private String mPeerId;
    private Bitmap mBitmap;
    private File mFile;

    /**
     * Context must be non-null; a null peer id is stored as an empty string, and a null bitmap is
     * accepted here but rejected later with -1.
     */
    public SnapshotTask(Context context, String peerId, Bitmap bitmap) throws NullPointerException {
        if (context == null)
            throw new NullPointerException("context is null");

        if (peerId == null)
            peerId = "";

        mContext = context;
        mPeerId = peerId;
        mBitmap = bitmap;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (mBitmap == null) {
            Log.w(TAG, "snapshot fail (-1), bitmap is null");

            return -1;
        } else {
            File dir = Paths.getSnapshotDirectory(mContext, Paths.getAppName(mContext));
            if (dir == null) {
                Log.w(TAG, "snapshot fail (-2), get snapshot directory fail");

                return -2;
            } else {
                String fileName = Paths.getFormattedName(null, "jpg", System.currentTimeMillis());
                File file = new File(dir, fileName);

                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    // Quality 100 is the highest JPEG setting; the stream is closed before the -3
                    // return as well.
                    if (!mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {

                        fos.close();

                        Log.w(TAG, "snapshot fail (-3), bitmap compress fail");

                        return -3;
                    }
                    // mFile is set only after a successful compress, so it names a fully written
                    // file when the scan and copy run.
                    mFile = file;
                    fos.close();
                    Paths.mediaScan(mContext, mFile);
                    if(SdkVersionUtils.checkedAndroid_Q()&&mFile!=null&&
                            !ImageFileCache.copyPrivateToPublicpath(mContext,mFile.getPath(),fileName,true)){
                        Log.w(TAG, "snapshot fail (-6), copy PrivateToPublicPath fail");
                        return -6;
                    }
                } catch (FileNotFoundException e) {
                    Log.w(TAG, "snapshot fail (-4), " + e.getMessage());

                    return -4;
                } catch (IOException e) {
                    Log.w(TAG, "snapshot fail (-5), " + e.getMessage());

                    return -5;
                }

                return 0;
            }
        }
    }
}
