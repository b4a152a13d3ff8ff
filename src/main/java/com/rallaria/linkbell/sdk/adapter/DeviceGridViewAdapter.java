/*
 * Backs a RecyclerView of four cards built from a list of ESDevListInfo. onBindViewHolder chooses
 * the content by position. Positions inside the list show a device card with name, thumbnail,
 * online state and action buttons. The position equal to the list size shows the add-device
 * layout, and later positions show a placeholder text. Each clickable view gets the bound position
 * in its tag and forwards to the one DeviceGridViewOnClickListener with an action code, so the
 * receiver reads the tag to learn which device was tapped. Thumbnails are read from a FileCache
 * keyed by device serial.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.FileCache;

import java.util.List;

public class DeviceGridViewAdapter extends RecyclerView.Adapter<DeviceGridViewAdapter.DeviceGridViewHolder> {

    private Context mContext;
    private List<ESDevListParam.ESDevListInfo> mList;
    private DeviceGridViewHolder gridViewHolder;
    private DeviceGridViewOnClickListener mOnClickListener;

    /**
     * The cache is created once with the adapter's context and read on every bind of a device
     * card.
     */
    private FileCache fileCache;

    public DeviceGridViewAdapter(Context context, List<ESDevListParam.ESDevListInfo> list, DeviceGridViewOnClickListener onClickListener) {
        mContext = context;
        mList = list;
        mOnClickListener = onClickListener;
        fileCache = new FileCache(context);
    }

    @NonNull
    @Override
    public DeviceGridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.station_device_list_item, parent, false);
        return new DeviceGridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceGridViewHolder holder, int position0) {

        int position = position0;

        // Listeners and tags are rewritten on every bind, so a recycled holder reports its current
        // position, not the one it was created for. The lambda passes only the action code (0 for
        // the thumbnail here), and the position travels in the view's tag.
        holder.mItemImg.setOnClickListener(v -> mOnClickListener.OnClick(v, 0));
        holder.mItemImg.setTag(position);
        holder.btnSetting.setOnClickListener(v -> mOnClickListener.OnClick(v, 2));
        holder.btnSetting.setTag(position);
        holder.btnRemotePlay.setOnClickListener(v -> mOnClickListener.OnClick(v, 3));
        holder.btnRemotePlay.setTag(position);
        holder.btnAlarm.setOnClickListener(v -> mOnClickListener.OnClick(v, 4));
        holder.btnAlarm.setTag(position);
        // The add-device layout reports action code 7. It is only visible at the position equal to
        // the list size, or at position 0 when the list is empty, so that is the tag it carries
        // when it can be tapped.
        holder.addChildDeviceIma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnClickListener.OnClick(view, 7);
            }
        });
        holder.addChildDeviceIma.setTag(position);

        // There are three layouts by position. A list of two gives device cards at 0 and 1, the
        // add cell at 2 and a placeholder at 3. An empty list gives the add cell at 0 and
        // placeholders at 1 to 3. With four or more devices, all four cells are device cards and
        // no add cell appears.
        if (mList.size() > 0) {
            if (mList.size() > position) {
                // Every branch sets each visibility explicitly because holders are reused across
                // positions that need different layouts.
                holder.mContentLayout.setVisibility(View.VISIBLE);
                holder.addChildDeviceIma.setVisibility(View.GONE);
                holder.tx_Stance.setVisibility(View.GONE);
                Log.d("TAN", "mDevName:" + mList.get(position).mDevName + "---mOnlineStatus" + mList.get(position).mOnlineStatus);
                // A null name skips setText, so the TextView keeps whatever text it already holds.
                if (mList.get(position).mDevName != null)
                    holder.deviceName.setText(mList.get(position).mDevName);

                // The cache key is built from the serial. For example, serial "ABC123" looks up
                // "Thumbnail_ABC123_large".
                Bitmap thumuailbitmap = fileCache.getBitmap("Thumbnail_" + mList.get(position).mDevSn + "_large");
                if (thumuailbitmap != null) {
                    holder.mItemImg.setImageBitmap(thumuailbitmap);
                } else {
                    // With no cached thumbnail, a default image is picked by comparing OEM_VENDOR
                    // against each vendor constant in turn. The first match wins, and an unmatched
                    // value falls back to default_thumbnail. Because equals is called on
                    // OEM_VENDOR, that value must be non-null.
                    if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail_ylt);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail_angoo);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL)) {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail_purebell);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail_nvdp);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail_kodak);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail_besthome);
                    } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER)) {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail_ace_viewer);
                    } else {
                        holder.mItemImg.setImageResource(R.drawable.default_thumbnail);
                    }
                }

                // The status values map as follows: -1 shows only the progress bar; 1 shows the
                // online text and green dot; 0 and -3 show the offline text and red dot; any other
                // value hides all three views.
                if (mList.get(position).mOnlineStatus == -1) {
                    //加载中
                    holder.loading.setVisibility(View.VISIBLE);
                    holder.onlineStatus.setVisibility(View.INVISIBLE);
                    holder.mImageState.setVisibility(View.INVISIBLE);
                } else if (mList.get(position).mOnlineStatus == 1) {
                    //在线
                    holder.loading.setVisibility(View.INVISIBLE);
                    holder.onlineStatus.setVisibility(View.VISIBLE);
                    holder.mImageState.setVisibility(View.VISIBLE);
                    holder.onlineStatus.setText(R.string.doorbell_main_device_online);
                    holder.onlineStatus.setTextColor(0xff669900);
                    holder.mImageState.setImageResource(R.drawable.image_device_green_state_round_shape);
                } else if (mList.get(position).mOnlineStatus == 0 || mList.get(position).mOnlineStatus == -3) {
                    //离线
                    holder.loading.setVisibility(View.INVISIBLE);
                    holder.onlineStatus.setVisibility(View.VISIBLE);
                    holder.mImageState.setVisibility(View.VISIBLE);
                    holder.onlineStatus.setText(R.string.doorbell_main_device_offline);
                    holder.onlineStatus.setTextColor(0xffCC0000);
                    holder.mImageState.setImageResource(R.drawable.image_device_red_state_round_shape);
                } else {
                    //未知状态
                    holder.loading.setVisibility(View.INVISIBLE);
                    holder.onlineStatus.setVisibility(View.INVISIBLE);
                    holder.mImageState.setVisibility(View.INVISIBLE);
                }

                // setCompoundDrawables draws using the drawable's own bounds, so each icon is
                // given 50 by 50 pixel bounds before being placed in the top slot above the button
                // text.
                Drawable drawAlarm = mContext.getResources().getDrawable(R.drawable.ic_device_alarm_normal);
                drawAlarm.setBounds(0, 0, 50, 50);
                holder.btnAlarm.setCompoundDrawables(null, drawAlarm, null, null);

                Drawable drawPlayback = mContext.getResources().getDrawable(R.drawable.ic_device_remote_play_normal);
                drawPlayback.setBounds(0, 0, 50, 50);
                holder.btnRemotePlay.setCompoundDrawables(null, drawPlayback, null, null);
                // Only mNewestVersionCode equal to 1 selects the tip variant of the settings icon;
                // every other value uses the normal icon.
                if (mList.get(position).mNewestVersionCode == 1) {
                    Drawable drawSetting = mContext.getResources().getDrawable(R.drawable.ic_device_setting_tip);
                    drawSetting.setBounds(0, 0, 50, 50);
                    holder.btnSetting.setCompoundDrawables(null, drawSetting, null, null);
                } else {
                    Drawable drawSetting = mContext.getResources().getDrawable(R.drawable.ic_device_setting_normal);
                    drawSetting.setBounds(0, 0, 50, 50);
                    holder.btnSetting.setCompoundDrawables(null, drawSetting, null, null);
                }

                // Device types 768 and 769 hide the alarm button. Other types set it VISIBLE again
                // so a recycled holder does not keep it hidden.
                if (mList.get(position).mDevType == 768
                        || mList.get(position).mDevType == 769) {
                    holder.btnAlarm.setVisibility(View.GONE);
                } else {
                    holder.btnAlarm.setVisibility(View.VISIBLE);
                }

            } else {
                // The add-device cell sits at the first position past the last device, for example
                // position 2 when the list holds two devices.
                if (mList.size() == position) {
                    holder.addChildDeviceIma.setVisibility(View.VISIBLE);
                    holder.tx_Stance.setVisibility(View.GONE);
                } else {
                    holder.addChildDeviceIma.setVisibility(View.GONE);
                    holder.tx_Stance.setVisibility(View.VISIBLE);
                }
                holder.mContentLayout.setVisibility(View.GONE);
            }
        } else {
            // With an empty list the add cell takes position 0 and the remaining three positions
            // show the placeholder.
            if (position == 0) {
                holder.addChildDeviceIma.setVisibility(View.VISIBLE);
                holder.tx_Stance.setVisibility(View.GONE);
            } else {
                holder.addChildDeviceIma.setVisibility(View.GONE);
                holder.tx_Stance.setVisibility(View.VISIBLE);
            }
            holder.mContentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // The count is fixed at four, so onBindViewHolder always receives positions 0 through 3
        // whatever the list size.
        return 4;
    }

    /**
     * The holder resolves its child views once in the constructor, and the adapter rebinds them in
     * onBindViewHolder.
     */
    class DeviceGridViewHolder extends RecyclerView.ViewHolder {

        private ImageView mItemImg;
        private CardView CardView;
        private LinearLayout addChildDeviceIma;
        private ImageView btnAddStationDev;
        private TextView deviceName;

        private ProgressBar loading;
        private TextView onlineStatus;
        private RadioButton btnSetting;
        private RadioButton btnRemotePlay;
        private RadioButton btnAlarm;
        private RadioButton mImageMessage;

        private TextView tx_Stance;
        private ImageView mImageState;
        private LinearLayout mContentLayout;

        public DeviceGridViewHolder(@NonNull View itemView) {
            super(itemView);
            mItemImg = (ImageView) itemView.findViewById(R.id.iv_device_list_item_img);
            CardView = (CardView) itemView.findViewById(R.id.CardView);
            addChildDeviceIma = (LinearLayout) itemView.findViewById(R.id.ll_add_station_child_device);
            btnAddStationDev = (ImageView) itemView.findViewById(R.id.iv_add_station_device);
            deviceName = (TextView) itemView.findViewById(R.id.tv_station_device_list_item_name);

            loading = (ProgressBar) itemView.findViewById(R.id.pb_station_dev_list_item_loading);
            onlineStatus = (TextView) itemView.findViewById(R.id.tv_station_dev_list_item_online_status);
            btnSetting = (RadioButton) itemView.findViewById(R.id.btn_device_setting);
            btnRemotePlay = (RadioButton) itemView.findViewById(R.id.btn_device_remote_play);
            btnAlarm = (RadioButton) itemView.findViewById(R.id.btn_device_alarm);

            tx_Stance = (TextView) itemView.findViewById(R.id.tx_Stance);
            mImageState = (ImageView) itemView.findViewById(R.id.image_station_device_round_state);
            mContentLayout = (LinearLayout) itemView.findViewById(R.id.gridView_item_content_layout);
        }
    }

    /**
     * Despite its name, the int argument carries the action code passed by each click lambda (0,
     * 2, 3, 4 or 7), not a cell position. The position is in the clicked view's tag.
     */
    public interface DeviceGridViewOnClickListener {
        void OnClick(View v, int position);
    }

}
