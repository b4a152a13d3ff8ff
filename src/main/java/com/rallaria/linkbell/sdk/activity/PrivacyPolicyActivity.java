package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rallaria.linkbell.sdk.R;

/**
 * Shows the privacy policy text. Started from the splash dialog's link and from the about screen.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        setTitle(R.string.best_home_privacy_policy_title);
    }
}
