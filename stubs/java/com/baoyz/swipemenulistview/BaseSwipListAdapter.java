// Stand-in for the unserved SwipeMenuListView library (com.baoyz.swipemenulistview): only the
// members this app calls.
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

/**
 * Base of the app's settings-list adapters. It adds nothing to {@link BaseAdapter}, so its
 * subclasses work on a plain ListView as well as on a {@link SwipeMenuListView}.
 */
public abstract class BaseSwipListAdapter extends BaseAdapter {
}
