/*
 * Binds a list of device event messages to cards in a RecyclerView. Each card shows a day and
 * month header, a thumbnail loaded with Glide, a title, and a timestamped text whose trailing
 * click-to-view phrase can be tapped. Taps are not handled here: they are forwarded through
 * ItemClickCallBack with an id naming which part was hit, and long presses go through
 * ItemLongClickListener. Both listeners are set after construction and checked for null at tap
 * time. The delete-selection icon follows each message's delete state alone, so the caller changes
 * that state and rebinds to enter or leave selection mode.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rallaria.easycamsdk.ESGetMessageParam;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.widget.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceMessageAdapter extends RecyclerView.Adapter<DeviceMessageAdapter.ViewHolder> {

    /**
     * Ids passed as onClickId in ItemClickCallBack to tell the source of a tap: the
     * delete-selection icon, the card itself, or the click-to-view span in the text.
     */
    public static final int ONCLICK_ID_DELETE_MESSAGE = 0x01;
    public static final int ONCLICK_ID_DELETE_CARDVIEW = 0x02;
    public static final int ONCLICK_ID_PREVIEW = 0x03;
    /**
     * Backing list, read by position on every bind and used as given, so the caller changes it and
     * notifies the adapter; it must be non-null once the adapter is attached, because getItemCount
     * calls size() on it.
     */
    public ArrayList<ESGetMessageParam.MsgListBean> datas = null;

    private Context mContext;
    private String mDevName;
    private ItemClickCallBack clickCallBack;
    private ItemLongClickListener longClickListener;
    /**
     * Placeholder thumbnail, chosen once per adapter from the vendor setting; it is shown when a
     * message has no thumbnail URL and is Glide's error image when loading the URL fails.
     */
    private Drawable mDrawable = null;

    public interface ItemClickCallBack {
        void onItemClick(int pos, int onClickId, View view);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(int position);
    }


    public DeviceMessageAdapter(ArrayList<ESGetMessageParam.MsgListBean> datas, Context context, String devName) {

        Log.e("tanyi", "onCreate DeviceMessageAdapter ");
        this.datas = datas;
        this.mContext = context;
        this.mDevName = devName;

        // Compares OEM_VENDOR with each vendor constant in turn to pick the matching default
        // thumbnail; any other value falls back to the generic default_thumbnail.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail_ylt);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail_angoo);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL)) {
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail_purebell);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail_nvdp);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail_kodak);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail_besthome);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER)) {
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail_ace_viewer);
        } else {
            mDrawable = mContext.getDrawable(R.drawable.default_thumbnail);
        }


    }

    /**
     * Listeners can be set or replaced at any time, since the bound handlers read the field only
     * when tapped; a later set takes effect without rebinding.
     */
    public void setClickCallBack(ItemClickCallBack callBack) {
        clickCallBack = callBack;
    }

    public void setLongClickCallBack(ItemLongClickListener clickListener) {
        longClickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_station_message_item_layout, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        String[] split = null;

        // The date header appears only when the message has a date and isShowMsgTime is set. The
        // date is split on "/", with the third field used as the day and the second as the month,
        // so it needs at least three fields.
        if (!TextUtils.isEmpty(datas.get(position).getMsgDate()) && datas.get(position).isShowMsgTime) {
            split = datas.get(position).getMsgDate().split("/");
            viewHolder.mTimeTitleDay.setText(split[2]);
            // Drops a leading zero of the month field, so "05" becomes "5" and "12" stays, to
            // match the switch cases below.
            String month = split[1].startsWith("0") ? split[1].substring(1) : split[1];
            // When the msg_time resource for the current locale is exactly "Mon", months are shown
            // as English three-letter names. Otherwise the month number is followed by that
            // resource's text. A month outside 1 to 12 matches no case and leaves the previous
            // text in place.
            if (mContext.getString(R.string.msg_time).equals("Mon")) {
                if (!TextUtils.isEmpty(month)) {
                    switch (month) {
                        case "1":
                            viewHolder.mTimeTitleMonth.setText("Jan");
                            break;
                        case "2":
                            viewHolder.mTimeTitleMonth.setText("Feb");
                            break;
                        case "3":
                            viewHolder.mTimeTitleMonth.setText("Mar");
                            break;
                        case "4":
                            viewHolder.mTimeTitleMonth.setText("Apr");
                            break;
                        case "5":
                            viewHolder.mTimeTitleMonth.setText("May");
                            break;
                        case "6":
                            viewHolder.mTimeTitleMonth.setText("Jun");
                            break;
                        case "7":
                            viewHolder.mTimeTitleMonth.setText("Jul");
                            break;
                        case "8":
                            viewHolder.mTimeTitleMonth.setText("Aug");
                            break;
                        case "9":
                            viewHolder.mTimeTitleMonth.setText("Sep");
                            break;
                        case "10":
                            viewHolder.mTimeTitleMonth.setText("Oct");
                            break;
                        case "11":
                            viewHolder.mTimeTitleMonth.setText("Nov");
                            break;
                        case "12":
                            viewHolder.mTimeTitleMonth.setText("Dec");
                            break;
                    }
                }
            } else {
                viewHolder.mTimeTitleMonth.setText(month + mContext.getString(R.string.msg_time));
            }
        } else {
            // Both header fields are cleared here because view holders are recycled and would
            // otherwise keep another message's date.
            viewHolder.mTimeTitleDay.setText("");
            viewHolder.mTimeTitleMonth.setText("");
        }
        // Delete state 0 hides the selection icon, 1 shows it unselected and 2 shows it selected;
        // any other value changes nothing and leaves whatever the recycled view last showed.
        switch (datas.get(position).getMsgDeleteState()) {
            case 0:
                viewHolder.mImageChooseDelete.setVisibility(View.GONE);
                break;
            case 1:
                viewHolder.mImageChooseDelete.setVisibility(View.VISIBLE);
                viewHolder.mImageChooseDelete.setImageResource(R.drawable.ic_pic_unselect);
                break;
            case 2:
                viewHolder.mImageChooseDelete.setVisibility(View.VISIBLE);
                viewHolder.mImageChooseDelete.setImageResource(R.drawable.ic_pic_selected);
                break;
        }


        // A non-empty thumbnail URL is loaded by Glide, with the vendor placeholder on error; an
        // empty URL loads the placeholder directly, or nothing if it is null.
        if (!TextUtils.isEmpty(datas.get(position).getmThumbailUrl())) {
            Glide.with(mContext)
                    .load(datas.get(position).getmThumbailUrl())
                    .error(mDrawable)
                    .into(viewHolder.mStationMessageImage);
        } else {
            if (mDrawable != null) {
                Glide.with(mContext).load(mDrawable).into(viewHolder.mStationMessageImage);
            }
        }


        // Formats the message time on a 24-hour clock, e.g. 14:05:09, which becomes the prefix of
        // the content line.
        SimpleDateFormat SDFormat = new SimpleDateFormat("HH:mm:ss");
        String format = SDFormat.format(datas.get(position).getMsgTime());

        // Message id 1 gets the PIR title and id 0 the ring title. Each content line is a
        // localized template filled with the device name and ending in the click-to-view phrase,
        // e.g. "14:05:09 | " followed by that text. Other ids leave the title and content as the
        // recycled view had them.
        if (datas.get(position).getMsgId() == 1) {
            viewHolder.mTxMessageTitle.setText(mContext.getString(R.string.doorbell_setting_pir));
            String s = String.format(Locale.getDefault(), mContext.getString(R.string.msg_content), mDevName) + mContext.getString(R.string.msg_click_to_view);
            setTextOnclick(viewHolder, position, format + " | " + s);
        } else if (datas.get(position).getMsgId() == 0) {
            viewHolder.mTxMessageTitle.setText(mContext.getString(R.string.msg_type_ring));
            String s = String.format(Locale.getDefault(), mContext.getString(R.string.station_message_type_doorbell), mDevName) + mContext.getString(R.string.msg_click_to_view);
            setTextOnclick(viewHolder, position, format + " | " + s);
        }
        // Each listener keeps the position given to this bind, so a callback reports the index the
        // card had when it was last bound. Returning true from the long click also stops the
        // card's click listener from firing after a long press.
        viewHolder.mCardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onItemLongClick(position);
                }
                return true; // 返回 true 表示消费该事件
            }
        });
        viewHolder.mImageChooseDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickCallBack != null) {
                    clickCallBack.onItemClick(position, ONCLICK_ID_DELETE_MESSAGE, view);
                }
            }
        });
        // A card tap reports ONCLICK_ID_DELETE_CARDVIEW and passes the thumbnail view, not the
        // card that was tapped.
        viewHolder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickCallBack != null) {
                    clickCallBack.onItemClick(position, ONCLICK_ID_DELETE_CARDVIEW, viewHolder.mStationMessageImage);
                }
            }
        });
    }

    /**
     * Makes the click-to-view phrase at the end of message_value tappable and coloured.
     * lastIndexOf finds the last occurrence, so the span still covers the suffix even if the
     * device name contains the same words; the span runs from there to the end of the string.
     */
    private void setTextOnclick(@NonNull ViewHolder viewHolder, int pos, String message_value) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(message_value);

