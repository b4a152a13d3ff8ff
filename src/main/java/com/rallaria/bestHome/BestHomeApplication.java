/*
 * After the base LinkBellApplication setup, initializes the LinkBell SDK singleton with a key
 * string, this application and DoorBellMainActivity as the activity class.
 */
package com.rallaria.bestHome;

import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.activity.DoorBellMainActivity;

public class BestHomeApplication extends LinkBellApplication {

  @Override
  public void onCreate() {
    super.onCreate();

    String DECRYPT_KEY = "VlZjeFYyVnRVa1poU0ZwcFZqRlZPUT09";

    LinkBellSdk.getInstance().init(DECRYPT_KEY, this, DoorBellMainActivity.class);
  }
}
