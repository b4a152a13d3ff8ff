/*
 * Base for these screens: it routes touches through a swipe-back helper and applies a white status
 * and navigation bar on create. A subclass can switch either off by overriding supportSlideBack or
 * isShowWhiteBar.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.SwipeWindowHelper;

public class SwipeBackBaseActivity extends AppCompatActivity {

    private SwipeWindowHelper mSwipeWindowHelper;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!supportSlideBack()) {
            return super.dispatchTouchEvent(ev);
        }
        // Created on the first touch and reused for every later one.
        if (mSwipeWindowHelper == null) {
            mSwipeWindowHelper = new SwipeWindowHelper(getWindow());
        }
        try {
            // When the helper consumes the event, the normal dispatch to views is skipped.
            return mSwipeWindowHelper.processTouchEvent(ev) || super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException during handling drops the event as unhandled instead of
            // letting it propagate.
            return false;
        }
    }

    /**
     * 是否支持滑动返回（这里在base页面设置，那么所有继承于该页面的子页面都默认支持滑动返回功能，
     * 也可以再该base页面中设置默认不支持，哪个子页面需要支持滑动返回功能，就返回true即可）
     */
    protected boolean supportSlideBack() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isShowWhiteBar()) {
            ImmersionBar.with(this).statusBarColor(R.color.default_light_white).statusBarDarkFont(true) //改变状态栏字体颜色(true为深色)
                    .fitsSystemWindows(true)     //使用该属性,必须指定状态栏颜色
                    .navigationBarColor(R.color.default_light_white)  //底部导航栏颜色
                    .navigationBarDarkIcon(true)  //底部导航栏内容深色
                    .autoDarkModeEnable(true)   //暗夜模式
                    .init();
        }
    }

    /**
     * Read once in onCreate; a subclass returns false to skip the white bar styling.
     */
    protected boolean isShowWhiteBar() {
        return true;
    }
}
