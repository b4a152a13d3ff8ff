/*
 * Checks the splash screen's privacy dialog on a first launch. The agree button stores an
 * IsAgreePolicy flag in the AGREEMENT_INFO preferences and opens the home screen. A later launch
 * then skips the dialog. Disagreeing closes the screen without opening anything and without
 * storing the flag, so the dialog comes back next time. The one link in the dialog text opens the
 * privacy policy screen. Preferences last for the whole test, so the second launch in a test sees
 * what the first one stored.
 */
package com.rallaria.bestHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.activity.DoorBellMainActivity;
import com.rallaria.linkbell.sdk.activity.PrivacyPolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The privacy dialog on the first launch, and what agree, disagree and the link do. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

  /**
   * Fails with a NullPointerException rather than an assertion error when no dialog was shown at
   * all.
   */
  private Dialog latestDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  @Test
  public void agreeStoresTheFlagAndOpensHome() {
    SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
    Dialog dialog = latestDialog();
    dialog.findViewById(R.id.btn_dialog_best_home_privacy_policy).performClick();

    // The splash screen closes itself as soon as it has started the home screen.
    assertTrue(activity.isFinishing());
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(DoorBellMainActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(RuntimeEnvironment.getApplication()
        .getSharedPreferences("AGREEMENT_INFO", Context.MODE_PRIVATE).getBoolean("IsAgreePolicy", false));

    // The next launch goes straight home.
    SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
    // The flag stored above is read at creation, so this launch finishes and goes home without a
    // dialog.
    assertTrue(second.isFinishing());
    assertEquals(DoorBellMainActivity.class.getName(),
        shadowOf(second).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void disagreeClosesAndTheDialogReturns() {
    SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
    latestDialog().findViewById(R.id.tx_dialog_best_home_disagree).performClick();
    assertTrue(activity.isFinishing());
    // A null next intent shows that disagreeing opened no screen.
    assertEquals(null, shadowOf(activity).getNextStartedActivity());

    SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
    assertFalse(again.isFinishing());
    // The helper picks up the new launch's dialog, because it is now the latest one shown.
    assertTrue(latestDialog().isShowing());
  }

  @Test
  public void policyLinkOpensThePrivacyPolicy() {
    SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
    TextView content = latestDialog().findViewById(R.id.tx_content);
    ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
    // The dialog text must hold exactly one clickable span. Calling its onClick directly is how
    // the test follows the link without touching the screen.
    assertEquals(1, links.length);
    links[0].onClick(content);
    assertEquals(PrivacyPolicyActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