// 为特定关键词添加点击事件
        int startIndex = message_value.lastIndexOf(mContext.getString(R.string.msg_click_to_view));
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                if (clickCallBack != null) {
                    clickCallBack.onItemClick(pos, ONCLICK_ID_PREVIEW, view);
                }
            }
        }, startIndex, message_value.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        viewHolder.mMessageContext.setText(spannableString);
// 添加颜色
        spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.CircleProgressView_Progress_Color)), startIndex, message_value.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod routes touches on the text to the ClickableSpan; without it the
        // phrase is coloured but does not respond.
        viewHolder.mMessageContext.setMovementMethod(LinkMovementMethod.getInstance());
        // The text is set again after the colour span is added, so that the shown text carries
        // both spans.
        viewHolder.mMessageContext.setText(spannableString);

    }

    /**
     * Passes payloads on to the superclass, which binds the whole row through the two-argument
     * onBindViewHolder; partial updates get no special handling.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Holds the views of one message card, looked up once when the layout is inflated so that
     * binding does not search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private RoundedImageView mStationMessageImage;
        public TextView mTxMessageTitle;
        private TextView mMessageContext;
        private ImageView mImageChooseDelete;
        private CardView mCardView;
        private LinearLayout mParentLayout;
        public TextView mTimeTitleDay;
        public TextView mTimeTitleMonth;

        public ViewHolder(View view) {
            super(view);
            mTimeTitleDay = view.findViewById(R.id.time_title_day);
            mTimeTitleMonth = view.findViewById(R.id.time_title_month);
            mStationMessageImage = view.findViewById(R.id.station_message_imageView);
            mTxMessageTitle = view.findViewById(R.id.tx_station_message_adapter_context_title);
            mMessageContext = view.findViewById(R.id.tx_station_message_adapter_context);
            mImageChooseDelete = view.findViewById(R.id.iv_station_message_choose_delete);

            mParentLayout = view.findViewById(R.id.ll_station_message_adapter_parent_layout);
            mCardView = view.findViewById(R.id.CardView_station_message_adapter_layout);

        }
    }
}
