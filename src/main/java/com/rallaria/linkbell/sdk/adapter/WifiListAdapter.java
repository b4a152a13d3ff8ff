/*
 * Lists Wi-Fi networks, showing each network's SSID next to a WifiView drawn at one of five signal
 * levels derived from the network's signal value. Row views are inflated once and reused through a
 * tag holder.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.MyWifiInfo;
import com.rallaria.linkbell.sdk.widget.WifiView;

import java.util.ArrayList;

public class WifiListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<MyWifiInfo> mWifiList;

    public WifiListAdapter(Context context, ArrayList<MyWifiInfo> wifiList) {
        mWifiList = wifiList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return mWifiList == null ? 0 : mWifiList.size();
    }

    @Override
    public Object getItem(int position) {
        return mWifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        WifiListViewHodler hodler;
        // Views are looked up once per inflated row and kept in the holder, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            hodler = new WifiListViewHodler();
            view = LayoutInflater.from(mContext).inflate(R.layout.dialog_wifi_list, null);
            hodler.mTxWifiName = (TextView) view.findViewById(R.id.tx_wifi_SSID);
            hodler.mImageWifilevel = (WifiView) view.findViewById(R.id.WifiView_wifi_level);
            view.setTag(hodler);
        } else {
            hodler = (WifiListViewHodler) convertView.getTag();
            view = convertView;
        }

        hodler.mTxWifiName.setTag(position);
        hodler.mTxWifiName.setText(mWifiList.get(position).getWifiSSID());
        hodler.mImageWifilevel.setTag(position);
        int wifiValue = mWifiList.get(position).getWifiValue();
        //根据不同强度显示wifi强度
        if (wifiValue >= -55) {
            hodler.mImageWifilevel.setShouldExistSignalSize(4.0F);
        } else if (wifiValue >= -66 && wifiValue < -55) {
            hodler.mImageWifilevel.setShouldExistSignalSize(3.0F);
        } else if (wifiValue >= -77 && wifiValue < -66) {
            hodler.mImageWifilevel.setShouldExistSignalSize(2.0F);
        } else if (wifiValue >= -88 && wifiValue < -77) {
            hodler.mImageWifilevel.setShouldExistSignalSize(1.0F);
        } else {
            hodler.mImageWifilevel.setShouldExistSignalSize(0.0F);
        }
        return view;
    }

    private class WifiListViewHodler {
        private TextView mTxWifiName;
        private WifiView mImageWifilevel;
    }
}
