// Stand-in for the pre-AndroidX support library class android.support.v7.view.ContextThemeWrapper,
// which JiaoZi player 7.1.0 (cn.jzvd.JZUtils) tests with instanceof. Nothing in this app creates
// one, so the test is false and JZUtils falls back to the plain Activity it finds.
package android.support.v7.view;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Empty stand-in so that JiaoZi's instanceof checks can load the class.
 */
public class ContextThemeWrapper extends ContextWrapper {

    public ContextThemeWrapper(Context base) {
        super(base);
    }
}
