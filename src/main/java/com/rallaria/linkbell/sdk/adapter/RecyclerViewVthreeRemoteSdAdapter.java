/*
 * Binds a list of remote recordings to RecyclerView rows, deriving each row's event label, icon
 * and HH:MM:SS time from the underscore-separated parts of the recording name. The constructor
 * loads one scale animation and a vendor-dependent default thumbnail once, and onBindViewHolder
 * reuses both for every row. A thumbnail URL on the item is loaded through Glide with the default
 * drawable as its error image. The item's playing flag switches the row between an animated,
 * highlighted look and a plain one. Row taps go to the listener set through
 * setmOnItemClickListener, together with the bound position and ID_ITEM_ONCLICK.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.RemoteVideoListItemInfo;
import com.rallaria.linkbell.sdk.widget.RoundedImageView;

import java.util.List;

/**
 * Keeps a reference to the caller's list rather than a copy, so changes to that list appear once
 * the caller notifies the adapter.
 */
public class RecyclerViewVthreeRemoteSdAdapter extends RecyclerView.Adapter<RecyclerViewVthreeRemoteSdAdapter.MyViewHolder> {
    /**
     * item按钮点击事件
     */
    public static final int ID_ITEM_ONCLICK = 1;
    private Context context;
    private List<RemoteVideoListItemInfo> mVideoList;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Placeholder for rows without a thumbnail and error image when a thumbnail load fails; set
     * once in the constructor and shared by all rows.
     */
    private Drawable mDrawable = null;
    /**
     * One Animation instance, loaded once and started on both the title layout and the type icon
     * of every playing row.
     */
    private Animation animation;

