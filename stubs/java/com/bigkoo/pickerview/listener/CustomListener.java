// Stand-in for the unserved Android-PickerView library (com.bigkoo.pickerview): only the members
// this app calls.
package com.bigkoo.pickerview.listener;

import android.view.View;

/**
 * Called once, when the picker is built, with the inflated custom layout, so the app can wire
 * its own buttons.
 */
public interface CustomListener {
    void customLayout(View v);
}
