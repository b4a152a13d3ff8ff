// Stand-in for the unserved Android-PickerView library (com.bigkoo.pickerview): only the members
// this app calls.
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-column option picker: the app's custom layout (or a plain Cancel/OK bar) above a
 * NumberPicker wheel of the options. An option shows its {@link IPickerViewData} text, or its
 * toString(). {@link #returnData()} reports the option under the wheel (or the one set by
 * {@link #setSelectOptions(int)}) to the OnOptionsSelectListener. Not a dialog: {@link #show()}
 * lays the picker at the bottom of the decor view over a dimmed backdrop (a touch on the
 * backdrop closes it only when outside-cancelable; back always closes it) and {@link #dismiss()}
 * removes it. As a dialog it is a bottom-anchored Dialog.
 */
public class OptionsPickerView<T> {
    private static final int BACKDROP_COLOR = 0x60000000;

    private final PickerOptions mOptions;
    private final Context mContext;
    private final LinearLayout mPanel;
    private final NumberPicker mWheel;
    private final View mCustomView;
    private FrameLayout mOverlay;
    private Dialog mDialog;

    private List<T> mItems = new ArrayList<>();
    private int mOption1;

    public OptionsPickerView(PickerOptions options) {
        mOptions = options;
        mContext = options.context;

        mPanel = new LinearLayout(mContext);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        mPanel.setBackgroundColor(options.bgColorWheel);
        // Touches on the picker itself never reach the backdrop.
        mPanel.setClickable(true);

        mWheel = new NumberPicker(mContext);
        mWheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mWheel.setWrapSelectorWheel(false);
        mWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mOption1 = newVal;
            }
        });
        float textPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, options.textSizeContent,
                mContext.getResources().getDisplayMetrics());
        if (Build.VERSION.SDK_INT >= 29) {
            mWheel.setTextColor(options.textColorCenter);
            mWheel.setTextSize(textPx);
        }

        ViewGroup wheelHolder = null;
        if (options.layoutRes != 0) {
            mCustomView = LayoutInflater.from(mContext).inflate(options.layoutRes, mPanel, false);
            mPanel.addView(mCustomView);
            // A layout that has its own wheel slot (id "optionspicker") gets the wheel there.
            int slotId = mContext.getResources().getIdentifier("optionspicker", "id", mContext.getPackageName());
            View slot = slotId != 0 ? mCustomView.findViewById(slotId) : null;
            if (slot instanceof ViewGroup) {
                wheelHolder = (ViewGroup) slot;
            }
        } else {
            mCustomView = defaultButtonBar();
            mPanel.addView(mCustomView);
        }

        View divider = new View(mContext);
        divider.setBackgroundColor(options.dividerColor);
        mPanel.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(0.5f))));

        // Wheel height: the visible lines at the given spacing, at least the wheel's own size.
        int wheelHeight = (int) (Math.max(3, options.itemsVisibleCount)
                * textPx * Math.max(1f, Math.min(options.lineSpacingMultiplier, 4f)) * 0.75f);
        wheelHeight = Math.max(wheelHeight, dp(150));
        wheelHeight = Math.min(wheelHeight, (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.45f));
        ViewGroup.LayoutParams wheelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wheelHeight);
        if (wheelHolder != null) {
            wheelHolder.addView(mWheel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wheelHeight));
        } else {
            mPanel.addView(mWheel, wheelParams);
        }
        setPicker(new ArrayList<T>());

        if (options.customListener != null && options.layoutRes != 0) {
            options.customListener.customLayout(mCustomView);
        }
    }

    /** The options of the one column; the current choice is kept when it still exists. */
    public void setPicker(List<T> options1Items) {
        mItems = options1Items != null ? options1Items : new ArrayList<T>();
        String[] labels = new String[Math.max(1, mItems.size())];
        labels[0] = "";
        for (int i = 0; i < mItems.size(); i++) {
            T item = mItems.get(i);
            labels[i] = item instanceof IPickerViewData
                    ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        // The old labels must go before the range shrinks below their count.
        mWheel.setDisplayedValues(null);
        mWheel.setMinValue(0);
        mWheel.setMaxValue(labels.length - 1);
        mWheel.setDisplayedValues(labels);
        if (!mItems.isEmpty()) {
            mOption1 = Math.max(0, Math.min(mOption1, mItems.size() - 1));
            mWheel.setValue(mOption1);
        } else {
            mWheel.setValue(0);
        }
    }

    /** Selects an option; before any options are set, it is remembered for setPicker. */
    public void setSelectOptions(int option1) {
        mOption1 = Math.max(0, option1);
        if (!mItems.isEmpty()) {
            mOption1 = Math.min(mOption1, mItems.size() - 1);
            mWheel.setValue(mOption1);
        }
    }

    /** Reports the current option to the OnOptionsSelectListener (nothing when there are none). */
    public void returnData() {
        if (mOptions.optionsSelectListener == null || mItems.isEmpty()) {
            return;
        }
        mOption1 = Math.max(0, Math.min(mWheel.getValue(), mItems.size() - 1));
        mOptions.optionsSelectListener.onOptionsSelect(mOption1, 0, 0, mCustomView);
    }

    public void show() {
        if (mOptions.isDialog) {
            showDialog();
            return;
        }
        ViewGroup decor = decorView();
        if (decor == null) {
            showDialog();
            return;
        }
        if (mOverlay == null) {
            mOverlay = new FrameLayout(mContext);
            mOverlay.setBackgroundColor(BACKDROP_COLOR);
            mOverlay.setClickable(true);
            mOverlay.setFocusableInTouchMode(true);
            mOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOptions.cancelable) {
                        dismiss();
                    }
                }
            });
            mOverlay.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        dismiss();
                        return true;
                    }
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }
        if (mOverlay.getParent() != null) {
            return;
        }
        detach(mPanel);
        mOverlay.addView(mPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        decor.addView(mOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mOverlay.requestFocus();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (mOverlay != null) {
            detach(mOverlay);
        }
    }

    private void showDialog() {
        if (mDialog == null) {
            mDialog = new Dialog(mContext);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            detach(mPanel);
            mDialog.setContentView(mPanel);
            mDialog.setCanceledOnTouchOutside(mOptions.cancelable);
            Window window = mDialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    private ViewGroup decorView() {
        if (mOptions.decorView != null) {
            return mOptions.decorView;
        }
        if (mContext instanceof Activity) {
            return ((Activity) mContext).findViewById(android.R.id.content);
        }
        return null;
    }

    /** Cancel and OK, used when the app gives no layout of its own. */
    private View defaultButtonBar() {
        LinearLayout bar = new LinearLayout(mContext);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = barButton(android.R.string.cancel, Gravity.START | Gravity.CENTER_VERTICAL);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView ok = barButton(android.R.string.ok, Gravity.END | Gravity.CENTER_VERTICAL);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnData();
                dismiss();
            }
        });
        bar.addView(cancel, new LinearLayout.LayoutParams(0, dp(48), 1f));
        bar.addView(ok, new LinearLayout.LayoutParams(0, dp(48), 1f));
        return bar;
    }

    private TextView barButton(int textRes, int gravity) {
        TextView button = new TextView(mContext);
        button.setText(textRes);
        button.setGravity(gravity);
        button.setPadding(dp(16), 0, dp(16), 0);
        button.setTextColor(mOptions.textColorCenter);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return button;
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mContext.getResources().getDisplayMetrics());
    }
}
