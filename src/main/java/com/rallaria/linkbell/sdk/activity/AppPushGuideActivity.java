/*
 * Runs a two-page guide in a ViewPager, with a pair of dot indicators and a single button. The
 * button reads "next" on the first page and "ok" on the second. The page-change listener is the
 * only place that records the current page in mSelectPosition, swaps the button label and chooses
 * which dot is drawn pressed. The button's click handler reads that field to decide whether to
 * page forward or to close the screen. The screen also overrides the base class's supportSlideBack
 * hook to return false.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.AppPushGuideViewPagerAdapter;

public class AppPushGuideActivity extends SwipeBackBaseActivity {
    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private Button mNextButton;
    private AppPushGuideViewPagerAdapter pagerAdapter;
    private ImageView mIvIndicatorOne;
    private ImageView mIvIndicatorTwo;
    /**
     * Mirrors the pager's selected page. It starts at 0 to match the pager's first page, and only
     * onPageSelected changes it afterwards.
     */
    private int mSelectPosition = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_push_guide_layout);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);//设置返回键可用
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mViewPager = findViewById(R.id.activity_push_guide_viewPager);
        mNextButton =  findViewById(R.id.activity_app_push_guide_btn_next);

        mIvIndicatorOne =  findViewById(R.id.iv_Indicator_one);
        mIvIndicatorTwo =  findViewById(R.id.iv_Indicator_two);

        // The dots are set here so they match page 0 before any page change is reported. They use
        // the same pressed and normal drawables that the listener swaps later.
        mIvIndicatorOne.setImageDrawable(getDrawable(R.drawable.viewpager_ring_shape_press));
        mIvIndicatorTwo.setImageDrawable(getDrawable(R.drawable.viewpager_ring_shape_normal));

        pagerAdapter = new AppPushGuideViewPagerAdapter(this);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                Log.e("devtag","onPageSelected "+i);
                mSelectPosition = i;
                // Any index other than 0 gets the second-page look. For example, page 1 shows "ok"
                // with the second dot pressed.
                if (i == 0) {
                    mNextButton.setText(getString(R.string.btn_next));
                    mIvIndicatorOne.setImageDrawable(getDrawable(R.drawable.viewpager_ring_shape_press));
                    mIvIndicatorTwo.setImageDrawable(getDrawable(R.drawable.viewpager_ring_shape_normal));
                }else {
                    mNextButton.setText(getString(R.string.btn_ok));
                    mIvIndicatorOne.setImageDrawable(getDrawable(R.drawable.viewpager_ring_shape_normal));
                    mIvIndicatorTwo.setImageDrawable(getDrawable(R.drawable.viewpager_ring_shape_press));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calling setCurrentItem(1) from page 0 changes the page, so onPageSelected runs
                // and sets mSelectPosition to 1. A second tap on the button therefore reaches the
                // finish branch. A swipe to page 1 has the same effect.
                if (mSelectPosition == 1){
                    /**
                     * 点击  ok 的时候
                     */
                    finish();
                }else {
                    /**
                     * 跳转到第二页
                     */
                    mViewPager.setCurrentItem(1);
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Overrides the base class hook to return false for this screen.
     */
    @Override
    protected boolean supportSlideBack() {
        return false;
    }
}
