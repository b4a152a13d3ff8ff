package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that asks for the next page when the user reaches its end: either a fling that
 * scrolls the last row into view, or a pull up (finger moving up) while the last row is already
 * fully visible, which also works for a list too short to scroll.
 * <p>
 * After {@link OnLoadMoreListener#onloadMore()} the list stays quiet until
 * {@link #setLoadCompleted()} re-arms it, so one gesture asks for one page. The flag is set before
 * the listener runs, so calling setLoadCompleted from inside onloadMore (nothing more to load)
 * re-arms it at once.
 */
public class LoadMoreListView extends ListView {

    private static final int DIRECTION_LEFT = 1;

    public interface OnLoadMoreListener {
        void onloadMore();
    }

    private OnLoadMoreListener mOnLoadMoreListener;
    private OnScrollListener mClientScrollListener;
    private boolean mLoading = false;
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private float mDownY;
    private boolean mPullChecked;
    private int mTouchSlop;
    /**
     * The side rows are swiped towards to reveal a row menu: 1 for left, -1 for right. It is only
     * recorded, because this list has no row menu of its own (the SD card screen adds none).
     */
    private int mSwipeDirection = DIRECTION_LEFT;

    private final OnScrollListener mScrollWatcher = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;
            if (mClientScrollListener != null) {
                mClientScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Only movement the user started counts; a layout pass or a data change also calls
            // onScroll, with the list idle.
            if (mScrollState == OnScrollListener.SCROLL_STATE_FLING && isLastRowFullyVisible()) {
                requestLoadMore();
            }
            if (mClientScrollListener != null) {
                mClientScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    public LoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnScrollListener(mScrollWatcher);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    /**
     * Ends the current load; the next pull or fling to the end asks for a page again.
     */
    public void setLoadCompleted() {
        mLoading = false;
    }

    public void setSwipeDirection(int direction) {
        mSwipeDirection = direction;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // The list keeps its own watcher installed and passes every call on.
        mClientScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A new adapter starts a new list, so a load left open by the old one no longer blocks.
        mLoading = false;
        super.setAdapter(adapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPullChecked = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // One check per gesture: the finger has moved up by more than the touch slop
                // and the end of the list is on screen.
                if (!mPullChecked && mDownY - ev.getY() > mTouchSlop) {
                    mPullChecked = true;
                    if (isLastRowFullyVisible()) {
                        requestLoadMore();
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isLastRowFullyVisible() {
        int count = getCount();
        if (count == 0 || getLastVisiblePosition() != count - 1) {
            return false;
        }
        View last = getChildAt(getChildCount() - 1);
        return last != null && last.getBottom() <= getHeight() - getPaddingBottom();
    }

    private void requestLoadMore() {
        if (mLoading || mOnLoadMoreListener == null) {
            return;
        }
        ListAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        mLoading = true;
        Log.d("LinkBell", "LoadMoreListView: load more");
        mOnLoadMoreListener.onloadMore();
    }
}
