/*
 * Loads stored messages from a database helper into one shared list and shows it in a
 * RecyclerView, grouped by local day, with a pinned date header and a thin divider under each row.
 * Both decorations read the list through one callback that maps an adapter position to a day
 * number and a date label. getMsgList clears and refills that same list object, so the adapter and
 * the callback keep seeing current data without being rebuilt. An edit mode, entered by long click
 * or the toolbar action, shows select boxes and an operation bar for select-all and confirmed
 * deletion. A date-picker dialog reloads the list and then keeps only one day's messages.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrolin.calendar.widget.calendar.OnCalendarClickListener;
import com.elrolin.calendar.widget.calendar.month.MonthCalendarView;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.MessageListAdapter;
import com.rallaria.linkbell.sdk.model.MsgItemInfo;
import com.rallaria.linkbell.sdk.util.MessageDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Edit mode is held in mIsInEditMode plus per-item mShowSelectBox and mIsSelected flags. The menu
 * action, back press and finished deletion each leave it by clearing all three and resetting the
 * select-all button.
 */
public class MessagesActivity extends SwipeBackBaseActivity {

    private Toolbar         mToolbar;
    private TextView        mToolbarTitle;

    private LinearLayout    mLayoutNoMessagePormpt;
    private RecyclerView    mMsgRecyclerView;
    private LinearLayout    mLayoutOperationBar;

    private LinearLayout    mLayoutDelete;
    private ImageButton     mBtnDelete;
    private LinearLayout    mLayoutSelectAll;
    private ImageButton     mBtnSelectAll;

    /**
     * Stays null until onCreateOptionsMenu runs. The long-click handler and onBackPressed call
     * methods on it, so they expect the menu to exist first.
     */
    private MenuItem        mCancelSelectMenuItem;

    /**
     * Adapter positions index directly into this list, both in the click handlers and in
     * mDecorationCallback. It is only cleared and refilled, never reassigned, because the adapter
     * was given this instance.
     */
    private List<MsgItemInfo>   mMsgList         = new ArrayList<>();
    private MessageDatabaseHelper   mDbHelper;
    private MessageListAdapter      mMsgListAdapter;

    /**
     * While true, item clicks toggle selection, select-all is accepted and the operation bar is
     * visible.
     */
    private boolean         mIsInEditMode       = false;
    /**
     * Tracks the select-all button's own toggle state. It is not recomputed when single items are
     * clicked.
     */
    private boolean         isSelectAllChecked  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        // Must exist before getMsgList runs, which happens later in this method.
        mDbHelper = new MessageDatabaseHelper(this);

        mToolbar                = findViewById(R.id.toolbar);
        mToolbarTitle           = findViewById(R.id.toolbar_title);
        mMsgRecyclerView        = findViewById(R.id.msg_list_recycler);
        mLayoutNoMessagePormpt  = findViewById(R.id.layout_no_message_prompt);
        mLayoutOperationBar     = findViewById(R.id.layout_message_operation_bar);
        mLayoutDelete           = findViewById(R.id.layout_message_list_delete);
        mBtnDelete              = findViewById(R.id.btn_message_list_delete);
        mLayoutSelectAll        = findViewById(R.id.layout_message_list_select_all);
        mBtnSelectAll           = findViewById(R.id.btn_message_list_select_all);

