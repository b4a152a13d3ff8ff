/*
 * Lets the user type a firmware download URL and asks the device to start upgrading from it. The
 * session handle comes from the HANDLE intent extra, or -1 when absent, and every send uses it
 * unchanged; the activity opens no connection of its own. The outcome arrives through the command
 * subclass's callbacks, which only log it and show a toast.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECFWUpgradeCommand;
import com.rallaria.easycamsdk.ECFWUpgradeParam;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;

// FW升级界面
public class ManualFWUpgradeActivity extends SwipeBackBaseActivity {
    private Toolbar mToolbar;

    private EditText mEtFWUpgradeUrl;

    private Button mBtnStart;

    private int mHandle = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manual_fwupgrade);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        mEtFWUpgradeUrl = (EditText) findViewById(R.id.et_manual_fw_upgrade_url);
        mBtnStart = (Button) findViewById(R.id.btn_manual_fw_upgrade_do);

        mToolbar.setTitle("FW Upgrade");

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mHandle = getIntent().getIntExtra("HANDLE", -1);

        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ECFWUpgradeParam param = new ECFWUpgradeParam();
                // Only surrounding whitespace is removed and the text is not otherwise checked, so
                // an empty field still sends a command. A negative send result is reported at once
                // as a toast.
                param.setFWDownloadUrl(mEtFWUpgradeUrl.getText().toString().trim());
                EasyCamFWUpgradeCommand cmd = new EasyCamFWUpgradeCommand(mHandle, param);
                if (ECCommander.getInstance().send(cmd) < 0) {
                    ActivtyUtil.openToast(ManualFWUpgradeActivity.this, "Send upgrade command fail");
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            ManualFWUpgradeActivity.this.finish();
        }

        return super.onOptionsItemSelected(item);
    }


    private class EasyCamFWUpgradeCommand extends ECFWUpgradeCommand {
        public EasyCamFWUpgradeCommand(int handle, ECFWUpgradeParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECFWUpgradeCommand command, ECFWUpgradeParam param) {
            Log.d("LinkBell", "EasyCamFWUpgradeCommand onCommandSuccess");
            // The toast is skipped once the activity is finishing, but the log line is written
            // either way.
            if (!isFinishing()) {
                ActivtyUtil.openToast(ManualFWUpgradeActivity.this, "Upgrade start success");
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "EasyCamFWUpgradeCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                ActivtyUtil.openToast(ManualFWUpgradeActivity.this, "Upgrade start fail");
            }
        }
    }
}
