/*
 * Measures a surface so its box keeps the aspect ratio of the video size read from
 * JCMediaManager.intance() at each measure pass. Whichever axis the parent fixes with EXACTLY sets
 * the scale, and AT_MOST limits only clamp the result. If either video dimension is zero or
 * negative, each axis falls back to getDefaultSize.
 */
package com.rallaria.linkbell.sdk.videoplayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

/**
 * Resize the surfaceView so as to
 * keep the same ratio as the video
 */
public class ResizeSurfaceView extends SurfaceView {
    public ResizeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The holder format is requested before any surface is created, so the surface gets a
        // pixel format that supports transparency.
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int videoWidth = JCMediaManager.intance().currentVideoWidth;
        int videoHeight = JCMediaManager.intance().currentVideoHeight;

        // getDefaultSize returns the video size under UNSPECIFIED and the spec size otherwise,
        // which is the result kept when no video size is known.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
            if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                width = widthSpecSize;
                height = heightSpecSize;
                // Cross-multiplying compares the two ratios without division: a 1000x500 box with
                // 1920x1080 video gives 960000 < 1080000, so width becomes 500*1920/1080 = 888
                // (truncated) and the result is 888x500.
                if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                width = widthSpecSize;
                height = width * videoHeight / videoWidth;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize;
                }
            } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                height = heightSpecSize;
                width = height * videoWidth / videoHeight;
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                }
            } else {
                // With neither axis exact, start from the video's own size, then shrink to any
                // AT_MOST limit, recomputing the other side each time; the width clamp runs last,
                // so it can shrink height again.
                width = videoWidth;
                height = videoHeight;

                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize;
                    width = height * videoWidth / videoHeight;
                }

                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                    height = width * videoHeight / videoWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }
}
