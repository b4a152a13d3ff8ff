/*
 * Launches the app the way the device launcher would and prints the text of each screen it
 * reaches. It finds the launcher activity through the package manager and builds it. If a dialog
 * is showing, it prints the dialog and taps its agree button. It then builds whatever activity
 * that tap started. print walks each view tree and writes out every visible non-empty TextView.
 */
package com.rallaria.bestHome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under the host as a person would: the manifest's launcher, its privacy dialog
 * (agreed to), then the screen it opens, printing what each screen shows. Run it with the README's
 * start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    // Limiting the query to the app's own package means only this app's launcher entries can
    // match.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // Takes the first match; get(0) throws if the manifest declares no launcher activity.
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
    Activity activity = show(Class.forName(info.activityInfo.name));

    // Null when the launch showed no dialog, for example once the policy was agreed to in an
    // earlier run, so the agree step is skipped.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("== dialog");
      print(dialog.getWindow().getDecorView(), "  ");
      System.out.println("-> tapping Agree");
      dialog.findViewById(R.id.btn_dialog_best_home_privacy_policy).performClick();
    }
    // Null when nothing was started, and then only the launcher screen is printed.
    Intent next = shadowOf(activity).getNextStartedActivity();
    if (next != null) {
      show(Class.forName(next.getComponent().getClassName()));
    }
  }

  private static Activity show(Class<?> name) {
    Class<? extends Activity> cls = name.asSubclass(Activity.class);
    // setup() takes the activity through create, start and resume, so its views exist before they
    // are printed.
    Activity activity = Robolectric.buildActivity(cls).setup().get();
    System.out.println("== screen " + cls.getName());
    print(activity.getWindow().getDecorView(), "  ");
    return activity;
  }

  /**
   * An invisible or gone view hides its whole subtree. Every line uses the same indent, so the
   * output is a flat list of texts in tree order.
   */
  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(indent + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent);
      }
    }
  }
}
