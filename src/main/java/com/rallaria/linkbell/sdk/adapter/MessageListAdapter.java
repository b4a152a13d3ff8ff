/*
 * Shows a list of MsgItemInfo message records as RecyclerView rows, each with an image, device
 * name, time of day, event text and a selection box. Every row view stores its adapter position as
 * a tag on each bind, so the click and long-click listeners attached once at creation report the
 * item currently shown to the single OnItemClickListener. Event ids 0 to 2 map to the ring text
 * and doorbell icon and id 3 to the PIR text and icon. A time or event id of -1, or a null image
 * or name, means that field is not set in that bind.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.MsgItemInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Uses the generic ViewHolder type, so onBindViewHolder casts each holder to
 * MsgListItemViewHolder, the only holder type this adapter creates.
 */
public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;

    /**
     * The constructor keeps the caller's list reference, so the caller's later edits to that list
     * show up here once the adapter is notified.
     */
    private List<MsgItemInfo> mMsgList;

    private OnItemClickListener mOnItemClickListener;

    /**
     * May be set to null; clicks are then ignored and long clicks return false.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }


    public MessageListAdapter(Context context, List<MsgItemInfo> list) {
        mContext = context;
        mMsgList = list;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.message_list_item, parent, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The tag is the Integer written by onBindViewHolder, so this is the position
                    // as of the row's last bind.
                    mOnItemClickListener.onItemClick(v, (Integer)v.getTag());
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemLongClick(v, (Integer)v.getTag());
                    // Returning true marks the long press as consumed; without a listener it
                    // returns false and leaves the event unhandled.
                    return true;
                }

                return false;
            }
        });
        return new MsgListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MsgListItemViewHolder viewHolder = (MsgListItemViewHolder) holder;
        // Must be rewritten on every bind because recycled views move between positions, and the
        // click listeners read the position only from this tag.
        viewHolder.itemView.setTag(position);

        if (mMsgList.get(position).mImg != null) {
            viewHolder.img.setImageDrawable(mMsgList.get(position).mImg);
        }


        if (mMsgList.get(position).mDevName != null) {
            viewHolder.devName.setText(mMsgList.get(position).mDevName);
        }

        // mTime is taken as milliseconds since the epoch and shown as 24-hour time in the default
        // time zone; for example, 3661000 shows as 01:01:01 when the zone offset is zero.
        if (mMsgList.get(position).mTime != -1) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            Date date = new Date((mMsgList.get(position).mTime));
            viewHolder.eventTime.setText(sdf.format(date));
        }


        if (mMsgList.get(position).mEventId != -1) {
            String msg = getMsg(mMsgList.get(position).mEventId);
            if (msg != null) {
                viewHolder.msg.setText(msg);
            }

            // With an event id present, this icon replaces any mImg drawable set above; ids 0, 1
            // and 2 share the doorbell icon, 3 gets the PIR icon, and any other id gets the
            // launcher icon.
            if (mMsgList.get(position).mEventId == 0
                    || mMsgList.get(position).mEventId == 1
                    || mMsgList.get(position).mEventId == 2) {
                viewHolder.img.setImageResource(R.mipmap.icon_doorbell_msg);
            } else if (mMsgList.get(position).mEventId == 3) {
                viewHolder.img.setImageResource(R.mipmap.icon_pir_message);
            } else {
                viewHolder.img.setImageResource(R.mipmap.ic_launcher);
            }

        }

        if (mMsgList.get(position).mIsSelected) {
            viewHolder.selectBox.setImageResource(R.drawable.btn_pic_select_selected_style);
        } else {
            viewHolder.selectBox.setImageResource(R.drawable.btn_pic_select_style);
        }

        // GONE also removes the box from the layout, so the row's other views can take its space.
        if (mMsgList.get(position).mShowSelectBox) {
            viewHolder.selectBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectBox.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        // A null list gives an empty view instead of throwing.
        return mMsgList == null ? 0 : mMsgList.size();
    }

    /**
     * get notification message text
     * @param id event id
     * @return String, or null for an unknown event id
     */
    private String getMsg(int id) {
        // Ids 0, 1 and 2 all return the same ring string.
        if (id == 0) {
            return mContext.getString(R.string.msg_type_ring);
        } else if (id == 1) {
            return mContext.getString(R.string.msg_type_ring);
        } else if (id == 2) {
            return mContext.getString(R.string.msg_type_ring);
        } else if (id == 3) {
            return mContext.getString(R.string.msg_type_pir);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes whenever it moves in the list.
        return position;
    }


    /**
     * pos is the position written into the row's tag at its last bind.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int pos);
        void onItemLongClick(View v, int pos);
    }


    /**
     * Looks up the row's views once, so binds do not search the view tree again.
     */
    private class MsgListItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView img;
        private TextView devName;
        private TextView eventTime;
        private TextView msg;
        private ImageView arrow;
        private ImageView selectBox;

        MsgListItemViewHolder(View itemView) {
            super(itemView);

            img = itemView.findViewById(R.id.iv_message_list_item_img);
            devName = itemView.findViewById(R.id.tv_message_list_item_dev_name);
            eventTime = itemView.findViewById(R.id.tv_message_list_item_msg_time);
            msg = itemView.findViewById(R.id.tv_message_list_item_msg);
            arrow = itemView.findViewById(R.id.iv_message_list_item_arrow);
            selectBox = itemView.findViewById(R.id.iv_message_list_select_box);
        }
    }
}
