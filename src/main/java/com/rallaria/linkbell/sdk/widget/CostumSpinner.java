package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * A Spinner that also reports a selection of the entry that is already selected. A plain Spinner
 * stays silent when the user picks the current entry again from the drop-down, or when code calls
 * setSelection with the current position; this one calls onItemSelected in both cases.
 * <p>
 * The PIR trigger screen relies on this: switching to loitering mode calls setSelection(0, false),
 * and the loitering time is only written by onItemSelected, so the listener has to run even when
 * the spinner already shows the first entry.
 * <p>
 * The repeat is only reported for a position the listener has already been told about. The first
 * report after setAdapter still comes from the normal layout pass, once, so a screen that skips
 * that first call (as the PIR screen does) is not given a second one.
 */
public class CostumSpinner extends Spinner {

    private OnItemSelectedListener mClientListener;
    /**
     * The last position passed to the client's onItemSelected, or INVALID_POSITION when none has
     * been reported since the adapter was set.
     */
    private int mReportedPosition = AdapterView.INVALID_POSITION;

    private final OnItemSelectedListener mTrackingListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mReportedPosition = position;
            if (mClientListener != null) {
                mClientListener.onItemSelected(parent, view, position, id);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            mReportedPosition = AdapterView.INVALID_POSITION;
            if (mClientListener != null) {
                mClientListener.onNothingSelected(parent);
            }
        }
    };

    public CostumSpinner(Context context) {
        super(context);
    }

    public CostumSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CostumSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mClientListener = listener;
        super.setOnItemSelectedListener(listener == null ? null : mTrackingListener);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // New data: nothing has been reported for it yet.
        mReportedPosition = AdapterView.INVALID_POSITION;
        super.setAdapter(adapter);
    }

    /**
     * Also used by the drop-down and dialog pop-ups when the user picks an entry.
     */
    @Override
    public void setSelection(int position) {
        boolean reselect = isReselection(position);
        super.setSelection(position);
        if (reselect) {
            notifyReselected(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean reselect = isReselection(position);
        super.setSelection(position, animate);
        if (reselect) {
            notifyReselected(position);
        }
    }

    private boolean isReselection(int position) {
        return mClientListener != null
                && position != AdapterView.INVALID_POSITION
                && position == mReportedPosition
                && position == getSelectedItemPosition();
    }

    private void notifyReselected(int position) {
        mClientListener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
    }
}
