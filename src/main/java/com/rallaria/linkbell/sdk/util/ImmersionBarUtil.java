/*
 * Applies one fixed system-bar style to an activity through the ImmersionBar library, fitting the
 * given title bar view below the status bar.
 */
package com.rallaria.linkbell.sdk.util;

import android.app.Activity;

import com.gyf.immersionbar.ImmersionBar;
import com.rallaria.linkbell.sdk.R;

public class ImmersionBarUtil {

    /**
     * 设置标题栏、状态栏和导航栏样式
     *
     * @param activity 目标页面
     * @param id       标题栏的视图 id
     */
    public static void setTopBar(Activity activity, int id) {
        // The builder only records settings; the final init() applies them to the window.
        ImmersionBar.with(activity)
                .titleBar(id)
                .statusBarColor(R.color.device_two_Status_bar_fon_color)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.default_light_white)
                .navigationBarDarkIcon(true)
                .autoDarkModeEnable(true)
                .init();
    }
}
