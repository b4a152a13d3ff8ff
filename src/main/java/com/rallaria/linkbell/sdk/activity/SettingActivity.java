/*
 * Settings screen with two fixed rows: message notification, which has no action, and clear cache.
 * Clear cache adds up the sizes of all files under the app's cache directory, shows the total in a
 * confirmation dialog and deletes the directory tree on OK. The screen binds to LinkBellService
 * when created and stores the binder on connection. onDestroy unbinds whenever a connection object
 * exists.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends SwipeBackBaseActivity {
    private Context mContext;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private ListView mSettingListView;
    private List<SettingItemInfo> mSettingList = new ArrayList<>();
    private SettingListAdapter mSettingListAdapter;
    /**
     * Set only when the service connects.
     */
    private LinkBellService.LinkBellServiceBinder mServiceBinder;
    private boolean mIsServiceConned = false;
    /**
     * Created just before bindService; onDestroy checks that it is non-null.
     */
    public LinkBellServiceConnection mServiceConn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mContext = this;
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mSettingListView = findViewById(R.id.lv_setting);
        mToolbar.setTitle("");
        mToolbarTitle.setText(getString(R.string.drawer_menu_name_setting));
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar that was set on the line above, so it is used
        // without a null check.
        actionBar.setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        // The list must be filled before the adapter is created; the order of the rows decides the
        // positions that onItemClick reacts to.
        getSettingList();
        mSettingListAdapter = new SettingListAdapter(this, mSettingList, false);
        mSettingListView.setAdapter(mSettingListAdapter);
        mSettingListView.setOnItemClickListener(mOnItemClickListener);
        mServiceConn = new LinkBellServiceConnection();
        Intent intent = new Intent(SettingActivity.this, LinkBellService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks
        // arrive later on the main thread.
        bindService(intent, mServiceConn, BIND_AUTO_CREATE);

    }

    /**
     * mIsServiceConned tracks whether the service is connected. It is set false only when the service
     * disconnects.
     */
    public class LinkBellServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only when the service returns its own binder class.
            mServiceBinder = (LinkBellService.LinkBellServiceBinder) service;
            mIsServiceConned = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mIsServiceConned = false;
        }
    }
    //add item in list
    private void getSettingList() {
        // Added first, so this row sits at position 0; clear cache follows at position 1.
        SettingItemInfo info = new SettingItemInfo();
        String msgNotification = getString(R.string.setting_message_notification);
        info.settingName = msgNotification;
        info.type = 0;
        this.mSettingList.add(info);

        SettingItemInfo info2 = new SettingItemInfo();
        String clearCache = getString(R.string.setting_clear_cache);
        info2.settingName = clearCache;
        info2.type = 1;
        this.mSettingList.add(info2);
    }
    //Get the total cache size
    private long getFileSize(File f) {
        // Recursively adds up the lengths of regular files; directories add nothing themselves.
        // The caller checks that the directory exists first.
        long size = 0;
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSize(flist[i]);
            } else {
                size = size + flist[i].length();
            }
        }
        return size;
    }

    // format file size
    public String formatFileSize(long fileSize) {
        // The thresholds are powers of 1024. Example: 1536 is at least 1024 and below 1048576, so
        // it gives 1536 / 1024 = "1.50K", while 512 gives "512.00B".
        DecimalFormat df = new DecimalFormat("0.00");
        String fileSizeStr;

        if (fileSize < 1024)
            fileSizeStr = df.format((double) fileSize) + "B";
        else if (fileSize < 1048576)
            fileSizeStr = df.format((double) fileSize / 1024) + "K";
        else if (fileSize < 1073741824)
            fileSizeStr = df.format((double) fileSize / 1048576) + "M";
        else fileSizeStr = df.format((double) fileSize / 1073741824) + "G";
        return fileSizeStr;
    }

    //delete target file
    private void DeleteFile(File file) {
        // Deletes depth-first, because a directory can only be removed once it is empty. delete
        // results are not checked, so a file that stays also keeps its parent directory.
        if(file.exists()){
            if(file.isFile()){
                file.delete();
            }else if(file.isDirectory()){
                File files[]=file.listFiles();
                if(files==null||files.length==0){
                    file.delete();
                }else{
                    for(File f:files){
                        DeleteFile(f);
                    }
                    file.delete();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //clear cache
    private void showClearCacheAlertDialog() {
        // A missing cache directory counts as size 0, so the dialog shows "0.00B"; on OK the whole
        // directory, including the directory itself, is removed.
        final File cacheDir = new File(Paths.getCacheDirectory(this, Paths.OTHER));
        long size = cacheDir.exists() ? getFileSize(cacheDir) : 0;
        new CustomAlertDialog.Builder(this)
                .setTitle(R.string.setting_clear_cache)
                .setMessage(getString(R.string.setting_clear_cache_message, formatFileSize(size)))
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> DeleteFile(cacheDir))
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> dialog.dismiss())
                .create().show();
    }
    //list item click listener
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the notification row, and tapping it does nothing.
            if (position == 0) { //message notification, no response
            } else if (position == 1) { //clear cache
                showClearCacheAlertDialog();
            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds whenever a bind was requested; exceptions from unbind are ignored.
        if (mServiceConn != null) {
            try {
                unbindService(mServiceConn);
            } catch (Exception e) {
            }
        }
    }
}
