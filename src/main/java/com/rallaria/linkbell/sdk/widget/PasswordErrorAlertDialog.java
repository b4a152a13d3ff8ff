package com.rallaria.linkbell.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.rallaria.linkbell.sdk.R;

/**
 * Alert shown when a device rejects the stored password: a title, the caller's password entry
 * view and retry/cancel buttons. On show the first text field of that view takes the focus and
 * the soft keyboard opens. Buttons call their listener with this dialog and the matching
 * BUTTON_* value, then dismiss it.
 */
public class PasswordErrorAlertDialog extends Dialog {

    private View mContentView;

    private PasswordErrorAlertDialog(Context context) {
        super(context, R.style.WidgetDialogTheme);
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EditText field = findEditText(mContentView);
        if (field != null) {
            field.requestFocus();
            field.setSelection(field.getText().length());
        }
    }

    /** Safe to call more than once, and after the host window is gone. */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            Log.d("LinkBell", "PasswordErrorAlertDialog already detached: " + e.getMessage());
        }
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects the parts of a {@link PasswordErrorAlertDialog}; every setter returns this builder.
     */
    public static class Builder {
        private final AlertParams mParams;

        public Builder(Context context) {
            mParams = new AlertParams(context);
        }

        public Builder setTitle(int titleRes) {
            mParams.title = mParams.text(titleRes);
            return this;
        }

        /** The password entry view, shown below the title. */
        public Builder setContentView(View view) {
            mParams.contentView = view;
            return this;
        }

        public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            mParams.positiveText = mParams.text(textRes);
            mParams.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            mParams.negativeText = mParams.text(textRes);
            mParams.negativeListener = listener;
            return this;
        }

        /** Builds the dialog; it is not shown yet. */
        public PasswordErrorAlertDialog create() {
            PasswordErrorAlertDialog dialog = new PasswordErrorAlertDialog(mParams.context);
            mParams.apply(dialog);
            dialog.mContentView = mParams.contentView;
            return dialog;
        }
    }
}
