// Stand-in for the unserved SwipeMenuListView library (com.baoyz.swipemenulistview): only the
// members this app calls.
package com.baoyz.swipemenulistview;

/**
 * Fills the swipe menu of a {@link SwipeMenuListView} row; called once for each row's menu.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
