/*
 * Lists the device types a user can add, each with its image, its name plus an optional subtitle,
 * and a new-device badge. During binding each row stores its position as its view tag. The click
 * listener, set once in the holder, reads that tag to start the next step of the add flow. In
 * station mode it opens AddDeviceStep1Activity with the device type, the station flag and the
 * station UID; otherwise it opens StationAddModeSelActivity with only the device type.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.activity.AddDeviceStep1Activity;
import com.rallaria.linkbell.sdk.activity.StationAddModeSelActivity;
import com.rallaria.linkbell.sdk.model.DeviceSelectItemInfo;

import java.util.ArrayList;

public class DeviceSelectDetailsAdapter extends RecyclerView.Adapter<DeviceSelectDetailsAdapter.MyViewHolder> {

    private ArrayList<DeviceSelectItemInfo> mDeviceList;
    private boolean mIsStationDev;
    private String mStationUID;

    private Context mContext;

    public DeviceSelectDetailsAdapter(Context context, ArrayList<DeviceSelectItemInfo> list, boolean isStationDev, String stationUID) {

        mContext = context;
        mDeviceList = list;
        mIsStationDev = isStationDev;
        mStationUID = stationUID;
    }

    /**
     * Changes the mode and station UID that the click listener reads at tap time, so rows already
     * bound use the new values without rebinding.
     */
    public void setUpdateData(boolean isStationDev, String stationUID) {
        mIsStationDev = isStationDev;
        mStationUID = stationUID;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_device_information, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int i) {

        // A null image leaves whatever drawable the recycled view last showed.
        if (mDeviceList.get(i).img != null) {
            holder.mDeviceIma.setImageDrawable(mDeviceList.get(i).img);
        }

        // With a subtitle, the label is the name and subTitle joined by "-"; without one, it is
        // the name alone.
        if (mDeviceList.get(i).subTitle != null) {
            holder.mTxDeviceName.setText(mDeviceList.get(i).name + "-" + mDeviceList.get(i).subTitle);
        } else {
            holder.mTxDeviceName.setText(mDeviceList.get(i).name);
        }

        if (mDeviceList.get(i).isNewDevice) {
            holder.mNewIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mNewIcon.setVisibility(View.GONE);
        }

        // Stores the adapter position for the click listener set in the holder's constructor,
        // which has no other way to know which item a recycled view shows.
        holder.itemView.setTag(i);
    }

    @Override
    public int getItemCount() {
        return mDeviceList == null ? 0 : mDeviceList.size();
    }

    /**
     * Inner rather than static, so its click listener can reach the adapter's list, mode, station
     * UID and context.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mTxDeviceName;
        TextView mDeviveDescribe;
        ImageView mDeviceIma;
        ImageView mNewIcon;

        public MyViewHolder(@NonNull View view) {
            super(view);

            mTxDeviceName = view.findViewById(R.id.tx_device_name);
            mDeviceIma = view.findViewById(R.id.image_device_photo);
            mDeviveDescribe = view.findViewById(R.id.tx_device_describe);
            mNewIcon = view.findViewById(R.id.iv_new_icon);

            view.setOnClickListener(clicked -> {
                int position = (int) view.getTag();
                if (mIsStationDev) {
                    Intent addIntent = new Intent(mContext, AddDeviceStep1Activity.class);
                    addIntent.putExtra("DEV_TYPE", mDeviceList.get(position).devType);
                    addIntent.putExtra("isStationDev", mIsStationDev);
                    addIntent.putExtra("StationUID", mStationUID);
                    mContext.startActivity(addIntent);
                } else {
                    Intent addIntent = new Intent(mContext, StationAddModeSelActivity.class);
                    addIntent.putExtra("DEV_TYPE", mDeviceList.get(position).devType);
                    mContext.startActivity(addIntent);
                }
            });

        }
    }
}
