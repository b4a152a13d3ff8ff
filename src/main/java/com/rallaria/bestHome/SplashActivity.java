/*
 * Gates entry to DoorBellMainActivity behind a privacy-policy agreement stored in the
 * AGREEMENT_INFO preferences. If IsAgreePolicy is already true, onCreate forwards at once.
 * Otherwise it shows a non-cancelable dialog: the agree button saves the flag and forwards, the
 * disagree text only finishes, and part of the body text becomes a link to PrivacyPolicyActivity.
 * A weakly referenced Handler can also forward when it receives message 0.
 */
package com.rallaria.bestHome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.rallaria.linkbell.sdk.activity.DoorBellMainActivity;
import com.rallaria.linkbell.sdk.activity.PrivacyPolicyActivity;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;

import java.lang.ref.WeakReference;

public class SplashActivity extends Activity {

  private final int MSG_ID_START_MAIN_ACTIVITY = 0;

  private SharedPreferences mSharedPreferences;

  private MyHandler mHandle = new MyHandler(this);

  /**
   * Holds the activity through a WeakReference so a pending message does not keep a finished
   * activity in memory.
   */
  private static class MyHandler extends Handler {

    private WeakReference<SplashActivity> reference;

    public MyHandler(SplashActivity activity) {
      reference = new WeakReference<SplashActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      reference.get().handleMsg(msg);
    }
  }

  /**
   * Only message id 0 forwards; calling finish after starting the main activity drops the splash
   * from the back stack.
   */
  public void handleMsg(Message msg) {
    if (msg.what == MSG_ID_START_MAIN_ACTIVITY) {
      Intent intent = new Intent(SplashActivity.this, DoorBellMainActivity.class);
      startActivity(intent);
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
    ImmersionBarUtil.setTopBar(this, R.id.activity_splash_top_view);
    mSharedPreferences = getSharedPreferences("AGREEMENT_INFO", MODE_PRIVATE);
    // A missing key reads as false, so a first launch always shows the dialog.
    if(!mSharedPreferences.getBoolean("IsAgreePolicy", false)){
      showPrivacyPolicyDialog();
    }else {
      Intent intent = new Intent(this, DoorBellMainActivity.class);
      startActivity(intent);
      finish();
    }
  }

  private void showPrivacyPolicyDialog() {
    // Skips building and showing the dialog when the activity is already finishing.
    if (!isFinishing()) {
      View view = LayoutInflater.from(this).inflate(R.layout.dialog_best_home_privacy_policy_layout, null);
      final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.custom_dialog_style);
      builder.setView(view);
      final Dialog mDialog = builder.create();
      Button btn = (Button) view.findViewById(R.id.btn_dialog_best_home_privacy_policy);
      TextView tx  = (TextView) view.findViewById(R.id.tx_dialog_best_home_disagree);
      final TextView textView = (TextView) view.findViewById(R.id.tx_content);
      btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The flag is saved before forwarding, so later launches skip the dialog.
          SharedPreferences.Editor editor = mSharedPreferences.edit();
          editor.putBoolean("IsAgreePolicy", true);
          editor.apply();
          mDialog.dismiss();
          Intent intent = new Intent(SplashActivity.this, DoorBellMainActivity.class);
          startActivity(intent);
          finish();
        }
      });

      tx.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          finish();
        }
      });
      // Back presses and outside taps cannot dismiss the dialog, so the user must choose agree or
      // disagree.
      mDialog.setCancelable(false);
      mDialog.setCanceledOnTouchOutside(false);
      mDialog.show();


      // The link range is found by searching the dialog text for the link string resource. For
      // example, a match at index 40 with length 14 makes characters 40 up to 54 clickable. If
      // there is no match, the text stays plain.
      String fullText = textView.getText().toString();
      String subText = getString(R.string.best_home_privacy_policy_message_onclick);
      int start = fullText.indexOf(subText);
      SpannableString spannable = new SpannableString(fullText);
      if (start != -1) {
        spannable.setSpan(new ClickableSpan() {
          @Override
          public void onClick(@NonNull View widget) {
            Intent intent = new Intent(SplashActivity.this, PrivacyPolicyActivity.class);
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
          }

          @Override
          public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            // The link is drawn in the CircleProgressView text colour, with no underline.
            ds.setColor(getResources().getColor(R.color.CircleProgressView_text_Color));
            ds.setUnderlineText(false);
          }
        }, start, start + subText.length(), spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
      }
    }
  }
}
