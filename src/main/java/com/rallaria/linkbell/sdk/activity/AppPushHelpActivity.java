/*
 * Lists five handset brands as tappable text rows and opens the per-brand settings guide for the
 * row that was tapped. onCreate binds the rows and registers the activity itself as their click
 * listener. onClick maps the clicked view id to an integer type and passes it, together with the
 * row's displayed text, as extras to AppPushPhoneSetting. That screen uses the text as its title
 * and the type to choose which captions and pictures to show, so the codes here must stay in step
 * with its switch.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

public class AppPushHelpActivity extends SwipeBackBaseActivity implements View.OnClickListener {
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mTxSamsungPhone;
    private TextView mTxHuaWeiPhone;
    private TextView mTxXiaoMiPhone;
    private TextView mTxOppoPhone;
    private TextView mTxVivoPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_push_help_layout);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mTxSamsungPhone = findViewById(R.id.tx_samsung_phone);
        mTxHuaWeiPhone = findViewById(R.id.tx_HUAWEI_phone);
        mTxXiaoMiPhone = findViewById(R.id.tx_XiaoMi_phone);
        mTxOppoPhone = findViewById(R.id.tx_OPPO_phone);
        mTxVivoPhone = findViewById(R.id.tx_VIVO_phone);
        // The toolbar's own title is blanked because the visible title is written into the
        // separate toolbar_title TextView.
        mToolbar.setTitle("");
        mToolbarTitle.setText(getString(R.string.activity_app_push_title));
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);//设置返回键可用
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mTxSamsungPhone.setOnClickListener(this);
        mTxHuaWeiPhone.setOnClickListener(this);
        mTxXiaoMiPhone.setOnClickListener(this);
        mTxOppoPhone.setOnClickListener(this);
        mTxVivoPhone.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Each branch sends "Phone" with the row's label and "PhoneType" with an int from 1 to 5.
        // The codes do not follow the branch order: the tx_VIVO_phone row sends 5 and the
        // tx_OPPO_phone row sends 4, so reordering the branches never changes which number a row
        // sends.
        int id = view.getId();
        if (id == R.id.tx_samsung_phone) {
            Intent intent = new Intent(AppPushHelpActivity.this, AppPushPhoneSetting.class);
            // The label is read from the row at tap time, so the next screen's title matches
            // exactly the text the user saw on the row.
            intent.putExtra("Phone",mTxSamsungPhone.getText().toString());
            intent.putExtra("PhoneType",1);
            startActivity(intent);
        }else if (id == R.id.tx_HUAWEI_phone) {
            Intent intent = new Intent(AppPushHelpActivity.this,AppPushPhoneSetting.class);
            intent.putExtra("Phone",mTxHuaWeiPhone.getText().toString());
            intent.putExtra("PhoneType",2);
            startActivity(intent);
        }else if (id == R.id.tx_XiaoMi_phone) {
            Intent intent = new Intent(AppPushHelpActivity.this,AppPushPhoneSetting.class);
            intent.putExtra("Phone",mTxXiaoMiPhone.getText().toString());
            intent.putExtra("PhoneType",3);
            startActivity(intent);
        }else if (id ==  R.id.tx_VIVO_phone) {
            Intent intent = new Intent(AppPushHelpActivity.this,AppPushPhoneSetting.class);
            intent.putExtra("Phone",mTxVivoPhone.getText().toString());
            intent.putExtra("PhoneType",5);
            startActivity(intent);
        }else if (id == R.id.tx_OPPO_phone) {
            Intent intent = new Intent(AppPushHelpActivity.this,AppPushPhoneSetting.class);
            intent.putExtra("Phone",mTxOppoPhone.getText().toString());
            intent.putExtra("PhoneType",4);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow. The screen closes and the call is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
