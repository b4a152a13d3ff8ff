package com.rallaria.linkbell.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.rallaria.linkbell.sdk.R;

/**
 * The app's alert dialog: an optional title, a message and/or a custom content view, and up to
 * three buttons, each shown only when set. A button click calls its listener with this dialog
 * and the matching {@link DialogInterface#BUTTON_POSITIVE BUTTON_*} value, then dismisses it.
 */
public class CustomAlertDialog extends Dialog {

    private CustomAlertDialog(Context context) {
        super(context, R.style.WidgetDialogTheme);
    }

    /**
     * Safe to call more than once, and after the host window is gone: the dialog then only
     * logs instead of throwing.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            Log.d("LinkBell", "CustomAlertDialog already detached: " + e.getMessage());
        }
    }

    /**
     * Collects the parts of a {@link CustomAlertDialog}; every setter returns this builder.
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

        public Builder setTitle(String title) {
            mParams.title = title;
            return this;
        }

        public Builder setMessage(int messageRes) {
            mParams.message = mParams.text(messageRes);
            return this;
        }

        public Builder setMessage(String message) {
            mParams.message = message;
            return this;
        }

        /** Shows the view below the message (or in its place when no message is set). */
        public Builder setContentView(View view) {
            mParams.contentView = view;
            return this;
        }

        public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return positive(mParams.text(textRes), listener);
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            return positive(text, listener);
        }

        public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            return negative(mParams.text(textRes), listener);
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            return negative(text, listener);
        }

        public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            mParams.neutralText = text;
            mParams.neutralListener = listener;
            return this;
        }

        private Builder positive(CharSequence text, DialogInterface.OnClickListener listener) {
            mParams.positiveText = text;
            mParams.positiveListener = listener;
            return this;
        }

        private Builder negative(CharSequence text, DialogInterface.OnClickListener listener) {
            mParams.negativeText = text;
            mParams.negativeListener = listener;
            return this;
        }

        /** Builds the dialog; it is not shown yet. */
        public CustomAlertDialog create() {
            CustomAlertDialog dialog = new CustomAlertDialog(mParams.context);
            mParams.apply(dialog);
            return dialog;
        }
    }
}
