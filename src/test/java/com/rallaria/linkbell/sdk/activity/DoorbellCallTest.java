/*
 * Runs the doorbell call path under Robolectric, from a push message to the call screen and the
 * call log. home() stores one doorbell, gives the shadow media player the ring tone's length, sets
 * up the home screen, and starts by hand the LinkBellService it asks for. push() then hands a ring
 * message to FCMMessageService and sets up the RingActivity it starts, or returns null when none
 * starts. Tests act on that screen or let the main looper's clock run, then read the outcome from
 * the message table through callLog().
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.rallaria.bestHome.FCMMessageService;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.MessageDatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** A doorbell push reaches the phone and rings; the call is answered, refused or missed. */
@RunWith(RobolectricTestRunner.class)
public class DoorbellCallTest {

    /**
     * The stored UID of the doorbell; pushes for any other UID find no stored device.
     */
    private static final String DOORBELL = "BHDB-000101-FRONT";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetPageFlags() {
        // These static page flags outlive any one activity, so they are cleared after each test so
        // that a value left set by one test does not reach the next.
        LinkBellApplication.isInCallPage = false;
        LinkBellApplication.isInVideoPage = false;
    }

    /** The home screen with the doorbell stored, and the push service it starts. */
    private ActivityController<DoorBellMainActivity> home(String token) {
        ContentValues values = new ContentValues();
        values.put("devType", 2);
        values.put("devName", "Front door");
        values.put("uid", DOORBELL);
        values.put("userName", "admin");
        values.put("password", "123456");
        // Notifications are switched on only when a token is given; with null, the flag is 0 and
        // msgToken is stored as null.
        values.put("notification", token == null ? 0 : 1);
        values.put("msgToken", token);
        values.put("SortId", 1);
        DevListDatabaseHelper helper = new DevListDatabaseHelper(app);
        helper.insert(values);
        helper.close();
        // The host's player knows the ring tone (res/raw/call.wav).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.call),
                new ShadowMediaPlayer.MediaInfo(120_000, 0));
        ActivityController<DoorBellMainActivity> home = Robolectric.buildActivity(DoorBellMainActivity.class).setup();
        // Setting up the home screen must start LinkBellService. Robolectric only records that
        // start, so the service is built and given a start command (flags 0, start id 1) from the
        // recorded intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LinkBellService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(LinkBellService.class, service).create().startCommand(0, 1);
        return home;
    }

    /** Delivers a ring message as the host does; returns the screen it starts, set up, or null. */
    private ActivityController<RingActivity> push(String uid, long time) {
        // The ring JSON goes Base64-encoded without line breaks under the payload key, with a
        // plain body text beside it; recordId is a fixed 7.
        String json = "{\"event\":\"ring\",\"uid\":\"" + uid + "\",\"time\":" + time + ",\"recordId\":7}";
        Bundle bundle = new Bundle();
        bundle.putString("body", "Someone is at the door");
        bundle.putString("payload", Base64.encodeToString(json.getBytes(), Base64.NO_WRAP));
        // The service is called directly, as on a delivered message. The looper is then idled so
        // the work it posts runs before the started activity is read.
        Robolectric.buildService(FCMMessageService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        ShadowLooper.idleMainLooper();
        Intent ring = shadowOf(app).getNextStartedActivity();
        // No started activity means the push did not ring, as the tests expect while a call screen
        // or live view is already showing.
        if (ring == null) {
            return null;
        }
        assertEquals(RingActivity.class.getName(), ring.getComponent().getClassName());
        // The ring screen is told through the FROM extra that it comes from a video call.
        assertEquals("VIDEO_CALL", ring.getStringExtra("FROM"));
        ActivityController<RingActivity> controller = Robolectric.buildActivity(RingActivity.class, ring).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * The fragment now in the ring screen's container, which tells the call screen apart from the
     * live view.
     */
    private static Fragment shown(ActivityController<RingActivity> ring) {
        return ring.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The msg codes of the call log, newest first: 0 answered, 1 refused, 2 missed. */
    private String callLog() {
        // Column 2 holds the UID and column 4 the code, so one answered call reads as UID:0. An
        // empty table yields an empty string after trim.
        MessageDatabaseHelper helper = new MessageDatabaseHelper(app);
        Cursor cursor = helper.loadAllName();
        StringBuilder log = new StringBuilder();
        while (cursor.moveToNext()) {
            log.append(cursor.getString(2)).append(':').append(cursor.getInt(4)).append(' ');
        }
        cursor.close();
        helper.close();
        return log.toString().trim();
    }

    /**
     * Clicks a view on the ring screen, then runs whatever the click posted.
     */
    private static void click(ActivityController<RingActivity> ring, int id) {
        ring.get().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pushForAStoredDoorbellRingsAndAnswerShowsTheLiveView() {
        home(null);
        // The ring screen opens on the call fragment and shows the stored device name, found by
        // the pushed UID.
        ActivityController<RingActivity> ring = push(DOORBELL, 1700000000000L);
        assertTrue(shown(ring) instanceof CallFragment);
        assertEquals("Front door", ((TextView) ring.get().findViewById(R.id.tv_fragment_call_dev_name)).getText().toString());

        click(ring, R.id.btn_call_accept);
        // Accepting swaps in the live-view fragment inside the same activity and logs code 0 at
        // once.
        assertTrue(shown(ring) instanceof VideoFragmentLiteOS);
        assertFalse(ring.get().isFinishing());
        assertEquals(DOORBELL + ":0", callLog());
        // Another press during the live view does not interrupt it.
        assertNull(push(DOORBELL, 1700000030000L));
        // Driving the controller through destroy ends the screen before the test returns.
        ring.pause().stop().destroy();
    }

    @Test
    public void refusedCallIsLoggedAndOnlyTheNextPushAfterItRingsAgain() {
        home(null);
        ActivityController<RingActivity> ring = push(DOORBELL, 1700000000000L);
        // A second press while the call screen shows does not interrupt it.
        assertNull(push(DOORBELL, 1700000005000L));

        // Refusing finishes the screen and logs code 1.
        click(ring, R.id.btn_call_refuse);
        assertTrue(ring.get().isFinishing());
        assertEquals(DOORBELL + ":1", callLog());
        ring.pause().stop().destroy();

        // Once the refused screen is destroyed, a push 60 s after the first rings again with a
        // fresh call screen.
        ActivityController<RingActivity> again = push(DOORBELL, 1700000060000L);
        assertFalse(again.get().isFinishing());
        assertTrue(shown(again) instanceof CallFragment);
        again.pause().stop().destroy();
    }

    @Test
    public void unansweredCallEndsAfterAMinuteAsMissedOnTheHomeScreen() {
        ActivityController<DoorBellMainActivity> home = home(null);
        ActivityController<RingActivity> ring = push(DOORBELL, 1700000000000L);
        // 59 s of looper time leaves the call ringing, and 2 s more (61 s in all) ends it, so the
        // ring timeout lies between those two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(ring.get().isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ring.get().isFinishing());
        // The missed call is logged with code 2, and the home screen, still alive behind the ring
        // screen, shows a banner naming the stored device.
        assertEquals(DOORBELL + ":2", callLog());
        TextView banner = home.get().findViewById(R.id.tv_main_missed_call);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getText().toString().startsWith("Missed call from Front door"));
        ring.pause().stop().destroy();
    }

    @Test
    public void pushForADeviceNotStoredShowsTheToastAndGoesHome() {
        home(null);
        // This UID is not stored. The ring screen still starts but finishes at once, shows a
        // toast, returns to home and logs nothing.
        ActivityController<RingActivity> ring = push("BHCM-000102-GARDN", 1700000000000L);
        assertTrue(ring.get().isFinishing());
        assertEquals("The device was not found.", ShadowToast.getTextOfLatestToast());
        assertEquals(DoorBellMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", callLog());
    }

    @Test
    public void newTokenIsStoredAndTheDoorbellResubscribedWithIt() throws InterruptedException {
        // The stored doorbell carries the old token with notifications on, and is subscribed with
        // that token before the token changes.
        home("i8-old-token");
        EasyCamApi api = EasyCamApi.getInstance();
        api.subscribeMessage(DOORBELL, "", "", "i8-old-token", "Front door", 0);
        Robolectric.buildService(FCMMessageService.class).create().get().onNewToken("i8-new-token");
        ShadowLooper.idleMainLooper();
        // The new token is saved under FCM_TOKEN_LACS in the FCM_INFO preferences.
        assertEquals("i8-new-token", app.getSharedPreferences("FCM_INFO", 0).getString("FCM_TOKEN_LACS", ""));

        // Polls up to 250 rounds of 20 ms, about five seconds, until the doorbell is subscribed
        // with the new token.
        for (int i = 0; i < 250 && api.checkSubscribe(DOORBELL, "", "", "i8-new-token", 0) != 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, api.checkSubscribe(DOORBELL, "", "", "i8-new-token", 0));
        // The old token must no longer be subscribed. The new subscription is removed at the end
        // so it does not carry over to later tests.
        assertEquals(0, api.checkSubscribe(DOORBELL, "", "", "i8-old-token", 0));
        api.unSubscribe(DOORBELL, "", "", "i8-new-token", 0);
    }
}
