/*
 * Robolectric tests that open each device settings screen the way the app does, wait for the
 * EasyCamApi singleton to answer, change a value and check it in a fresh screen. The @Before
 * method seeds the device list database with three devices. settings() and row() build the
 * settings list and capture the intent it starts. open() builds whatever activity that intent
 * names, and expect() pumps the main looper until a view shows the wanted value. reseed() nulls
 * the singleton so that the next command runs against a new instance. The usual order is: open,
 * expect or loaded, act, reopen with the same intent, then reseed and expect the failure message.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.StreamView;
import com.rallaria.linkbell.sdk.widget.SwitchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * The device settings screens, started with the intents DoorBellSettingActivity
 * builds (its rows, or its branches for ids 6, 8, 11 and 12 that no row shows), on the device
 * stand-in. Each test reads the device's value, sends a change and reads it back in a reopened
 * screen; then the device drops the session and the next command shows its failure message.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingScreensTest {
    private static final String BELL = "BHDB-000101-FRONT";
    private static final String STATION = "BHST-000103-HOMEB";

    @Before
    public void storeDevices() {
        // A phone has its app's external storage, where downloads to share are kept.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DevListDatabaseHelper db = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        // The three arrays run in parallel: the uid at index i gets the device type at the same
        // index of the inline array and SortId i. For example, i = 2 stores BELL with type 2 and
        // SortId 2.
        String[] uids = {STATION, "BHCM-000102-GARDN", BELL};
        for (int i = 0; i < uids.length; i++) {
            ContentValues v = new ContentValues();
            v.put("uid", uids[i]);
            v.put("devName", uids[i]);
            v.put("devType", new int[]{14, 20, 2}[i]);
            // Every device gets the same password, which the firmware test logs in with; the
            // wrong-password tests overwrite it with "000000".
            v.put("password", "123456");
            v.put("SortId", i);
            db.insert(v);
        }
        // Each insert has finished by now, so the helper is closed before any activity opens its
        // own.
        db.close();
    }

    /**
     * The stand-in's next getInstance() reads its seed again: sessions and changed settings are
     * gone. It is the device dropping the connection, and it leaves the devices as seeded.
     */
    @After
    public void leaveTheDevicesAsSeeded() throws ReflectiveOperationException {
        reseed();
    }

    private static void reseed() throws ReflectiveOperationException {
        // The callback is cleared before the field is nulled, because calling getInstance()
        // afterwards would create a new instance and clear the callback on that one instead of the
        // old one.
        EasyCamApi.getInstance().setAVStreamCallback(null);
        // The field is looked up by name, so a rename makes this throw NoSuchFieldException, which
        // the declared ReflectiveOperationException lets through.
        Field instance = EasyCamApi.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The field is static, so the receiver is null; the value null makes the next
        // getInstance() build the object again.
        instance.set(null, null);
    }

    private static DoorBellSettingActivity settings(String uid, int type, String mac) {
        // setup() runs create, start and resume, so the list has its rows before a test clicks it.
        // mac may be null, and only the station test passes one.
        return Robolectric.buildActivity(DoorBellSettingActivity.class, new Intent().putExtra("UID", uid)
                .putExtra("DEV_NAME", uid).putExtra("DEV_TYPE", type).putExtra("macDev", mac)).setup().get();
    }

    /** The intent the settings screen starts for a row id (the click map keys on the id alone). */
    private static Intent row(String uid, int type, String mac, long id) {
        DoorBellSettingActivity settings = settings(uid, type, mac);
        ((ListView) settings.findViewById(R.id.lv_doorbell_setting)).performItemClick(null, 0, id);
        // This consumes the started intent; if the click started nothing, it returns null and the
        // following open() fails.
        return shadowOf(settings).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; asSubclass throws ClassCastException when
        // the class is not an Activity.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // Building from the same intent each time gives a new screen that reads the device again,
        // which is how each test checks a saved value.
        return (T) Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
    }

    private static boolean until(Supplier<Boolean> done, long ms) throws InterruptedException {
        // The condition is tested before every pass. Each pass runs the tasks queued on the main
        // looper, then sleeps 20 ms so background callbacks can post. With ms = 3000 that is at
        // most about 150 passes.
        for (long end = System.currentTimeMillis() + ms; !done.get() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The result is false on timeout; callers decide whether that fails the test.
        return done.get();
    }

    /** Lets the looper and the device answer (up to 10 s) until the value shows, then asserts it. */
    private static void expect(Object want, Supplier<Object> got) throws InterruptedException {
        // The boolean from until() is ignored; assertEquals then fails with both the wanted and
        // the actual value.
        until(() -> Objects.equals(want, got.get()), 10000);
        assertEquals(want, got.get());
    }

    /** The loading dialog is gone: the device's answer is on screen. */
    private static void loaded() throws InterruptedException {
        // A dialog must already have been shown in this test, otherwise getLatestDialog() returns
        // null and the supplier throws.
        expect(false, () -> ShadowDialog.getLatestDialog().isShowing());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, when it is hidden, or when it has no alert message
        // view. So assertEquals(null, alert()) means no error alert is up.
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(R.id.widget_alert_message);
        return message == null ? null : message.getText().toString();
    }

    /** The device drops the session; the next tap on the view shows the message. */
    private static void failsWith(Activity a, int viewId, int message) throws Exception {
        // Reseeding first means the session the screen holds is unknown to the next instance, so
        // the tapped command fails.
        reseed();
        a.findViewById(viewId).performClick();
        expect(a.getString(message), DeviceSettingScreensTest::alert);
    }

    private static NumberPicker wheel(View v) {
        // Depth-first search that checks children before the view itself and returns the first
        // NumberPicker found, or null if there is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            NumberPicker w = wheel(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return v instanceof NumberPicker ? (NumberPicker) v : null;
    }

    private static void pick(Activity a, int rowId, int option) {
        a.findViewById(rowId).performClick();
        // The picker is searched for in this activity's window, and a null result throws. The
        // value is set on the wheel directly and then confirmed with the OK button.
        wheel(a.getWindow().getDecorView()).setValue(option);
        a.findViewById(R.id.tx_pick_ok).performClick();
    }

    @Test
    public void timeZoneAndDstAreReadAndSentFromThePickers() throws Exception {
        DoorBellSettingActivity settings = settings(BELL, 2, null);
        // Time settings are opened from a fixed view, not a list row, so the intent is taken from
        // the activity after the click.
        settings.findViewById(R.id.ll_dev_setting_time).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        TimeSettingActivity time = open(intent);
        // The seeded zone is GMT+01:00 with DST shown as "0".
        expect("GMT+01:00", () -> text(time, R.id.tv_time_setting_timezone_content));
        assertEquals("0", text(time, R.id.tv_time_setting_timeDst_content));
        // Wheel index 17 is expected to show GMT+03:00, two steps past the seeded zone's text.
        pick(time, R.id.layout_time_setting_timezone, 17);
        expect("GMT+03:00", () -> text(time, R.id.tv_time_setting_timezone_content));
        // DST index 0 displays "1H"; the saved toast checked next comes from this second save.
        pick(time, R.id.layout_time_setting_dst, 0);
        expect("1H", () -> text(time, R.id.tv_time_setting_timeDst_content));
        assertEquals(time.getString(R.string.doorbell_setting_time_settings_saved_success), ShadowToast.getTextOfLatestToast());
        // Reopening with the same intent reads both values back from the device.
        TimeSettingActivity again = open(intent);
        expect("GMT+03:00", () -> text(again, R.id.tv_time_setting_timezone_content));
        assertEquals("1H", text(again, R.id.tv_time_setting_timeDst_content));

        // Reseeding drops the session held by the reopened screen, so its next set call fails.
        reseed();
        pick(again, R.id.layout_time_setting_timezone, 0);
        // A set failure other than code 10 shows the read-failure message (the screen's own rule).
        expect(again.getString(R.string.doorbell_setting_get_param_fail), DeviceSettingScreensTest::alert);
    }

    @Test
    public void batteryTypeIsReadAndSaved() throws Exception {
        Intent intent = row(BELL, 0, null, 1); // the battery row is listed for type 0
        BatSelectActivity bat = open(intent);
        // The seeded battery type is rechargeable; tapping the other layout and saving should
        // switch it.
        expect(true, () -> ((CompoundButton) bat.findViewById(R.id.rb_bat_type_rechargeable)).isChecked());
        bat.findViewById(R.id.layout_bat_type_unrechargeable).performClick();
        bat.findViewById(R.id.btn_bat_type_save).performClick();
        expect(bat.getString(R.string.battery_type_saved), ShadowToast::getTextOfLatestToast);
        BatSelectActivity again = open(intent);
        expect(true, () -> ((CompoundButton) again.findViewById(R.id.rb_bat_type_unrechargeable)).isChecked());
        // Save must report the set failure once the session is gone.
        failsWith(again, R.id.btn_bat_type_save, R.string.doorbell_setting_set_param_fail);
    }

    @Test
    public void mirrorAndFlipAreSentUnderTheLivePicture() throws Exception {
        MirrorFlipActivity mirror = open(row(BELL, 2, null, 5));
        // The stream view is the first child of the player layout. The width reads 0 until a frame
        // arrives and 320 once frames are drawn.
        StreamView picture = (StreamView) ((ViewGroup) mirror.findViewById(R.id.layout_player)).getChildAt(0);
        expect(320, () -> picture.getBitmap() == null ? 0 : picture.getBitmap().getWidth());
        mirror.findViewById(R.id.btn_mirror_video).performClick();
        // Each command waits for its loading dialog to close, so the flip is not sent while the
        // mirror is still pending.
        loaded();
        mirror.findViewById(R.id.btn_flip_video).performClick();
        loaded();
        // No error alert means both commands succeeded.
        assertEquals(null, alert());
        failsWith(mirror, R.id.btn_flip_video, R.string.doorbell_setting_set_param_fail);
    }

    @Test
    public void powerFrequencyIsReadAndSaved() throws Exception {
        Intent intent = row(BELL, 2, null, 6);
        PwrFreqActivity pwr = open(intent);
        Spinner spinner = pwr.findViewById(R.id.sp_power_freq);
        // The seeded frequency is at spinner position 1.
        expect(1, spinner::getSelectedItemPosition);
        // Position 0 is the 60 Hz entry, which the reopened screen is expected to show after
        // saving.
        spinner.setSelection(0);
        pwr.findViewById(R.id.btn_pwr_freq_save).performClick();
        expect(pwr.getString(R.string.doorbell_setting_pwr_freq_saved_success), ShadowToast::getTextOfLatestToast);
        PwrFreqActivity again = open(intent);
        // The reopened screen is only read after its loading dialog closes, which is when the
        // device answer is on screen.
        loaded();
        assertEquals(pwr.getString(R.string.doorbell_setting_pwr_freq_60HZ),
                ((Spinner) again.findViewById(R.id.sp_power_freq)).getSelectedItem());
        failsWith(again, R.id.btn_pwr_freq_save, R.string.doorbell_setting_set_param_fail);
    }

    @Test
    public void powerFrequencyRetryAfterAWrongPasswordReportsTheNewAttempt() throws Exception {
        Intent intent = row(BELL, 2, null, 6);
        ContentValues wrong = new ContentValues();
        wrong.put("password", "000000");
        // Only the password column of BELL changes, so the next login from the opened screen is
        // refused.
        new DevListDatabaseHelper(RuntimeEnvironment.getApplication()).update(wrong, BELL);
        open(intent);
        expect(true, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A reference to the first alert is kept so that the check below can tell a new dialog
        // from this one.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The retried login fails the same way, and its result is shown, not dropped as stale.
        expect(true, () -> ShadowAlertDialog.getLatestAlertDialog() != first
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void volumesAndIndicatorFromTheHomeScreensSettingButton() throws Exception {
        // The home screen takes no extras and lists the devices stored in the database.
        DoorBellMainActivity home = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        RecyclerView devices = home.findViewById(R.id.rv_device_list);
        // RecyclerView creates child views only after measure and layout, so these calls give it a
        // 1080 × 4000 area for the rows.
        devices.measure(0, 0);
        devices.layout(0, 0, 1080, 4000);
        devices.getChildAt(0).findViewById(R.id.btn_device_setting).performClick(); // the doorbell
        DoorBellSettingActivity settings = open(shadowOf(home).getNextStartedActivity());
        ListView rows = settings.findViewById(R.id.lv_doorbell_setting);
        // The shadow click takes a position, so the loop looks up the position whose item id is 7.
        // If no row has that id, nothing starts and open() fails.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemIdAtPosition(i) == 7) {
                shadowOf(rows).performItemClick(i);
            }
        }
        Intent intent = shadowOf(settings).getNextStartedActivity();
        DoorBellVolumeSettingActivity volume = open(intent);
        // The seeded volume is 6; only the indicator is toggled, so the volume must read 6 again
        // after the reopen.
        expect(6, ((SeekBar) volume.findViewById(R.id.sb_doorbell_setting_volume))::getProgress);
        SwitchView led = volume.findViewById(R.id.sw_doorbell_setting_audio_indicator);
        assertTrue(led.isOpened());
        led.performClick();
        volume.findViewById(R.id.btn_audio_indicator_setting_save).performClick();
        loaded();
        DoorBellVolumeSettingActivity again = open(intent);
        expect(6, ((SeekBar) again.findViewById(R.id.sb_doorbell_setting_volume))::getProgress);
        assertFalse(((SwitchView) again.findViewById(R.id.sw_doorbell_setting_audio_indicator)).isOpened());
        failsWith(again, R.id.btn_audio_indicator_setting_save, R.string.doorbell_setting_set_param_fail);
    }

    @Test
    public void nightVisionModeOfAStationsDoorbellIsReadAndSaved() throws Exception {
        // The branch for id 8 passes the type and MAC: a station's doorbell is reached through its station.
        Intent intent = row(STATION, 768, "00:1A:2B:03:03:01", 8);
        // The settings screen passes the MAC under DEV_MAC, a different key from the macDev extra
        // it was given.
        assertEquals("00:1A:2B:03:03:01", intent.getStringExtra("DEV_MAC"));
        LightSettingActivity light = open(intent);
        // The content layout becomes visible once the device has answered; the auto mode mark is
        // the seeded choice.
        expect(View.VISIBLE, () -> light.findViewById(R.id.activity_light_ll_context_layout).getVisibility());
        assertEquals(View.VISIBLE, light.findViewById(R.id.iv_mode_auto_image).getVisibility());
        light.findViewById(R.id.rl_mode_force_day_directions_layout).performClick();
        // Saving is a menu action, not a button, so it is sent through the shadow's menu click.
        shadowOf(light).clickMenuItem(R.id.action_save);
        loaded();
        LightSettingActivity again = open(intent);
        expect(View.VISIBLE, () -> again.findViewById(R.id.iv_mode_force_day_directions_image).getVisibility());
        // After the save, force-day is marked and auto is hidden.
        assertEquals(View.GONE, again.findViewById(R.id.iv_mode_auto_image).getVisibility());

        reseed();
        shadowOf(again).clickMenuItem(R.id.action_save);
        // The failure is also shown in the alert when the menu save is tapped without a session.
        expect(again.getString(R.string.doorbell_setting_set_param_fail), DeviceSettingScreensTest::alert);
    }

    @Test
    public void removalAlarmIsReadAndSaved() throws Exception {
        Intent intent = row(BELL, 2, null, 13);
        RemoveAlarmSettingActivity alarm = open(intent);
        loaded();
        SwitchView enable = alarm.findViewById(R.id.sw_remove_alarm_setting_enable);
        // Removal alarm is seeded off; the test turns it on, saves, and expects it on after the
        // reopen.
        assertFalse(enable.isOpened());
        enable.performClick();
        alarm.findViewById(R.id.btn_remove_alarm_setting_save).performClick();
        expect(alarm.getString(R.string.dev_setting_remove_alarm_setting_saved), ShadowToast::getTextOfLatestToast);
        RemoveAlarmSettingActivity again = open(intent);
        expect(true, ((SwitchView) again.findViewById(R.id.sw_remove_alarm_setting_enable))::isOpened);
        failsWith(again, R.id.btn_remove_alarm_setting_save, R.string.doorbell_setting_set_param_fail);
    }

    private static void format(Activity sd) {
        // Tapping format opens a confirmation dialog, which must be the latest dialog when its
        // start button is tapped.
        sd.findViewById(R.id.rl_activity_format_sd_format).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.station_format_btn_start).performClick();
    }

    @Test
    public void stationSdCardUsageIsShownAndFormatted() throws Exception {
        Intent intent = row(STATION, 14, null, 15);
        StationAndVthreeFormatSdCardActivity sd = open(intent);
        // The seeded card shows 931.5G in total and 51.4G in the other usage field.
        expect("931.5G", () -> text(sd, R.id.tx_sdTotal_title));
        assertEquals("51.4G/", text(sd, R.id.tx_sdSurplusMB_title));
        format(sd);
        expect(sd.getString(R.string.remote_sd_card_format_success), ShadowToast::getTextOfLatestToast);
        StationAndVthreeFormatSdCardActivity again = open(intent);
        // After a format the reopened screen shows "0M/" in the field that read "51.4G/" before.
        expect("0M/", () -> text(again, R.id.tx_sdSurplusMB_title));

        reseed();
        format(again);
        // This screen reports a failed format with a toast, not an alert dialog.
        expect(again.getString(R.string.remote_sd_card_format_fail), ShadowToast::getTextOfLatestToast);
    }

    @Test
    public void remoteDebugLevelLogsAndRtmpUrl() throws Exception {
        Intent intent = row(BELL, 2, null, 11);
        DebugActivity debug = open(intent);
        Spinner level = debug.findViewById(R.id.sp_debug_log_level);
        // The seeded log level is at position 2 and the device lists one remote log.
        expect(2, level::getSelectedItemPosition);
        ListView logs = debug.findViewById(R.id.lv_remote_log_list);
        expect(1, logs::getCount);
        level.setSelection(3);
        // Log saving is toggled, and a push URL is typed and saved; the reopened screen must show
        // all three values.
        debug.findViewById(R.id.sw_debug_save_log).performClick();
        ((EditText) debug.findViewById(R.id.et_debug_rtmp_push_url)).setText("rtmp://127.0.0.1/live/bell");
        debug.findViewById(R.id.btn_debug_rtmp_save).performClick();
        loaded();
        // The log's size comes with the start reply (on the main thread), its data on the device's
        // thread: the reply is handled as soon as it is posted, and if the data still comes first
        // the download never ends and the user taps again.
        for (int i = 0; i < 3 && shadowOf(debug).peekNextStartedActivity() == null; i++) {
            // Taps share on the first log row, starting a download from the device.
            logs.getChildAt(0).findViewById(R.id.btn_remote_log_list_share).performClick();
            ShadowLooper.idleMainLooper();
            // Waits up to about 3000 × 1 ms for a task to be posted to the main looper; isIdle()
            // stays true while nothing is queued.
            for (int t = 0; t < 3000 && shadowOf(Looper.getMainLooper()).isIdle(); t++) {
                Thread.sleep(1);
            }
            until(() -> shadowOf(debug).peekNextStartedActivity() != null, 3000);
        }
        Intent chooser = shadowOf(debug).getNextStartedActivity();
        // If no activity started, the comparison uses the text "nothing started", so the test
        // fails with a readable message instead of a NullPointerException.
        assertEquals(Intent.ACTION_CHOOSER, chooser == null ? "nothing started" : chooser.getAction());
        // The chooser wraps the share intent, and that intent's EXTRA_STREAM holds the Uri of the
        // downloaded log.
        Uri log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // readAllBytes reads the whole stream through the app's content resolver; the log must
        // start with the line "boot ok".
        assertTrue(new String(debug.getContentResolver().openInputStream(log).readAllBytes()).startsWith("boot ok\n"));
        DebugActivity again = open(intent);
        expect(3, ((Spinner) again.findViewById(R.id.sp_debug_log_level))::getSelectedItemPosition);
        expect(true, ((CompoundButton) again.findViewById(R.id.sw_debug_save_log))::isChecked);
        expect("rtmp://127.0.0.1/live/bell", () -> text(again, R.id.et_debug_rtmp_push_url));

        reseed();
        ((Spinner) again.findViewById(R.id.sp_debug_log_level)).setSelection(1);
        expect(again.getString(R.string.doorbell_setting_set_param_fail), DeviceSettingScreensTest::alert);
    }

    @Test
    public void autoExposureInfoIsRead() throws Exception {
        // The intent names the class directly and carries only UID and DEV_TYPE.
        AEInfosActivity ae = open(new Intent(RuntimeEnvironment.getApplication(), AEInfosActivity.class)
                .putExtra("UID", "BHCM-000102-GARDN").putExtra("DEV_TYPE", 20)); // it has no caller
        // The seeded sensor is SC2336 with luminance 82.
        expect("SC2336", () -> text(ae, R.id.tv_ae_infos_sensor_type));
        assertEquals("82", text(ae, R.id.tv_ae_infos_lum));
        // Refreshing without a session shows the read failure, not the set failure.
        failsWith(ae, R.id.btn_update_ae_infos, R.string.doorbell_setting_get_param_fail);
    }

    @Test
    public void pirDataScreenConnectsStartsAndStopsAndReportsAWrongPassword() throws Exception {
        Intent intent = row(BELL, 2, null, 12);
        PIRDataActivity pir = open(intent);
        loaded();
        // Start is only enabled once the screen has connected and loaded.
        assertTrue(pir.findViewById(R.id.btn_pir_data_start).isEnabled());
        for (int button : new int[]{R.id.btn_pir_data_start, R.id.btn_pir_data_stop}) {
            pir.findViewById(button).performClick();
            // Each command shows a loading dialog right after the tap; loaded() then waits for it
            // to close.
            assertTrue(ShadowDialog.getLatestDialog().isShowing()); // until the device answers
            loaded();
            assertEquals(null, alert());
        }

        ContentValues wrong = new ContentValues();
        wrong.put("password", "000000");
        // The password changes while the first screen is still open, so only the new screen below
        // logs in with the wrong one.
        new DevListDatabaseHelper(pir).update(wrong, BELL);
        open(intent);
        // The expected message is the connect-failure text, the code -2 in parentheses, then the
        // unauthorized text on a new line.
        expect(pir.getString(R.string.Connect_Fail) + " (-2)\n" + pir.getString(R.string.Unauthorized), () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d == null ? null : shadowOf(d).getMessage().toString();
        });
    }

    @Test
    public void firmwareUpgradeIsSentOverTheCallersConnection() throws Exception {
        // The screen has no caller; a caller hands over the handle of its open connection.
        int[] login = {1};
        // The callback is registered under 99, the same value passed to logIn below. login[0]
        // starts at 1, so the wait only ends when the callback stores error 0.
        EasyCamApi.getInstance().addLogInResultCallback((h, error, channel, charging, battery) -> login[0] = error, 99);
        // The returned handle is what the screen receives; the login must succeed before the
        // screen is opened.
        int handle = EasyCamApi.getInstance().logIn(BELL, "123456", "", 99, 0, 0, 0, 0, 30);
        expect(0, () -> login[0]);
        ManualFWUpgradeActivity fw = open(new Intent(RuntimeEnvironment.getApplication(),
                ManualFWUpgradeActivity.class).putExtra("HANDLE", handle));
        fw.findViewById(R.id.btn_manual_fw_upgrade_do).performClick();
        // With the URL field empty, the start is refused.
        expect("Upgrade start fail", ShadowToast::getTextOfLatestToast); // no URL
        ((EditText) fw.findViewById(R.id.et_manual_fw_upgrade_url)).setText(" http://127.0.0.1/fw/bell.bin ");
        fw.findViewById(R.id.btn_manual_fw_upgrade_do).performClick();
        expect("Upgrade start success", ShadowToast::getTextOfLatestToast);
    }
}
