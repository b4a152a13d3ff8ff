/*
 * Feeds the navigation drawer's menu rows to a list widget, one row per DrawerListItemInfo showing
 * an icon and a name, and reports each item's menuId as its item id so that selection handlers can
 * tell entries apart.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.DrawerListItemInfo;

import java.util.List;

public class DrawerListAdapter extends BaseAdapter {

    private Context mContext;
    private List<DrawerListItemInfo> mMenuList;

    public DrawerListAdapter(Context context, List<DrawerListItemInfo> menu) {
        mContext = context;
        mMenuList = menu;
    }

    @Override
    public int getCount() {
        return mMenuList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMenuList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the item's menuId rather than its position, so item-click handlers receive the
        // menu id as their id argument.
        return mMenuList.get(position).menuId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerListItemHolder itemHolder = null;

        // Inflates a row only when no recycled view is offered, and caches its two child views in
        // a holder stored as the view's tag; recycled rows reuse that holder.
        if (convertView == null) {
            itemHolder = new DrawerListItemHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_list_item, null);

            itemHolder.icon = (ImageView) convertView.findViewById(R.id.iv_drawer_list_item_icon);
            itemHolder.menu = (TextView) convertView.findViewById(R.id.tv_drawer_list_item_menu);

            convertView.setTag(itemHolder);
        } else {
            itemHolder = (DrawerListItemHolder) convertView.getTag();
        }

        // A null icon or name leaves the value the recycled row last showed.
        if (mMenuList.get(position).icon != null) {
            itemHolder.icon.setImageDrawable(mMenuList.get(position).icon);
        }
        if (mMenuList.get(position).name != null) {
            itemHolder.menu.setText(mMenuList.get(position).name);
        }

        return convertView;
    }

    private class DrawerListItemHolder {
        public ImageView icon;
        public TextView menu;
    }
}
