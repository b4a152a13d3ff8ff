/*
 * Edits a device's weekly PIR detection schedule, held in an ECPIRInfoParam as one 24-bit hour
 * mask per weekday, and writes it back over a peer session. onCreate reads the handle, device type
 * and any PIR_PARAM from the intent and picks a station or EasyCam connector by device type;
 * onResume opens a session when no handle is held, and a successful connect sends a get command
 * whose result replaces the param. The expandable list shows seven day groups, each with four rows
 * of six hour checkboxes. Every checkbox, select-all or copy-to action edits bits of mPIRInfoParam
 * and then calls updateData to rebuild the rows from it, and the save button or menu item sends a
 * set command with the param. Leaving through back or home returns the handle and param to the
 * caller and keeps the session open; any other stop logs the session out in the background.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSetPIRInfoCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.TimeDataBean;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class PIRScheduleActivity extends AppCompatActivity {

    private ExpandableListView mScheduleListView;
    private PIRScheduleAdapter mScheduleAdapter;
    /**
     * Seven entries, Sunday first, rebuilt by updateData from mPIRInfoParam. The adapter holds
     * this same list object, so clearing and refilling it in place is what keeps the adapter
     * current.
     */
    private List<PIRScheduleInfo> mScheduleInfo = new ArrayList<>();
    private Button mBtnSave;
    private DevListDatabaseHelper mDBHelper;
    private String mUid;
    private LoadingDialog mLoadingDialog;
    /**
     * Working copy of the schedule. Every hour checkbox, select-all and copy-to writes here, the
     * device's answer to the get command replaces it, and both save paths and the back result send
     * it as it stands.
     */
    private ECPIRInfoParam mPIRInfoParam;
    /**
     * Session handle, where -1 means no session. It may arrive from the caller through the intent,
     * is set by a connector's start or retry, and is reset to -1 by terminateConnection. Connect
     * results whose handle differs from it are ignored.
     */
    private int mHandle = -1;
    private EasyCamPeerConnector mECPeerConnector;
    private CustomAlertDialog mGetSetFailDialog;
    private CustomAlertDialog mPirScheduleDlg;
    private AlertDialog mConnectFailDialog;
    /**
     * Termination types passed to ECTerminateTask: only TERMINATE_TYPE_FINISH makes the task
     * finish the activity once logout returns. The calls here pass TERMINATE_TYPE_FAIL, which logs
     * out without closing.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    /**
     * Set when the user leaves with the back key or the toolbar home button, so onStop keeps the
     * session open for the caller that receives the handle; onResume clears it again.
     */
    private boolean mIsBackToPrevious = false;

    /**
     * Four label beans, one per six-hour row, each holding the six one-hour labels shown on that
     * row's checkboxes; filled by addTimeData.
     */
    private ArrayList<TimeDataBean> mDateString = new ArrayList<>();


    /**
     * Used by the save button: shows a non-cancelable loading dialog and sends the set command. A
     * negative return from send is treated as an immediate failure, so the dialog is dropped and
     * the failure dialog shown at once; otherwise the outcome arrives in
     * EasyCamSetPIRInfoCommand's callbacks.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBtnSave) {
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.toShow();
                EasyCamSetPIRInfoCommand setPirInfoCmd = new EasyCamSetPIRInfoCommand(mHandle, mPIRInfoParam);
                if (ECCommander.getInstance().send(setPirInfoCmd) < 0) {
                    mLoadingDialog.toDismiss();
                    showSetParamFailDialog();
                }
            }
        }
    };
    private Toolbar mToolbar;
    private TextView mToolbarTitle;

    /**
     * Wires the list and save button, reads the intent and picks the connector; the session itself
     * is opened in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pirschedule);
        //需要在setContentView之后调用
        ImmersionBarUtil.setTopBar(this, R.id.pir_chedule_top_view);
        initView();
        // The adapter receives the mScheduleInfo list object itself, which is why updateData can
        // clear and refill that list without handing the adapter a new one.
        this.mScheduleAdapter = new PIRScheduleAdapter(this.mScheduleInfo);

        mScheduleListView.setAdapter(mScheduleAdapter);
        mScheduleListView.setGroupIndicator(null);//去掉默认带的箭头
        mScheduleListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // isGroupExpanded is read before the list toggles the group, since returning false
                // lets the default expand or collapse run after this listener.
                boolean isExpanded = parent.isGroupExpanded(groupPosition);
                mScheduleAdapter.setIndicatorState(groupPosition, isExpanded);
                return false;
            }
        });

        // 保持listview同时只有一个group被展开
        mScheduleListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                for (int i = 0; i < mScheduleAdapter.getGroupCount(); i++) {
                    if (groupPosition != i) {
                        mScheduleListView.collapseGroup(i);
                    }
                }

            }
        });
        // Built non-cancelable. The connectors' onPreparedConnection makes it cancelable while
        // connecting, and both save paths set it back to non-cancelable before showing it.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        mBtnSave.setOnClickListener(mOnClickListener);

        // Device MAC and type decide which connector is used; a missing DEV_TYPE defaults to 0,
        // which selects the EasyCam connector.
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);

        mDBHelper = new DevListDatabaseHelper(this);
        // 初始化peer连接的类
        if (mDevType >= 768 && mDevType <= 773) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }
        // Starts with a default param so updateData has masks to split before any device data
        // arrives; replaced when the caller passes PIR_PARAM.
        mPIRInfoParam = new ECPIRInfoParam();
        mUid = getIntent().getStringExtra("UID");
        // A handle of 0 or more from the caller counts as an open session: onResume then skips
        // connecting, so no get command is sent and the schedule shown is the PIR_PARAM passed in.
        mHandle = getIntent().getIntExtra("HANDLE", -1);

        if (getIntent().getSerializableExtra("PIR_PARAM") != null) {

            mPIRInfoParam = (ECPIRInfoParam) getIntent().getSerializableExtra("PIR_PARAM");
        }

        // Fills the seven groups before the list is first laid out; addTimeData runs right after,
        // and rows are bound only when a group is expanded, by which time both have run.
        updateData(true);
        addTimeData();
    }

    /**
     * Builds the checkbox labels for the four rows in order: row r, label k covers the hour
     * starting at 6*r+k, matching bit 6*r+k of a day's mask. For example, row 2, label 3 reads
     * 15:00-16:00 and stands for bit 15.
     */
    private void addTimeData() {
        TimeDataBean data1 = new TimeDataBean();
        data1.setmTimeOne("00:00-01:00");
        data1.setmTimeTwo("01:00-02:00");
        data1.setmTimeThree("02:00-03:00");
        data1.setmTimeFour("03:00-04:00");
        data1.setmTimeFive("04:00-05:00");
        data1.setmTimeSix("05:00-05:59");

        TimeDataBean data2 = new TimeDataBean();
        data2.setmTimeOne("06:00-07:00");
        data2.setmTimeTwo("07:00-08:00");
        data2.setmTimeThree("08:00-09:00");
        data2.setmTimeFour("09:00-10:00");
        data2.setmTimeFive("10:00-11:00");
        data2.setmTimeSix("11:00-11:59");

        TimeDataBean data3 = new TimeDataBean();
        data3.setmTimeOne("12:00-13:00");
        data3.setmTimeTwo("13:00-14:00");
        data3.setmTimeThree("14:00-15:00");
        data3.setmTimeFour("15:00-16:00");
        data3.setmTimeFive("16:00-17:00");
        data3.setmTimeSix("17:00-17:59");


        TimeDataBean data4 = new TimeDataBean();
        data4.setmTimeOne("18:00-19:00");
        data4.setmTimeTwo("19:00-20:00");
        data4.setmTimeThree("20:00-21:00");
        data4.setmTimeFour("21:00-22:00");
        data4.setmTimeFive("22:00-23:00");
        data4.setmTimeSix("23:00-23:59");

        // Cleared first so a repeated call doesn't append a second set of four rows.
        mDateString.clear();
        mDateString.add(data1);
        mDateString.add(data2);
        mDateString.add(data3);
        mDateString.add(data4);
    }

    /**
     * Looks up the views and sets up the toolbar; it must run before the adapter and listeners in
     * onCreate use mScheduleListView and mBtnSave.
     */
    private void initView() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mScheduleListView = findViewById(R.id.lv_pir_schedule);
        mBtnSave = findViewById(R.id.btn_pir_schedule_save);

        // The toolbar's own title is blanked and the text is shown in the separate title view
        // instead.
        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.pir_setting_schedule_setting);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pir_schedule_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home button answers the caller like the back key: the flag is set so onStop keeps
        // the session, and the handle and current schedule are returned with RESULT_OK.
        if (id == android.R.id.home) {
            mIsBackToPrevious = true;
            Intent data = new Intent();
            // The handle goes back under the key it came in with.
            data.putExtra("HANDLE", mHandle);
            data.putExtra("PIR_PARAM", mPIRInfoParam);
            setResult(RESULT_OK, data);

            finish();
        } else if (id == R.id.action_save) {
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.toShow();
            EasyCamSetPIRInfoCommand setPirInfoCmd = new EasyCamSetPIRInfoCommand(mHandle, mPIRInfoParam);
            if (ECCommander.getInstance().send(setPirInfoCmd) < 0) {
                mLoadingDialog.toDismiss();
                showSetParamFailDialog();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same result as the home button: the session is kept open and handed back together with
        // the edited param.
        mIsBackToPrevious = true;
        Intent data = new Intent();
        data.putExtra("HANDLE", mHandle);
        data.putExtra("PIR_PARAM", mPIRInfoParam);
        setResult(RESULT_OK, data);

        finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag so that a later stop for any other reason again terminates the session.
        mIsBackToPrevious = false;
        // Second argument for the connector's start: column 5 of the first row of the device's
        // record. If the query or the read throws, the stack trace is printed and null is passed
        // on.
        String nick = null;
        if (mUid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                // An empty result leaves the cursor before the first row, so getString throws,
                // which lands in the catch and leaves nick null.
                cursor.moveToFirst();
                nick = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Closed outside the try so a cursor obtained before a failing read is still released.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Starts a session only when none is held (mHandle < 0) and no attempt is in flight. A
        // resume after onStop, which reset mHandle, therefore reconnects, while a resume with an
        // open or pending session does nothing.
        if (mDevType >= 768 && mDevType <= 773) {
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                // The returned handle is stored at once so onConnectResult can match the later
                // callback against it.
                mHandle = mStationPeerConnector.start(mUid, nick, mDevMac);
            }
        } else {
            if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, nick);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The copy-to dialog is closed on every stop, whichever way the screen is left.
        if (mPirScheduleDlg != null && mPirScheduleDlg.isShowing()) {
            mPirScheduleDlg.dismiss();
        }

        // Unless leaving through back or home, the session is logged out and mHandle reset to -1,
        // so the next onResume opens a new one.
        if (!mIsBackToPrevious) {
            terminateConnection(true, TERMINATE_TYPE_FAIL);
        }
        if (mGetSetFailDialog != null && mGetSetFailDialog.isShowing()) {
            mGetSetFailDialog.dismiss();
        }
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The loading dialog may still be showing if a command was pending, so it is closed before
        // the activity goes away.
        if (mLoadingDialog != null) {
            mLoadingDialog.toDismiss();
        }
        super.onDestroy();
    }

    /**
     * Shown when reading the schedule fails; OK dismisses it and closes the activity. Nothing is
     * shown when the activity is already finishing.
     */
    private void showGetParamFailDialog() {
        if (!isFinishing()) {
            mGetSetFailDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();
            mGetSetFailDialog.setCancelable(false);
            mGetSetFailDialog.show();
        }
    }

    /**
     * Unlike the get variant, this has no isFinishing check of its own; the command-failure
     * callback checks it before calling. OK also closes the activity.
     */
    private void showSetParamFailDialog() {
        mGetSetFailDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create();
        mGetSetFailDialog.setCancelable(false);
        mGetSetFailDialog.show();
    }

    /**
     * Rebuilds all seven groups from mPIRInfoParam's day masks, Sunday to Saturday, so a group
     * position is the day index 0 to 6 that the listeners map back to setDetectTime calls. Every
     * call here passes true, which refreshes the list.
     */
    private void updateData(boolean notify) {
        mScheduleInfo.clear();
        mScheduleInfo.add(new PIRScheduleInfo(R.string.doorbell_setting_pir_week_sun, toBitmapList(mPIRInfoParam.getDetectTimeSun())));
        mScheduleInfo.add(new PIRScheduleInfo(R.string.doorbell_setting_pir_week_mon, toBitmapList(mPIRInfoParam.getDetectTimeMon())));
        mScheduleInfo.add(new PIRScheduleInfo(R.string.doorbell_setting_pir_week_tue, toBitmapList(mPIRInfoParam.getDetectTimeTue())));
        mScheduleInfo.add(new PIRScheduleInfo(R.string.doorbell_setting_pir_week_wed, toBitmapList(mPIRInfoParam.getDetectTimeWed())));
        mScheduleInfo.add(new PIRScheduleInfo(R.string.doorbell_setting_pir_week_thu, toBitmapList(mPIRInfoParam.getDetectTimeThu())));
        mScheduleInfo.add(new PIRScheduleInfo(R.string.doorbell_setting_pir_week_fri, toBitmapList(mPIRInfoParam.getDetectTimeFri())));
        mScheduleInfo.add(new PIRScheduleInfo(R.string.doorbell_setting_pir_week_sat, toBitmapList(mPIRInfoParam.getDetectTimeSat())));
        if (notify) {
            mScheduleAdapter.notifyDataSetChanged();
        }
    }

    // Splits a day's 24-bit hour mask into four 6-bit groups of six hours each
    private List<Integer> toBitmapList(int detectTime) {
        // Example: 0x000FC0 gives [0, 63, 0, 0], only the 06:00-11:59 row set. The 0x3F masks keep
        // bits 0 to 23 and drop anything above.
        List<Integer> list = new ArrayList<>();
        list.add(detectTime & 0x3F);
        list.add(detectTime >> 6 & 0x3F);
        list.add(detectTime >> 12 & 0x3F);
        list.add(detectTime >> 18 & 0x3F);
        return list;
    }

    /**
     * One group of the list: the weekday name resource and that day's four 6-bit row values from
     * toBitmapList.
     */
    private class PIRScheduleInfo {
        private int mWeekNameStringId;
        private List<Integer> mBitmap;

        PIRScheduleInfo(int weekNameStringId, List<Integer> bitmap) {
            mWeekNameStringId = weekNameStringId;
            mBitmap = bitmap;
        }
    }

    /**
     * Shows each day as a group and its four six-hour ranges as children. Edits go into the outer
     * mPIRInfoParam and are redrawn through updateData, so the item lists only mirror the param.
     */
    private class PIRScheduleAdapter extends BaseExpandableListAdapter {
        private final static String TAG = "IndicatorExpandableList";
        private List<PIRScheduleInfo> mPIRScheduleInfo;
        /**
         * Indicator image of the most recently bound header view for each group position, kept so
         * the group-click listener can change the icon without a rebind.
         */
        private SparseArray<ImageView> mIndicators;

        PIRScheduleAdapter(List<PIRScheduleInfo> info) {
            this.mPIRScheduleInfo = info;
            mIndicators = new SparseArray<>();
        }

        /**
         * Requires getGroupView to have bound this position first; for an unbound position get
         * returns null.
         */
        void setIndicatorState(int groupPosition, boolean isExpanded) {
            if (isExpanded) {
                mIndicators.get(groupPosition).setImageResource(R.drawable.ic_pir_schedule_expanded);
            } else {
                mIndicators.get(groupPosition).setImageResource(R.drawable.ic_pir_schedule_collapsed);
            }
        }

        @Override
        public int getGroupCount() {
            return mPIRScheduleInfo.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Four for each day built by updateData; 0 only for a group without a list.
            return mPIRScheduleInfo.get(groupPosition).mBitmap == null ? 0 : mPIRScheduleInfo.get(groupPosition).mBitmap.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mPIRScheduleInfo.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mPIRScheduleInfo.get(groupPosition).mBitmap.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Views of one day's header row, cached on the recycled view through its tag.
         */
        class GroupViewHolder {
            TextView tvWeekName;
            LinearLayout layoutSelectAll;
            CheckBox cbSelectAll;
            ImageView ivIndicator;
            TextView tvCopyTo;
            View divider1;
            View divider2;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            // Captured for the copy-to OK handler, which reads the source day's mask from it.
            final int layoutGroupPos = groupPosition;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pir_schedule_parent_view, parent, false);
                holder = new GroupViewHolder();
                holder.tvWeekName = convertView.findViewById(R.id.tv_pir_schedule_parent_view_week_name);
                holder.ivIndicator = convertView.findViewById(R.id.iv_indicator);
                holder.layoutSelectAll = convertView.findViewById(R.id.layout_pir_schedule_parent_view_select_all);
                holder.cbSelectAll = convertView.findViewById(R.id.cb_pir_schedule_parent_view_select_all);
                holder.tvCopyTo = convertView.findViewById(R.id.tv_pir_schedule_parent_view_copy_to);
                holder.divider1 = convertView.findViewById(R.id.layout_pir_schedule_parent_view_divider1);
                holder.divider2 = convertView.findViewById(R.id.layout_pir_schedule_parent_view_divider2);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            // The two dividers are made visible only for one configured OEM vendor; otherwise they
            // stay as the layout declares them.
            if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
                holder.divider1.setVisibility(View.VISIBLE);
                holder.divider2.setVisibility(View.VISIBLE);
            }
            // Positions go into tags because header views are recycled across groups; the click
            // listeners read the tag when clicked instead of a captured position.
            holder.cbSelectAll.setTag(groupPosition);
            holder.tvCopyTo.setTag(groupPosition);

            holder.tvWeekName.setText(mPIRScheduleInfo.get(groupPosition).mWeekNameStringId);

            // Records this header's indicator under its position, replacing any view recorded
            // earlier, then sets the icon for the current state.
            mIndicators.put(groupPosition, holder.ivIndicator);
            setIndicatorState(groupPosition, isExpanded);

            // Select-all shows checked only when all four rows equal 63, that is when all 24 hours
            // are set; a single clear hour leaves it unchecked.
            if ((mScheduleInfo.get(groupPosition).mBitmap.get(0) & 0x3F) == 63 &&
                    (mScheduleInfo.get(groupPosition).mBitmap.get(1) & 0x3F) == 63 &&
                    (mScheduleInfo.get(groupPosition).mBitmap.get(2) & 0x3F) == 63 &&
                    (mScheduleInfo.get(groupPosition).mBitmap.get(3) & 0x3F) == 63) {
                holder.cbSelectAll.setChecked(true);
            } else {
                holder.cbSelectAll.setChecked(false);
            }

            holder.cbSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A CheckBox has already toggled when onClick runs, so isChecked is the new
                    // state: checked sets the day to 0xFFFFFF (all 24 bits), unchecked sets it to
                    // 0.
                    boolean isChecked = ((CheckBox) v).isChecked();
                    int gp = (Integer) v.getTag();
                    if (isChecked) {
                        for (int i = 0; i < 4; ++i) {
                            mScheduleInfo.get(gp).mBitmap.set(i, 63);
                        }

                        // Group position maps to the day in updateData's order, Sunday 0 to
                        // Saturday 6.
                        if (gp == 0) {
                            mPIRInfoParam.setDetectTimeSun(0xFFFFFF);
                        } else if (gp == 1) {
                            mPIRInfoParam.setDetectTimeMon(0xFFFFFF);
                        } else if (gp == 2) {
                            mPIRInfoParam.setDetectTimeTue(0xFFFFFF);
                        } else if (gp == 3) {
                            mPIRInfoParam.setDetectTimeWed(0xFFFFFF);
                        } else if (gp == 4) {
                            mPIRInfoParam.setDetectTimeThu(0xFFFFFF);
                        } else if (gp == 5) {
                            mPIRInfoParam.setDetectTimeFri(0xFFFFFF);
                        } else if (gp == 6) {
                            mPIRInfoParam.setDetectTimeSat(0xFFFFFF);
                        }
                    } else {
                        for (int i = 0; i < 4; ++i) {
                            mScheduleInfo.get(gp).mBitmap.set(i, 0);
                        }

                        if (gp == 0) {
                            mPIRInfoParam.setDetectTimeSun(0);
                        } else if (gp == 1) {
                            mPIRInfoParam.setDetectTimeMon(0);
                        } else if (gp == 2) {
                            mPIRInfoParam.setDetectTimeTue(0);
                        } else if (gp == 3) {
                            mPIRInfoParam.setDetectTimeWed(0);
                        } else if (gp == 4) {
                            mPIRInfoParam.setDetectTimeThu(0);
                        } else if (gp == 5) {
                            mPIRInfoParam.setDetectTimeFri(0);
                        } else if (gp == 6) {
                            mPIRInfoParam.setDetectTimeSat(0);
                        }
                    }
                    // Rebuilds every group from mPIRInfoParam, replacing the bitmap lists just set
                    // above, and redraws the list.
                    updateData(true);
                }
            });

            // Opens a dialog that copies this day's mask onto other days chosen with eight check
            // rows, one for all days and one per day.
            holder.tvCopyTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int gp = (Integer) v.getTag();
                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(PIRScheduleActivity.this);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View layout = inflater.inflate(R.layout.pir_schedule_copy_to_dlg, null);

                    final CheckBox cbCopyToAll = layout.findViewById(R.id.cb_pir_schedule_copyto_all);
                    final CheckBox cbCopyToSun = layout.findViewById(R.id.cb_pir_schedule_copyto_sun);
                    final CheckBox cbCopyToMon = layout.findViewById(R.id.cb_pir_schedule_copyto_mon);
                    final CheckBox cbCopyToTue = layout.findViewById(R.id.cb_pir_schedule_copyto_tue);
                    final CheckBox cbCopyToWed = layout.findViewById(R.id.cb_pir_schedule_copyto_wed);
                    final CheckBox cbCopyToThu = layout.findViewById(R.id.cb_pir_schedule_copyto_thu);
                    final CheckBox cbCopyToFri = layout.findViewById(R.id.cb_pir_schedule_copyto_fri);
                    final CheckBox cbCopyToSat = layout.findViewById(R.id.cb_pir_schedule_copyto_sat);
                    final TextView tvCopyToSun = layout.findViewById(R.id.tv_pir_schedule_copyto_sun);
                    final TextView tvCopyToMon = layout.findViewById(R.id.tv_pir_schedule_copyto_mon);
                    final TextView tvCopyToTue = layout.findViewById(R.id.tv_pir_schedule_copyto_tue);
                    final TextView tvCopyToWed = layout.findViewById(R.id.tv_pir_schedule_copyto_wed);
                    final TextView tvCopyToThu = layout.findViewById(R.id.tv_pir_schedule_copyto_thu);
                    final TextView tvCopyToFri = layout.findViewById(R.id.tv_pir_schedule_copyto_fri);
                    final TextView tvCopyToSat = layout.findViewById(R.id.tv_pir_schedule_copyto_sat);

                    // Handles a click on any row of the dialog, whose tag carries its checkbox and
                    // the source day. The source day's box is forced checked first, then the
                    // clicked row toggles; finally All is set checked exactly when all seven day
                    // boxes are, for example source Monday plus the six other days.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox cbCopyTo = ((PIRScheduleCopyToItemClickInfo) v.getTag()).mCheckBox;
                            int groupPos = ((PIRScheduleCopyToItemClickInfo) v.getTag()).mGroupPos;

                            if (groupPos == 0) {
                                cbCopyToSun.setChecked(true);
                            } else if (groupPos == 1) {
                                cbCopyToMon.setChecked(true);
                            } else if (groupPos == 2) {
                                cbCopyToTue.setChecked(true);
                            } else if (groupPos == 3) {
                                cbCopyToWed.setChecked(true);
                            } else if (groupPos == 4) {
                                cbCopyToThu.setChecked(true);
                            } else if (groupPos == 5) {
                                cbCopyToFri.setChecked(true);
                            } else if (groupPos == 6) {
                                cbCopyToSat.setChecked(true);
                            }

                            // Clicking All while it is checked clears the six other days; while it
                            // is unchecked, all days get checked.
                            if (cbCopyTo == cbCopyToAll) {
                                if (cbCopyTo.isChecked()) {
                                    cbCopyToAll.setChecked(false);
                                    if (groupPos != 0) {
                                        cbCopyToSun.setChecked(false);
                                    }
                                    if (groupPos != 1) {
                                        cbCopyToMon.setChecked(false);
                                    }
                                    if (groupPos != 2) {
                                        cbCopyToTue.setChecked(false);
                                    }
                                    if (groupPos != 3) {
                                        cbCopyToWed.setChecked(false);
                                    }
                                    if (groupPos != 4) {
                                        cbCopyToThu.setChecked(false);
                                    }
                                    if (groupPos != 5) {
                                        cbCopyToFri.setChecked(false);
                                    }
                                    if (groupPos != 6) {
                                        cbCopyToSat.setChecked(false);
                                    }
                                } else {
                                    cbCopyToAll.setChecked(true);
                                    if (groupPos != 0) {
                                        cbCopyToSun.setChecked(true);
                                    }
                                    if (groupPos != 1) {
                                        cbCopyToMon.setChecked(true);
                                    }
                                    if (groupPos != 2) {
                                        cbCopyToTue.setChecked(true);
                                    }
                                    if (groupPos != 3) {
                                        cbCopyToWed.setChecked(true);
                                    }
                                    if (groupPos != 4) {
                                        cbCopyToThu.setChecked(true);
                                    }
                                    if (groupPos != 5) {
                                        cbCopyToFri.setChecked(true);
                                    }
                                    if (groupPos != 6) {
                                        cbCopyToSat.setChecked(true);
                                    }
                                }
                            } else {
                                // The listener sits on the row layout, so the box's state is
                                // flipped here by hand.
                                if (cbCopyTo.isChecked()) {
                                    cbCopyTo.setChecked(false);
                                } else {
                                    cbCopyTo.setChecked(true);
                                }
                            }

                            if (cbCopyToSun.isChecked() && cbCopyToMon.isChecked() && cbCopyToTue.isChecked() &&
                                    cbCopyToWed.isChecked() && cbCopyToThu.isChecked() && cbCopyToFri.isChecked() && cbCopyToSat.isChecked()) {
                                cbCopyToAll.setChecked(true);
                            } else {
                                cbCopyToAll.setChecked(false);
                            }
                        }
                    };

                    RelativeLayout layoutCopyToAll = layout.findViewById(R.id.layout_pir_schedule_copyto_all);
                    RelativeLayout layoutCopyToSun = layout.findViewById(R.id.layout_pir_schedule_copyto_sun);
                    RelativeLayout layoutCopyToMon = layout.findViewById(R.id.layout_pir_schedule_copyto_mon);
                    RelativeLayout layoutCopyToTue = layout.findViewById(R.id.layout_pir_schedule_copyto_tue);
                    RelativeLayout layoutCopyToWed = layout.findViewById(R.id.layout_pir_schedule_copyto_wed);
                    RelativeLayout layoutCopyToThu = layout.findViewById(R.id.layout_pir_schedule_copyto_thu);
                    RelativeLayout layoutCopyToFri = layout.findViewById(R.id.layout_pir_schedule_copyto_fri);
                    RelativeLayout layoutCopyToSat = layout.findViewById(R.id.layout_pir_schedule_copyto_sat);

                    // Every tag carries the source groupPosition, so the listener knows which
                    // day's box to keep checked.
                    layoutCopyToAll.setTag(new PIRScheduleCopyToItemClickInfo(cbCopyToAll, groupPosition));
                    layoutCopyToSun.setTag(new PIRScheduleCopyToItemClickInfo(cbCopyToSun, groupPosition));
                    layoutCopyToMon.setTag(new PIRScheduleCopyToItemClickInfo(cbCopyToMon, groupPosition));
                    layoutCopyToTue.setTag(new PIRScheduleCopyToItemClickInfo(cbCopyToTue, groupPosition));
                    layoutCopyToWed.setTag(new PIRScheduleCopyToItemClickInfo(cbCopyToWed, groupPosition));
                    layoutCopyToThu.setTag(new PIRScheduleCopyToItemClickInfo(cbCopyToThu, groupPosition));
                    layoutCopyToFri.setTag(new PIRScheduleCopyToItemClickInfo(cbCopyToFri, groupPosition));
                    layoutCopyToSat.setTag(new PIRScheduleCopyToItemClickInfo(cbCopyToSat, groupPosition));

                    layoutCopyToAll.setOnClickListener(listener);
                    layoutCopyToSun.setOnClickListener(listener);
                    layoutCopyToMon.setOnClickListener(listener);
                    layoutCopyToTue.setOnClickListener(listener);
                    layoutCopyToWed.setOnClickListener(listener);
                    layoutCopyToThu.setOnClickListener(listener);
                    layoutCopyToFri.setOnClickListener(listener);
                    layoutCopyToSat.setOnClickListener(listener);

                    // Greys out and disables the source day's row, checks its box and picks its
                    // name for the title; for example gp 3 locks Wednesday and titles the dialog
                    // with Wednesday's name.
                    String week = "";
                    if (gp == 0) {
                        layoutCopyToSun.setEnabled(false);
                        cbCopyToSun.setChecked(true);
                        tvCopyToSun.setTextColor(getResources().getColor(R.color.text_disabled));
                        cbCopyToSun.setBackgroundResource(R.drawable.pir_schedule_copyto_dlg_checkbox_disabled_style);
                        week = getString(R.string.doorbell_setting_pir_week_sun);
                    } else if (gp == 1) {
                        layoutCopyToMon.setEnabled(false);
                        cbCopyToMon.setChecked(true);
                        tvCopyToMon.setTextColor(getResources().getColor(R.color.text_disabled));
                        cbCopyToMon.setBackgroundResource(R.drawable.pir_schedule_copyto_dlg_checkbox_disabled_style);
                        week = getString(R.string.doorbell_setting_pir_week_mon);
                    } else if (gp == 2) {
                        layoutCopyToTue.setEnabled(false);
                        cbCopyToTue.setChecked(true);
                        tvCopyToTue.setTextColor(getResources().getColor(R.color.text_disabled));
                        cbCopyToTue.setBackgroundResource(R.drawable.pir_schedule_copyto_dlg_checkbox_disabled_style);
                        week = getString(R.string.doorbell_setting_pir_week_tue);
                    } else if (gp == 3) {
                        layoutCopyToWed.setEnabled(false);
                        cbCopyToWed.setChecked(true);
                        tvCopyToWed.setTextColor(getResources().getColor(R.color.text_disabled));
                        cbCopyToWed.setBackgroundResource(R.drawable.pir_schedule_copyto_dlg_checkbox_disabled_style);
                        week = getString(R.string.doorbell_setting_pir_week_wed);
                    } else if (gp == 4) {
                        layoutCopyToThu.setEnabled(false);
                        cbCopyToThu.setChecked(true);
                        tvCopyToThu.setTextColor(getResources().getColor(R.color.text_disabled));
                        cbCopyToThu.setBackgroundResource(R.drawable.pir_schedule_copyto_dlg_checkbox_disabled_style);
                        week = getString(R.string.doorbell_setting_pir_week_thu);
                    } else if (gp == 5) {
                        layoutCopyToFri.setEnabled(false);
                        cbCopyToFri.setChecked(true);
                        tvCopyToFri.setTextColor(getResources().getColor(R.color.text_disabled));
                        cbCopyToFri.setBackgroundResource(R.drawable.pir_schedule_copyto_dlg_checkbox_disabled_style);
                        week = getString(R.string.doorbell_setting_pir_week_fri);
                    } else if (gp == 6) {
                        layoutCopyToSat.setEnabled(false);
                        cbCopyToSat.setChecked(true);
                        tvCopyToSat.setTextColor(getResources().getColor(R.color.text_disabled));
                        cbCopyToSat.setBackgroundResource(R.drawable.pir_schedule_copyto_dlg_checkbox_disabled_style);
                        week = getString(R.string.doorbell_setting_pir_week_sat);
                    }

                    builder.setTitle(String.format(Locale.getDefault(),
                            "%s %s", week, getString(R.string.doorbell_setting_pir_time_setting_copyto)));
                    builder.setContentView(layout);
                    // Reads the source day's current mask and writes it to every checked day; the
                    // source is checked too and gets its own value back. Example: source Monday at
                    // 0x000FC0 with Wednesday and Friday checked leaves all three at 0x000FC0.
                    builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int val = 0;
                            if (layoutGroupPos == 0) {
                                val = mPIRInfoParam.getDetectTimeSun();
                            } else if (layoutGroupPos == 1) {
                                val = mPIRInfoParam.getDetectTimeMon();
                            } else if (layoutGroupPos == 2) {
                                val = mPIRInfoParam.getDetectTimeTue();
                            } else if (layoutGroupPos == 3) {
                                val = mPIRInfoParam.getDetectTimeWed();
                            } else if (layoutGroupPos == 4) {
                                val = mPIRInfoParam.getDetectTimeThu();
                            } else if (layoutGroupPos == 5) {
                                val = mPIRInfoParam.getDetectTimeFri();
                            } else if (layoutGroupPos == 6) {
                                val = mPIRInfoParam.getDetectTimeSat();
                            }

                            if (cbCopyToSun.isChecked()) {
                                mPIRInfoParam.setDetectTimeSun(val);
                            }
                            if (cbCopyToMon.isChecked()) {
                                mPIRInfoParam.setDetectTimeMon(val);
                            }
                            if (cbCopyToTue.isChecked()) {
                                mPIRInfoParam.setDetectTimeTue(val);
                            }
                            if (cbCopyToWed.isChecked()) {
                                mPIRInfoParam.setDetectTimeWed(val);
                            }
                            if (cbCopyToThu.isChecked()) {
                                mPIRInfoParam.setDetectTimeThu(val);
                            }
                            if (cbCopyToFri.isChecked()) {
                                mPIRInfoParam.setDetectTimeFri(val);
                            }
                            if (cbCopyToSat.isChecked()) {
                                mPIRInfoParam.setDetectTimeSat(val);
                            }
                            // Redraws all groups so the copied days show their new checkboxes.
                            updateData(true);

                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Kept in a field so onStop can dismiss it; touches outside the dialog don't
                    // close it.
                    mPirScheduleDlg = builder.create();
                    mPirScheduleDlg.setCanceledOnTouchOutside(false);
                    mPirScheduleDlg.show();
                }
            });

            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            ChildViewHolder holder;

            if (convertView == null) {
                // Child views are recycled too; the holder keeps the row label and its six hour
                // checkboxes.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pir_schedule_child_view, parent, false);
                holder = new ChildViewHolder();
                holder.tvTime = convertView.findViewById(R.id.tv_pir_schedule_child_view_time);
                holder.cbBmp[0] = convertView.findViewById(R.id.cb_pir_schedule_child_view_1);
                holder.cbBmp[1] = convertView.findViewById(R.id.cb_pir_schedule_child_view_2);
                holder.cbBmp[2] = convertView.findViewById(R.id.cb_pir_schedule_child_view_3);
                holder.cbBmp[3] = convertView.findViewById(R.id.cb_pir_schedule_child_view_4);
                holder.cbBmp[4] = convertView.findViewById(R.id.cb_pir_schedule_child_view_5);
                holder.cbBmp[5] = convertView.findViewById(R.id.cb_pir_schedule_child_view_6);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }
            // Row label for the six-hour range: child c covers hours 6*c through 6*c+5.
            if (childPosition == 0) {
                holder.tvTime.setText("00:00-05:59");
            }
            if (childPosition == 1) {
                holder.tvTime.setText("06:00-11:59");
            }
            if (childPosition == 2) {
                holder.tvTime.setText("12:00-17:59");
            }
            if (childPosition == 3) {
                holder.tvTime.setText("18:00-23:59");
            }

            // childPosition is 0 to 3 here since each day has four rows; labels come from
            // mDateString once addTimeData has filled it.
            if (childPosition <= 3) {
                if (mDateString.size() > 0) {
                    holder.cbBmp[0].setText(mDateString.get(childPosition).getmTimeOne());
                    holder.cbBmp[1].setText(mDateString.get(childPosition).getmTimeTwo());
                    holder.cbBmp[2].setText(mDateString.get(childPosition).getmTimeThree());
                    holder.cbBmp[3].setText(mDateString.get(childPosition).getmTimeFour());
                    holder.cbBmp[4].setText(mDateString.get(childPosition).getmTimeFive());
                    holder.cbBmp[5].setText(mDateString.get(childPosition).getmTimeSix());
                }
            }

            // Each checkbox's tag is rewritten on every bind so a recycled box reports the day,
            // row and slot it now shows.
            holder.cbBmp[0].setTag(new CbBmpPosInfo(groupPosition, childPosition, 0));
            holder.cbBmp[1].setTag(new CbBmpPosInfo(groupPosition, childPosition, 1));
            holder.cbBmp[2].setTag(new CbBmpPosInfo(groupPosition, childPosition, 2));
            holder.cbBmp[3].setTag(new CbBmpPosInfo(groupPosition, childPosition, 3));
            holder.cbBmp[4].setTag(new CbBmpPosInfo(groupPosition, childPosition, 4));
            holder.cbBmp[5].setTag(new CbBmpPosInfo(groupPosition, childPosition, 5));

            // Checkbox i is checked when bit i of the row value is set; for example, a row value
            // of 5 (binary 101) checks slots 0 and 2.
            int bmp = mPIRScheduleInfo.get(groupPosition).mBitmap.get(childPosition);
            for (int i = 0; i < 6; ++i) {
                holder.cbBmp[i].setChecked(((1 << i) & bmp) != 0);
                holder.cbBmp[i].setOnClickListener(mOnCbBmpClickedListener);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }


        class ChildViewHolder {
            TextView tvTime;
            CheckBox[] cbBmp = new CheckBox[6];
        }

        /**
         * Shared by all hour checkboxes, whose new state is already applied when the click
         * arrives. The bit index is row*6+slot, so row 2, slot 3 gives bit 15, value 0x8000, for
         * 15:00-16:00. The bit is OR-ed in when checked or cleared with AND NOT when unchecked, on
         * the day picked by group position, and then all groups are rebuilt.
         */
        private View.OnClickListener mOnCbBmpClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((CheckBox) v).isChecked();
                int gp = ((CbBmpPosInfo) v.getTag()).mGroupPos;
                int bmpPos = ((CbBmpPosInfo) v.getTag()).mChildPos * 6 + ((CbBmpPosInfo) v.getTag()).mBmpPos;

                int val = 1 << bmpPos;
                if (gp == 0) {
                    if (isChecked) {
                        mPIRInfoParam.setDetectTimeSun(mPIRInfoParam.getDetectTimeSun() | val);
                    } else {
                        mPIRInfoParam.setDetectTimeSun(mPIRInfoParam.getDetectTimeSun() & ~val);
                    }
                } else if (gp == 1) {
                    if (isChecked) {
                        mPIRInfoParam.setDetectTimeMon(mPIRInfoParam.getDetectTimeMon() | val);
                    } else {
                        mPIRInfoParam.setDetectTimeMon(mPIRInfoParam.getDetectTimeMon() & ~val);
                    }
                } else if (gp == 2) {
                    if (isChecked) {
                        mPIRInfoParam.setDetectTimeTue(mPIRInfoParam.getDetectTimeTue() | val);
                    } else {
                        mPIRInfoParam.setDetectTimeTue(mPIRInfoParam.getDetectTimeTue() & ~val);
                    }
                } else if (gp == 3) {
                    if (isChecked) {
                        mPIRInfoParam.setDetectTimeWed(mPIRInfoParam.getDetectTimeWed() | val);
                    } else {
                        mPIRInfoParam.setDetectTimeWed(mPIRInfoParam.getDetectTimeWed() & ~val);
                    }
                } else if (gp == 4) {
                    if (isChecked) {
                        mPIRInfoParam.setDetectTimeThu(mPIRInfoParam.getDetectTimeThu() | val);
                    } else {
                        mPIRInfoParam.setDetectTimeThu(mPIRInfoParam.getDetectTimeThu() & ~val);
                    }
                } else if (gp == 5) {
                    if (isChecked) {
                        mPIRInfoParam.setDetectTimeFri(mPIRInfoParam.getDetectTimeFri() | val);
                    } else {
                        mPIRInfoParam.setDetectTimeFri(mPIRInfoParam.getDetectTimeFri() & ~val);
                    }
                } else if (gp == 6) {
                    if (isChecked) {
                        mPIRInfoParam.setDetectTimeSat(mPIRInfoParam.getDetectTimeSat() | val);
                    } else {
                        mPIRInfoParam.setDetectTimeSat(mPIRInfoParam.getDetectTimeSat() & ~val);
                    }
                }

                updateData(true);
            }
        };

        /**
         * Position of one hour checkbox: day group, six-hour row, and slot 0 to 5 within the row.
         */
        private class CbBmpPosInfo {
            int mGroupPos;
            int mChildPos;
            int mBmpPos;

            CbBmpPosInfo(int gp, int cp, int bp) {
                mGroupPos = gp;
                mChildPos = cp;
                mBmpPos = bp;
            }
        }

        /**
         * Tag of a copy-to row: its checkbox and the day the dialog copies from.
         */
        private class PIRScheduleCopyToItemClickInfo {
            RelativeLayout mLayout;
            CheckBox mCheckBox;
            int mGroupPos;

            PIRScheduleCopyToItemClickInfo(CheckBox cb, int gp) {
                mCheckBox = cb;
                mGroupPos = gp;
            }
        }
    }

    /**
     * Maps the connector's error code to a message (-3 leaves it empty), logs the session out,
     * then offers retry or cancel. Retry stores the new handle so the next connect result matches
     * it; cancel closes the activity.
     */
    private void onConnectFail(int errorCode, String uid) {
        String errorMsg = "";
        switch (errorCode) {
            case -6:
                errorMsg = getString(R.string.Timeout);
                break;
            case -5:
                errorMsg = getString(R.string.Unknown_Reason);
                break;
            case -4:
                errorMsg = getString(R.string.Unknown_Reason);
                break;
            case -3:
                break;
            case -2:
                errorMsg = getString(R.string.Unauthorized);
                break;
            case -1:
                errorMsg = getString(R.string.Camera_Offline);
                break;
            default:
                errorMsg = getString(R.string.Unknown_Reason);
                break;
        }

        Log.d("LinkBell", "Connect fail:" + errorMsg);
        // Terminating sets mHandle to -1 first, so until a retry assigns a new handle no session
        // is held.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            // The message joins the generic connect-failure text, the raw code in parentheses and
            // the mapped reason on a second line.
            mConnectFailDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")" +
                            "\n" + errorMsg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry uses the same device-type test as onCreate to pick the
                            // connector.
                            if (mDevType >= 768 && mDevType <= 773) {
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
            mConnectFailDialog.show();
        }
    }

    /**
     * Hands the current handle to a background logout and marks the activity as holding none. The
     * handle is passed to the task before the reset, so the task logs out the session that was
     * open.
     */
    private synchronized void terminateConnection(boolean asyn, int type) {
        // Each call runs the logout on a newly created cached thread pool, off the UI thread.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * Logs out one session in the background; the type decides in onPostExecute whether the
     * activity closes.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = 0;

        private ECTerminateTask(int handle) {
            this.mLocalHandle = handle;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The type arrives as the first execute argument and is kept for onPostExecute on the
            // UI thread.
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret = 0;
            // The same device-type range as in onCreate picks the station or the EasyCam logout;
            // the return value is only logged.
            if (mDevType >= 768 && mDevType <= 773) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    /**
     * Connects to a non-station device and reports progress through the callbacks below. It
     * remembers uid and the second argument so retry can repeat the same start.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {

        private String mUid;
        private String mPassword;
        static final int CONNECT_TIMEOUT = 30000; //(ms)

        public int start(String uid, String pwd) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            int handle = -1;
            mUid = uid;
            mPassword = pwd;
            // Also passes the address from BroastAddr.getAddr and the 30-second timeout; the
            // returned handle identifies this attempt in onConnectResult.
            handle = super.start(7, uid, pwd, BroastAddr.getAddr(PIRScheduleActivity.this.getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
            return handle;
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // While connecting, the loading dialog can be cancelled, and cancelling it closes the
            // activity.
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            // Results that arrive after finishing are ignored, as are results for a handle other
            // than mHandle, such as one from an attempt replaced by retry. On success the get
            // command loads the schedule and the loading dialog stays up until its callback.
            if (!isFinishing()) {
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                if (errorCode == 0) {
                    mHandle = handle;
                    EasyCamGetPIRInfoCommand getPIRInfoCommand = new EasyCamGetPIRInfoCommand(mHandle, mPIRInfoParam);
                    if (ECCommander.getInstance().send(getPIRInfoCommand) < 0) {
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    mLoadingDialog.toDismiss();
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            // A cancel() closes the screen. A timeout is reported as error -1.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Reads the device's schedule. On success the returned param replaces mPIRInfoParam and the
     * groups are rebuilt; on failure the get-fail dialog only offers closing.
     */
    private class EasyCamGetPIRInfoCommand extends ECGetPIRInfoCommand {

        EasyCamGetPIRInfoCommand(int handle, ECPIRInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECGetPIRInfoCommand cmd, ECPIRInfoParam param) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                mPIRInfoParam = param;
                updateData(true);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoSet onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Writes mPIRInfoParam to the device. Success shows a toast and keeps the screen open; failure
     * shows the set-fail dialog, whose OK closes the activity.
     */
    private class EasyCamSetPIRInfoCommand extends ECSetPIRInfoCommand {

        EasyCamSetPIRInfoCommand(int handle, ECPIRInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECSetPIRInfoCommand cmd, ECPIRInfoParam param) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                ActivtyUtil.openToast(PIRScheduleActivity.this, getString(R.string.doorbell_setting_pir_settings_saved_success));
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Read from the intent in onCreate; selects the station or EasyCam path wherever the 768 to
     * 773 range is tested.
     */
    private int mDevType;
    private String mDevMac = "";

    /**
     * Created only for device types in the station range; null otherwise.
     */
    private StationPeerConnector mStationPeerConnector;

    /**
     * Station variant of the connector, which also needs the MAC; start stores it with uid and the
     * second argument so retry can reuse them.
     */
    private class StationPeerConnector extends ESPeerConnector {
        private String mMac;
        private String mPassword;
        private String mUid;
        static final int CONNECT_TIMEOUT = 30000; //(ms)

        public int start(String uid, String pwd, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
            int handle = -1;
            mUid = uid;
            mPassword = pwd;
            mMac = mac;
            // Argument order differs from the EasyCam connector: here the MAC comes before the
            // second argument.
            handle = super.start(7, uid, mac, pwd, CONNECT_TIMEOUT, 0, 0);
            return handle;
        }

        public int retry() {
            // While an attempt is still running, no new one is started and -1 (no session) is
            // returned, which the retry button stores in mHandle.
            if (!mStationPeerConnector.isConnecting()) {
                return start(mUid, mPassword, mMac);
            }
            return -1;
        }


        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // Same cancelable loading dialog as the EasyCam connector: cancelling it while
            // connecting closes the activity.
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }


        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            // Same flow as EasyCamPeerConnector.onConnectResult: stale handles are ignored,
            // success sends the get command, and any error goes to onConnectFail.
            if (!isFinishing()) {
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                Log.d("LinkBell", "station connect success" + errorCode);
                if (errorCode == 0) {
                    mHandle = handle;
                    EasyCamGetPIRInfoCommand getPIRInfoCommand = new EasyCamGetPIRInfoCommand(mHandle, mPIRInfoParam);
                    if (ECCommander.getInstance().send(getPIRInfoCommand) < 0) {
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    Log.d("LinkBell", "station errorCode:" + errorCode);
                    mLoadingDialog.toDismiss();
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // Only the dialog dismissal is skipped when finishing; the finish or failure dialog
            // below runs either way, and onConnectFail checks isFinishing itself before showing
            // anything.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }
}
