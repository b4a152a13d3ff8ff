package com.rallaria.linkbell.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.R;

/**
 * What a builder of CustomAlertDialog or PasswordErrorAlertDialog collected: title, message,
 * content view and buttons. {@link #apply(Dialog)} puts them into the dialog_custom_alert layout.
 */
final class AlertParams {
    /** Share of the screen's short side that the alert card takes. */
    private static final float WIDTH_FRACTION = 0.85f;

    final Context context;
    CharSequence title;
    CharSequence message;
    View contentView;
    CharSequence positiveText;
    CharSequence negativeText;
    CharSequence neutralText;
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    DialogInterface.OnClickListener neutralListener;

    AlertParams(Context context) {
        this.context = context;
    }

    CharSequence text(int resId) {
        return context.getText(resId);
    }

    /**
     * Sets the dialog's content to the alert layout and shows only the parts that were set. A
     * button click calls its listener with the dialog and the matching BUTTON_* constant, then
     * dismisses the dialog (a listener that already dismissed it makes that a no-op).
     */
    void apply(Dialog dialog) {
        dialog.setContentView(R.layout.dialog_custom_alert);

        TextView titleView = dialog.findViewById(R.id.widget_alert_title);
        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        View messageScroll = dialog.findViewById(R.id.widget_alert_message_scroll);
        TextView messageView = dialog.findViewById(R.id.widget_alert_message);
        if (message != null) {
            messageView.setText(message);
            messageScroll.setVisibility(View.VISIBLE);
        }

        FrameLayout contentFrame = dialog.findViewById(R.id.widget_alert_content);
        if (contentView != null) {
            // A view may only have one parent, e.g. when a builder is reused.
            if (contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            contentFrame.addView(contentView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentFrame.setVisibility(View.VISIBLE);
        }

        boolean anyButton = bindButton(dialog, R.id.widget_alert_positive, positiveText,
                positiveListener, DialogInterface.BUTTON_POSITIVE);
        anyButton |= bindButton(dialog, R.id.widget_alert_negative, negativeText,
                negativeListener, DialogInterface.BUTTON_NEGATIVE);
        anyButton |= bindButton(dialog, R.id.widget_alert_neutral, neutralText,
                neutralListener, DialogInterface.BUTTON_NEUTRAL);
        if (!anyButton) {
            dialog.findViewById(R.id.widget_alert_button_divider).setVisibility(View.GONE);
            dialog.findViewById(R.id.widget_alert_button_bar).setVisibility(View.GONE);
        }

        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int width = (int) (Math.min(dm.widthPixels, dm.heightPixels) * WIDTH_FRACTION);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static boolean bindButton(final Dialog dialog, int id, CharSequence text,
                                      final DialogInterface.OnClickListener listener, final int which) {
        Button button = dialog.findViewById(id);
        if (text == null) {
            button.setVisibility(View.GONE);
            return false;
        }
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
                dialog.dismiss();
            }
        });
        return true;
    }
}
