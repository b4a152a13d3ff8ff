/*
 * Supplies a fixed grid of 576 cells whose selected state mirrors a caller-owned map of positions.
 * Each cell's height is one eighteenth of the parent's current height, and a cell is selected
 * exactly when its position is a key in the map.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.rallaria.linkbell.sdk.R;

import java.util.HashMap;

public class VthreeGridViewAdapter extends BaseAdapter {

    private Context mContext;
    private DeviceGridViewHolder GridViewHolder;
    /**
     * Caller's map; only the keys are checked, so a position mapped to false still shows as
     * selected.
     */
    private HashMap<Integer, Boolean> mPositionMap;


    public VthreeGridViewAdapter(Context context, HashMap<Integer, Boolean> positionMap) {
        mContext = context;
        mPositionMap = positionMap;
    }

    @Override
    public int getCount() {
        // The cell count is constant and does not depend on the map.
        return 576;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            GridViewHolder = new DeviceGridViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.vthree_grid_view_layout, null);
            GridViewHolder.mTextframeLayout = convertView.findViewById(R.id.tx_vThree_grid_content);
            convertView.setTag(GridViewHolder);
        } else {
            GridViewHolder = (DeviceGridViewHolder) convertView.getTag();
        }
        // Height is recomputed on every bind from the parent's current height: a 900-pixel parent
        // gives Math.round(50.0), so 50-pixel cells, and a parent not yet laid out with height 0
        // gives 0.
        int realHeight = parent.getHeight();
        int spanHeight = Math.round(realHeight / 18.0F);
        convertView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, spanHeight));
        if (mPositionMap.containsKey(position)) {
            GridViewHolder.mTextframeLayout.setSelected(true);
        } else {
            GridViewHolder.mTextframeLayout.setSelected(false);
        }
        return convertView;
    }

    class DeviceGridViewHolder {
        private View mTextframeLayout;
    }
}
