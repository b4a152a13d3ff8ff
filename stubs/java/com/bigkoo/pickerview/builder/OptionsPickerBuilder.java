// Stand-in for the unserved Android-PickerView library (com.bigkoo.pickerview): only the members
// this app calls.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.view.ViewGroup;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

/**
 * Fluent settings for an {@link OptionsPickerView}; {@link #build()} makes the picker.
 */
public class OptionsPickerBuilder {
    private final PickerOptions mOptions;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        mOptions = new PickerOptions(context, listener);
    }

    /** The app's own layout, shown above the wheel; the listener gets it once, at build time. */
    public OptionsPickerBuilder setLayoutRes(int layoutRes, CustomListener listener) {
        mOptions.layoutRes = layoutRes;
        mOptions.customListener = listener;
        return this;
    }

    /** true: shown in a dialog; false: laid over the decor view. */
    public OptionsPickerBuilder isDialog(boolean isDialog) {
        mOptions.isDialog = isDialog;
        return this;
    }

    public OptionsPickerBuilder setTextColorCenter(int color) {
        mOptions.textColorCenter = color;
        return this;
    }

    /** Option text size in sp. */
    public OptionsPickerBuilder setContentTextSize(int sizeSp) {
        mOptions.textSizeContent = sizeSp;
        return this;
    }

    public OptionsPickerBuilder setBgColor(int color) {
        mOptions.bgColorWheel = color;
        return this;
    }

    /** Whether a touch outside the picker closes it. */
    public OptionsPickerBuilder setOutSideCancelable(boolean cancelable) {
        mOptions.cancelable = cancelable;
        return this;
    }

    public OptionsPickerBuilder setDividerColor(int color) {
        mOptions.dividerColor = color;
        return this;
    }

    /** With the line spacing, sets the wheel's height in text lines. */
    public OptionsPickerBuilder setItemVisibleCount(int count) {
        mOptions.itemsVisibleCount = count;
        return this;
    }

    public OptionsPickerBuilder setLineSpacingMultiplier(float multiplier) {
        mOptions.lineSpacingMultiplier = multiplier;
        return this;
    }

    /** The view the picker is laid over when it is not a dialog. */
    public OptionsPickerBuilder setDecorView(ViewGroup decorView) {
        mOptions.decorView = decorView;
        return this;
    }

    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(mOptions);
    }
}
