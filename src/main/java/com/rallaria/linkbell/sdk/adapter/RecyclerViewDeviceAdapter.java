/*
 * Builds a two-level device picker in which each outer row shows a group title above a nested
 * three-column grid of that group's DeviceSelectItemInfo entries. Titles and child lists are
 * parallel lists read at the same position. Each holder keeps its own child list and a
 * DeviceSelectDetailsAdapter, created on the holder's first bind and reused on later binds, and
 * the station flag and UID given to the constructor are passed on to that child adapter. The
 * divider is hidden under the last group.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.DeviceSelectItemInfo;

import java.util.ArrayList;

public class RecyclerViewDeviceAdapter extends RecyclerView.Adapter<RecyclerViewDeviceAdapter.MyViewHolder> {
    private ArrayList<String>mGroupDeviceTitle;
    private Context mContext;
    /**
     * Read at the same index as mGroupDeviceTitle, so it needs at least as many entries as there
     * are titles.
     */
    private ArrayList<ArrayList<DeviceSelectItemInfo>> mChildrenDeviceList;
    private boolean mIsStationDev;
    private String mStationUID;

    public RecyclerViewDeviceAdapter(Context context, ArrayList<String> groupDeviceTitle, ArrayList<ArrayList<DeviceSelectItemInfo>> childrenDeviceList, boolean isStationDev, String stationUID) {
        mGroupDeviceTitle = groupDeviceTitle;
        mContext = context;
        mChildrenDeviceList = childrenDeviceList;
        mIsStationDev = isStationDev;
        mStationUID = stationUID;
    }

    @NonNull
    @Override
    public  MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_device_title, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.mDeviceTitle.setText(mGroupDeviceTitle.get(position));
        // Replaces the contents of the holder's own list rather than swapping in a new list,
        // because the child adapter was built on this exact list object and keeps reading from it.
        holder.mChildDeviceList.clear();
        holder.mChildDeviceList.addAll(mChildrenDeviceList.get(position));
        // The first bind of a holder creates the child adapter and grid; later binds reuse them,
        // so the layout manager is set only once.
        if (holder.mChildAdapter == null) {
            holder.mChildAdapter = new DeviceSelectDetailsAdapter(mContext, holder.mChildDeviceList, mIsStationDev, mStationUID);
            GridLayoutManager manager = new GridLayoutManager(mContext, 3);
            holder.mRecyclerViewChild.setLayoutManager(manager);
            holder.mRecyclerViewChild.setAdapter(holder.mChildAdapter);
        } else {
            // Passes the station settings again and redraws the child grid from the refilled list.
            holder.mChildAdapter.setUpdateData(mIsStationDev, mStationUID);
            holder.mChildAdapter.notifyDataSetChanged();
        }
        // With 3 groups, position 2 gives 2 + 1 == 3, so only the last row hides its divider.
        if (position + 1 == mGroupDeviceTitle.size()) {
            holder.mdivider.setVisibility(View.GONE);
        } else {
            holder.mdivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // The row count comes from the titles alone; mChildrenDeviceList is not checked here.
        return mGroupDeviceTitle == null ? 0 : mGroupDeviceTitle.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mDeviceTitle;
        RecyclerView mRecyclerViewChild;
        TextView mdivider;
        DeviceSelectDetailsAdapter mChildAdapter;
        /**
         * Created empty with each holder and refilled on every bind, so each nested grid owns its
         * list.
         */
        ArrayList<DeviceSelectItemInfo> mChildDeviceList = new ArrayList<>();


       public MyViewHolder(@NonNull View itemView) {
            super(itemView);
           mDeviceTitle = (TextView)itemView.findViewById(R.id.tx_group_device_title);
           mRecyclerViewChild = (RecyclerView)itemView.findViewById(R.id.recyclerView_child);
           mdivider = (TextView)itemView.findViewById(R.id.RecyclerView_divider);
       }
    }

}
