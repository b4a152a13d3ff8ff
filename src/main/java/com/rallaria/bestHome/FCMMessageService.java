/*
 * Turns Firebase Cloud Messaging callbacks into local broadcasts. A new token is cached in the
 * FCM_INFO preferences and announced only when it differs from the stored one. A data message
 * carrying both body and payload has its Base64 payload decoded to text and is rebroadcast to this
 * package.
 */
package com.rallaria.bestHome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMMessageService extends FirebaseMessagingService {

  private final static String TAG = "FCMMessageService";

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onNewToken(String fcmToken) {
    super.onNewToken(fcmToken);
    Log.d("LinkBell", "FCM onNewToken");

    SharedPreferences sp = getSharedPreferences("FCM_INFO", MODE_PRIVATE);
    // The empty default means the first token ever received always counts as changed and is
    // broadcast.
    String oldFCMToken = sp.getString("FCM_TOKEN_LACS", "");

    if (fcmToken != null && !fcmToken.equals(oldFCMToken)) {
      SharedPreferences.Editor editor = sp.edit();
      editor.putString("FCM_TOKEN_LACS", fcmToken);
      editor.apply();

      Intent intent = new Intent();
      intent.setAction("action.fcm_token_changed");
      this.sendBroadcast(intent);
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    String from = message.getFrom();
    Map data = message.getData();
    Log.d(TAG, "GCM received! from=" + from + " data=" + data);

    String body = (String) data.get("body");
    String payload = (String) data.get("payload");
    if (body != null && payload != null) {
      // Flag 0 is Base64.DEFAULT, and the decoded bytes become a string in the platform default
      // charset.
      byte[] raw = Base64.decode(payload.getBytes(), 0);
      String jsonPayload = new String(raw);

      Intent intent = new Intent();
      intent.setAction("action.recv_message");
      // Setting the package limits delivery of the decoded payload to receivers inside this app.
      intent.setPackage(getPackageName());
      intent.putExtra("body", body);
      intent.putExtra("payload", jsonPayload);
      this.sendBroadcast(intent);
    }
  }
}
