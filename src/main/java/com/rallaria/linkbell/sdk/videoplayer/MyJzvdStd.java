package com.rallaria.linkbell.sdk.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cn.jzvd.JzvdStd;

/**
 * The JiaoZi standard player with two changes: a tap on its back button goes to the listener set
 * with {@link #setmOnClicklistener} (when there is one) instead of the player's own back handling,
 * and the video size reported by the media player is kept in {@link JCMediaManager}.
 */
public class MyJzvdStd extends JzvdStd {

    /**
     * Told when the player's back button is tapped.
     */
    public interface onClickBackListener {
        void onClickBack();
    }

    private onClickBackListener mOnClickBackListener;

    public MyJzvdStd(Context context) {
        super(context);
    }

    public MyJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmOnClicklistener(onClickBackListener listener) {
        mOnClickBackListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == backButton && mOnClickBackListener != null) {
            mOnClickBackListener.onClickBack();
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        super.onVideoSizeChanged(width, height);
        Log.d("LinkBell", "Video size " + width + "x" + height);
        JCMediaManager.intance().currentVideoWidth = width;
        JCMediaManager.intance().currentVideoHeight = height;
    }

    @Override
    public void reset() {
        super.reset();
        JCMediaManager.intance().currentVideoWidth = 0;
        JCMediaManager.intance().currentVideoHeight = 0;
    }
}
