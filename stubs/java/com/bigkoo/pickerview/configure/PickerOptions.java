// Stand-in for the unserved Android-PickerView library (com.bigkoo.pickerview): the settings an
// OptionsPickerBuilder hands to the OptionsPickerView it builds.
package com.bigkoo.pickerview.configure;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

/**
 * The settings of one options picker, filled by OptionsPickerBuilder.
 */
public class PickerOptions {
    public final Context context;
    public final OnOptionsSelectListener optionsSelectListener;
    public int layoutRes;
    public CustomListener customListener;
    public boolean isDialog;
    public int textColorCenter = 0xFF2A2A2A;
    /** In sp. */
    public int textSizeContent = 18;
    public int bgColorWheel = Color.WHITE;
    public boolean cancelable = true;
    public int dividerColor = 0xFFD5D5D5;
    public int itemsVisibleCount = 5;
    public float lineSpacingMultiplier = 1.6f;
    public ViewGroup decorView;

    public PickerOptions(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.optionsSelectListener = listener;
    }
}
