package com.rallaria.linkbell.sdk.videoplayer;

/**
 * Holds the size of the video the player is showing, for views that keep its aspect ratio
 * ({@link ResizeSurfaceView}). {@link MyJzvdStd} writes it from the player's video size callback
 * and sets it back to 0 x 0 (unknown) when the player is reset.
 */
public class JCMediaManager {

    private static JCMediaManager sInstance;

    /** Width of the current video in pixels, 0 while unknown. */
    public int currentVideoWidth = 0;
    /** Height of the current video in pixels, 0 while unknown. */
    public int currentVideoHeight = 0;

    private JCMediaManager() {
    }

    public static synchronized JCMediaManager intance() {
        if (sInstance == null) {
            sInstance = new JCMediaManager();
        }
        return sInstance;
    }
}
