/*
 * Binds a list of DeviceItemInfo records to rows of one shared layout, where each row is shown
 * either as a station (mDevType 14) or as an ordinary device. A station row parses its
 * mPairedDevList JSON with Gson and shows the children in a nested two-column grid. An ordinary
 * row shows a thumbnail, online state and action buttons. Every button carries its row position as
 * a view tag and reports a DEV_LIST_BTN code to DeviceListOnClickListener. Grid clicks go to
 * StationDeviceOnClickListener instead. The fields mStationList and deviceGridViewAdapter are
 * shared and are overwritten by each station bind, so they only ever reflect the most recently
 * bound station.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.DeviceItemInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表适配器的数据绑定
 */
public class DeviceListAdapter  extends RecyclerView.Adapter<DeviceListAdapter.MyViewHolder>{

    /**
     * Inclusive lower bound compared with mVerCode when deciding on the message button. For
     * example, 10410 hides the button, while 10411 shows it only if mIsVthreeDevice is also 300.
     */
    public static final int  DEV_VERSION_CODE = 10411;

    /**
     * These opType values are passed to DeviceListOnClickListener.OnClick. The listener finds the
     * row from the clicked view's tag, which onBindViewHolder sets to the adapter position. The
     * normal and station variants of the setting and disturb buttons send the same code.
     */
    public static final int DEV_LIST_BTN_THUMBNAIL = 0;//缩略图
    public static final int DEV_LIST_BTN_DELETE = 1;//删除按钮
    public static final int DEV_LIST_BTN_SETTING = 2;//设置按钮
    public static final int DEV_LIST_BTN_REMOTE_PLAYBACK = 3;//远程回放
    public static final int DEV_LIST_BTN_ALARM = 4;//报警
    public static final int DEV_LIST_BTN_DISTURB = 5;//免打扰
    public static final int DEV_LIST_BTN_LIGHT_SETTING = 6;//情景灯设置
    public static final int DEV_LIST_BTN_ADD_STATION = 7;//添加Station子设备
    public static final int DEV_LIST_BTN_MESSAGE_STATION = 8;//消息
    
    /**
     * Used to inflate rows, to load drawables, strings and colors, and to build each nested grid
     * adapter.
     */
    private Context mContext;
    
    //设备数据
    private List<DeviceItemInfo> mDeviceList;
    
    //Device-view按钮点击监听器
    private DeviceListOnClickListener mOnClickListener;

    /**
     * Holds the grid adapter created by the most recent station bind. Each station bind replaces
     * it, so earlier station rows keep adapters this field no longer references.
     */
    private DeviceGridViewAdapter deviceGridViewAdapter;

    /**
     * Stays null until setOnStationItemClickListener is called. A grid click calls it without a
     * null check, so it must be set before any station child can be clicked.
     */
    private StationDeviceOnClickListener mStationDeviceOnClickListener;

    /**
     * Shared by all station rows. Each station bind reassigns it, and so does each grid
     * click.
     */
    private List<ESDevListParam.ESDevListInfo> mStationList= new ArrayList<>();

    /**
     * A single Gson instance parses every station's mPairedDevList, both when a row is bound and
     * again on every grid click.
     */
    private Gson mGson;

    /**
     * The list is stored by reference, so later edits the caller makes to it show up after a
     * notify call on this adapter.
     */
    public DeviceListAdapter(Context context, List<DeviceItemInfo> deviceItemInfoList, DeviceListOnClickListener listener) {
        mContext = context;
        mDeviceList = deviceItemInfoList;
        mOnClickListener = listener;
        mGson = new Gson();
    }

    /**
     * Registers the receiver for clicks on station child cells. It can be replaced at any time,
     * because the grid callback reads the field at click time.
     */
    public void setOnStationItemClickListener(StationDeviceOnClickListener listener){
        this.mStationDeviceOnClickListener=listener;
    }

    /**
     * Refreshes only the grid adapter from the last station bind. It does nothing if no station
     * row has been bound yet.
     */
    public void StationAdapternotifyData(){
        if(null!=deviceGridViewAdapter)
            deviceGridViewAdapter.notifyDataSetChanged();
    }

