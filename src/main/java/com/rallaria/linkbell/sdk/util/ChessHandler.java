package com.rallaria.linkbell.sdk.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 棋盘算法: the board model behind the detection-zone editor. It keeps which cells of a
 * columns x rows grid are marked and works out which cells a new mark has enclosed.
 * <p>
 * <b>Fill rule.</b> A cell is "open" when it is unmarked and can be reached from an unmarked cell
 * on the grid edge by steps up, down, left or right through unmarked cells. When a new mark cuts
 * some unmarked cells off from the edge, those cells are enclosed and get filled: a closed
 * outline drawn with the finger fills its inside. Because the open region moves only in four
 * directions, an outline whose cells touch only at their corners (a diagonal stroke) still closes.
 * Only cells cut off by that one mark are filled. A hole that was already closed before it, for
 * instance one the user made with the eraser inside a filled zone, stays empty. A region that
 * touches the grid edge is never filled, since it is not clear which side of a stroke across the
 * grid is meant to be inside.
 * <p>
 * <b>Use.</b> {@link #selectPosition} marks one cell and works out the enclosed cells.
 * {@link #calculateSelectList} returns them and marks them on this board too, so the board keeps
 * matching the caller's own set of selected cells. It may be called several times after one
 * selection and returns the same list each time. Loading a saved zone calls only selectPosition
 * for each saved cell. The board then holds exactly the saved cells, and nothing is added
 * because calculateSelectList is not called. {@link #onSelectPosition} unmarks a cell (eraser),
 * and {@link #clear} unmarks all.
 */
public class ChessHandler {

    private final int mColumns;
    private final int mRows;
    private final boolean[][] mMarked;
    /**
     * Cells that the last selectPosition enclosed and that are not yet marked. Null once
     * calculateSelectList has marked them; mLastFill then holds what it returned.
     */
    private List<Item> mPendingFill = Collections.emptyList();
    private List<Item> mLastFill = null;

    public ChessHandler(int columns, int rows) {
        mColumns = Math.max(0, columns);
        mRows = Math.max(0, rows);
        mMarked = new boolean[mRows][mColumns];
    }

    /**
     * Marks the cell at column x, row y and works out which unmarked cells it cut off from the
     * grid edge. Cells outside the grid and cells already marked are ignored.
     */
    public void selectPosition(int x, int y) {
        if (!isInside(x, y) || mMarked[y][x]) {
            setPending(Collections.<Item>emptyList());
            return;
        }
        boolean[][] openBefore = findOpenCells();
        mMarked[y][x] = true;
        if (!openBefore[y][x]) {
            // The cell lay in a hole that was already closed; marking it cannot close anything
            // new.
            setPending(Collections.<Item>emptyList());
            return;
        }
        boolean[][] openAfter = findOpenCells();
        List<Item> enclosed = new ArrayList<>();
        for (int row = 0; row < mRows; row++) {
            for (int col = 0; col < mColumns; col++) {
                if (!mMarked[row][col] && openBefore[row][col] && !openAfter[row][col]) {
                    enclosed.add(new Item(col, row));
                }
            }
        }
        setPending(enclosed);
    }

    /**
     * Unmarks the cell at column x, row y (the eraser). Erasing never fills anything, so a
     * following calculateSelectList returns an empty list.
     */
    public void onSelectPosition(int x, int y) {
        if (isInside(x, y)) {
            mMarked[y][x] = false;
        }
        setPending(Collections.<Item>emptyList());
    }

    /**
     * Returns the cells enclosed by the last selectPosition, in row order, and marks them on this
     * board. Repeated calls return the same cells until the board changes again.
     */
    public List<Item> calculateSelectList() {
        if (mPendingFill != null) {
            for (Item item : mPendingFill) {
                mMarked[item.getPositionY()][item.getPositionX()] = true;
            }
            mLastFill = mPendingFill;
            mPendingFill = null;
        }
        return new ArrayList<>(mLastFill);
    }

    /**
     * Unmarks every cell.
     */
    public void clear() {
        for (boolean[] row : mMarked) {
            Arrays.fill(row, false);
        }
        setPending(Collections.<Item>emptyList());
    }

    private void setPending(List<Item> fill) {
        mPendingFill = fill;
        mLastFill = null;
    }

    private boolean isInside(int x, int y) {
        return x >= 0 && x < mColumns && y >= 0 && y < mRows;
    }

    /**
     * Flood fill over unmarked cells, four directions, starting from every unmarked edge cell.
     */
    private boolean[][] findOpenCells() {
        boolean[][] open = new boolean[mRows][mColumns];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        for (int row = 0; row < mRows; row++) {
            for (int col = 0; col < mColumns; col++) {
                boolean edge = row == 0 || col == 0 || row == mRows - 1 || col == mColumns - 1;
                if (edge && !mMarked[row][col]) {
                    open[row][col] = true;
                    queue.add(new int[]{col, row});
                }
            }
        }
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            int[] cell = queue.poll();
            for (int[] step : steps) {
                int col = cell[0] + step[0];
                int row = cell[1] + step[1];
                if (isInside(col, row) && !mMarked[row][col] && !open[row][col]) {
                    open[row][col] = true;
                    queue.add(new int[]{col, row});
                }
            }
        }
        return open;
    }

    /**
     * One grid cell: column positionX, row positionY.
     */
    public static class Item {
        private final int mPositionX;
        private final int mPositionY;

        public Item(int positionX, int positionY) {
            mPositionX = positionX;
            mPositionY = positionY;
        }

        public int getPositionX() {
            return mPositionX;
        }

        public int getPositionY() {
            return mPositionY;
        }
    }
}