        // Blanks the built-in toolbar title so that only the separate title TextView shows the
        // screen name.
        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.drawer_menu_name_message);
        setSupportActionBar(mToolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // The container layouts and their buttons share one listener, which matches on either
        // view.
        mLayoutDelete.setOnClickListener(mOnBtnClickListener);
        mBtnDelete.setOnClickListener(mOnBtnClickListener);
        mBtnSelectAll.setOnClickListener(mOnBtnClickListener);
        mLayoutSelectAll.setOnClickListener(mOnBtnClickListener);

        // Fills mMsgList before the adapter is built, so the adapter starts with the loaded rows.
        getMsgList();
        mMsgListAdapter = new MessageListAdapter(MessagesActivity.this, mMsgList);
        mMsgRecyclerView.setLayoutManager(new LinearLayoutManager(MessagesActivity.this));
        // RecyclerView adds up the insets of every decoration, so a group's first row gets topGap
        // above it and a 2 px gap below it. Headers are drawn over the items in onDrawOver, while
        // dividers are drawn beneath them in onDraw.
        mMsgRecyclerView.addItemDecoration(new PinnedSectionDecoration(MessagesActivity.this, mDecorationCallback));
        mMsgRecyclerView.addItemDecoration(new SimpleDividerDecoration(MessagesActivity.this, mDecorationCallback));
        mMsgRecyclerView.setAdapter(mMsgListAdapter);

        mMsgListAdapter.setOnItemClickListener(new MessageListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Outside edit mode a plain click does nothing here.
                if(mIsInEditMode) {
                    // Flips only this item. isSelectAllChecked is left as it was.
                    mMsgList.get(position).mIsSelected = !mMsgList.get(position).mIsSelected;
                    mMsgListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Enters edit mode the same way as the menu action in onOptionsItemSelected: swaps
                // the menu item's title and icon, shows the operation bar and reveals every select
                // box.
                if(!mIsInEditMode) {
                    mCancelSelectMenuItem.setTitle(R.string.message_cancel);
                    mCancelSelectMenuItem.setIcon(R.mipmap.icon_msg_edit_cancle);
                    mIsInEditMode = true;
                    mLayoutOperationBar.setVisibility(View.VISIBLE);

                    for(MsgItemInfo msgItemInfo : mMsgList) {
                        msgItemInfo.mShowSelectBox = true;
                    }

                    mMsgListAdapter.notifyDataSetChanged();
                }
            }
        });

        // The empty-state prompt is shown only when no rows were loaded.
        if(mMsgList.size() > 0) {
            mLayoutNoMessagePormpt.setVisibility(View.GONE);
        } else {
            mLayoutNoMessagePormpt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads every row from the database, which also drops any day filter and clears per-item
     * selection flags. It then refreshes the adapter and the empty-state prompt.
     */
    private void updateMsgList() {
        getMsgList();
        mMsgListAdapter.notifyDataSetChanged();

        if(mMsgList.size() > 0) {
            mLayoutNoMessagePormpt.setVisibility(View.GONE);
        } else {
            mLayoutNoMessagePormpt.setVisibility(View.VISIBLE);
        }
    }

    // Groups messages by day
    private DecorationCallback mDecorationCallback = new DecorationCallback() {

        @Override public long getGroupId(int position) {
            // mTime is shifted by the default time zone's offset, then integer division by
            // 86,400,000 ms counts whole local days since the epoch, so items share a header only
            // when their quotients match. For example, in UTC, mTime 90,000,000 gives day 1,
            // and 172,800,000 gives day 2. A time at least one full local day before the epoch
            // gives a negative id, which both decorations treat as having no header.
            long time = mMsgList.get(position).mTime;
            return (time + TimeZone.getDefault().getOffset(time)) / (24 * 60 * 60 * 1000);
        }

        @Override public String getGroupFirstLine(int position) {
            // Uses the default locale and time zone, matching the local day count used for
            // grouping.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            return simpleDateFormat.format(new Date(mMsgList.get(position).mTime));
        }
    };

    /**
     * Reserves topGap pixels above each day's first row. For every group visible on screen it
     * paints a grey band holding the date label. The topmost group's band sticks to the top of the
     * list, and the next group's band pushes it up when they meet. It is static and reads
     * positions only through the callback.
     */
    public static class PinnedSectionDecoration extends RecyclerView.ItemDecoration {

        private static final String TAG = "PinnedSectionDecoration";

        /**
         * In pixels. It is both the top inset of a group's first row and the height of the painted
         * band.
         */
        private int topGap;
        private Paint paint;

        private TextPaint textPaint;
        private Paint.FontMetrics fontMetrics;
        private DecorationCallback callback;

        PinnedSectionDecoration(Context context, DecorationCallback decorationCallback) {
            Resources res = context.getResources();

            this.callback = decorationCallback;

            paint = new Paint();
            paint.setColor(res.getColor(R.color.grey));

            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            // Paint text size is in raw pixels, so the header text does not scale with the user's
            // font setting.
            textPaint.setTextSize(42);
            textPaint.setColor(Color.argb(128, 17, 17, 17));
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Captured once after the text size is set. It has to be read again if the size ever
            // changes.
            fontMetrics = textPaint.getFontMetrics();

            topGap = 70;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            final int pos = parent.getChildAdapterPosition(view);

            // Rows with a negative group id get no header space.
            if (callback.getGroupId(pos) < 0) {
                return;
            }

            // Only a row whose group id differs from the one before it, or row 0, gets the gap
            // where its band is drawn.
            if (pos == 0 || isFirstInGroup(pos)) {
                outRect.top = topGap;
            } else {
                outRect.top = 0;
            }
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);

            // The adapter item count bounds the look-ahead to position + 1 further down.
            final int itemCount = state.getItemCount();
            final int childCount = parent.getChildCount();
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            // The baseline is raised by half of text size plus descent above the band's bottom
            // edge. With textY 70, the baseline sits at 70 minus (42 + descent) / 2.
            final float textLineHeight = textPaint.getTextSize() + fontMetrics.descent;

            long preGroupId;
            // Starting at -1 means the topmost attached child never matches preGroupId when its
            // own id is non-negative. Its group therefore always draws a band, even when the child
            // sits mid-group, and that band is the pinned header.
            long groupId = -1;

            for (int i = 0; i < childCount; i++) {
                View view = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(view);

                preGroupId = groupId;
                groupId = callback.getGroupId(position);

                // Children are walked top to bottom, so only the first visible child of each group
                // draws a band.
                if (groupId < 0 || groupId == preGroupId) {
                    continue;
                }

                String textLine = callback.getGroupFirstLine(position).toUpperCase();

                if (TextUtils.isEmpty(textLine)) {
                    continue;
                }

                int viewBottom = view.getBottom();
                // textY is the band's bottom edge: the child's top, but never less than topGap. A
                // child scrolled to top -30 gives textY 70 and a band from 0 to 70. A group's
                // first row at top 300 gives a band from 230 to 300, which fills the gap reserved
                // above that row.
                float textY = Math.max(topGap, view.getTop());

                //next Group push current group away
                if (position + 1 < itemCount) {
                    long nextGroupId = callback.getGroupId(position + 1);

                    // Applies only when this child is the last row of its group. If its bottom is
                    // 50 while textY is 70, textY becomes 50 and the band spans -20 to 50, so it
                    // slides off as the next header rises.
                    if (nextGroupId != groupId && viewBottom < textY) {
                        textY = viewBottom;
                    }
                }

                float textX = (left + right) / 2f;

                // The band covers exactly topGap pixels above textY, and the text is drawn
                // centered on it because of the CENTER alignment.
                c.drawRect(left, textY - topGap, right, textY, paint);
                c.drawText(textLine, textX, textY - textLineHeight / 2, textPaint);
            }
        }

        /**
         * True for position 0, or when the group id differs from that of the previous adapter
         * position.
         */
        private boolean isFirstInGroup(int pos) {
            if (pos == 0) {
                return true;
            } else {
                long prevGroupId = callback.getGroupId(pos - 1);
                long groupId = callback.getGroupId(pos);
                return prevGroupId != groupId;
            }
        }
    }

    /**
     * Gives every row a 2 px bottom inset and paints a grey bar in that gap. It holds the same
     * callback as the header decoration.
     */
    public class SimpleDividerDecoration extends RecyclerView.ItemDecoration {

        private int dividerHeight;
        private Paint dividerPaint;

        private DecorationCallback callback;

        SimpleDividerDecoration(Context context, DecorationCallback decorationCallback) {
            dividerPaint = new Paint();
            dividerPaint.setColor(context.getResources().getColor(R.color.grey));
            dividerHeight = 2;

            this.callback = decorationCallback;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // LinearLayoutManager use the bottom
            outRect.bottom = dividerHeight;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int size = parent.getChildCount();
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            // Stops at size - 1, so the last attached child gets no bar drawn even though its 2 px
            // inset is still reserved.
            for (int i = 0; i < size - 1; i++) {
                View view = parent.getChildAt(i);

                parent.getChildAdapterPosition(view);

                // The bar fills the reserved bottom inset, from the view's bottom edge down by
                // dividerHeight.
                c.drawRect(left, view.getBottom(), right, view.getBottom() + dividerHeight, dividerPaint);
            }
        }

        /**
         * Uses the same rule as the header decoration's check: position 0, or a group id that
         * differs from the previous position's.
         */
        private boolean isFirstInGroup(int pos) {
            if (pos == 0) {
                return true;
            } else {
                long prevGroupId = callback.getGroupId(pos - 1);
                long groupId = callback.getGroupId(pos);
                return prevGroupId != groupId;
            }
        }
    }

    /**
     * Implementations receive adapter positions. The header decoration skips rows whose id is
     * negative and also skips empty first lines.
     */
    public interface DecorationCallback {

        /**
         * Return current item group id
         *
         * @param position
         * @return group id
         */
        long getGroupId(int position);

        /**
         * Return the first line of each group
         *
         * @param position
         * @return group first line
         */
        String getGroupFirstLine(int position);
    }

    private View.OnClickListener mOnBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == mLayoutDelete || v == mBtnDelete) {
                // The dialog is shown in both cases. With no selection it only tells the user so
                // and offers OK.
                boolean hasMessageToDel = false;
                for(MsgItemInfo msgItemInfo : mMsgList) {
                    if(msgItemInfo.mIsSelected) {
                        hasMessageToDel = true;
                        break;
                    }
                }

                showDeleteSelectedMessageAlertDialog(hasMessageToDel);
            } else if(v == mLayoutSelectAll || v == mBtnSelectAll) {
                // Select-all is ignored on an empty list or outside edit mode.
                if(mMsgList.size() <= 0 || !mIsInEditMode) {
                    return;
                }

                // The toggle follows isSelectAllChecked rather than the real selections. After
                // select-all and a manual untick of one row, the next press clears every row.
                if(isSelectAllChecked) {
                    for (MsgItemInfo msgItemInfo : mMsgList) {
                        msgItemInfo.mIsSelected = false;
                    }
                    mMsgListAdapter.notifyDataSetChanged();
                    isSelectAllChecked = false;
                    mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
                } else {
                    for (MsgItemInfo msgItemInfo : mMsgList) {
                        msgItemInfo.mIsSelected = true;
                    }
                    mMsgListAdapter.notifyDataSetChanged();
                    isSelectAllChecked = true;
                    mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_selected_style);
                }
            }
        }
    };

    /**
     * Clears the list first, so a failed query or a null cursor leaves it empty. Cursor columns 1
     * to 5 map to device name, uid, time, event id and record id, and column 0 is not read. Rows
     * keep cursor order, and every item starts unselected with its select box hidden.
     */
    private void getMsgList() {
        mMsgList.clear();

        Cursor cursor = null;
        try {
            cursor = mDbHelper.loadAllName();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        if(cursor == null) {
            return;
        }

        MsgItemInfo msgItemInfo;
        // moveToFirst is called only after a non-zero count. The first row is read there, and the
        // loop reads each remaining row.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();

            msgItemInfo = new MsgItemInfo();
            msgItemInfo.mDevName    = cursor.getString(1);
            msgItemInfo.mUid        = cursor.getString(2);
            msgItemInfo.mTime       = cursor.getLong(3);
            msgItemInfo.mEventId    = cursor.getInt(4);
            msgItemInfo.mRecordId   = cursor.getInt(5);

            msgItemInfo.mIsSelected     = false;
            msgItemInfo.mShowSelectBox  = false;

            mMsgList.add(msgItemInfo);

            while(cursor.moveToNext()) {
                msgItemInfo = new MsgItemInfo();
                msgItemInfo.mDevName    = cursor.getString(1);
                msgItemInfo.mUid        = cursor.getString(2);
                msgItemInfo.mTime       = cursor.getLong(3);
                msgItemInfo.mEventId    = cursor.getInt(4);
                msgItemInfo.mRecordId   = cursor.getInt(5);

                msgItemInfo.mIsSelected     = false;
                msgItemInfo.mShowSelectBox  = false;

                mMsgList.add(msgItemInfo);
            }
        }

        cursor.close();
    }

    /**
     * Confirms and deletes one message. A negative eventId only dismisses the dialog. Otherwise
     * the database row, keyed by eventId and time, is removed before the list entry at position.
     * If the delete throws, the list is left untouched, so position must still point at the same
     * item when OK is pressed.
     */
    private void showDeleteMessageAlertDialog(final int eventId, final long time, final int position) {
        CustomAlertDialog.Builder customBuilder = new CustomAlertDialog.Builder(this);
        customBuilder.setTitle(R.string.message_list_delete_title);
        customBuilder.setMessage(R.string.message_list_delete_message);

        customBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(eventId < 0) {
                    dialog.dismiss();
                    return;
                }

                try {
                    mDbHelper.delete(eventId, time);

                    mMsgList.remove(position);
                    mMsgListAdapter.notifyDataSetChanged();

                    if(mMsgList.size() > 0) {
                        mLayoutNoMessagePormpt.setVisibility(View.GONE);
                    } else {
                        mLayoutNoMessagePormpt.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                dialog.dismiss();
            }
        });

        customBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        customBuilder.create().show();
    }

    /**
     * With a selection, OK deletes every selected row, reloads from the database and leaves edit
     * mode. Without one, the dialog offers only OK.
     */
    private void showDeleteSelectedMessageAlertDialog(boolean hasMessageToDel) {
        CustomAlertDialog.Builder customBuilder = new CustomAlertDialog.Builder(this);
        customBuilder.setTitle(R.string.message_list_delete_title);

        if(hasMessageToDel) {
            customBuilder.setMessage(R.string.message_list_delete_message);

            customBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Iterator<MsgItemInfo> iterator = mMsgList.iterator();

                    while(iterator.hasNext()) {
                        MsgItemInfo msgItemInfo = iterator.next();
                        // Only selected items with a non-null uid are deleted. An item leaves the
                        // list only after its database delete returns, so a failing delete keeps
                        // it.
                        if(msgItemInfo.mIsSelected && (msgItemInfo.mUid != null)) {
                            try {
                                mDbHelper.delete(msgItemInfo.mEventId, msgItemInfo.mTime);
                                iterator.remove();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Reloading replaces the in-memory removals with what the database now holds.
                    // It also drops any day filter that was applied.
                    getMsgList();
                    for(MsgItemInfo msgItemInfo : mMsgList) {
                        msgItemInfo.mShowSelectBox = false;
                        msgItemInfo.mIsSelected = false;
                    }
                    mLayoutOperationBar.setVisibility(View.GONE);
                    mMsgListAdapter.notifyDataSetChanged();

                    // Edit mode is left only if the menu has been created. isSelectAllChecked is
                    // reset here.
                    if(mCancelSelectMenuItem != null) {
                        mCancelSelectMenuItem.setTitle(R.string.message_edit);
                        mCancelSelectMenuItem.setIcon(R.mipmap.icon_msg_edit);
                        mIsInEditMode = false;
                    }
                    isSelectAllChecked = false;
                    mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);

                    if(mMsgList.size() > 0) {
                        mLayoutNoMessagePormpt.setVisibility(View.GONE);
                    } else {
                        mLayoutNoMessagePormpt.setVisibility(View.VISIBLE);
                    }

                    dialog.dismiss();
                }
            });

            customBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        } else {
            // Nothing is deleted on this path. OK just closes the dialog.
            customBuilder.setMessage(R.string.message_list_delete_no_message_selected);
            customBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        customBuilder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Captures the edit/cancel item so the other handlers can switch its title and icon.
        getMenuInflater().inflate(R.menu.message_action_menu, menu);

        mCancelSelectMenuItem = menu.findItem(R.id.action_edit_cancel);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button finishes the activity. The other two actions toggle edit mode and open
        // the date filter. super is called for every item.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_edit_cancel) {
            // Leaving edit mode clears every select box and selection, hides the operation bar and
            // resets the select-all button, the same reset onBackPressed performs.
            if(mIsInEditMode) {
                item.setTitle(R.string.message_edit);
                item.setIcon(R.mipmap.icon_msg_edit);
                mIsInEditMode = false;
                mLayoutOperationBar.setVisibility(View.GONE);
                for(MsgItemInfo msgItemInfo : mMsgList) {
                    msgItemInfo.mShowSelectBox = false;
                    msgItemInfo.mIsSelected = false;
                }
                mMsgListAdapter.notifyDataSetChanged();
                isSelectAllChecked = false;
                mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
            } else {
                // Entering edit mode only reveals the select boxes. Selections are false at this
                // point because every exit path clears them.
                item.setTitle(R.string.message_cancel);
                item.setIcon(R.mipmap.icon_msg_edit_cancle);
                mIsInEditMode = true;
                mLayoutOperationBar.setVisibility(View.VISIBLE);

                for(MsgItemInfo msgItemInfo : mMsgList) {
                    msgItemInfo.mShowSelectBox = true;
                }

                mMsgListAdapter.notifyDataSetChanged();
            }
        } else if (id == R.id.action_date_pic) {
            // Starts at the current time, so pressing OK without touching the calendar keeps only
            // today's messages.
            final Calendar selectedCalendar = Calendar.getInstance();
            CustomAlertDialog.Builder customBuilder = new CustomAlertDialog.Builder(this);
            customBuilder.setTitle("日期选择");

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dateView           = inflater.inflate(R.layout.message_date_pic_dlg, null);

            final TextView selectedMonText = dateView.findViewById(R.id.tv_message_date_pic_dlg_month);
            // Calendar.MONTH is zero-based, hence + 1. January, stored as 0, prints as 1.
            selectedMonText.setText(String.format(Locale.getDefault(), "%d/%d", selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH) + 1));
            final MonthCalendarView dateCalendarView = dateView.findViewById(R.id.mcv_message_date_pic_cal);
            dateCalendarView.setOnCalendarClickListener(new OnCalendarClickListener() {
                @Override
                public void onClickDate(int year, int month, int day) {
                    // The month is stored into Calendar.MONTH unchanged, so it is used with
                    // Calendar's zero-based convention.
                    selectedCalendar.set(Calendar.YEAR,     year);
                    selectedCalendar.set(Calendar.MONTH,    month);
                    selectedCalendar.set(Calendar.DAY_OF_MONTH, day);
                }

                @Override
                public void onPageChange(int year, int month, int day) {
                    // Paging also moves the selected date, so OK after a page change filters by
                    // the day the listener reported. The label is read from the current month
                    // view, again with + 1.
                    selectedCalendar.set(Calendar.YEAR,     year);
                    selectedCalendar.set(Calendar.MONTH,    month);
                    selectedCalendar.set(Calendar.DAY_OF_MONTH, day);

                    selectedMonText.setText(String.format(Locale.getDefault(),
                            "%d/%d",
                            dateCalendarView.getCurrentMonthView().getSelectYear(),
                            dateCalendarView.getCurrentMonthView().getSelectMonth() + 1));
                }
            });

            customBuilder.setContentView(dateView);

            customBuilder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Keeps only the messages of the selected day.
                    updateMsgList();
                    // Compares formatted yyyyMMdd strings in the default time zone. A message is
                    // kept only if its local date string equals the chosen day's. The reload just
                    // before this means the filter starts from the full list, not from an earlier
                    // filter.
                    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    String selectedDay = dayFormat.format(selectedCalendar.getTime());
                    for (Iterator<MsgItemInfo> it = mMsgList.iterator(); it.hasNext(); ) {
                        if (!dayFormat.format(new Date(it.next().mTime)).equals(selectedDay)) {
                            it.remove();
                        }
                    }
                    mMsgListAdapter.notifyDataSetChanged();
                    mLayoutNoMessagePormpt.setVisibility(mMsgList.size() > 0 ? View.GONE : View.VISIBLE);
                }
            });

            customBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Shows everything again by reloading the full list from the database.
            customBuilder.setNeutralButton("全部显示", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateMsgList();
                }
            });

            CustomAlertDialog datePickerDlg = customBuilder.create();
            // A touch outside the dialog closes it without changing the list.
            datePickerDlg.setCanceledOnTouchOutside(true);
            datePickerDlg.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In edit mode, back leaves edit mode with the same reset as the menu action. Only outside
     * edit mode does it finish the activity.
     */
    @Override
    public void onBackPressed() {
        if(mIsInEditMode) {
            mCancelSelectMenuItem.setTitle(R.string.message_edit);
            mCancelSelectMenuItem.setIcon(R.mipmap.icon_msg_edit);
            mIsInEditMode = false;
            mLayoutOperationBar.setVisibility(View.GONE);
            for(MsgItemInfo msgItemInfo : mMsgList) {
                msgItemInfo.mShowSelectBox = false;
                msgItemInfo.mIsSelected = false;
            }
            mMsgListAdapter.notifyDataSetChanged();
            isSelectAllChecked = false;
            mBtnSelectAll.setBackgroundResource(R.drawable.btn_pic_select_style);
        } else {
            finish();
        }
    }
}
