/*
 * Shows a step-by-step guide of up to six caption and picture pairs for one handset type. onCreate
 * reads the "Phone" and "PhoneType" extras sent by AppPushHelpActivity and puts the label in the
 * toolbar title. It then binds the six TextView and ImageView pairs and calls initView, which must
 * come after that binding because it writes into those views. initView picks strings and drawables
 * by type, then copies into the views only the values it actually set. Slots a type leaves unset
 * keep whatever the layout declares.
 */
package com.rallaria.linkbell.sdk.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

public class AppPushPhoneSetting extends SwipeBackBaseActivity {
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private ImageView mIvOne;
    private ImageView  mIvTwo;
    private ImageView  mIvThree;
    private ImageView mIvFour;
    private ImageView mIvFive;
    private ImageView mIvSix;

    private TextView mTxOne;
    private TextView mTxTwo;
    private TextView mTxThree;
    private TextView mTxFour;
    private TextView mTxFive;
    private TextView mTxSix;
    /**
     * The label is shown as the title. If the extra is absent this is null, and TextView then
     * shows empty text.
     */
    private String phone;
    /**
     * Set to -1 when the extra is missing. Any value outside 1 to 5, including -1, matches no
     * case, so all six slots keep their layout content.
     */
    private int phoneType;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_push_pone_setting_layout);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        phone = getIntent().getStringExtra("Phone");
        phoneType = getIntent().getIntExtra("PhoneType",-1);
        mToolbar.setTitle("");
        mToolbarTitle.setText(phone);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);//设置返回键可用
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mTxOne = findViewById(R.id.tx_phone_one);
        mIvOne = findViewById(R.id.iv_phone_one);
        mTxTwo = findViewById(R.id.tx_phone_two);
        mIvTwo = findViewById(R.id.iv_phone_two);
        mTxThree = findViewById(R.id.tx_phone_three);
        mIvThree = findViewById(R.id.iv_phone_three);
        mTxFour = findViewById(R.id.tx_phone_four);
        mIvFour = findViewById(R.id.iv_phone_four);
        mTxFive = findViewById(R.id.tx_phone_five);
        mIvFive = findViewById(R.id.iv_phone_five);
        mTxSix = findViewById(R.id.tx_phone_six);
        mIvSix = findViewById(R.id.iv_phone_six);

        initView();
    }

    /**
     * Captions and pictures are first gathered into locals and then applied in one pass. This way
     * a single set of emptiness and null checks serves every type. The empty string and null act
     * as the "not set" markers.
     */
    private void initView() {
        String txOne = "";
        String txTwo = "";
        String txThree = "";
        String txFour = "";
        String txFive = "";
        String txSix = "";

        Drawable oneDrawable = null;
        Drawable twoDrawable = null;
        Drawable threeDrawable = null;
        Drawable fourDrawable = null;
        Drawable fiveDrawable = null;
        Drawable sixDrawable = null;

        // The number of filled slots differs per type. Types 1 and 3 fill all six slots, types 2
        // and 5 fill four, and type 4 fills two. For example, type 4 sets only slots one and two,
        // so views three to six are left untouched.
        switch (phoneType) {
            case 1:
                /**
                 * 三星
                 */
                txOne = getString(R.string.samsung_setting_title_1);
                txTwo = getString(R.string.samsung_setting_title_2);
                txThree = getString(R.string.samsung_setting_title_3);
                txFour = getString(R.string.samsung_setting_title_4);
                txFive = getString(R.string.samsung_setting_title_5);
                txSix = getString(R.string.samsung_setting_title_6);

                oneDrawable = getDrawable(R.drawable.samsung_one_setting);
                twoDrawable = getDrawable(R.drawable.samsung_two_setting);
                threeDrawable = getDrawable(R.drawable.samsung_three_setting);
                fourDrawable = getDrawable(R.drawable.samsung_four_setting);
                fiveDrawable = getDrawable(R.drawable.samsung_five_setting);
                sixDrawable = getDrawable(R.drawable.samsung_six_setting);
                break;
            case 2:
                /**
                 * 华为
                 */
                txOne =  getString(R.string.huawei_setting_title_1);
                txTwo = getString(R.string.huawei_setting_title_2);
                txThree = getString(R.string.huawei_setting_title_3);
                txFour = getString(R.string.huawei_setting_title_4);

                oneDrawable = getDrawable(R.drawable.huawei_one_setting);
                twoDrawable = getDrawable(R.drawable.huawei_two_setting);
                threeDrawable = getDrawable(R.drawable.huawei_three_setting);
                fourDrawable = getDrawable(R.drawable.huawei_four_setting);

                break;
            case 3:
                /**
                 * 小米
                 */
                txOne = getString(R.string.xiaomi_setting_title_1);
                txTwo = getString(R.string.xiaomi_setting_title_2);
                txThree = getString(R.string.xiaomi_setting_title_3);
                txFour = getString(R.string.xiaomi_setting_title_4);
                txFive = getString(R.string.xiaomi_setting_title_5);
                txSix = getString(R.string.xiaomi_setting_title_6);

                oneDrawable = getDrawable(R.drawable.xiaomi_one_setting);
                twoDrawable = getDrawable(R.drawable.xiaomi_two_setting);
                threeDrawable = getDrawable(R.drawable.xiaomi_three_setting);
                fourDrawable = getDrawable(R.drawable.xiaomi_four_setting);
                fiveDrawable = getDrawable(R.drawable.xiaomi_five_setting);
                sixDrawable = getDrawable(R.drawable.xiaomi_six_setting);
                break;
            case 4:
                /**
                 * OPPO
                 */
                txOne = getString(R.string.oppo_setting_title_1);
                txTwo = getString(R.string.oppo_setting_title_2);

                oneDrawable = getDrawable(R.drawable.oppo_one_setting);
                twoDrawable = getDrawable(R.drawable.oppo_two_setting);
                break;
            case 5:
                /**
                 * vivo
                 */
                txOne = getString(R.string.vivo_setting_title_1);
                txTwo = getString(R.string.vivo_setting_title_2);
                txThree = getString(R.string.vivo_setting_title_3);
                txFour = getString(R.string.vivo_setting_title_4);

                oneDrawable = getDrawable(R.drawable.vivo_one_setting);
                twoDrawable = getDrawable(R.drawable.vivo_two_setting);
                threeDrawable = getDrawable(R.drawable.vivo_three_setting);
                fourDrawable = getDrawable(R.drawable.vivo_four_setting);
                break;
        }


        // A drawable that is still null means this type has no picture for the slot, so the
        // layout's image stays in place.
        if (oneDrawable != null) {
            mIvOne.setImageDrawable(oneDrawable);
        }
        if (twoDrawable != null) {
            mIvTwo.setImageDrawable(twoDrawable);
        }
        if (threeDrawable != null) {
            mIvThree.setImageDrawable(threeDrawable);
        }
        if (fourDrawable != null) {
            mIvFour.setImageDrawable(fourDrawable);
        }
        if (fiveDrawable != null) {
            mIvFive.setImageDrawable(fiveDrawable);
        }
        if (sixDrawable != null) {
            mIvSix.setImageDrawable(sixDrawable);
        }


        // TextUtils.isEmpty counts both null and "" as empty. A caption this type left at its
        // initial "" is therefore skipped, and the layout's text stays.
        if (!TextUtils.isEmpty(txOne)) {
            mTxOne.setText(txOne);
        }
        if (!TextUtils.isEmpty(txTwo)) {
            mTxTwo.setText(txTwo);
        }
        if (!TextUtils.isEmpty(txThree)) {
            mTxThree.setText(txThree);
        }
        if (!TextUtils.isEmpty(txFour)) {
            mTxFour.setText(txFour);
        }
        if (!TextUtils.isEmpty(txFive)) {
            mTxFive.setText(txFive);
        }
        if (!TextUtils.isEmpty(txSix)) {
            mTxSix.setText(txSix);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this guide and returns to the list of handset rows. The superclass
        // still receives the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