    /**
     * Every view type inflates the same layout, which contains both the ordinary and the station
     * views. onBindViewHolder then switches their visibility per row.
     */
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view =  LayoutInflater.from(mContext).inflate(R.layout.device_list_item,parent,false);
        return new MyViewHolder(view);
    }

    /**
     * Returning mDevType makes RecyclerView pool holders per device type, so a recycled holder is
     * reused only for a row of the same type.
     */
    @Override
    public int getItemViewType(int position) {
        return mDeviceList.get(position).mDevType;
    }

    /**
     * Listeners, tags, icons and visibilities are reassigned on every bind because holders are
     * recycled. Each listener captures the bind-time position, and each branch sets the
     * visibilities of both view groups, so nothing from a previous row carries over.
     */
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // The click passes the view itself. Its tag, set just below, is what tells the listener
        // which row was clicked.
        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.OnClick(v,DEV_LIST_BTN_THUMBNAIL);
            }
        });
        holder.img.setTag(position);
        holder.btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.OnClick(v,DEV_LIST_BTN_SETTING);
            }
        });
        holder.btnSetting.setTag(position);
        holder.mStationSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.OnClick(v,DEV_LIST_BTN_SETTING);
            }
        });
        holder.mStationSetting.setTag(position);

        holder.mBtnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.OnClick(v,DEV_LIST_BTN_MESSAGE_STATION);
            }
        });
        holder.mBtnMessage.setTag(position);

        // setCompoundDrawables draws using the drawable's own bounds, so the bounds must be set
        // first. Without them the icon has empty bounds. Each icon here is sized 65 by 65 pixels.
        Drawable drawable1 = mContext.getResources().getDrawable(R.drawable.ic_device_remote_play_normal);
        drawable1.setBounds(0, 0, 65, 65);
        holder.btnRemotePlay.setCompoundDrawables(null,drawable1,null,null);

        holder.btnRemotePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.OnClick(v,DEV_LIST_BTN_REMOTE_PLAYBACK);
            }
        });
        holder.btnRemotePlay.setTag(position);

        Drawable drawable2 = mContext.getResources().getDrawable(R.drawable.ic_device_alarm_normal);
        drawable2.setBounds(0, 0, 65, 65);
        holder.btnAlarm.setCompoundDrawables(null,drawable2,null,null);

        holder.btnAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.OnClick(v,DEV_LIST_BTN_ALARM);
            }
        });

        holder.btnAlarm.setTag(position);
        // The disturb button on ordinary rows and the one on station rows both report
        // DEV_LIST_BTN_DISTURB with the same position tag.
        holder.btnDisturb.setTag(position);
        holder.btnDisturb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.OnClick(v,DEV_LIST_BTN_DISTURB);
            }
        });
        holder.mStationDisturb.setTag(position);
        holder.mStationDisturb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.OnClick(v,DEV_LIST_BTN_DISTURB);
            }
        });

        // 14: Station 设备
        if(mDeviceList.get(position).mDevType==14){
            // A station row hides the ordinary thumbnail, status and button bar and shows its own
            // bottom bar and the child grid instead.
            holder.mStationBottomLayout.setVisibility(View.VISIBLE);
            holder.mListItemTopLayout.setVisibility(View.GONE);
            holder.mRadioGroup.setVisibility(View.GONE);
            holder.btnRemotePlay.setVisibility(View.GONE);
            holder.btnAlarm.setVisibility(View.GONE);
            holder.img.setVisibility(View.GONE);
            holder.myDeviceStateImg.setVisibility(View.GONE);

            holder.stationGridView.setVisibility(View.VISIBLE);
            // Tags the grid with the outer row position, like the button tags.
            holder.stationGridView.setTag(position);

            // Clears the ordinary name and status text of a station row and hides its spinner.
            holder.onlineStatus.setText("");
            holder.name.setText("");
            holder.loading.setVisibility(View.GONE);

            holder.mTvStationName.setText(mDeviceList.get(position).mDevName);
            holder.mTvStationName.setSelected(true);//显示滚动条
            // 在线状态: -1 未知, 1 在线, 0 / -3 离线
            if(mDeviceList.get(position).mOnlineStatus==-1){
                // Status -1 shows only the spinner. Any value other than -1, 1, 0 or -3 (for
                // example 2) falls to the last branch, which hides the spinner, the text and the
                // dot.
                holder.mStationLoading.setVisibility(View.VISIBLE);
                holder.mTvStationState.setVisibility(View.INVISIBLE);
                holder.mStationStateImage.setVisibility(View.INVISIBLE);
            }else if(mDeviceList.get(position).mOnlineStatus==1){
                holder.mStationLoading.setVisibility(View.INVISIBLE);
                holder.mTvStationState.setVisibility(View.VISIBLE);
                holder.mStationStateImage.setVisibility(View.VISIBLE);
                holder.mTvStationState.setText(R.string.doorbell_main_device_online);
                holder.mStationStateImage.setImageResource(R.drawable.image_device_green_state_round_shape);
                holder.mTvStationState.setTextColor(mContext.getResources().getColor(R.color.device_online_status_text_color));
            }else if(mDeviceList.get(position).mOnlineStatus==0||mDeviceList.get(position).mOnlineStatus==-3){
                holder.mStationLoading.setVisibility(View.INVISIBLE);
                holder.mTvStationState.setVisibility(View.VISIBLE);
                holder.mStationStateImage.setVisibility(View.VISIBLE);
                holder.mTvStationState.setText(R.string.doorbell_main_device_offline);
                holder.mTvStationState.setTextColor(0xFFCC0000);
                holder.mStationStateImage.setImageResource(R.drawable.image_device_red_state_round_shape);
            }else{
                holder.mStationLoading.setVisibility(View.INVISIBLE);
                holder.mTvStationState.setVisibility(View.INVISIBLE);
                holder.mStationStateImage.setVisibility(View.INVISIBLE);
            }

            // Logs the raw paired-device JSON at error level every time a station row is bound.
            Log.e("TAN","mPairedDevList "+mDeviceList.get(position).mPairedDevList);
            // Falls back to this empty list when mPairedDevList is empty or fails to parse, so
            // the grid shows no children.
            mStationList = new ArrayList<>();

            // Parsing runs only when the string is non-empty. A parse exception is logged and
            // leaves the empty list, so the grid shows no children rather than failing the bind.
            if(!TextUtils.isEmpty(mDeviceList.get(position).mPairedDevList)) {
                Type type = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                }.getType();
                try {
                    mStationList = mGson.fromJson(mDeviceList.get(position).mPairedDevList, type);
                }catch (Exception e){
                    Log.d("LinkBell", "DeviceStaionRecyclerViewAdapter:" + e.getMessage());
                }
            }

            // The station's status overrides the status of each child parsed in this bind. For
            // example, a station at -3 turns a child that was 1 into 0, and a station at -1 marks
            // every child -1. A station at 1 leaves each child's own status as parsed.
            if(mStationList.size()>0) {
                for (ESDevListParam.ESDevListInfo esDevListInfo : mStationList) {
                    if (mDeviceList.get(position).mOnlineStatus == -1) {
                        esDevListInfo.mOnlineStatus = -1;
                    } else if (mDeviceList.get(position).mOnlineStatus == 0 || mDeviceList.get(position).mOnlineStatus == -3) {
                        esDevListInfo.mOnlineStatus = 0;
                    }
                }
            }

           // A new grid adapter is built for each station bind and captures this row's position.
           // On click it parses the JSON again, so the listener receives freshly decoded children
           // without the status overrides applied above. It also reassigns the shared
           // mStationList.
           deviceGridViewAdapter = new DeviceGridViewAdapter(mContext, mStationList, new DeviceGridViewAdapter.DeviceGridViewOnClickListener() {
                @Override
                public void OnClick(View v, int posit) {
                    // Reads the Integer tag that the grid adapter placed on the clicked cell. It
                    // is passed through to the listener as the first argument.
                    int tag= (Integer) v.getTag();
                    mStationList = new ArrayList<>();
                    if(!TextUtils.isEmpty(mDeviceList.get(position).mPairedDevList)) {
                        Type type = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                        }.getType();
                        try {
                            mStationList = mGson.fromJson(mDeviceList.get(position).mPairedDevList, type);
                        }catch (Exception e){
                            Log.d("LinkBell", "DeviceStaionRecyclerViewAdapter:" + e.getMessage());
                        }
                    }else{
                        Log.e("tanyi","mPairedDevList is null ");
                    }

                    // Arguments in order: the cell's tag, the cell position inside the grid
                    // (posit), the outer row position captured at bind time, and the newly parsed
                    // child list.
                    mStationDeviceOnClickListener.itemOnClick(tag,posit,position,mStationList);

                }

               });

               // Child cells are laid out two per row.
               GridLayoutManager manager = new GridLayoutManager(mContext, 2);
               holder.stationGridView.setLayoutManager(manager);
               holder.stationGridView.setAdapter(deviceGridViewAdapter);
               // Caches up to 200 off-screen child views. Nested scrolling is disabled so that
               // scroll gestures move the outer list rather than the grid.
               holder.stationGridView.setItemViewCacheSize(200);
               holder.stationGridView.setNestedScrollingEnabled(false);
               holder.stationGridView.setHasFixedSize(true);
               deviceGridViewAdapter.notifyDataSetChanged();


        }else{
            // An ordinary row shows the top area, the button bar, the remote play button and the
            // thumbnail, and hides the station views. The alarm button's visibility is decided
            // further down by device type.
            holder.mListItemTopLayout.setVisibility(View.VISIBLE);
            holder.mStationBottomLayout.setVisibility(View.GONE);
            holder.mRadioGroup.setVisibility(View.VISIBLE);
            holder.btnRemotePlay.setVisibility(View.VISIBLE);
            holder.img.setVisibility(View.VISIBLE);
            holder.stationGridView.setVisibility(View.GONE);
            // A device bitmap takes priority. Without one, the default thumbnail is picked by
            // comparing OEM_VENDOR against each vendor constant in turn, with the generic image as
            // the final fallback.
            if(null!=mDeviceList.get(position).mImg)
                holder.img.setImageBitmap(mDeviceList.get(position).mImg);
            else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT))
                holder.img.setImageResource(R.drawable.default_thumbnail_ylt);
            else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO))
                holder.img.setImageResource(R.drawable.default_thumbnail_angoo);
            else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL))
                holder.img.setImageResource(R.drawable.default_thumbnail_purebell);
            else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP))
                holder.img.setImageResource(R.drawable.default_thumbnail_nvdp);
            else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK))
                holder.img.setImageResource(R.drawable.default_thumbnail_kodak);
            else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME))
                holder.img.setImageResource(R.drawable.default_thumbnail_besthome);
            else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER))
                holder.img.setImageResource(R.drawable.default_thumbnail_ace_viewer);
            else
                holder.img.setImageResource(R.drawable.default_thumbnail);

            // Uses the same status mapping as station rows: -1 shows the spinner, 1 shows online
            // in the online color with a green dot, 0 or -3 shows offline in red, and anything
            // else hides all three.
            if (mDeviceList.get(position).mOnlineStatus == -1) 
            {
                holder.loading.setVisibility(View.VISIBLE);
                holder.onlineStatus.setVisibility(View.INVISIBLE);
                holder.myDeviceStateImg.setVisibility(View.INVISIBLE);
            } 
            else if (mDeviceList.get(position).mOnlineStatus == 1) 
            {
                holder.loading.setVisibility(View.INVISIBLE);
                holder.onlineStatus.setVisibility(View.VISIBLE);
                holder.myDeviceStateImg.setVisibility(View.VISIBLE);
                holder.onlineStatus.setText(R.string.doorbell_main_device_online);
                holder.myDeviceStateImg.setImageResource(R.drawable.image_device_green_state_round_shape);
                holder.onlineStatus.setTextColor(mContext.getResources().getColor(R.color.device_online_status_text_color));
            } 
            else if (mDeviceList.get(position).mOnlineStatus == 0||mDeviceList.get(position).mOnlineStatus == -3) 
            {
                holder.loading.setVisibility(View.INVISIBLE);
                holder.onlineStatus.setVisibility(View.VISIBLE);
                holder.myDeviceStateImg.setVisibility(View.VISIBLE);
                holder.onlineStatus.setText(R.string.doorbell_main_device_offline);
                holder.onlineStatus.setTextColor(0xFFCC0000);
                holder.myDeviceStateImg.setImageResource(R.drawable.image_device_red_state_round_shape);
            } 
            else 
            {
                holder.loading.setVisibility(View.INVISIBLE);
                holder.onlineStatus.setVisibility(View.INVISIBLE);
                holder.myDeviceStateImg.setVisibility(View.INVISIBLE);
            }

            // For the Kodak vendor this runs after the mapping above and hides the spinner, the
            // status text and the dot whatever the status is.
            if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK))
            {
                holder.loading.setVisibility(View.INVISIBLE);
                holder.onlineStatus.setVisibility(View.INVISIBLE);
                holder.myDeviceStateImg.setVisibility(View.INVISIBLE);
            }

            // A null name leaves whatever text the recycled holder already shows.
            if (mDeviceList.get(position).mDevName != null)
            {
                holder.name.setText(mDeviceList.get(position).mDevName);
            }
        }

        // mHasSetupDone equal to 1 selects the enabled notification icon, and any other value
        // selects the disabled one. The chosen drawable is applied to both disturb buttons, so
        // whichever one is visible is correct.
        if (mDeviceList.get(position).mHasSetupDone == 1) 
        {
            Drawable drawable3 = mContext.getResources().getDrawable(R.drawable.ic_notification_enabled);
            drawable3.setBounds(0, 0, 65, 65);
            holder.btnDisturb.setCompoundDrawables(null,drawable3,null,null);
            holder.mStationDisturb.setCompoundDrawables(null,drawable3,null,null);
        } 
        else 
        {
            Drawable drawable3 = mContext.getResources().getDrawable(R.drawable.ic_notification_disabled);
            drawable3.setBounds(0, 0, 65, 65);
            holder.btnDisturb.setCompoundDrawables(null,drawable3,null,null);
            holder.mStationDisturb.setCompoundDrawables(null,drawable3,null,null);
        }

        // mNewFWCheckStatus equal to 1 swaps in the setting icon with a tip mark. The icon goes on
        // the station setting button for type 14 and on the ordinary setting button otherwise.
        if(mDeviceList.get(position).mNewFWCheckStatus == 1)
        {
            Drawable drawable4 = mContext.getResources().getDrawable(R.drawable.ic_device_setting_tip);
            drawable4.setBounds(0, 0, 65, 65);
            if(mDeviceList.get(position).mDevType==14)
                holder.mStationSetting.setCompoundDrawables(null,drawable4,null,null);
            else
                holder.btnSetting.setCompoundDrawables(null,drawable4,null,null);
        }
        else
        {
            Drawable drawable4 = mContext.getResources().getDrawable(R.drawable.ic_device_setting_normal);
            drawable4.setBounds(0, 0, 65, 65);
            if(mDeviceList.get(position).mDevType==14)
                holder.mStationSetting.setCompoundDrawables(null,drawable4,null,null);
            else
                holder.btnSetting.setCompoundDrawables(null,drawable4,null,null);
        }

        // The alarm button is hidden for device types 1, 8, 2, 21 and 14 and shown for every other
        // type. For example, type 3 shows it.
        if(mDeviceList.get(position).mDevType == 1 || mDeviceList.get(position).mDevType == 8)
        {
            holder.btnAlarm.setVisibility(View.GONE);
        }
        else if (mDeviceList.get(position).mDevType == 2 || mDeviceList.get(position).mDevType == 21)
        {
            holder.btnAlarm.setVisibility(View.GONE);
        }
        else if(mDeviceList.get(position).mDevType==14)
        {
            holder.btnAlarm.setVisibility(View.GONE);
        }
        else
        {
            holder.btnAlarm.setVisibility(View.VISIBLE);
        }

        //固件版本在10411以上才显示消息按钮
        if((mDeviceList.get(position).mVerCode>=DEV_VERSION_CODE)&&(mDeviceList.get(position).mIsVthreeDevice==300))
        {
            // Both conditions must hold for the button to show. For example, mVerCode 10500 with
            // mIsVthreeDevice 300 shows the message icon, but the same version with any other
            // mIsVthreeDevice value hides it.
            Drawable drawbleLightSetting = mContext.getResources().getDrawable(R.drawable.device_pir_message);
            drawbleLightSetting.setBounds(0, 0, 65, 65);
            holder.mBtnMessage.setCompoundDrawables(null,drawbleLightSetting,null,null);
            holder.mBtnMessage.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.mBtnMessage.setVisibility(View.GONE);
        }

    }

    /**
     * The count follows the caller's list directly, so the caller must notify the adapter after
     * changing that list.
     */
    @Override
    public int getItemCount() {
        return mDeviceList.size();
    }

    /**
     * The ID equals the position, so a row's ID changes whenever rows are inserted, removed or
     * moved.
     */
    @Override
    public long getItemId(int i) {

        return i;
    }

    /**
     * Receives every row button click. v is the clicked button, whose tag holds the row position,
     * and opType is one of the DEV_LIST_BTN codes.
     */
    public interface DeviceListOnClickListener
    {
        public void OnClick(View v, int opType);
    }

    /**
     * Receives station child cell clicks. tag is the cell's tag, posit is the index within the
     * grid, position is the outer station row, and stationList holds the children parsed at click
     * time.
     */
    public interface StationDeviceOnClickListener{
        public void itemOnClick(int tag, int posit, int position, List<ESDevListParam.ESDevListInfo> stationList);
    }

    /**
     * Holds the views of one device_list_item row. Ordinary and station views coexist in it, and
     * onBindViewHolder chooses which set is visible.
     */
    class MyViewHolder  extends RecyclerView.ViewHolder {
        private CardView mCardView;
        private TextView name;
        private TextView uid;
        private RelativeLayout thumbnail;
        private ImageView img;
        private ProgressBar loading;

        private TextView onlineStatus;

        private ImageButton btnLightSetting;
        private RadioButton btnSetting, btnRemotePlay, btnAlarm, btnDisturb;
        private RadioButton mStationDisturb, mStationSetting;
        private RecyclerView stationGridView;
        private ImageView myDeviceStateImg;
        private LinearLayout mStationBottomLayout;
        private RadioGroup mRadioGroup;
        private TextView mTvStationName;
        private RelativeLayout mListItemTopLayout;
        private TextView mTvStationState;
        private ImageView mStationStateImage;
        private ProgressBar mStationLoading;
        private RadioButton mBtnMessage;//消息

        /**
         * Looks up each bound view once per holder, so binding does not repeat findViewById calls.
         * The casts assume the layout ids resolve to these widget types.
         */
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            mCardView = (CardView) itemView.findViewById(R.id.list_cardView);
            thumbnail = (RelativeLayout) itemView.findViewById(R.id.layout_device_thumbnail);
            img = (ImageView) itemView.findViewById(R.id.iv_device_list_item_img); 
            myDeviceStateImg = itemView.findViewById(R.id.image_device_round_state);  
            name = (TextView) itemView.findViewById(R.id.tv_device_list_item_name);
            loading = (ProgressBar) itemView.findViewById(R.id.pb_dev_list_item_loading);
            onlineStatus = (TextView) itemView.findViewById(R.id.tv_dev_list_item_online_status);
            btnSetting = (RadioButton) itemView.findViewById(R.id.btn_device_setting);
            btnRemotePlay = (RadioButton)itemView.findViewById(R.id.btn_device_remote_play);
            btnAlarm = (RadioButton)itemView.findViewById(R.id.btn_device_alarm);
            btnDisturb = (RadioButton)itemView.findViewById(R.id.btn_device_disturb);

            stationGridView=itemView.findViewById(R.id.GridView_device_list_item_station);
            mRadioGroup = itemView.findViewById(R.id.radioGroup_bottom_layout);
            mStationBottomLayout=itemView.findViewById(R.id.list_item_station_bottom_layout);
            mTvStationName = itemView.findViewById(R.id.list_item_tv_station_device_name);
            mStationDisturb = (RadioButton)itemView.findViewById(R.id.btn_device_station_disturb);
            mStationSetting = (RadioButton) itemView.findViewById(R.id.btn_device_station_setting);

            mListItemTopLayout = itemView.findViewById(R.id.list_item_top_layout);

            mTvStationState= itemView.findViewById(R.id.tv_station_list_item_online_status);
            mStationStateImage= itemView.findViewById(R.id.image_station_round_state);
            mStationLoading= itemView.findViewById(R.id.pb_station_item_loading);

            mBtnMessage = (RadioButton)itemView.findViewById(R.id.btn_device_message);
        }
    }
}
