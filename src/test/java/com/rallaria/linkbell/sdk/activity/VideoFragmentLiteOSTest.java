/*
 * Opens a stored device's live view from the home screen and checks each of its controls against
 * the device the SDK serves. open stores the device, clicks its picture and builds the
 * RingActivity that starts, keeping the controller in mLive so leave can pause, stop and destroy
 * it after every test. watch also waits for the first decoded frame and the device info before a
 * test touches any control. A microphone source set before each test feeds talk and recording.
 * await drives the main looper while the SDK's threads work, and setOnDevice changes the device's
 * own state through a separate login before a test opens the screen.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.ECTalkControlCommand;
import com.rallaria.easycamsdk.ECTalkControlParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SeqManager;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.widget.PasswordErrorAlertDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The live view opened from the home screen's row picture, and its controls. */
@RunWith(RobolectricTestRunner.class)
public class VideoFragmentLiteOSTest {
    private static final String DOORBELL = "BHDB-000101-FRONT";
    private static final String CAMERA = "BHCM-000102-GARDN";

    /**
     * The current test's live view, or null if none was opened; leave closes it.
     */
    private ActivityController<RingActivity> mLive;

    @Before
    public void microphone() {
        // The phone's microphone delivers a 10 ms frame per read, as a real one does.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The sleep paces reads like real time, and returning size reports every read as a
                // full buffer.
                sleep(10);
                return size;
            }
        });
    }

    @After
    public void leave() {
        // Stopping ends the connection; destroying ends the stream, decoder, audio and mic threads.
        if (mLive != null) {
            mLive.pause().stop().destroy();
            // Idling after destroy runs work posted during teardown.
            ShadowLooper.idleMainLooper();
        }
        // The source is cleared so the next test does not inherit it.
        ShadowAudioRecord.clearSource();
    }

    /** Stores the device, taps its picture on the home screen and opens the live view that starts. */
    private RingActivity open(String uid, int type, String password, String model) {
        ContentValues values = new ContentValues();
        values.put("devType", type);
        values.put("devName", "Front door");
        values.put("uid", uid);
        values.put("password", password);
        // model may be null; the lock test passes a model name and expects the lock controls to
        // show.
        values.put("modelName", model);
        values.put("SortId", 1);
        DevListDatabaseHelper helper = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        helper.insert(values);
        helper.close();
        DoorBellMainActivity home = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.rv_device_list);
        list.measure(0, 0);
        // Layout makes the list create its first row so its picture can be clicked.
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.iv_device_list_item_img).performClick();
        // The controller goes into mLive before any assertion, so leave closes the screen even
        // when the test fails.
        mLive = Robolectric.buildActivity(RingActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        return mLive.get();
    }

    /** The live view of a device with the right password, once its picture and device info are in. */
    private RingActivity watch(String uid, int type, String model) {
        RingActivity a = open(uid, type, "123456", model);
        // A decoded frame and the visible battery view must both be present before controls are
        // used.
        await(() -> video(a).getBitmap() != null && v(a, R.id.bv_battery).getVisibility() == View.VISIBLE);
        // The V3 camera's people-only state comes with its PIR info, the last reply at start.
        await(() -> type != 20 || v(a, R.id.btn_human).isSelected());
        return a;
    }

    private static StreamView video(Activity a) {
        // The stream view is the first child of the player layout.
        return (StreamView) ((ViewGroup) v(a, R.id.layout_player)).getChildAt(0);
    }

    private static View v(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) v(a, id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until cond holds, for 6 s at most. */
    private static void await(BooleanSupplier cond) {
        // The condition is checked before each idle and once more after the deadline, so the
        // assertion reports its final value.
        long end = System.currentTimeMillis() + 6000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
        assertTrue(cond.getAsBoolean());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A column of the device's stored row. */
    private static String stored(Context context, String uid, int column) {
        DevListDatabaseHelper helper = new DevListDatabaseHelper(context);
        // Opens its own helper, so it reads whatever the activity has written to the database.
        Cursor row = helper.query(uid);
        row.moveToFirst();
        String value = row.getString(column);
        row.close();
        helper.close();
        return value;
    }

    /** Sends one command straight to the stand-in device: set-up, as if the device itself changed. */
    private static void setOnDevice(String uid, String json) throws InterruptedException {
        EasyCamApi api = EasyCamApi.getInstance();
        CountDownLatch login = new CountDownLatch(1);
        CountDownLatch reply = new CountDownLatch(1);
        // Separate sequence numbers tie the login result and the command reply to these callbacks.
        int loginSeq = SeqManager.getSeq();
        int cmdSeq = SeqManager.getSeq();
        EasyCamApi.LoginResultCallback loginCb = (h, err, token, charging, battery) -> login.countDown();
        EasyCamApi.CommandResultCallback cmdCb = (h, err, content, seq) -> reply.countDown();
        // Callbacks are registered before the calls, so a fast reply cannot be missed.
        api.addLogInResultCallback(loginCb, loginSeq);
        api.addCommandResultCallback(cmdCb, cmdSeq);
        int handle = api.logIn(uid, "123456", "", loginSeq, 0, 0, 0, 7, 30);
        // Each step waits at most 5 s and fails the test if no answer comes.
        assertTrue(login.await(5, TimeUnit.SECONDS));
        api.sendCommand(handle, json, json.length(), cmdSeq);
        assertTrue(reply.await(5, TimeUnit.SECONDS));
        // Logs out and unregisters both callbacks so they do not stay on the singleton.
        api.logOut(handle);
        api.removeLogInResultCallback(loginCb);
        api.removeCommandResultCallback(cmdCb);
    }

    @Test
    public void homeScreenPictureOpensDecodedLiveVideoWithItsInfo() {
        RingActivity a = watch(DOORBELL, 2, null);
        // The stand-in's 320x240 test picture, decoded (not a black frame).
        assertEquals(320, video(a).getBitmap().getWidth());
        assertNotEquals(0xFF000000, video(a).getBitmap().getPixel(160, 60));
        // The frame-rate label looks like 15fps; requiring a first digit of 1 to 9 rules out 0fps.
        await(() -> text(a, R.id.tv_video_fps).matches("[1-9]\\d*fps"));
        assertEquals(View.VISIBLE, v(a, R.id.iv_wifi_quality).getVisibility());
        // The firmware the device reports is stored with the device for the home screen.
        assertEquals("10305", stored(a, DOORBELL, 10));
        // The speaker button mutes the device's sound.
        v(a, R.id.btn_audio).performClick();
        assertFalse(v(a, R.id.btn_audio).isSelected());
    }

    @Test
    public void wrongStoredPasswordAsksForItAndRetriesWithTheNewOne() {
        RingActivity a = open(DOORBELL, 2, "000000", null);
        // This dialog appears after the login with 000000 fails.
        await(() -> dialog() instanceof PasswordErrorAlertDialog && dialog().isShowing());
        ((EditText) dialog().findViewById(R.id.et_password_error_edit_password)).setText("123456");
        dialog().findViewById(R.id.widget_alert_positive).performClick();
        await(() -> video(a).getBitmap() != null);
        // The accepted password is written back to the stored row, in column 5.
        assertEquals("123456", stored(a, DOORBELL, 5));
    }

    @Test
    public void aTalkCommandKeepsItsOwnRequestWhenAnotherIsBuilt() {
        ECTalkControlParam open = new ECTalkControlParam();
        open.setIsEnable(true);
        ECTalkControlParam close = new ECTalkControlParam();
        close.setIsEnable(false);
        ECTalkControlCommand first = new ECTalkControlCommand(7, open);
        // Built only for its side effect: the first command's message must still carry its own
        // cmdId afterwards.
        new ECTalkControlCommand(7, close);
        assertTrue(first.getMessage().contains("\"cmdId\":256"));
    }

    @Test
    public void talkOpensTheDeviceTalkChannel() {
        // Granted before the screen opens so the talk button can use the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RingActivity a = watch(DOORBELL, 2, null);
        // With animations off, as a phone may have them: the progress circle's frames would move
        // the fake clock past the command's 5 s timeout before the device's answer.
        ValueAnimator.setDurationScale(0);
        v(a, R.id.btn_talk).performClick();
        // The button stays disabled while the command waits for the device.
        assertFalse(v(a, R.id.btn_talk).isEnabled());
        // Selected once the device's answer opens the talk channel.
        await(() -> v(a, R.id.btn_talk).isEnabled() && v(a, R.id.btn_talk).isSelected());
        // The latest toast must not be the busy message.
        assertNotEquals(a.getString(R.string.talk_is_busy), toast());
    }

    @Test
    public void snapshotLandsInTheAlbumFolder() {
        RingActivity a = watch(DOORBELL, 2, null);
        v(a, R.id.btn_snap).performClick();
        // Any toast ends the wait, and the next line checks that it is the success message.
        await(() -> toast() != null);
        assertEquals(a.getString(R.string.Snapshot_OK), toast());
        File[] shots = Paths.getSnapshotDirectory(a, Paths.getAppName(a)).listFiles();
        // Exactly one file, a JPEG larger than 1000 bytes.
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".jpg") && shots[0].length() > 1000);
    }

    @Test
    public void recordWritesAnMp4() throws Exception {
        RingActivity a = watch(DOORBELL, 2, null);
        v(a, R.id.btn_record).performClick();
        assertTrue(v(a, R.id.btn_record).isSelected());
        // About 1.5 s of recording with the looper running; the prefix "REC 00:00:0" accepts any
        // time from 0 to 9 seconds.
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        assertTrue(text(a, R.id.tv_record_time).startsWith("REC 00:00:0"));
        // The second click stops recording and writes the file.
        v(a, R.id.btn_record).performClick();
        File[] files = Paths.getRecordingDirectory(a, Paths.getAppName(a)).listFiles();
        assertEquals(1, files.length);
        // ISO-8859-1 maps each byte to one char, so box names can be searched as text.
        String mp4 = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1);
        // An MP4 with its index, an H.264 track (avcC) and an AAC track (mp4a).
        assertTrue(files[0].getName().endsWith(".mp4") && mp4.startsWith("ftyp", 4));
        assertTrue(mp4.contains("moov") && mp4.contains("avcC") && mp4.contains("mp4a"));
    }

    @Test
    public void streamQualitySwitchesAndIsRemembered() {
        RingActivity a = watch(CAMERA, 20, null);
        // Switches to type 1 and then to 0, so the test ends with 0 stored.
        for (int type : new int[]{1, 0}) {
            // tx_vga_two opens the choice, which shows tx_vga_one, and clicking that picks the
            // other quality.
            v(a, R.id.tx_vga_two).performClick();
            assertEquals(View.VISIBLE, v(a, R.id.tx_vga_one).getVisibility());
            v(a, R.id.tx_vga_one).performClick();
            // The choice is stored per uid in the StreamType preferences, and -1 stands for no
            // entry.
            await(() -> a.getSharedPreferences("StreamType", Context.MODE_PRIVATE).getInt(CAMERA, -1) == type);
            assertEquals(a.getString(type == 1 ? R.string.video_mode_hd : R.string.video_mode_smooth),
                    text(a, R.id.tx_vga_one));
        }
    }

    @Test
    public void openLockFreesItsButtonAfterTheAnswerOrAFailure() throws Exception {
        // With this model name the lock controls are shown.
        RingActivity a = watch(DOORBELL, 2, "M6ProL");
        assertEquals(View.VISIBLE, v(a, R.id.layout_open_lock).getVisibility());
        for (int i = 0; i < 2; i++) {
            v(a, R.id.btn_open_lock1).performClick();
            // Disabled while the command is pending, and enabled again after the answer in round
            // one and after the failed send in round two.
            assertFalse(v(a, R.id.btn_open_lock1).isEnabled());
            await(() -> v(a, R.id.btn_open_lock1).isEnabled());
            // Then the link to the device drops, so the next command cannot be sent.
            Field handle = VideoFragmentLiteOS.class.getDeclaredField("mHandle");
            handle.setAccessible(true);
            EasyCamApi.getInstance().logOut(handle.getInt(
                    a.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
        }
    }

    @Test
    public void lampSwitchesOnAndOff() {
        RingActivity a = watch(CAMERA, 20, null);
        assertEquals(View.VISIBLE, v(a, R.id.layout_open_lamp).getVisibility());
        for (boolean on : new boolean[]{true, false}) {
            v(a, R.id.image_open_lamp).performClick();
            // The lamp dialog is opened again each round and dismissed at the end of it.
            View lamp = dialog().findViewById(R.id.ima_dialog_open_lamp);
            lamp.performClick();
            // The button is disabled while the command runs, so its being enabled again marks the
            // end of the command.
            await(lamp::isEnabled);
            // The first round turns the lamp on and the second turns it off.
            assertEquals(on, lamp.isSelected());
            dialog().dismiss();
        }
    }

    @Test
    public void sirenStartsAndStops() {
        RingActivity a = watch(CAMERA, 20, null);
        v(a, R.id.image_open_alert).performClick();
        // One dialog stays open through both rounds.
        View siren = dialog().findViewById(R.id.ima_dialog_open_alert);
        for (boolean on : new boolean[]{true, false}) {
            siren.performClick();
            await(siren::isEnabled);
            assertEquals(on, siren.isSelected());
        }
    }

    @Test
    public void peopleOnlyDetectionToggles() {
        RingActivity a = watch(CAMERA, 20, null);
        // watch left people-only selected, so the first toggle turns it off and the second turns
        // it back on; each toggle needs confirming.
        for (boolean on : new boolean[]{false, true}) {
            v(a, R.id.btn_human).performClick();
            dialog().findViewById(R.id.widget_alert_positive).performClick();
            await(() -> v(a, R.id.btn_human).isSelected() == on);
        }
    }

    @Test
    public void firmwareCheckAsksTheServerWithTheDeviceVersion() throws Exception {
        // A local server answers the check as an HTTP proxy, so the vendor's host is not reached.
        StringBuilder query = new StringBuilder();
        // Port 0 takes any free port on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Through a proxy the request line carries the full URL, so the recorded URI includes
            // the query.
            query.append(exchange.getRequestURI());
            // has_new_version 0 is expected to produce the no-upgrade message asserted below.
            byte[] body = "{\"has_new_version\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The check's request goes through this proxy, and finally clears both properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            RingActivity a = watch(DOORBELL, 2, null);
            v(a, R.id.btn_fw_upgrade).performClick();
            await(() -> dialog() != null && dialog().findViewById(R.id.widget_alert_message) != null);
            // 10305 is the firmware version the device reports, which the decode test also finds
            // stored.
            assertTrue(query.toString(), query.toString().contains("version_code=10305&uid=" + DOORBELL));
            assertEquals(a.getString(R.string.doorbell_setting_dev_info_no_need_upgrade_msg),
                    ((TextView) dialog().findViewById(R.id.widget_alert_message)).getText().toString());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void burnUidSendsTheScannedUidsFactoryData() throws Exception {
        File csv = new File(RuntimeEnvironment.getApplication().getFilesDir(), "uids.csv");
        // Two comma-separated rows, and only the second starts with the uid the scan returns.
        Files.write(csv.toPath(), "OTHR-000001-AAAAA,pw1,key1,lic1\nBURN-000002-BBBBB,pw2,key2,lic2\n"
                .getBytes(StandardCharsets.UTF_8));
        // The burn tool reads its file path from these preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("TEST_TOOL", Context.MODE_PRIVATE).edit()
                .putString("UID_BURN_FILE_PATH", csv.getPath()).commit();
        RingActivity a = watch(DOORBELL, 2, null);
        v(a, R.id.btn_burn_uid).performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(QRCodeScan.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("BURN_UID", false));
        // Delivers the result as if the scanner had returned this uid.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("UID", "BURN-000002-BBBBB"));
        // Waits for the exact success toast text.
        await(() -> "UID烧录成功".equals(toast()));
    }

    @Test
    public void wrongSdCardFormatOffersToFormatIt() throws Exception {
        // The card reads as wrongly formatted and unusable (0 MB): the device cannot format it,
        // and its seeded recordings stay.
        setOnDevice(DOORBELL, "{\"cmdId\":513,\"sdCardFormatErr\":1,\"sdTotalMB\":0}");
        try {
            RingActivity a = watch(DOORBELL, 2, null);
            // Card info that carries the error brings up the format prompt.
            await(() -> dialog() != null && dialog().findViewById(R.id.widget_alert_positive) != null);
            dialog().findViewById(R.id.widget_alert_positive).performClick();
            dialog().findViewById(R.id.station_format_btn_start).performClick();
            // With a 0 MB card the format is expected to fail.
            await(() -> a.getString(R.string.remote_sd_card_format_fail).equals(toast()));
        } finally {
            // Restores a working card so later tests see the usual state.
            setOnDevice(DOORBELL, "{\"cmdId\":513,\"sdCardFormatErr\":0,\"sdTotalMB\":30436}");
        }
    }
}
