/*
 * Backs a ListView of remote recordings in which each row shows a shortened recording name with
 * play and share buttons. Both buttons carry the full recording name as their tag, and their click
 * handlers pass that tag to the RemoteSdCardActivity.OnItemButtonClickListener given at
 * construction. The row at the index set through setSelectItem gets the selected background color,
 * and every other row is transparent.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.activity.RemoteSdCardActivity;
import com.rallaria.linkbell.sdk.model.RemoteVideoListItemInfo;

import java.util.List;

public class RemoteVideoListAdapter extends BaseAdapter {

    /**
     * -1 means no row is highlighted, since list positions start at 0.
     */
    private int mSelectItem = -1;
    private Context context;
    private List<RemoteVideoListItemInfo> videoItems;
    private RemoteSdCardActivity.OnItemButtonClickListener mOnButtonClickListener;

    public RemoteVideoListAdapter(Context context, List<RemoteVideoListItemInfo> videoItems, RemoteSdCardActivity.OnItemButtonClickListener listener) {
        this.context = context;
        this.videoItems = videoItems;
        this.mOnButtonClickListener = listener;
    }

    @Override
    public int getCount() {
        return videoItems.size();
    }

    @Override
    public Object getItem(int position) {
        return videoItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // Button listeners are attached only when a row is inflated and read the tag at click
        // time, so rebinding a recycled row only has to update the tags.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.remote_video_list_item, null);
            vh.videoName = (TextView) convertView.findViewById(R.id.tv_remote_video_list_name);
            vh.playButton = (Button) convertView.findViewById(R.id.btn_remote_video_list_play);
            vh.shareButton = (Button) convertView.findViewById(R.id.btn_remote_video_list_share);
            convertView.setTag(vh);
            vh.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("LinkBell", "Play button onclick");
                    if (mOnButtonClickListener != null) {
                        mOnButtonClickListener.onPlayButtonClick((String) v.getTag());
                    }
                }
            });
            vh.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("LinkBell", "Share button onclick");
                    if (mOnButtonClickListener != null) {
                        mOnButtonClickListener.onShareButtonClick((String) v.getTag());
                    }
                }
            });
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Both branches set the background because a recycled row may come from the previously
        // selected position.
        if (position == mSelectItem) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.remote_sdcard_video_list_item_selected_bg));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        vh.playButton.setTag(videoItems.get(position).mVideoName);
        vh.shareButton.setTag(videoItems.get(position).mVideoName);
        // The shown name drops the span from the first ( to the last ), brackets included: for
        // rec(1)_a.mp4 begin is 3 and end is 5, giving rec plus _a.mp4, so rec_a.mp4. Without
        // either bracket the full name is shown.
        int begin = videoItems.get(position).mVideoName.indexOf("(");
        int end = videoItems.get(position).mVideoName.lastIndexOf(")");
        String videoName;
        if (begin != -1 && end != -1) {
            videoName = "";
            videoName += videoItems.get(position).mVideoName.substring(0, begin);
            videoName += videoItems.get(position).mVideoName.substring(end+1);
        } else {
            videoName = videoItems.get(position).mVideoName;
        }
        vh.videoName.setText(videoName);

        return convertView;
    }

    /**
     * Only stores the index; the new highlight appears after the caller triggers a redraw such as
     * notifyDataSetChanged.
     */
    public void setSelectItem (int selectItem) {
        mSelectItem = selectItem;
    }

    class ViewHolder {
        TextView videoName;
        Button playButton;
        Button shareButton;
    }
}
