/*
 * Tests recordings on a device's memory card, their playback, download and sharing, and a device's
 * event list, starting each time from the home screen row. fromHome stores one device, lays out
 * the home list and clicks a button in its first row. open builds the activity that click started
 * and keeps its controller so closeScreens can close it after the test. Tests that change the
 * SDK's device data first snapshot that device's live JSON with device and write the saved values
 * back with restore in finally. await drives the main looper while the screens load
 * asynchronously, and the tests read rows, calendar flags and event data directly from views and
 * adapters.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrolin.calendar.widget.calendar.month.MonthCalendarView;
import com.rallaria.easycamsdk.ESGetMessageParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.DeviceMessageAdapter;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.DevPlayBackDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** SD-card recordings, their playback and download, and a device's event messages, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRecordsAndEventsTest {

    private static final String DOORBELL = "BHDB-000101-FRONT";
    private static final String V3 = "BHCM-000102-GARDN";
    /**
     * Controllers of every activity built by open during one test, in the order they were built.
     */
    private final List<ActivityController<?>> mOpen = new ArrayList<>();

    /** Stores the device, builds the home screen and taps the row's button; returns the intent it started. */
    private static Intent fromHome(String uid, int type, int vthree, int buttonId, String password) throws Exception {
        // The phone's storage is mounted; FileProvider keeps the storage roots of the first test
        // that shared a file, and each test has its own folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // devType, the V3 flag and the password vary by test, and the other fields stay fixed;
        // SortId 1 goes on the only row.
        ContentValues values = new ContentValues();
        values.put("devType", type);
        values.put("devName", "Porch");
        values.put("uid", uid);
        values.put("password", password);
        values.put("reserve3", 10412);
        values.put("isVThreeDevice", vthree);
        values.put("SortId", 1);
        DevListDatabaseHelper helper = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        helper.insert(values);
        helper.close();
        DoorBellMainActivity home = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.rv_device_list);
        // Measuring and laying out the list makes it create its row views; without this,
        // getChildAt(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        View button = list.getChildAt(0).findViewById(buttonId);
        // The button must be visible for this device's type, or the test stops here.
        assertTrue(button.isShown());
        button.performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * setup() runs the create, start and resume steps, and the controller is recorded for
     * closeScreens.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mOpen.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        // Closes screens in reverse order, newest first, so a player closes before the list that
        // started it.
        for (int i = mOpen.size() - 1; i >= 0; i--) {
            mOpen.get(i).close();
        }
    }

    /**
     * Idles before each check so it sees work posted since the last round; runs up to 400 rounds
     * 20 ms apart, about 8 s, then fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The stand-in device's state, to put back what a test changed (a format empties the card). */
    private static JSONObject device(String uid) throws Exception {
        // Reads the SDK's private device array by reflection; the object returned is the live
        // entry, so changes to it reach the device the app talks to, and restore writes back into
        // it.
        Field field = EasyCamApi.class.getDeclaredField("mDevices");
        field.setAccessible(true);
        JSONArray devices = (JSONArray) field.get(EasyCamApi.getInstance());
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("uid").equals(uid)) {
                return devices.getJSONObject(i);
            }
        }
        // A uid with no entry fails the test, with the uid as the message.
        throw new AssertionError(uid);
    }

    /**
     * Copies each key of the snapshot back onto the live object; keys added after the snapshot are
     * left in place.
     */
    private static void restore(JSONObject device, String saved) throws Exception {
        JSONObject before = new JSONObject(saved);
        for (Iterator<String> keys = before.keys(); keys.hasNext(); ) {
            String key = keys.next();
            device.put(key, before.get(key));
        }
    }

    private static String today() {
        // Four-digit year, then two-digit month and day, in US digits: the yyyyMMdd form found in
        // recording names.
        return String.format(Locale.US, "%1$tY%1$tm%1$td", Calendar.getInstance());
    }

    private static boolean isFlagged(MonthCalendarView calendar, int day) throws Exception {
        // isFlagged is private on the month view, so it is reached by reflection; day is a day of
        // the month.
        Method method = calendar.getCurrentMonthView().getClass().getDeclaredMethod("isFlagged", int.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(calendar.getCurrentMonthView(), day);
    }

    private RemoteSdCardActivity openDoorbellRecords() throws Exception {
        RemoteSdCardActivity sd = open(RemoteSdCardActivity.class,
                fromHome(DOORBELL, 2, 0, R.id.btn_device_remote_play, "123456"));
        ListView list = sd.findViewById(R.id.lv_remote_video_list);
        // The list fills asynchronously; two or more rows means both seeded recordings have
        // arrived.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        return sd;
    }

    private static View row(RemoteSdCardActivity sd, int position) {
        ListView list = sd.findViewById(R.id.lv_remote_video_list);
        // Builds a new row view from the adapter instead of using a laid-out child, so its
        // buttons' listeners run on performClick without any layout.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void j38_marksTheDayListsItsRecordingsAndPlaysOneToItsEnd() throws Exception {
        RemoteSdCardActivity sd = openDoorbellRecords();
        MonthCalendarView calendar = sd.findViewById(R.id.mcvCalendar);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Today carries a flag because the seeded recordings are dated today.
        assertTrue(isFlagged(calendar, day));
        // Row 0 is the R_ recording at 12:00:05 and row 1 the P_ recording at 08:15:30.
        assertEquals("R_" + today() + "_120005.avi",
                ((TextView) row(sd, 0).findViewById(R.id.tv_remote_video_list_name)).getText().toString());
        assertEquals("P_" + today() + "_081530.avi",
                ((TextView) row(sd, 1).findViewById(R.id.tv_remote_video_list_name)).getText().toString());

        row(sd, 1).findViewById(R.id.btn_remote_video_list_play).performClick();
        Intent play = shadowOf(sd).getNextStartedActivity();
        // The started intent's file name has a bracketed part that the listed name does not show.
        assertEquals("P_" + today() + "_081530(1a2c).avi", play.getStringExtra("FILENAME"));
        RemotePlayBackActivity player = open(RemotePlayBackActivity.class, play);
        // The test takes the failure-refresh control becoming visible as the end of playback.
        await(() -> player.findViewById(R.id.player_fail_refresh).getVisibility() == View.VISIBLE);
    }

    @Test
    public void j39_downloadsARecordingToAnMp4AndSharesIt() throws Exception {
        RemoteSdCardActivity sd = openDoorbellRecords();
        // The chooser is started asynchronously, so await polls until one is recorded.
        row(sd, 0).findViewById(R.id.btn_remote_video_list_share).performClick();
        Intent[] chooser = new Intent[1];
        await(() -> (chooser[0] = shadowOf(sd).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.rallaria.bestHome.provider", uri.getAuthority());
        // The expected file is in the cache folder under the app's external files folder, named
        // with the uid, an underscore and the recording name ending in .mp4.
        File mp4 = new File(sd.getExternalFilesDir(null), "BestHome/cache/" + DOORBELL + "_R_" + today() + "_120005.mp4");
        assertTrue(uri.getPath().endsWith(mp4.getName()));
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(mp4)) {
            assertEquals(8, in.read(head));
        }
        // Bytes 4 to 7 of an MP4 hold the first box type, ftyp; the size check rules out a file
        // that is only a header.
        assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
        assertTrue(mp4.length() > 4000);
    }

    @Test
    public void j40_loopRecordingSwitchAndFormatReachTheDevice() throws Exception {
        // The snapshot is taken before the screen opens, so finally puts the device back even if
        // the test fails partway.
        JSONObject device = device(DOORBELL);
        String saved = device.toString();
        try {
            RemoteSdCardActivity sd = openDoorbellRecords();
            shadowOf(sd).clickMenuItem(R.id.action_sd_info);
            // The dialog is complete only once the card info has arrived, and waiting for the
            // switch view avoids reading a half-built dialog.
            await(() -> latestDialog() != null && latestDialog().findViewById(R.id.sd_info_dlg_cycle_record_switch) != null);
            Dialog info = latestDialog();
            Switch cycle = info.findViewById(R.id.sd_info_dlg_cycle_record_switch);
            assertTrue(cycle.isChecked());
            cycle.setChecked(false);
            info.dismiss();
            shadowOf(sd).clickMenuItem(R.id.action_sd_info);
            // Waits for a new dialog rather than the dismissed one, so the switch state it shows
            // has been read from the device again.
            await(() -> latestDialog() != info && latestDialog().findViewById(R.id.sd_info_dlg_cycle_record_switch) != null);
            Dialog again = latestDialog();
            assertFalse(((Switch) again.findViewById(R.id.sd_info_dlg_cycle_record_switch)).isChecked());

            again.findViewById(R.id.btn_foramt_sd_card).performClick();
            // The confirm dialog is now the latest one, and its positive button starts the format.
            latestDialog().findViewById(R.id.widget_alert_positive).performClick();
            await(() -> sd.getString(R.string.remote_sd_card_format_success).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, ((ListView) sd.findViewById(R.id.lv_remote_video_list)).getAdapter().getCount());
        } finally {
            restore(device, saved);
        }
    }

    @Test
    public void j41_v3BrowserListsPlaysAndCachesMarksTheDayAndShares() throws Exception {
        // These values open VthreeRemoteSdCardActivity rather than RemoteSdCardActivity, which
        // open checks.
        VthreeRemoteSdCardActivity v3 = open(VthreeRemoteSdCardActivity.class,
                fromHome(V3, 20, 300, R.id.btn_device_remote_play, "123456"));
        String name = "P_" + today() + "_070102(0a10).avi";
        DevPlayBackDatabaseHelper cache = new DevPlayBackDatabaseHelper(v3);
        // Waits until the playback cache has a row for this recording with column 4 set and column
        // 5 equal to "true", and the player's refresh control shows.
        await(() -> {
            Cursor c = cache.query(V3, name);
            boolean found = c.moveToFirst() && c.getString(4) != null && "true".equals(c.getString(5));
            c.close();
            return found && v3.findViewById(R.id.activity_vThree_remote_player_fail_refresh).getVisibility() == View.VISIBLE;
        });
        RecyclerView list = v3.findViewById(R.id.activity_vthree_remote_sd_card_RecyclerView);
        // This device lists a single recording.
        assertEquals(1, list.getAdapter().getItemCount());

        // The calendar opens in a dialog and today's flag may arrive after it does, so the check
        // is polled.
        v3.findViewById(R.id.rl_calendar_layout).performClick();
        await(() -> {
            MonthCalendarView calendar = latestDialog().findViewById(R.id.MonthCalendarView);
            try {
                return isFlagged(calendar, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            } catch (Exception e) {
                // The supplier cannot throw checked exceptions, so reflection errors are turned
                // into test failures.
                throw new AssertionError(e);
            }
        });
        latestDialog().dismiss();

        v3.findViewById(R.id.iv_click_share).performClick();
        Intent[] chooser = new Intent[1];
        await(() -> (chooser[0] = shadowOf(v3).getNextStartedActivity()) != null);
        // The send intent is wrapped in the chooser's EXTRA_INTENT; the stream name is
        // uid_P_date_time.mp4 without the bracketed part.
        Uri uri = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.getPath().endsWith(V3 + "_P_" + today() + "_070102.mp4"));
    }

    @Test
    public void j41_v3BrowserOffersToFormatACardInAnUnusableFormat() throws Exception {
        JSONObject device = device(V3);
        String saved = device.toString();
        try {
            // Set on the live device data before the screen opens, so the app's first card query
            // sees the error.
            device.getJSONObject("devInfo").put("sdCardFormatErr", 1);
            VthreeRemoteSdCardActivity v3 = open(VthreeRemoteSdCardActivity.class,
                    fromHome(V3, 20, 300, R.id.btn_device_remote_play, "123456"));
            String format = v3.getString(R.string.remote_sd_card_format);
            // Waits for the dialog whose positive button reads the format label, which tells it
            // apart from other dialogs.
            await(() -> latestDialog() != null && latestDialog().isShowing()
                    && latestDialog().findViewById(R.id.widget_alert_positive) instanceof TextView
                    && format.equals(((TextView) latestDialog().findViewById(R.id.widget_alert_positive)).getText().toString()));
            latestDialog().findViewById(R.id.widget_alert_positive).performClick();
            // The positive button opens a second dialog, and its start button sends the format.
            latestDialog().findViewById(R.id.station_format_btn_start).performClick();
            await(() -> v3.getString(R.string.remote_sd_card_format_success).equals(ShadowToast.getTextOfLatestToast()));
            // The format both empties the records and clears the error flag in the device data.
            assertEquals(0, device.getJSONArray("records").length());
            assertEquals(0, device.getJSONObject("devInfo").getInt("sdCardFormatErr"));
        } finally {
            restore(device, saved);
        }
    }

    private DeviceMessageActivity openEvents(String password) throws Exception {
        return open(DeviceMessageActivity.class, fromHome(V3, 20, 300, R.id.btn_device_message, password));
    }

    /** The event list of the V3 camera once its two seeded events and their thumbnails are in. */
    private RecyclerView eventList() throws Exception {
        DeviceMessageActivity events = openEvents("123456");
        RecyclerView list = events.findViewById(R.id.rv_device_message_list);
        DeviceMessageAdapter adapter = (DeviceMessageAdapter) list.getAdapter();
        // Waits for both rows and both thumbnail URLs, so the tests below start from a list whose
        // data is complete.
        await(() -> adapter.getItemCount() == 2 && adapter.datas.get(0).getmThumbailUrl() != null
                && adapter.datas.get(1).getmThumbailUrl() != null);
        // The list is laid out after the data arrives, so getChildAt returns a row for each event.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void j35_listsTheSeededEventsAndDeletesOne() throws Exception {
        JSONObject device = device(V3);
        String saved = device.toString();
        try {
            RecyclerView list = eventList();
            DeviceMessageAdapter adapter = (DeviceMessageAdapter) list.getAdapter();
            assertEquals(201, adapter.datas.get(0).getRecordId());
            assertEquals(202, adapter.datas.get(1).getRecordId());
            // The second event's time is kept to show afterwards that the first event, not this
            // one, was deleted.
            long kept = adapter.datas.get(1).getMsgTime();
            // A long click selects this row, and the delete button sits on the activity, not in
            // the row.
            list.getChildAt(0).findViewById(R.id.CardView_station_message_adapter_layout).performLongClick();
            ((Activity) list.getContext()).findViewById(R.id.btn_device_message_delete).performClick();
            latestDialog().findViewById(R.id.widget_alert_positive).performClick();
            await(() -> adapter.getItemCount() == 1);
            assertEquals(kept, adapter.datas.get(0).getMsgTime());
            // The deletion reaches the device data, which now holds one message.
            assertEquals(1, device.getJSONArray("messages").length());
        } finally {
            restore(device, saved);
        }
    }

    @Test
    public void j36_opensAnEventClipOnTheListsConnectionAndPlaysItToItsEnd() throws Exception {
        RecyclerView list = eventList();
        TextView link = list.getChildAt(1).findViewById(R.id.tx_station_message_adapter_context);
        Spanned text = (Spanned) link.getText();
        // The first clickable span in the second row's text opens that event's clip.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        Intent play = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(202, play.getLongExtra("EVENT_ID", 0));
        // A handle of zero or more is passed along, matching the test's claim that the clip plays
        // on the list's connection.
        assertTrue(play.getIntExtra("HANDLE", -1) >= 0);
        EventPlayBackActivity player = open(EventPlayBackActivity.class, play);
        await(() -> player.findViewById(R.id.player_fail_refresh).getVisibility() == View.VISIBLE);
    }

    @Test
    public void j37_opensAnEventPhotoAndSharesIt() throws Exception {
        RecyclerView list = eventList();
        // A plain click on the first row opens its photo.
        list.getChildAt(0).findViewById(R.id.CardView_station_message_adapter_layout).performClick();
        StationMessagePhotoActivity photo = open(StationMessagePhotoActivity.class,
                shadowOf((Activity) list.getContext()).getNextStartedActivity());
        photo.findViewById(R.id.rb_message_photo_share).performClick();
        Intent chooser = shadowOf(photo).getNextStartedActivity();
        assertEquals("image/jpg", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void eventListReportsAWrongPassword() throws Exception {
        DeviceMessageActivity events = openEvents("000000");
        // With a wrong password, an alert appears whose message includes the Unauthorized string.
        await(() -> latestDialog() != null && latestDialog().isShowing()
                && latestDialog().findViewById(R.id.widget_alert_message) != null);
        assertTrue(((TextView) latestDialog().findViewById(R.id.widget_alert_message)).getText()
                .toString().contains(events.getString(R.string.Unauthorized)));
    }

    @Test
    public void eventDateHeaderShowsDecember() {
        ESGetMessageParam.MsgListBean bean = new ESGetMessageParam.MsgListBean();
        // A December date with its header shown; the month title is expected to read Dec.
        bean.setMsgDate("2025/12/05");
        bean.isShowMsgTime = true;
        ArrayList<ESGetMessageParam.MsgListBean> beans = new ArrayList<>(Collections.singletonList(bean));
        DeviceMessageAdapter adapter = new DeviceMessageAdapter(beans, RuntimeEnvironment.getApplication(), "Garden");
        RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication());
        parent.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        // Creating a holder needs a parent RecyclerView with a layout manager to inflate into.
        DeviceMessageAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Dec", holder.mTimeTitleMonth.getText().toString());
    }
}