    public RecyclerViewVthreeRemoteSdAdapter(Context context, List<RemoteVideoListItemInfo> videoItems) {
        this.context = context;
        this.mVideoList = videoItems;
        animation = AnimationUtils.loadAnimation(this.context, R.anim.item_scale_big);
        // The default thumbnail depends on LinkBellSdkConfig.OEM_VENDOR: it is compared with each
        // vendor constant in turn, the first match picks that vendor's drawable, and any other
        // value falls back to the generic default_thumbnail.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mDrawable = context.getDrawable(R.drawable.default_thumbnail_ylt);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
            mDrawable = context.getDrawable(R.drawable.default_thumbnail_angoo);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL)) {
            mDrawable = context.getDrawable(R.drawable.default_thumbnail_purebell);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
            mDrawable = context.getDrawable(R.drawable.default_thumbnail_nvdp);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
            mDrawable = context.getDrawable(R.drawable.default_thumbnail_kodak);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
            mDrawable = context.getDrawable(R.drawable.default_thumbnail_besthome);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER)) {
            mDrawable = context.getDrawable(R.drawable.default_thumbnail_ace_viewer);
        } else {
            mDrawable = context.getDrawable(R.drawable.default_thumbnail);
        }
    }

    /**
     * The click handler reads this field at tap time, so a listener set after binding still
     * receives clicks, and setting null stops delivery.
     */
    public void setmOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_recyclerview_vthree_remote_layout, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        //根据录像名称设置类型和时间
        String tmpName = mVideoList.get(position).mVideoName;
        // The number of underscore parts decides the layout: three parts carry an event type and a
        // time, two parts carry only a time, and any other count leaves the time fields empty.
        String[] list = tmpName.split("_");
        String hour = "";
        String min = "";
        String sec = "";
        if (list.length == 3) {
            // The first part picks the label and icon; any prefix other than ring, motion or
            // remove falls to the unknown type.
            switch (list[0]) {
                case "ring":
                    holder.mTxPlayBackType.setText(context.getString(R.string.vThree_playback_type_doorbell));
                    holder.mHumanImage.setImageResource(R.drawable.doorbell_vthree_remote_sd_icon);
                    break;
                case "motion":
                    holder.mTxPlayBackType.setText(context.getString(R.string.vThree_playback_type_pir));
                    holder.mHumanImage.setImageResource(R.drawable.human_run_ic);
                    break;
                case "remove":
                    holder.mTxPlayBackType.setText(context.getString(R.string.vThree_playback_type_alarm));
                    holder.mHumanImage.setImageResource(R.drawable.alarm_vthree_remote_sd_icon);
                    break;
                default:
                    holder.mTxPlayBackType.setText(context.getString(R.string.vThree_playback_type_unknown));
                    holder.mHumanImage.setImageResource(R.drawable.unknow_vthree_remote_sd_icon);
                    break;
            }
            // The first six characters of the third part are read as HHMMSS, so a third part of
            // 123045.mp4 gives hour 12, min 30 and sec 45; that part needs at least six characters
            // for substring to succeed.
            String time = list[2].substring(0, 6);
            hour = time.substring(0, 2);
            min = time.substring(2, 4);
            sec = time.substring(4, 6);
        } else {
            // Names without three parts get the old-recording label and the alarm icon; with
            // exactly two parts the second part supplies the HHMMSS time in the same way.
            if (list.length == 2) {
                String time = list[1].substring(0, 6);
                hour = time.substring(0, 2);
                min = time.substring(2, 4);
                sec = time.substring(4, 6);
            }
            holder.mTxPlayBackType.setText(context.getString(R.string.vThree_playback_type_old));
            holder.mHumanImage.setImageResource(R.drawable.alarm_vthree_remote_sd_icon);
        }
        // When no time was parsed the row reads "::", since all three fields stay empty strings.
        holder.mTxPlayBackTime.setText(hour + ":" + min + ":" + sec);
        // A non-empty thumbnail URL takes priority and Glide falls back to mDrawable if that load
        // fails; with no URL the default drawable itself is loaded into the image view.
        if (!TextUtils.isEmpty(mVideoList.get(position).getmBitMapUrl())) {
            //如果本地下载了缩略图 优先加载缩略图
            Glide.with(context).load(mVideoList.get(position).getmBitMapUrl()).error(mDrawable).into(holder.mRoundedImageView);
        } else if (mDrawable != null) {
            //没有缩略图时加载默认图
            Glide.with(context).load(mDrawable).into(holder.mRoundedImageView);
        }
        // Both branches set the text colors, the animations and the two visibilities, because
        // holders are recycled and would otherwise keep the look of the row they showed before.
        if (mVideoList.get(position).isPlaying()) {
            holder.mTxPlayBackTime.setTextColor(context.getResources().getColor(R.color.add_device_step1_not_blinking_title_color));
            holder.mTxPlayBackType.setTextColor(context.getResources().getColor(R.color.add_device_step1_not_blinking_title_color));
            holder.mLayoutTitle.startAnimation(animation);
            holder.mHumanImage.startAnimation(animation);
            holder.mVideoImage.setVisibility(View.VISIBLE);
            holder.mLLCanvas.setVisibility(View.VISIBLE);
        } else {
            holder.mLayoutTitle.clearAnimation();
            holder.mTxPlayBackTime.setTextColor(context.getResources().getColor(R.color.default_light_back));
            holder.mTxPlayBackType.setTextColor(context.getResources().getColor(R.color.default_light_back));
            holder.mHumanImage.clearAnimation();
            holder.mVideoImage.setVisibility(View.GONE);
            holder.mLLCanvas.setVisibility(View.GONE);
        }
        // A new listener is attached on every bind; it captures this bind's position and reports
        // it with ID_ITEM_ONCLICK.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(position, ID_ITEM_ONCLICK);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mVideoList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int pos, int extraType);
    }

    /**
     * Looks up the seven row views once per inflated layout, so binding only changes their
     * content.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView mRoundedImageView;
        private TextView mTxPlayBackTime;
        private TextView mTxPlayBackType;
        private ImageView mVideoImage;
        private LinearLayout mLayoutTitle;
        private ImageView mHumanImage;
        private LinearLayout mLLCanvas;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            mRoundedImageView = itemView.findViewById(R.id.RoundedImageView_remote_sd);
            mTxPlayBackTime = itemView.findViewById(R.id.tx_playBack_time);
            mVideoImage = itemView.findViewById(R.id.iv_playing_video_image);
            mHumanImage = itemView.findViewById(R.id.iv_human_run);
            mLLCanvas = itemView.findViewById(R.id.ll_canvas);
            mTxPlayBackType = itemView.findViewById(R.id.tx_playBack_type);
            mLayoutTitle = itemView.findViewById(R.id.ll_playBack_title_layout);
        }
    }
}
