/*
 * Feeds a swipe-menu list of settings rows from a list of SettingItemInfo, showing each item's
 * optional icon, name, optional value, right arrow and tip marker. Row ids come from each item's
 * id field rather than its position. When built with isShowRing, rows get rounded background
 * shapes that depend on where they sit in the list.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;

import java.util.List;

public class SettingListAdapter extends BaseSwipListAdapter {

    private Context mContext;
    private List<SettingItemInfo> mSettingList;
    /**
     * Turns on the position-dependent rounded backgrounds; fixed at construction.
     */
    private boolean mIsShowRing = false;

    public SettingListAdapter(Context context, List<SettingItemInfo> list, boolean isShowRing) {
        mContext = context;
        mSettingList = list;
        mIsShowRing = isShowRing;
    }

    @Override
    public int getCount() {
        return mSettingList.size();
    }

    @Override
    public Object getItem(int position) {
        return mSettingList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the item's own id, so ids follow the data rather than the row index.
        return mSettingList.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DoorbellSettingListItemHolder holder = null;
        View view = null;
        if (convertView == null) {
            holder = new DoorbellSettingListItemHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.setting_list_item, null);
            holder.icon = view.findViewById(R.id.iv_doorbell_setting_item_icon);
            holder.setting = (TextView) view.findViewById(R.id.tv_doorbell_setting_item_name);
            holder.value = (TextView) view.findViewById(R.id.tv_doorbell_setting_item_value);
            holder.rightArrow = (ImageView) view.findViewById(R.id.iv_doorbell_setting_right_arrow);
            holder.tip = (ImageView) view.findViewById(R.id.iv_doorbell_setting_tip);
            view.setTag(holder);
            // The background is chosen only when a row is inflated, so a recycled row keeps the
            // shape picked for the position it was created at. A lone row is rounded on all sides;
            // with more rows the first is rounded on top, the last at the bottom and the rest not
            // at all.
            if (mIsShowRing) {
                //处理样式
                if (getCount() == 1) {
                    view.setBackgroundResource(R.drawable.list_view_round_shape);
                } else if (getCount() > 1) {
                    //第一条item
                    if (position == 0) {
                        view.setBackgroundResource(R.drawable.list_view_top_round_selector);
                    } else if (position == getCount() - 1) {//最后一条item
                        view.setBackgroundResource(R.drawable.list_view_bottom_round_shape);
                    } else {
                        view.setBackgroundResource(R.drawable.list_view_no_round_shape);
                    }
                }
            }
        } else {
            holder = (DoorbellSettingListItemHolder) convertView.getTag();
            view = convertView;
        }

        // Each optional field is either filled and shown or hidden, so a recycled row does not
        // show the previous item's icon, value or tip; GONE also removes the view from the layout.
        if (mSettingList.get(position).iconRes != null) {
            holder.icon.setImageDrawable(mSettingList.get(position).iconRes);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // A null name leaves whatever text the recycled row already held.
        if (mSettingList.get(position).settingName != null) {
            holder.setting.setText(mSettingList.get(position).settingName);
        }

        if (mSettingList.get(position).value != null) {
            holder.value.setText(mSettingList.get(position).value);
            holder.value.setVisibility(View.VISIBLE);
        } else {
            holder.value.setVisibility(View.GONE);
        }

        // Type 0 shows the arrow, type 1 hides it but keeps its space, and any other type leaves
        // the arrow as the recycled row had it.
        if (mSettingList.get(position).type == 0) {
            holder.rightArrow.setVisibility(View.VISIBLE);
        } else if (mSettingList.get(position).type == 1) {
            holder.rightArrow.setVisibility(View.INVISIBLE);
        }

        if (mSettingList.get(position).showTip) {
            holder.tip.setVisibility(View.VISIBLE);
        } else {
            holder.tip.setVisibility(View.GONE);
        }
        return view;
    }

    private class DoorbellSettingListItemHolder {
        public ImageView icon;
        public TextView setting;
        public TextView value;
        public ImageView rightArrow;
        public ImageView tip;
    }
}
