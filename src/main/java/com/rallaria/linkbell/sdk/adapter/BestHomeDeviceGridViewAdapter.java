/*
 * Backs a grid of four cells, whatever the list size, and labels the leading cells with names from
 * the supplied string list. getView inflates the cell layout only for a new view and keeps a
 * holder in that view's tag. The holder also records the background drawable and text as first
 * inflated, so a recycled cell can be reset to them before the list is applied. The gridViewHolder
 * field is reassigned on every getView call and holds only the most recently bound cell's holder.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.R;

import java.util.List;

public class BestHomeDeviceGridViewAdapter extends BaseAdapter {

    private DeviceGridViewHolder gridViewHolder;
    private Context mContext;
    private List<String> mDeviceList;

    public BestHomeDeviceGridViewAdapter(Context context, List<String> data) {
        mContext = context;
        mDeviceList = data;
    }

    @Override
    public int getCount() {
        // The grid always shows four cells. For example, a list of two names gives two labeled
        // cells and two default cells, and list entries past index 3 are never shown.
        return 4;
    }

    @Override
    public Object getItem(int position) {
        // This returns the position itself, not the list entry at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            gridViewHolder = new DeviceGridViewHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.best_home_device_adapter_layout, null);
            gridViewHolder.mImage = (ImageView) convertView.findViewById(R.id.iv_best_home_adapter_image);
            gridViewHolder.mTextView = (TextView) convertView.findViewById(R.id.tx_best_home_adapter_title);
            // These defaults are captured only at first inflation, so they reflect the layout's
            // values and never a background or name set by a later bind.
            gridViewHolder.mDefaultBackground = gridViewHolder.mImage.getBackground();
            gridViewHolder.mDefaultText = gridViewHolder.mTextView.getText();

            convertView.setTag(gridViewHolder);
        } else {
            gridViewHolder = (DeviceGridViewHolder) convertView.getTag();
        }

        // Only positions inside the list get the selected background and a name. Cells at or
        // beyond the list size keep the background and text from the layout.
        gridViewHolder.mImage.setBackgroundDrawable(gridViewHolder.mDefaultBackground);
        // Resetting both background and text is needed because a recycled cell may still carry the
        // selected background and a name from the position it last showed.
        gridViewHolder.mTextView.setText(gridViewHolder.mDefaultText);
        if (mDeviceList.size() > 0) {
            if (mDeviceList.size() > position) {
                gridViewHolder.mImage.setBackgroundResource(R.drawable.best_home_device_select_rectangle_shape);
                gridViewHolder.mTextView.setText(mDeviceList.get(position));

            }
        }

        return convertView;
    }

    /**
     * This holder caches the cell's views plus the background and text read from the freshly
     * inflated layout.
     */
    class DeviceGridViewHolder {

        private ImageView mImage;
        private TextView mTextView;
        private Drawable mDefaultBackground;
        private CharSequence mDefaultText;
    }
}
