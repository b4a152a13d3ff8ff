package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.rallaria.easycamsdk.IVPRect;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The video view of the live and playback screens. Frames come either from the software decoder
 * ({@link #drawImage}: RGB_565 pixels plus the device's detection boxes) or, where the platform
 * has an H.264 MediaCodec decoder, from {@link #hardDecodeImage}. The current frame is kept in a
 * bitmap, drawn fitted to the view (letterboxed, aspect kept) with the user's zoom and pan, and
 * can be copied for snapshots. Frames may be delivered from any thread.
 */
public class StreamView extends View {
    private static final String TAG = "LinkBell";
    private static final String MIME_AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;
    private static final long CODEC_TIMEOUT_US = 10000;
    private static final long HW_FRAME_INTERVAL_US = 66666;

    private final Bitmap.Config mConfig;

    /** Guards mFrame, mPixels, mHasFrame and mFrameRects. */
    private final Object mFrameLock = new Object();
    private Bitmap mFrame;
    private int[] mPixels;
    private boolean mHasFrame;
    /** Detection boxes of the current frame, in frame pixel coordinates. */
    private final List<RectF> mFrameRects = new ArrayList<>();

    /** Guards the hardware decoder. */
    private final Object mCodecLock = new Object();
    private MediaCodec mCodec;
    private int mCodecWidth;
    private int mCodecHeight;
    private long mCodecPtsUs;
    private Boolean mHasAvcDecoder;

    private volatile boolean mForceSoftwareDecode;
    private volatile boolean mPaused;
    private volatile boolean mAttached;

    /** Zoom (1 = fitted) and pan of the picture centre from the view centre, in view pixels. */
    private float mZoom = 1f;
    private float mPanX;
    private float mPanY;
    /** Picture point under the focus when a pinch started, in frame pixels. */
    private float mScaleAnchorX;
    private float mScaleAnchorY;
    private float mScaleStartZoom = 1f;

    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDrawRect = new RectF();
    private final RectF mBoxRect = new RectF();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * @param config pixel format of the frame bitmap; the callers use RGB_565, the format the
     *               software decoder delivers
     */
    public StreamView(Context context, Bitmap.Config config) {
        super(context);
        mConfig = config != null ? config : Bitmap.Config.RGB_565;
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setColor(Color.RED);
        mRectPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.BLACK);
    }

    // ---- decode path ----

    /** True while the view is attached to a window and can show frames. */
    public boolean isSurfaceReady() {
        return mAttached;
    }

    /**
     * True when frames should go to {@link #hardDecodeImage}: the platform has an H.264
     * MediaCodec decoder and software decoding has not been forced.
     */
    public boolean isHWDecoderSupported() {
        if (mForceSoftwareDecode) {
            return false;
        }
        synchronized (mCodecLock) {
            if (mHasAvcDecoder == null) {
                mHasAvcDecoder = findAvcDecoder();
            }
            return mHasAvcDecoder;
        }
    }

    /** After {@code true}, frames go to the software decoder and the hardware decoder is released. */
    public void setForceSoftwareDecode(boolean force) {
        mForceSoftwareDecode = force;
        if (force) {
            synchronized (mCodecLock) {
                releaseCodec();
            }
        }
    }

    /**
     * Decodes one Annex-B access unit with the platform decoder and shows the pictures it
     * returns. A new decoder is made when the stream size changes.
     *
     * @return false when there is no hardware decoder or it failed; the caller then switches to
     *     software decoding
     */
    public boolean hardDecodeImage(byte[] h264, int len, int width, int height) {
        if (h264 == null || len <= 0 || len > h264.length || !isHWDecoderSupported()) {
            return false;
        }
        synchronized (mCodecLock) {
            try {
                if (mCodec == null || width != mCodecWidth || height != mCodecHeight) {
                    releaseCodec();
                    MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, width, height);
                    mCodec = MediaCodec.createDecoderByType(MIME_AVC);
                    mCodec.configure(format, null, null, 0);
                    mCodec.start();
                    mCodecWidth = width;
                    mCodecHeight = height;
                    mCodecPtsUs = 0;
                }
                int inIndex = mCodec.dequeueInputBuffer(CODEC_TIMEOUT_US);
                if (inIndex >= 0) {
                    ByteBuffer in = mCodec.getInputBuffer(inIndex);
                    if (in == null || in.capacity() < len) {
                        throw new IllegalStateException("frame of " + len + " bytes does not fit");
                    }
                    in.clear();
                    in.put(h264, 0, len);
                    mCodec.queueInputBuffer(inIndex, 0, len, mCodecPtsUs, 0);
                    mCodecPtsUs += HW_FRAME_INTERVAL_US;
                } else {
                    Log.w(TAG, "StreamView: decoder busy, frame dropped");
                }
                drainCodec();
                return true;
            } catch (Exception e) {
                Log.w(TAG, "StreamView: hardware decoding failed: " + e);
                releaseCodec();
                return false;
            }
        }
    }

    /**
     * Shows a software-decoded frame: {@code decW * decH} RGB_565 little-endian pixels from index
     * 0 of {@code rgb}, and the detection boxes, which are in the {@code srcW x srcH} stream
     * coordinates (null or empty boxes are skipped). Ignored while paused.
     *
     * @param extra per-frame information from the stream (not used for drawing)
     */
    public void drawImage(ByteBuffer rgb, int decW, int decH, IVPRect[] rects, int extra,
                          int srcW, int srcH) {
        if (mPaused || rgb == null || decW <= 0 || decH <= 0) {
            return;
        }
        int pixels = decW * decH;
        if (rgb.capacity() < pixels * 2) {
            Log.w(TAG, "StreamView: " + rgb.capacity() + " bytes is less than a "
                    + decW + "x" + decH + " frame");
            return;
        }
        float sx = srcW > 0 ? (float) decW / srcW : 1f;
        float sy = srcH > 0 ? (float) decH / srcH : 1f;
        synchronized (mFrameLock) {
            int[] argb = pixelBuffer(pixels);
            ByteBuffer src = rgb.duplicate();
            src.clear();
            for (int i = 0; i < pixels; i++) {
                int p = (src.get() & 0xFF) | ((src.get() & 0xFF) << 8);
                int r = (p >> 11) & 0x1F;
                int g = (p >> 5) & 0x3F;
                int b = p & 0x1F;
                argb[i] = 0xFF000000 | (((r << 3) | (r >> 2)) << 16)
                        | (((g << 2) | (g >> 4)) << 8) | ((b << 3) | (b >> 2));
            }
            showPixels(argb, decW, decH);
            mFrameRects.clear();
            if (rects != null) {
                for (IVPRect r : rects) {
                    if (r != null && r.width > 0 && r.height > 0) {
                        mFrameRects.add(new RectF(r.x * sx, r.y * sy,
                                (r.x + r.width) * sx, (r.y + r.height) * sy));
                    }
                }
            }
        }
        redraw();
    }

    /** Removes the current frame and boxes and resets the zoom; the view shows black. */
    public void clearDraw() {
        synchronized (mFrameLock) {
            mHasFrame = false;
            mFrameRects.clear();
        }
        resetZoom();
        redraw();
    }

    /** While paused, new frames are ignored and the last one stays on screen. */
    public void setPause(boolean pause) {
        mPaused = pause;
    }

    /** Called after a rotation: the view size changes, so the zoom is reset. */
    public void onOrientationChanged() {
        resetZoom();
        redraw();
    }

    // ---- snapshots ----

    /** A copy of the current frame at its decoded size, or null when there is none. */
    public Bitmap getBitmap() {
        synchronized (mFrameLock) {
            if (!mHasFrame) {
                return null;
            }
            return mFrame.copy(mFrame.getConfig(), false);
        }
    }

    /** The current frame scaled to {@code width x height}, or null when there is none. */
    public Bitmap getImage(int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        synchronized (mFrameLock) {
            if (!mHasFrame) {
                return null;
            }
            if (width == mFrame.getWidth() && height == mFrame.getHeight()) {
                return mFrame.copy(mFrame.getConfig(), false);
            }
            return Bitmap.createScaledBitmap(mFrame, width, height, true);
        }
    }

    // ---- zoom and pan (view pixels) ----

    /** Double tap: zooms in on the tapped point, or back to the fitted picture when zoomed. */
    public void autoScale(float x, float y) {
        synchronized (mFrameLock) {
            if (mZoom > 1f) {
                resetZoomLocked();
            } else {
                startScaleLocked(x, y);
                zoomToLocked(DOUBLE_TAP_ZOOM, x, y);
            }
        }
        redraw();
    }

    /** True while zoomed in, when the picture can be dragged. */
    public boolean enableMoveVideo() {
        return mZoom > 1f;
    }

    /** Drags the zoomed picture by (dx, dy); it cannot be dragged past its edges. */
    public void moveVideo(float dx, float dy) {
        synchronized (mFrameLock) {
            mPanX += dx;
            mPanY += dy;
            clampPanLocked();
        }
        redraw();
    }

    /** Start of a pinch at focus (fx, fy). */
    public void onScaleStart(float fx, float fy) {
        synchronized (mFrameLock) {
            startScaleLocked(fx, fy);
        }
    }

    /**
     * Pinch update: {@code factor} is relative to the zoom at {@link #onScaleStart}; the picture
     * point that was under the start focus follows the focus (fx, fy). Zoom stays within 1..4.
     */
    public void scaleVideo(float factor, float fx, float fy) {
        if (factor <= 0 || Float.isNaN(factor)) {
            return;
        }
        synchronized (mFrameLock) {
            zoomToLocked(mScaleStartZoom * factor, fx, fy);
        }
        redraw();
    }

    /** End of a pinch: a zoom that ends barely above 1 snaps back to the fitted picture. */
    public void onScaleEnd() {
        synchronized (mFrameLock) {
            if (mZoom < 1.05f) {
                resetZoomLocked();
            }
        }
        redraw();
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mFrameLock) {
            if (!mHasFrame || !displayRectLocked(mDrawRect)) {
                return;
            }
            float scale = mDrawRect.width() / mFrame.getWidth();
            mDrawMatrix.setScale(scale, scale);
            mDrawMatrix.postTranslate(mDrawRect.left, mDrawRect.top);
            canvas.drawBitmap(mFrame, mDrawMatrix, mBitmapPaint);
            for (RectF r : mFrameRects) {
                mDrawMatrix.mapRect(mBoxRect, r);
                canvas.drawRect(mBoxRect, mRectPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (mFrameLock) {
            clampPanLocked();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        synchronized (mCodecLock) {
            releaseCodec();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Where the frame is drawn, in view pixels: fitted and centred, then zoomed and panned.
     * Returns false when the view or the frame has no size.
     */
    private boolean displayRectLocked(RectF out) {
        int vw = getWidth();
        int vh = getHeight();
        if (mFrame == null || vw <= 0 || vh <= 0) {
            return false;
        }
        float fit = Math.min((float) vw / mFrame.getWidth(), (float) vh / mFrame.getHeight());
        float w = mFrame.getWidth() * fit * mZoom;
        float h = mFrame.getHeight() * fit * mZoom;
        float left = (vw - w) / 2f + mPanX;
        float top = (vh - h) / 2f + mPanY;
        out.set(left, top, left + w, top + h);
        return true;
    }

    private void startScaleLocked(float fx, float fy) {
        mScaleStartZoom = mZoom;
        if (displayRectLocked(mDrawRect)) {
            float scale = mDrawRect.width() / mFrame.getWidth();
            mScaleAnchorX = (fx - mDrawRect.left) / scale;
            mScaleAnchorY = (fy - mDrawRect.top) / scale;
        } else {
            mScaleAnchorX = Float.NaN;
        }
    }

    /** Sets the zoom and places the pinch anchor under (fx, fy). */
    private void zoomToLocked(float zoom, float fx, float fy) {
        mZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        if (!Float.isNaN(mScaleAnchorX)) {
            mPanX = 0;
            mPanY = 0;
            if (displayRectLocked(mDrawRect)) {
                float scale = mDrawRect.width() / mFrame.getWidth();
                mPanX = fx - mScaleAnchorX * scale - mDrawRect.left;
                mPanY = fy - mScaleAnchorY * scale - mDrawRect.top;
            }
        }
        clampPanLocked();
    }

    /** Keeps a zoomed picture covering the view wherever it is larger than the view. */
    private void clampPanLocked() {
        float px = mPanX;
        float py = mPanY;
        mPanX = 0;
        mPanY = 0;
        if (!displayRectLocked(mDrawRect)) {
            return;
        }
        float slackX = Math.max(0f, (mDrawRect.width() - getWidth()) / 2f);
        float slackY = Math.max(0f, (mDrawRect.height() - getHeight()) / 2f);
        mPanX = Math.max(-slackX, Math.min(slackX, px));
        mPanY = Math.max(-slackY, Math.min(slackY, py));
    }

    private void resetZoom() {
        synchronized (mFrameLock) {
            resetZoomLocked();
        }
    }

    private void resetZoomLocked() {
        mZoom = 1f;
        mScaleStartZoom = 1f;
        mPanX = 0;
        mPanY = 0;
    }

    /** Invalidates from the UI thread, posts otherwise. */
    private void redraw() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    // ---- frame bitmap ----

    private int[] pixelBuffer(int pixels) {
        if (mPixels == null || mPixels.length < pixels) {
            mPixels = new int[pixels];
        }
        return mPixels;
    }

    /** Puts ARGB pixels into the frame bitmap, making a new one when the size changes. */
    private void showPixels(int[] argb, int width, int height) {
        if (mFrame == null || mFrame.getWidth() != width || mFrame.getHeight() != height) {
            mFrame = Bitmap.createBitmap(width, height, mConfig);
            // A new picture size: the old pan no longer applies.
            resetZoomLocked();
        }
        mFrame.setPixels(argb, 0, width, 0, 0, width, height);
        mHasFrame = true;
    }

    // ---- hardware decoder ----

    private static boolean findAvcDecoder() {
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            String name = list.findDecoderForFormat(
                    MediaFormat.createVideoFormat(MIME_AVC, 1280, 720));
            Log.d(TAG, "StreamView: H.264 decoder " + (name != null ? name : "not found"));
            return name != null;
        } catch (RuntimeException e) {
            Log.w(TAG, "StreamView: codec list unavailable: " + e);
            return false;
        }
    }

    /** Shows every picture the decoder has ready. Called with mCodecLock held. */
    private void drainCodec() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int outIndex = mCodec.dequeueOutputBuffer(info, 0);
            if (outIndex >= 0) {
                if (info.size > 0 && !mPaused) {
                    Image image = mCodec.getOutputImage(outIndex);
                    if (image != null) {
                        showImage(image);
                        image.close();
                    }
                }
                mCodec.releaseOutputBuffer(outIndex, false);
            } else if (outIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                return;
            }
        }
    }

    /** Converts a decoded YUV_420_888 picture (its crop rectangle) into the frame bitmap. */
    private void showImage(Image image) {
        Rect crop = image.getCropRect();
        int width = crop.width();
        int height = crop.height();
        if (width <= 0 || height <= 0) {
            return;
        }
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuf = planes[0].getBuffer();
        ByteBuffer uBuf = planes[1].getBuffer();
        ByteBuffer vBuf = planes[2].getBuffer();
        int yRow = planes[0].getRowStride();
        int yPix = planes[0].getPixelStride();
        int cRow = planes[1].getRowStride();
        int cPix = planes[1].getPixelStride();
        synchronized (mFrameLock) {
            int[] argb = pixelBuffer(width * height);
            for (int row = 0; row < height; row++) {
                int sy = crop.top + row;
                for (int col = 0; col < width; col++) {
                    int sx = crop.left + col;
                    int y = (yBuf.get(sy * yRow + sx * yPix) & 0xFF) - 16;
                    int cIndex = (sy >> 1) * cRow + (sx >> 1) * cPix;
                    int u = (uBuf.get(cIndex) & 0xFF) - 128;
                    int v = (vBuf.get(cIndex) & 0xFF) - 128;
                    int c = 1192 * Math.max(0, y);
                    int r = clamp((c + 1634 * v) >> 10);
                    int g = clamp((c - 401 * u - 833 * v) >> 10);
                    int b = clamp((c + 2066 * u) >> 10);
                    argb[row * width + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
            showPixels(argb, width, height);
            mFrameRects.clear();
        }
        redraw();
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** Stops and frees the hardware decoder. Called with mCodecLock held. */
    private void releaseCodec() {
        if (mCodec == null) {
            return;
        }
        try {
            mCodec.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "StreamView: decoder stop failed: " + e);
        }
        mCodec.release();
        mCodec = null;
    }
}
