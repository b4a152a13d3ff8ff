/*
 * An ItemTouchHelper callback that enables long-press drag reordering in a RecyclerView. It
 * reports drag start, each move and the end to an optional listener. Drags run in four directions
 * for a GridLayoutManager and only vertically otherwise. A selected item is dimmed to 0.9 alpha,
 * swipe drawing fades it with distance, and clearView restores full opacity.
 */
package com.rallaria.linkbell.sdk.util;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private onSwipeStartListener mOnSwipeStartLisener;

    public SimpleItemTouchHelperCallback(onSwipeStartListener onSwipeStartLisener) {
        mOnSwipeStartLisener = onSwipeStartLisener;
    }


    public interface onSwipeStartListener {
        void onSwipeStar();

        void onItemMove(int mStartPos, int mEndPos);

        void onSwipeEnd();
    }

    //设置滑动类型标记
    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager){
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    /**
     * Passes the source and target adapter positions and returns true, so ItemTouchHelper treats
     * the move as done; this class reorders no data itself, leaving that to onItemMove.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder target) {
        if (mOnSwipeStartLisener != null)
            mOnSwipeStartLisener.onItemMove(srcHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fades linearly with swipe distance: dX of 150 on a 600-pixel item gives 1 - 0.25 =
            // 0.75, reaching 0 at a full-width swipe.
            float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    /**
     * ItemTouchHelper passes a null holder with the idle state, which is why the alpha change
     * stays in the non-idle branch; the super call runs last in both cases.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (mOnSwipeStartLisener != null)
                mOnSwipeStartLisener.onSwipeStar();
            viewHolder.itemView.setAlpha(0.9f);
        } else {
            if (mOnSwipeStartLisener != null) {
                mOnSwipeStartLisener.onSwipeEnd();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    public static final float ALPHA_FULL = 1.0f;

    /**
     * Runs when the interaction ends; resetting alpha here undoes both the 0.9 dimming and any
     * swipe fade, which recycled views would otherwise keep.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setAlpha(ALPHA_FULL);
    }
}
