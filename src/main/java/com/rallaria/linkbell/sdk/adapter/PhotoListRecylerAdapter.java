/*
 * Shows a list of PhotoItemInfo entries as a mix of date header rows and photo or video grid
 * cells, picking the row type by whether photoUri is null. Grid cells send clicks and long clicks
 * to OnItemClickListener with the thumbnail view and the position, and their play button sends
 * clicks to OnPlayButtonClickListener with the position and that item's photoUri. Listeners are
 * attached once per holder and read the position from view tags that each bind rewrites, so they
 * always refer to the item currently shown. Each bind first shows a placeholder and then loads the
 * thumbnail from QphotoUri with Glide.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.PhotoItemInfo;
import com.rallaria.linkbell.sdk.widget.RoundedImageView;

import java.util.List;
import java.util.Locale;

public class PhotoListRecylerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static boolean test = false;

    /**
     * Values returned by getItemViewType and compared in onCreateViewHolder to choose the layout.
     */
    private final int VIEW_TYPE_IMAGE = 0;
    private final int VIEW_TYPE_DATE = 1;

    /**
     * Held by reference, not copied, so the caller's changes show up once the adapter is notified.
     */
    private List<PhotoItemInfo> mPhotoList;

    private Context mContext;


    /**
     * v is the cell's thumbnail image view, not the whole row, and pos comes from the row's tag.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int pos);
        void onItemLongClick(View v, int pos);
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * A click reports the position and the item's photoUri; a long click reports only the
     * position.
     */
    public interface OnPlayButtonClickListener {
        void onPlayButtonClick(int pos, String photoUri);
        void onPlayButtonLongClick(int pos);
    }

    private OnPlayButtonClickListener mOnPlayButtonClickListener;

    public void setOnPlayButtonClickListener(OnPlayButtonClickListener listener) {
        mOnPlayButtonClickListener = listener;
    }


    public PhotoListRecylerAdapter(Context context, List<PhotoItemInfo> list) {
        mContext = context;
        mPhotoList = list;
    }

    @Override
    public int getItemViewType(int position) {

        // A null photoUri marks the entry as a date header, so header entries need only the year,
        // month and day fields.
        if (mPhotoList.get(position).photoUri == null) {
            return VIEW_TYPE_DATE;
        }

        return VIEW_TYPE_IMAGE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_DATE) {
            // Date rows get no listeners and no tags, so they cannot be clicked through this
            // adapter.
            View view = LayoutInflater.from(mContext).inflate(R.layout.photo_list_date_item, parent, false);
            return new DateViewHolder(view);
        }

        View view = LayoutInflater.from(mContext).inflate(R.layout.photo_list_grid_item, parent, false);
        // The holder is built before the listeners so the anonymous listeners can capture it and
        // pass its image view.
        ImageViewHolder imageViewHolder = new ImageViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(imageViewHolder.imageView, (int)v.getTag());
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemLongClick(imageViewHolder.imageView, (int) v.getTag());
                    return true;
                }
                return false;
            }
        });

        // v in this listener is the button, so it reads the button's own tag, which
        // onBindViewHolder sets separately from the row's tag.
        view.findViewById(R.id.btn_video_list_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnPlayButtonClickListener != null) {
                    // photoUri is read from the list at click time, not captured at bind time, so
                    // it matches the item currently at that position.
                    mOnPlayButtonClickListener.onPlayButtonClick((int)v.getTag(), mPhotoList.get((int)v.getTag()).photoUri);
                }
            }
        });

        view.findViewById(R.id.btn_video_list_play).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnPlayButtonClickListener != null) {
                    mOnPlayButtonClickListener.onPlayButtonLongClick((int)v.getTag());
                }
                // The long press on the play button is always consumed, even when no listener is
                // set.
                return true;
            }
        });

        return imageViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // %d adds no zero padding, so year 7, month 3 and day 9 show as 7-3-9.
        if (holder instanceof DateViewHolder) {
            ((DateViewHolder) holder).date.setText(String.format(Locale.getDefault(), "%d-%d-%d",
                    mPhotoList.get(position).photoTimeYear,
                    mPhotoList.get(position).photoTimeMon,
                    mPhotoList.get(position).photoTimeDay));
            return;
        }

        if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            imageViewHolder.itemView.setTag(position);
            imageViewHolder.playButton.setTag(position);
            // Resets the image and select box before applying this item's state, because a
            // recycled holder still shows the previous item.
            imageViewHolder.imageView.setImageResource(R.drawable.photo_list_default_img);
            imageViewHolder.selectBox.setVisibility(View.GONE);

            // Only mediaType 1 shows the play button; any other value hides it.
            if (mPhotoList.get(position).mediaType == 1) {
                imageViewHolder.playButton.setVisibility(View.VISIBLE);
            } else {
                imageViewHolder.playButton.setVisibility(View.GONE);
            }

            // selectStatus 0 hides the box, 1 shows it unselected and 2 shows it selected; any
            // other value leaves the box hidden by the reset above.
            if (mPhotoList.get(position).selectStatus == 0) {
                imageViewHolder.selectBox.setVisibility(View.GONE);
            } else if (mPhotoList.get(position).selectStatus == 1) {
                imageViewHolder.selectBox.setImageResource(R.drawable.ic_pic_unselect);
                imageViewHolder.selectBox.setVisibility(View.VISIBLE);
            } else if (mPhotoList.get(position).selectStatus == 2) {
                imageViewHolder.selectBox.setImageResource(R.drawable.ic_pic_selected);
                imageViewHolder.selectBox.setVisibility(View.VISIBLE);
            }

            // Glide replaces the placeholder when the load from QphotoUri finishes.
            Glide.with(mContext).load(mPhotoList.get(position).QphotoUri).into(imageViewHolder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty view instead of throwing.
        return mPhotoList == null ? 0 : mPhotoList.size();
    }

    class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView date;
        DateViewHolder(@NonNull View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.tv_photo_list_date);
        }
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView imageView;
        private Button playButton;
        private ImageView selectBox;
        private ProgressBar progressBar;

        ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = (RoundedImageView) itemView.findViewById(R.id.image);
            playButton = (Button) itemView.findViewById(R.id.btn_video_list_play);
            selectBox = (ImageView) itemView.findViewById(R.id.iv_photolist_select_box);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        }
    }
}
