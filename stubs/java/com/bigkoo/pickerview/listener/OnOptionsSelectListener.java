// Stand-in for the unserved Android-PickerView library (com.bigkoo.pickerview): only the members
// this app calls.
package com.bigkoo.pickerview.listener;

import android.view.View;

/**
 * Receives the chosen option indices when an OptionsPickerView returns its data. This picker has
 * one column, so options2 and options3 are always 0.
 */
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
