// Stand-in for the unserved SwipeMenuListView library (com.baoyz.swipemenulistview): only the
// members this app calls.
package com.baoyz.swipemenulistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows slide sideways to reveal a menu built by the {@link SwipeMenuCreator}.
 * With {@link #DIRECTION_LEFT} a leftward swipe opens the menu at the right edge; a row released
 * past half of its menu (or flung that way) stays open. Tapping a menu item calls the
 * {@link OnMenuItemClickListener} with the row position, the row's menu and the item index; the
 * menu closes unless the listener returns true. Any touch outside the open menu only closes it.
 * The adapter is wrapped so that any ListAdapter works; each row's own view is kept intact.
 */
public class SwipeMenuListView extends ListView {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = -1;

    private static final int STATE_NONE = 0;
    private static final int STATE_SWIPE = 1;
    private static final int STATE_SCROLL = 2;
    private static final int STATE_BLOCKED = 3;
    private static final long ANIMATION_MS = 180;

    /** Receives clicks on menu items; return true to keep the menu open. */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private int mDirection = DIRECTION_LEFT;
    private SwipeMenuCreator mMenuCreator;
    private int mCreatorGeneration;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    private int mTouchSlop;
    private int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private int mState = STATE_NONE;
    private float mDownX;
    private float mDownY;
    private int mStartOffset;
    private MenuRow mTouchRow;
    private MenuRow mOpenRow;
    private ListAdapter mWrappedAdapter;
    /** New data may put another item under an open menu, so the menu closes. */
    private final DataSetObserver mCloseOnDataChange = new DataSetObserver() {
        @Override
        public void onChanged() {
            closeOpenRowNow();
        }

        @Override
        public void onInvalidated() {
            closeOpenRowNow();
        }
    };

    public SwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
    }

    /** {@link #DIRECTION_LEFT} (the default) or {@link #DIRECTION_RIGHT}. */
    public void setSwipeDirection(int direction) {
        mDirection = direction == DIRECTION_RIGHT ? DIRECTION_RIGHT : DIRECTION_LEFT;
        closeOpenRowNow();
        mCreatorGeneration++;
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
        closeOpenRowNow();
        // Menus already built come from the old creator; rows rebuild theirs on the next swipe.
        mCreatorGeneration++;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mWrappedAdapter != null) {
            mWrappedAdapter.unregisterDataSetObserver(mCloseOnDataChange);
        }
        mOpenRow = null;
        mWrappedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mCloseOnDataChange);
        }
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (handleSwipe(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Returns true when the event belongs to a swipe (or a closing tap) and must not reach the list. */
    private boolean handleSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mState = STATE_NONE;
                mDownX = ev.getX();
                mDownY = ev.getY();
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }
                mVelocityTracker.addMovement(ev);
                mTouchRow = rowAt(ev.getX(), ev.getY());
                if (mOpenRow != null) {
                    if (mTouchRow == mOpenRow && mOpenRow.isInMenu(ev.getX() - mOpenRow.getLeft())) {
                        // A menu item tap, or a drag that closes the menu.
                        mStartOffset = mOpenRow.getOffset();
                        return false;
                    }
                    mOpenRow.smoothTo(0);
                    mOpenRow = null;
                    mState = STATE_BLOCKED;
                    return true;
                }
                mStartOffset = mTouchRow != null ? mTouchRow.getOffset() : 0;
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                if (mState == STATE_BLOCKED) {
                    return true;
                }
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (mState == STATE_NONE) {
                    if (Math.abs(dy) > mTouchSlop && Math.abs(dy) >= Math.abs(dx)) {
                        mState = STATE_SCROLL;
                    } else if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
                            && mTouchRow != null && mTouchRow.ensureMenu()) {
                        mState = STATE_SWIPE;
                        // The list and the row's children forget the gesture (no click, no press).
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        // Follow the finger from here, so the row does not jump by the slop.
                        mDownX = ev.getX();
                        dx = 0;
                    }
                }
                if (mState == STATE_SWIPE) {
                    mTouchRow.setOffset((int) (mStartOffset - dx * mDirection));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int state = mState;
                mState = STATE_NONE;
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                if (state == STATE_SWIPE) {
                    float openingVelocity = 0;
                    if (mVelocityTracker != null) {
                        mVelocityTracker.computeCurrentVelocity(1000);
                        openingVelocity = -mVelocityTracker.getXVelocity() * mDirection;
                    }
                    boolean open;
                    if (openingVelocity > mMinFlingVelocity) {
                        open = true;
                    } else if (openingVelocity < -mMinFlingVelocity) {
                        open = false;
                    } else {
                        open = mTouchRow.getOffset() * 2 > mTouchRow.getMenuWidth();
                    }
                    if (open) {
                        mTouchRow.smoothTo(mTouchRow.getMenuWidth());
                        mOpenRow = mTouchRow;
                    } else {
                        mTouchRow.smoothTo(0);
                        if (mOpenRow == mTouchRow) {
                            mOpenRow = null;
                        }
                    }
                }
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                return state == STATE_SWIPE || state == STATE_BLOCKED;
            }
            default:
                return mState == STATE_SWIPE || mState == STATE_BLOCKED;
        }
    }

    private MenuRow rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof MenuRow ? (MenuRow) child : null;
    }

    private void closeOpenRowNow() {
        if (mOpenRow != null) {
            mOpenRow.setOffset(0);
            mOpenRow = null;
        }
    }

    private void onMenuItemClicked(MenuRow row, int index) {
        boolean keepOpen = mOnMenuItemClickListener != null
                && mOnMenuItemClickListener.onMenuItemClick(row.mPosition, row.mMenu, index);
        if (!keepOpen) {
            row.smoothTo(0);
            if (mOpenRow == row) {
                mOpenRow = null;
            }
        }
    }

    /**
     * One list row: the adapter's view, and behind it the menu, both shifted by the row's
     * offset (0 = closed, menu width = open).
     */
    private class MenuRow extends FrameLayout {
        private View mContent;
        private LinearLayout mMenuView;
        private SwipeMenu mMenu;
        private int mMenuGeneration = -1;
        private int mMenuWidth;
        private int mOffset;
        private int mPosition;
        private ValueAnimator mAnimator;

        MenuRow(Context context) {
            super(context);
        }

        View getContent() {
            return mContent;
        }

        int getOffset() {
            return mOffset;
        }

        int getMenuWidth() {
            return mMenuWidth;
        }

        /**
         * Shows the adapter's view for the position. A row re-bound to the same item (e.g. after
         * a size change) keeps an open menu; any other row starts closed.
         */
        void bind(View content, int position) {
            if (mOpenRow == this && content == mContent && position == mPosition) {
                return;
            }
            if (content != mContent) {
                if (mContent != null) {
                    removeView(mContent);
                }
                if (content.getParent() instanceof ViewGroup) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                ViewGroup.LayoutParams old = content.getLayoutParams();
                int height = old != null ? old.height : ViewGroup.LayoutParams.WRAP_CONTENT;
                addView(content, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                mContent = content;
            }
            mPosition = position;
            if (mOpenRow == this) {
                mOpenRow = null;
            }
            setOffset(0);
        }

        /** Builds the menu from the current creator if needed; false when there is no menu. */
        boolean ensureMenu() {
            if (mMenuCreator == null) {
                return false;
            }
            if (mMenuView == null || mMenuGeneration != mCreatorGeneration) {
                if (mMenuView != null) {
                    removeView(mMenuView);
                }
                mMenu = new SwipeMenu(getContext());
                // Unlike the library, which builds a row's menu when the adapter first creates
                // that row and sets the row's view type on the SwipeMenu before calling the
                // creator, this stub calls the creator only on the row's first sideways swipe, and
                // again after a new creator or direction is set. The SwipeMenu it passes carries
                // no view type, so one creator cannot give different kinds of row different menus.
                mMenuCreator.create(mMenu);
                mMenuView = buildMenuView(mMenu);
                mMenuGeneration = mCreatorGeneration;
                int gravity = (mDirection == DIRECTION_LEFT ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
                addView(mMenuView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity));
                setOffset(mOffset);
            }
            return mMenuWidth > 0;
        }

        private LinearLayout buildMenuView(SwipeMenu menu) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            mMenuWidth = 0;
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                // Each button shows only an icon over its background, while library menu items can
                // also carry a title with its own size and colour, which this stub has no way to
                // set.
                ImageView button = new ImageView(getContext());
                button.setScaleType(ImageView.ScaleType.CENTER);
                if (item.getIconRes() != 0) {
                    button.setImageResource(item.getIconRes());
                }
                if (item.getBackground() != null) {
                    button.setBackground(item.getBackground());
                }
                int width = item.getWidth();
                if (width <= 0) {
                    button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    width = button.getMeasuredWidth();
                }
                mMenuWidth += width;
                final int index = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClicked(MenuRow.this, index);
                    }
                });
                layout.addView(button, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return layout;
        }

        /** Whether x, relative to this row, falls on the visible part of the menu. */
        boolean isInMenu(float x) {
            if (mOffset <= 0) {
                return false;
            }
            return mDirection == DIRECTION_LEFT ? x >= getWidth() - mOffset : x <= mOffset;
        }

        void setOffset(int offset) {
            if (mAnimator != null && mAnimator.isRunning() && offset != mOffset) {
                // A finger or a re-bind takes over from a running animation.
                ValueAnimator running = mAnimator;
                mAnimator = null;
                running.cancel();
            }
            applyOffset(offset);
        }

        private void applyOffset(int offset) {
            mOffset = Math.max(0, Math.min(offset, mMenuWidth));
            if (mContent != null) {
                mContent.setTranslationX(-mOffset * mDirection);
            }
            if (mMenuView != null) {
                mMenuView.setTranslationX((mMenuWidth - mOffset) * mDirection);
                mMenuView.setVisibility(mOffset > 0 ? View.VISIBLE : View.GONE);
            }
        }

        void smoothTo(int target) {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            final ValueAnimator animator = ValueAnimator.ofInt(mOffset, Math.max(0, Math.min(target, mMenuWidth)));
            animator.setDuration(ANIMATION_MS);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (mAnimator == animator) {
                        applyOffset((Integer) animation.getAnimatedValue());
                    }
                }
            });
            mAnimator = animator;
            animator.start();
        }
    }

    /** Wraps the app's adapter so each row view comes inside a {@link MenuRow}. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
            View content = mAdapter.getView(position, row != null ? row.getContent() : null, parent);
            if (row == null) {
                row = new MenuRow(getContext());
            }
            row.bind(content, position);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
