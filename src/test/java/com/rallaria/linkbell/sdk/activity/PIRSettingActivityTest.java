/*
 * Drives the PIR settings hub and each screen it opens against the device reached through
 * EasyCamApi, after seeding the app's device list database. A test inserts a device row, opens the
 * hub with hub(), which waits until the summary leaves its reading text, taps a row with open() to
 * build the child screen from the intent the hub started for result, changes a control, and saves
 * with saveAndBack; it then checks the hub's refreshed row and a freshly opened hub. Saved values
 * stay on the device between tests, so each saving test ends in a finally block that calls
 * restore(), which logs in directly and sends a JSON command putting the given keys back.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.SwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The motion detection hub and the PIR screens it opens, on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PIRSettingActivityTest {

    private static final String DOORBELL = "BHDB-000101-FRONT";
    private static final String CAMERA = "BHCM-000102-GARDN";
    private static final String STATION = "BHST-000103-HOMEB";
    /**
     * Passed only for the station case, where it selects the station login in restore.
     */
    private static final String DRIVEWAY_MAC = "00:1A:2B:03:03:02";

    /**
     * vThree may be null, leaving isVThreeDevice unset for plain doorbells; the helper is closed
     * after each insert.
     */
    private static void insert(String uid, int devType, Integer vThree, String password) {
        ContentValues values = new ContentValues();
        values.put("devType", devType);
        values.put("devName", uid);
        values.put("uid", uid);
        values.put("password", password);
        values.put("isVThreeDevice", vThree);
        values.put("SortId", 1);
        DevListDatabaseHelper helper = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        helper.insert(values);
        helper.close();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 5 s wall-clock deadline; each round idles the main looper so UI updates posted by
        // background device work run between checks.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The hub as the settings screen starts it; returns once it has read the PIR info. */
    private static PIRSettingActivity hub(String uid, int devType, String mac) throws InterruptedException {
        // The extras the settings screen passes; mac is null for anything but a station camera.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PIRSettingActivity.class)
                .putExtra("UID", uid).putExtra("DEV_TYPE", devType).putExtra("DEV_MAC", mac);
        return loaded(Robolectric.buildActivity(PIRSettingActivity.class, intent).setup().get());
    }

    private static PIRSettingActivity loaded(PIRSettingActivity hub) throws InterruptedException {
        TextView summary = hub.findViewById(R.id.tv_pir_setting_summary);
        // Loaded means the summary shows anything but the reading text, whether PIR info or an
        // error.
        waitFor(() -> !summary.getText().toString().equals(hub.getString(R.string.pir_setting_reading)));
        return hub;
    }

    /** Value shown on the hub's row of that name, or null when the row is missing. */
    private static String row(PIRSettingActivity hub, int name, boolean click) {
        // A height spec of 0 is UNSPECIFIED and the layout is 4000 px tall, so every row becomes a
        // child and can be matched by name.
        ListView list = hub.findViewById(R.id.lv_pir_setting);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (((TextView) item.findViewById(R.id.tv_doorbell_setting_item_name)).getText().toString().equals(hub.getString(name))) {
                if (click) {
                    // Passes the item view and its id as a real tap would.
                    list.performItemClick(item, i, list.getItemIdAtPosition(i));
                }
                return ((TextView) item.findViewById(R.id.tv_doorbell_setting_item_value)).getText().toString();
            }
        }
        return null;
    }

    /** Taps the hub's row and builds the screen it starts, with the intent it was given. */
    private static <T extends Activity> T open(PIRSettingActivity hub, int name, Class<T> cls) {
        row(hub, name, true);
        // Peeks rather than takes, so saveAndBack can later pop this same entry and compare its
        // HANDLE.
        Intent intent = shadowOf(hub).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Saves, goes back and hands the result to the hub; the screen worked on the hub's handle. */
    private static void saveAndBack(PIRSettingActivity hub, Activity child, Runnable save) throws InterruptedException {
        // Clears older toasts so the wait below only matches this save's success toast.
        ShadowToast.reset();
        save.run();
        waitFor(() -> child.getString(R.string.doorbell_setting_pir_settings_saved_success).equals(ShadowToast.getTextOfLatestToast()));
        child.onBackPressed();
        ShadowActivity.IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
        // Different defaults, -2 and -1, make the check fail if either intent lacks HANDLE.
        assertEquals(started.intent.getIntExtra("HANDLE", -2), shadowOf(child).getResultIntent().getIntExtra("HANDLE", -1));
        // Delivers the child's result to the hub's onActivityResult so the hub refreshes its row.
        shadowOf(hub).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Puts the device's PIR settings back as seeded, so other tests see the seed. */
    private static void restore(String uid, String mac, String keys) throws InterruptedException {
        EasyCamApi api = EasyCamApi.getInstance();
        // Uses the password seeded by the tests' insert calls; stations log in through the station
        // call with their MAC.
        int handle = mac == null ? api.logIn(uid, "123456", "", 424242, 0, 0, 0, 0, 30)
                : api.loginStation(uid, mac, "", "123456", 424242, 0, 0, 0, 0, 30);
        String json = "{\"cmdId\":518," + keys + "}";
        // Retries the send every 20 ms, up to 100 times, while it returns a negative value.
        for (int i = 0; i < 100 && api.sendCommand(handle, json, json.length(), 424242) < 0; i++) {
            Thread.sleep(20);
        }
        // Leaves 200 ms between the send and the logout.
        Thread.sleep(200);
        api.logOut(handle);
    }

    @Test
    public void homeAlarmButtonOpensTheHubWithTheDeviceValues() throws InterruptedException {
        insert(DOORBELL, 2, null, "123456");
        DoorBellMainActivity main = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rv_device_list);
        // A zero measure spec is UNSPECIFIED; the explicit layout then creates the device row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The alarm button on the first device row opens the hub.
        list.getChildAt(0).findViewById(R.id.btn_device_alarm).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PIRSettingActivity.class.getName(), intent.getComponent().getClassName());
        PIRSettingActivity hub = loaded(Robolectric.buildActivity(PIRSettingActivity.class, intent).setup().get());
        assertEquals(hub.getString(R.string.pir_open_state_prompt), ((TextView) hub.findViewById(R.id.tv_pir_setting_summary)).getText().toString());
        assertEquals("High", row(hub, R.string.motion_detection_range, false));
        assertEquals("All day", row(hub, R.string.pir_setting_schedule_setting, false));
        // A type 2 doorbell shows no trigger mode row, so row() finds nothing and returns null.
        assertEquals(null, row(hub, R.string.motion_detection_trigger_mode, false));
    }

    @Test
    public void wrongPasswordShowsTheConnectFailure() throws InterruptedException {
        // Stored password differs from the "123456" that logins elsewhere use.
        insert(DOORBELL, 2, null, "000000");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PIRSettingActivity.class)
                .putExtra("UID", DOORBELL).putExtra("DEV_TYPE", 2);
        PIRSettingActivity hub = Robolectric.buildActivity(PIRSettingActivity.class, intent).setup().get();
        // Waits until a dialog is up and its message view exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_message) != null);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_message)).getText().toString();
        // The failure code -2 is appended to the connect failure text, with the cause on a second
        // line.
        assertEquals(hub.getString(R.string.Connect_Fail) + " (-2)\n" + hub.getString(R.string.Unauthorized), message);
    }

    @Test
    public void rangeScreenSavesTheDistance() throws InterruptedException {
        insert(DOORBELL, 2, null, "123456");
        PIRSettingActivity hub = hub(DOORBELL, 2, null);
        DoorBellPirSpaceActivity space = open(hub, R.string.motion_detection_range, DoorBellPirSpaceActivity.class);
        SeekBar bar = space.findViewById(R.id.sb_doorbell_setting_sensitivity);
        // The seeded range shows as progress 100, which the hub lists as "High".
        assertEquals(100, bar.getProgress());
        try {
            bar.setProgress(0);
            saveAndBack(hub, space, () -> shadowOf(space).clickMenuItem(R.id.action_save));
            assertEquals("Low", row(hub, R.string.motion_detection_range, false));
            // A freshly built hub reads from the device again, so this shows the value was stored
            // there.
            assertEquals("Low", row(hub(DOORBELL, 2, null), R.string.motion_detection_range, false));
        } finally {
            restore(DOORBELL, null, "\"sensitivity\":2,\"loiteringTime\":0");
        }
    }

    @Test
    public void triggerModeScreenSavesTheLoiteringTime() throws InterruptedException {
        insert(CAMERA, 20, 300, "123456");
        PIRSettingActivity hub = hub(CAMERA, 20, null);
        DoorBellPirTriggerModeActivity mode = open(hub, R.string.motion_detection_trigger_mode, DoorBellPirTriggerModeActivity.class);
        // The seeded loitering time of 0 selects the "trigger now" option.
        assertTrue(mode.findViewById(R.id.iv_activity_pir_setting_trigger_now).isSelected());
        try {
            mode.findViewById(R.id.rl_activity_pir_setting_trigger_long_layout).performClick();
            ((Spinner) mode.findViewById(R.id.sp_pir_setting_loitering_det_time_vThree)).setSelection(4);
            ShadowLooper.idleMainLooper();
            saveAndBack(hub, mode, () -> shadowOf(mode).clickMenuItem(R.id.action_save));
            assertEquals("After 5s", row(hub, R.string.motion_detection_trigger_mode, false));
            assertEquals("After 5s", row(hub(CAMERA, 20, null), R.string.motion_detection_trigger_mode, false));
        } finally {
            restore(CAMERA, null, "\"loiteringTime\":0");
        }
    }

    @Test
    public void stationCameraZoneScreenSavesZonesAndSensitivity() throws InterruptedException {
        insert(STATION, 14, null, "123456");
        // The hub is opened as a station camera with the MAC, so the station login path is used.
        PIRSettingActivity hub = hub(STATION, 771, DRIVEWAY_MAC);
        assertEquals("Left, Middle, Right / High", row(hub, R.string.pir_setting_zone_setting_title, false));
        PIRAreaSettingActivity area = open(hub, R.string.pir_setting_zone_setting_title, PIRAreaSettingActivity.class);
        assertTrue(((SwitchView) area.findViewById(R.id.sw_pir_area_left)).isOpened());
        // The middle zone uses a framework Switch, unlike the left zone's SwitchView.
        assertTrue(((android.widget.Switch) area.findViewById(R.id.sw_pir_area_mid)).isChecked());
        try {
            // Turning the middle zone off and choosing low sensitivity should give "Left, Right /
            // Low".
            area.findViewById(R.id.sw_pir_area_mid).performClick();
            area.findViewById(R.id.tv_pir_sens_low).performClick();
            saveAndBack(hub, area, () -> area.findViewById(R.id.btn_pir_area_save).performClick());
            assertEquals("Left, Right / Low", row(hub, R.string.pir_setting_zone_setting_title, false));
            assertEquals("Left, Right / Low", row(hub(STATION, 771, DRIVEWAY_MAC), R.string.pir_setting_zone_setting_title, false));
        } finally {
            restore(STATION, DRIVEWAY_MAC, "\"area\":7,\"sensitivity\":2");
        }
    }

    @Test
    public void scheduleScreenSavesTheWeekMasks() throws InterruptedException {
        insert(DOORBELL, 2, null, "123456");
        PIRSettingActivity hub = hub(DOORBELL, 2, null);
        PIRScheduleActivity schedule = open(hub, R.string.pir_setting_schedule_setting, PIRScheduleActivity.class);
        ExpandableListView days = schedule.findViewById(R.id.lv_pir_schedule);
        days.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        days.layout(0, 0, 1080, 4000);
        // The first group row is Sunday; its select-all box starts checked.
        CheckBox sunday = days.getChildAt(0).findViewById(R.id.cb_pir_schedule_parent_view_select_all);
        assertTrue(sunday.isChecked());
        try {
            // Unchecking Sunday leaves six of seven days, shown as "Custom (6/7)".
            sunday.performClick();
            saveAndBack(hub, schedule, () -> schedule.findViewById(R.id.btn_pir_schedule_save).performClick());
            assertEquals("Custom (6/7)", row(hub, R.string.pir_setting_schedule_setting, false));
            assertEquals("Custom (6/7)", row(hub(DOORBELL, 2, null), R.string.pir_setting_schedule_setting, false));
        } finally {
            restore(DOORBELL, null, "\"detectTimeSun\":16777215");
        }
    }

    @Test
    public void zoneDrawnOnTheV3GridReachesTheDevice() throws InterruptedException {
        insert(CAMERA, 20, 300, "123456");
        PIRSettingActivity hub = hub(CAMERA, 20, null);
        assertEquals("576 cells", row(hub, R.string.pir_setting_ai_zone, false));
        VThreePirZoneSetting zone = open(hub, R.string.pir_setting_ai_zone, VThreePirZoneSetting.class);
        // The grid is the player layout's second child, drawn over the video.
        GridView grid = (GridView) ((ViewGroup) zone.findViewById(R.id.activity_vThree_layout_player)).getChildAt(1);
        View player = zone.findViewById(R.id.activity_vThree_layout_player_container);
        View cell = grid.getChildAt(0).findViewById(R.id.tx_vThree_grid_content);
        // A stored cell shows over the video as a fill; an erased one shows nothing.
        assertTrue(cell.isSelected());
        assertNotNull(cell.getBackground().getCurrent());
        try {
            // Connected once the live video (4:3 on the stand-in) has resized the player.
            waitFor(() -> player.getLayoutParams().height == player.getLayoutParams().width * 3 / 4);
            // Clearing and accepting the dialog erases every stored cell, so the first cell loses
            // its fill.
            zone.findViewById(R.id.iv_clean_dis).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_positive).performClick();
            // At 640×360 the touch coordinates below assume 20 px cells: cell (2,2) is hit at its
            // centre, 2*20+10 = 50.
            grid.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 640, 360);
            assertNull(grid.getChildAt(0).findViewById(R.id.tx_vThree_grid_content).getBackground().getCurrent());
            // A square outline, cells (2,2) to (5,5), drawn in one stroke: its inside fills.
            int[][] stroke = {{2, 2}, {3, 2}, {4, 2}, {5, 2}, {5, 3}, {5, 4}, {5, 5}, {4, 5}, {3, 5}, {2, 5}, {2, 4}, {2, 3}};
            long down = SystemClock.uptimeMillis();
            for (int i = 0; i < stroke.length; i++) {
                grid.dispatchTouchEvent(MotionEvent.obtain(down, down + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                        stroke[i][0] * 20 + 10, stroke[i][1] * 20 + 10, 0));
            }
            // The stroke ends where it started, at (50, 50), the centre of cell (2,2), which
            // closes the outline.
            grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 50, 50, 0));
            shadowOf(zone).clickMenuItem(R.id.action_save);
            // Saving finishes the zone screen once the device accepts it.
            waitFor(zone::isFinishing);
            ShadowActivity.IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
            // The zone screen's result is handed back cancelled with no data; the hub's row is
            // then polled until it shows the 16 cells.
            shadowOf(hub).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            waitFor(() -> "16 cells".equals(row(hub, R.string.pir_setting_ai_zone, false)));

            PIRSettingActivity again = hub(CAMERA, 20, null);
            row(again, R.string.pir_setting_ai_zone, true);
            // The screen reopened from the hub is handed the zone the device now keeps: rows 2-5,
            // columns 2-5 (bits 29..26 of each row).
            List<Long> roi = new ArrayList<>(Collections.nCopies(18, 0L));
            // subList(2, 6) covers rows 2 to 5 inclusive.
            Collections.fill(roi.subList(2, 6), 0x3C000000L);
            Intent reopen = shadowOf(again).getNextStartedActivityForResult().intent;
            assertEquals(roi, ((ECPIRInfoParam) reopen.getSerializableExtra("PIR_PARAM")).getmAiDetRoi());
        } finally {
            // Puts all 18 rows back to one value each.
            restore(CAMERA, null, "\"aiDetRoi\":" + Collections.nCopies(18, 4294967295L));
        }
    }
}
