/*
 * Collects the access password to set on a device and routes the user to the next add-device
 * screen. onCreate reads the FROM, DEV_TYPE and BAT_TYPE extras and uses FROM and the OEM vendor
 * to choose the toolbar title and which buttons are visible. It then attaches a
 * DevPasswordTextWatcher to both password fields. The watchers keep mIsPasswordValid current as
 * the user types. The shared click listener checks that flag, along with emptiness and equality,
 * before building an Intent that forwards the UID, the password, the Wi-Fi credentials and the
 * type extras. FROM 0 requires the confirmation field and sends NET_CONFIG true, while FROM 1
 * hides confirmation and sends NET_CONFIG false.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;

import java.util.Locale;

public class AddDeviceStep2_2Activity extends SwipeBackBaseActivity
{
    private EditText mEditPassword;
    private EditText mEditPasswordConfirmed;
    private Button mBtnSave;
    private Button mBtnStartSmartConfig;
    private Button mBtnStartAPConfig;
    private TextView mTextPrompt;
    private String mUid;
    private String mWifiSsid;
    private String mWifiPassword;
    private LinearLayout mLayoutConfirmPassword;
    /**
     * Both text watchers write this flag, so it reflects whichever of the two fields changed most
     * recently. It starts true so untouched fields do not block submission; empty fields are
     * caught by separate checks in the click listener.
     */
    private boolean mIsPasswordValid = true;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;

    /**
     * Selects the flow: 0 sets a new password with confirmation and network setup, and 1 enters a
     * password only. It defaults to 0 when the FROM extra is absent. Any other value leaves the
     * toolbar title unset and makes the save and smart-config buttons do nothing.
     */
    private int mFrom = 0;
    private int mDevType;
    private int mBatType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step2_2);
        mFrom = getIntent().getIntExtra("FROM", 0);
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mBatType = getIntent().getIntExtra("BAT_TYPE", 0);

        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);

        mTextPrompt = findViewById(R.id.tv_add_device_step2_3_setup_access_password_prompt);
        mEditPassword = findViewById(R.id.et_usr_account_password);
        mEditPasswordConfirmed = findViewById(R.id.et_usr_account_password_confirmed);
        mLayoutConfirmPassword = findViewById(R.id.layout_add_device_step2_3_confirm_password);
        mBtnSave = findViewById(R.id.btn_usr_account_save);
        mBtnStartSmartConfig = findViewById(R.id.btn_start_smartconfig);
        mBtnStartAPConfig = findViewById(R.id.btn_start_ap_config);
        // In right-to-left locales the password text is end-aligned so that input lines up with
        // the reading direction.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                View.LAYOUT_DIRECTION_RTL)
        {
            mEditPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mEditPasswordConfirmed.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }
        mTextPrompt.setText(R.string.add_device_step2_3_setup_access_password_prompt);

        // Clearing the built-in title leaves only the custom toolbar_title TextView showing the
        // heading once the toolbar becomes the action bar.
        mToolbar.setTitle("");

        if (mFrom == 0)
        {
            if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT))
            {
                mToolbarTitle.setText(R.string.add_device_step2_3_title_ylt);
            }
            else
            {
                mToolbarTitle.setText(R.string.add_device_step2_3_title);
            }
        }
        else if (mFrom == 1)
        {
            if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT))
            {
                mToolbarTitle.setText(R.string.add_device_step2_3_title_1_ylt);
            }
            else
            {
                mToolbarTitle.setText(R.string.add_device_step2_3_title_1);
            }
            // In the password-only flow the prompt and the confirmation row are hidden, so the
            // FROM 1 branch of the click listener checks only the first field.
            mTextPrompt.setVisibility(View.GONE);
            mLayoutConfirmPassword.setVisibility(View.GONE);
        }

        // Registering the toolbar as the action bar with home-as-up enabled makes its navigation
        // icon deliver android.R.id.home to onOptionsItemSelected.
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // For the YLT vendor in the new-password flow, the Save button is replaced by a
        // smart-config button. An AP-config button is also shown when DEV_TYPE is 7. Both still go
        // through mOnClickListener.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT) && mFrom == 0)
        {
            mBtnStartSmartConfig.setVisibility(View.VISIBLE);
            if (mDevType == 7)
            {
                mBtnStartAPConfig.setVisibility(View.VISIBLE);
            }
            mBtnSave.setVisibility(View.GONE);
        }


        // These values are not validated here; the click listener forwards them, trimming the
        // Wi-Fi SSID and password first.
        mUid = getIntent().getStringExtra("UID");
        mWifiSsid = getIntent().getStringExtra("WIFI_SSID");
        mWifiPassword = getIntent().getStringExtra("WIFI_PWD");
        // Each field gets its own watcher instance so that setError marks the field that was
        // actually edited.
        mEditPassword.addTextChangedListener(new DevPasswordTextWatcher(mEditPassword));
        mEditPasswordConfirmed.addTextChangedListener(new DevPasswordTextWatcher(mEditPasswordConfirmed));
        mBtnSave.setOnClickListener(mOnClickListener);
        mBtnStartSmartConfig.setOnClickListener(mOnClickListener);
        mBtnStartAPConfig.setOnClickListener(mOnClickListener);
    }

    /**
     * Save and smart-config share one path. For FROM 0 the checks run in order: empty fields, then
     * length and format through mIsPasswordValid, then whether both entries match. Only the first
     * failing rule produces a toast.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == mBtnSave || v == mBtnStartSmartConfig)
            {
                String password = mEditPassword.getText().toString();
                String passwordConfirmed = mEditPasswordConfirmed.getText().toString();
                if (mFrom == 0)
                {
                    if ("".equals(password) || "".equals(passwordConfirmed))
                    {
                        Toast.makeText(AddDeviceStep2_2Activity.this,
                                getString(R.string.add_device_step2_3_user_pass_cannot_empty), Toast.LENGTH_SHORT)
                                .show();
                    }
                    else if (!mIsPasswordValid)
                    {
                        Toast.makeText(AddDeviceStep2_2Activity.this,
                                getString(R.string.add_device_step2_3_password_check_fail_prompt), Toast.LENGTH_SHORT)
                                .show();
                    }
                    else if (!password.equals(passwordConfirmed))
                    {
                        Toast.makeText(AddDeviceStep2_2Activity.this,
                                getString(R.string.add_device_step2_3_confirmed_password_not_math), Toast.LENGTH_SHORT)
                                .show();
                    }
                    else
                    {
                        Intent intent;
                        // DEV_TYPE 14 goes straight to AddDeviceStep2_4Activity for any vendor and
                        // carries no Wi-Fi SSID, Wi-Fi password or BAT_TYPE extras.
                        if (mDevType == 14)
                        {
                            intent = new Intent(AddDeviceStep2_2Activity.this, AddDeviceStep2_4Activity.class);
                            intent.putExtra("UID", mUid);
                            // The device account name is fixed; only the password comes from the
                            // user.
                            intent.putExtra("USERNAME", "admin");
                            intent.putExtra("PASSWORD", password);
                            intent.putExtra("NET_CONFIG", true);
                            intent.putExtra("DEV_TYPE", mDevType);
                            startActivity(intent);
                        }
                        else
                        {
                            // Other device types pick the next screen by vendor: YLT goes to
                            // AddDeviceStep2_4_Yeiye_Activity and every other vendor goes to
                            // AddDeviceStep2_4Activity. The Wi-Fi credentials have surrounding
                            // whitespace trimmed before they are forwarded.
                            if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT))
                            {
                                intent = new Intent(AddDeviceStep2_2Activity.this, AddDeviceStep2_4_Yeiye_Activity.class);
                            }
                            else
                            {
                                intent = new Intent(AddDeviceStep2_2Activity.this, AddDeviceStep2_4Activity.class);
                            }
                            intent.putExtra("UID", mUid);
                            intent.putExtra("USERNAME", "admin");
                            intent.putExtra("PASSWORD", password);
                            intent.putExtra("WIFI_SSID", mWifiSsid.trim());
                            intent.putExtra("WIFI_PWD", mWifiPassword.trim());
                            intent.putExtra("NET_CONFIG", true);
                            intent.putExtra("DEV_TYPE", mDevType);
                            intent.putExtra("BAT_TYPE", mBatType);
                            startActivity(intent);
                        }
                    }
                }
                else if (mFrom == 1)
                {
                    // The password-only flow checks just the first field and sends NET_CONFIG
                    // false with no Wi-Fi extras.
                    if ("".equals(password))
                    {
                        Toast.makeText(AddDeviceStep2_2Activity.this,
                                getString(R.string.add_device_step2_3_user_pass_cannot_empty), Toast.LENGTH_SHORT)
                                .show();
                    }
                    else if (!mIsPasswordValid)
                    {
                        Toast.makeText(AddDeviceStep2_2Activity.this,
                                getString(R.string.add_device_step2_3_password_check_fail_prompt), Toast.LENGTH_SHORT)
                                .show();
                    }
                    else
                    {
                        Intent intent;
                        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT))
                        {
                            intent = new Intent(AddDeviceStep2_2Activity.this, AddDeviceStep2_4_Yeiye_Activity.class);
                        }
                        else
                        {
                            intent = new Intent(AddDeviceStep2_2Activity.this, AddDeviceStep2_4Activity.class);
                        }
                        intent.putExtra("UID", mUid);
                        intent.putExtra("USERNAME", "admin");
                        intent.putExtra("PASSWORD", password);
                        intent.putExtra("NET_CONFIG", false);
                        intent.putExtra("DEV_TYPE", mDevType);
                        intent.putExtra("BAT_TYPE", mBatType);
                        startActivity(intent);
                    }
                }
            }
            else if (v == mBtnStartAPConfig)
            {
                // AP config runs the same three checks as FROM 0, whatever FROM is. It then opens
                // AddDeviceStep2_3Activity, where the user joins the device hotspot, and it does
                // not send NET_CONFIG.
                String password = mEditPassword.getText().toString();
                String passwordConfirmed = mEditPasswordConfirmed.getText().toString();
                if ("".equals(password) || "".equals(passwordConfirmed))
                {
                    Toast.makeText(AddDeviceStep2_2Activity.this,
                            getString(R.string.add_device_step2_3_user_pass_cannot_empty), Toast.LENGTH_SHORT)
                            .show();
                }
                else if (!mIsPasswordValid)
                {
                    Toast.makeText(AddDeviceStep2_2Activity.this,
                            getString(R.string.add_device_step2_3_password_check_fail_prompt), Toast.LENGTH_SHORT)
                            .show();
                }
                else if (!password.equals(passwordConfirmed))
                {
                    Toast.makeText(AddDeviceStep2_2Activity.this,
                            getString(R.string.add_device_step2_3_confirmed_password_not_math), Toast.LENGTH_SHORT)
                            .show();
                }
                else
                {
                    Intent intent = new Intent(AddDeviceStep2_2Activity.this, AddDeviceStep2_3Activity.class);
                    intent.putExtra("UID", mUid);
                    intent.putExtra("USERNAME", "admin");
                    intent.putExtra("PASSWORD", password);
                    intent.putExtra("WIFI_SSID", mWifiSsid.trim());
                    intent.putExtra("WIFI_PWD", mWifiPassword.trim());
                    intent.putExtra("DEV_TYPE", mDevType);
                    intent.putExtra("BAT_TYPE", mBatType);
                    startActivity(intent);
                }
            }
        }
    };



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar back arrow closes this screen and returns to the previous one; every item is
        // still passed on to the superclass.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates one password field on every change and reports the result through the shared
     * mIsPasswordValid flag and the field's error message.
     */
    private class DevPasswordTextWatcher implements TextWatcher
    {
        private EditText mEdit;
        // Characters allowed in a device password
        private String invalidPaswordChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                "@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?\'";

        private DevPasswordTextWatcher(EditText edit)
        {
            mEdit = edit;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The length limit is checked before the character scan. For example, a 17-character
            // string sets the flag false and shows the length error even if every character is
            // allowed.
            if (s.length() > 16)
            {
                mIsPasswordValid = false;
                mEdit.setError(getString(R.string.add_device_step2_3_password_length_error_prompt));
                return;
            }
            if (s.length() > 0)
            {
                // getBytes uses the platform default charset, and each byte is looked up as a
                // character code in the allowed set. ASCII letters, digits and the listed symbols
                // match. A non-ASCII character encodes to bytes that are negative in Java, so
                // indexOf finds nothing. Likewise "ab c" fails at the space, because a space is
                // not in the set.
                byte[] chars = s.toString().getBytes();
                boolean checkValid = true;
                for (byte c : chars)
                {
                    if (invalidPaswordChars.indexOf(c) == -1)
                    {
                        checkValid = false;
                        break;
                    }
                }
                if (!checkValid)
                {
                    // The error text appends the same symbols that the allowed set contains, so
                    // the user sees which ones may be used.
                    mEdit.setError(getString(R.string.add_device_step2_3_password_format_error_prompt) +
                            "\n@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?\'");
                    mIsPasswordValid = false;
                    return;
                }
                // This line is reached only when every byte matched. An empty field also counts as
                // valid, which leaves emptiness to the click listener.
                mIsPasswordValid = true;
            }
            else
            {
                mIsPasswordValid = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    }
}
