// Stand-in for the pre-AndroidX support library class android.support.v7.app.AppCompatActivity,
// which JiaoZi player 7.1.0 (cn.jzvd.JZUtils) tests with instanceof. Nothing in this app extends
// it, so the test is false and JZUtils falls back to the plain Activity it finds.
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty stand-in so that JiaoZi's instanceof checks can load the class.
 */
public class AppCompatActivity extends Activity {
}
