/*
 * Exercises the screens reached from the home screen. fromHome() sets up DoorBellMainActivity,
 * clicks a drawer row or a menu item, and returns the intent that click started; open() builds
 * that activity and runs all posted UI tasks, delayed ones included. The call log test seeds the
 * device table, writes calls through MessageManager, deletes a selected call and filters the list
 * by a day picked in the date picker. Other tests read list rows by building row views from
 * adapters, and follow the intents the screens start for sharing, web pages and push guides.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.MsgItemInfo;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.MessageDatabaseHelper;
import com.rallaria.linkbell.sdk.util.MessageManager;
import com.rallaria.linkbell.sdk.util.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * The home screen's drawer, and the app screens it and the home menu open: the call log (rows written
 * by MessageManager as the call screens do), settings, about, FAQ and the push guides.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeAppScreensTest {

    /**
     * FileProvider keeps each authority's roots in a static map, built from the folders of the first
     * test in the JVM that shares a file; emptied so that it is built from this test's folders, and
     * from the next test's after it.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field, so it is reached by reflection and its map is cleared
        // in place.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * A negative drawerRow selects the menu path, where menuItem is the item id; otherwise
     * menuItem is ignored.
     */
    private static Intent fromHome(int drawerRow, int menuItem) {
        DoorBellMainActivity home = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        if (drawerRow >= 0) {
            shadowOf((ListView) home.findViewById(R.id.lv_main_drawer)).performItemClick(drawerRow);
        } else {
            shadowOf(home).clickMenuItem(menuItem);
        }
        return shadowOf(home).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Fails early when the intent targets a screen other than the one expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs delayed UI tasks too, so content the screen posts after setup is in place before
        // anything is read.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView list, int row) {
        // Builds a row view straight from the adapter with no view to reuse, so a row is read
        // without laying out the list.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.tv_doorbell_setting_item_name)).getText().toString();
    }

    @Test
    public void drawerOpensMessagesAlbumSettingsFaqAndAbout() {
        Class<?>[] screens = {MessagesActivity.class, AlbumActivity.class, SettingActivity.class, FAQActivity.class,
                AboutActivity.class};
        // Drawer rows 0 to 4 open messages, album, settings, FAQ and about, in that order; these
        // are the row indexes the other tests pass to fromHome.
        for (int row = 0; row < screens.length; row++) {
            assertEquals(screens[row].getName(), fromHome(row, 0).getComponent().getClassName());
        }
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // Width is exactly 1080, while the raw 1920 carries no mode bits, which is
        // MeasureSpec.UNSPECIFIED, so the list may grow to hold every row. A row index past the
        // laid-out children yields null, which the tests use to assert that a row is gone.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 1920);
        list.layout(0, 0, 1080, 1920);
        return row < list.getChildCount() ? ((TextView) list.getChildAt(row).findViewById(id)).getText().toString() : null;
    }

    @Test
    public void messagesListTheCallLogDeleteTheSelectedCallAndShowADayPickedInTheDatePicker() {
        // The device row gives the call log a name for the UID; no devType is set.
        ContentValues device = new ContentValues();
        device.put("devName", "Front door");
        device.put("uid", "BHDB-000101-FRONT");
        device.put("SortId", 1);
        DevListDatabaseHelper devices = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        devices.insert(device);
        devices.close();
        // Two calls an hour apart on one day: at 10:00 a missed call (i 0), at 11:00 an accepted
        // one (i 1).
        long missed = new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 0).getTimeInMillis();
        MessageManager manager = new MessageManager(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 2; i++) {
            MsgItemInfo call = new MsgItemInfo();
            call.mUid = "BHDB-000101-FRONT";
            call.mTime = missed + 3600_000L * i;
            call.mEventId = i == 0 ? MsgItemInfo.MSG_ID_MISSED_CALL : MsgItemInfo.MSG_ID_ACCEPTED_CALL;
            manager.insertMessage(call);
        }

        MessagesActivity messages = open(MessagesActivity.class, fromHome(0, 0));
        RecyclerView list = messages.findViewById(R.id.msg_list_recycler);
        // The list is newest first, so row 0 is the 11:00 call, shown under the stored device
        // name.
        assertEquals("Front door", rowText(list, 0, R.id.tv_message_list_item_dev_name));
        assertEquals("11:00:00", rowText(list, 0, R.id.tv_message_list_item_msg_time));
        assertEquals("Doorbell ring", rowText(list, 0, R.id.tv_message_list_item_msg));
        assertEquals("10:00:00", rowText(list, 1, R.id.tv_message_list_item_msg_time));
        // After a long press on row 0, a re-layout and a tap on row 1, deleting and confirming
        // leaves only the 11:00 call, on screen and in the message table; the selection therefore
        // held just the tapped 10:00 call.
        list.getChildAt(0).performLongClick();
        rowText(list, 1, R.id.tv_message_list_item_msg);
        list.getChildAt(1).performClick();
        messages.findViewById(R.id.btn_message_list_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_positive).performClick();
        assertEquals("11:00:00", rowText(list, 0, R.id.tv_message_list_item_msg_time));
        assertEquals(null, rowText(list, 1, R.id.tv_message_list_item_msg_time));
        MessageDatabaseHelper log = new MessageDatabaseHelper(messages);
        assertEquals(1, log.loadAllName().getCount());
        log.close();

        // The picker opens on the current month, shown as year, a slash, and the month number
        // without padding.
        shadowOf(messages).clickMenuItem(R.id.action_date_pic);
        Dialog picker = ShadowDialog.getLatestDialog();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        TextView month = picker.findViewById(R.id.tv_message_date_pic_dlg_month);
        Calendar shown = Calendar.getInstance();
        // Day 1, so that its DAY_OF_WEEK later gives the column where the month's first day sits.
        shown.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(shown.get(Calendar.YEAR) + "/" + (shown.get(Calendar.MONTH) + 1), month.getText().toString());
        View calendar = picker.findViewById(R.id.mcv_message_date_pic_cal);
        // Down at 90% of the width, moves to 50% and 10%, up at 10%, 50 ms apart at y 100. This
        // right-to-left swipe pages the calendar one month forward.
        float[] xs = {0.9f, 0.5f, 0.1f, 0.1f};
        for (int i = 0; i < xs.length; i++) {
            calendar.dispatchTouchEvent(MotionEvent.obtain(0, 50 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, calendar.getWidth() * xs[i], 100, 0));
        }
        shown.add(Calendar.MONTH, 1);
        assertEquals(shown.get(Calendar.YEAR) + "/" + (shown.get(Calendar.MONTH) + 1), month.getText().toString());

        // A call on another day than the one paging selected; a tap on its day and OK keep it alone.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 28 + 1;
        // day is today's day of month plus one, wrapped into 1 to 28 so that it exists in every
        // month: on the 28th it gives 1, on the 5th it gives 6.
        MsgItemInfo call = new MsgItemInfo();
        call.mUid = "BHDB-000101-FRONT";
        call.mTime = new GregorianCalendar(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), day, 12, 0).getTimeInMillis();
        manager.insertMessage(call);
        manager.release();
        // Cell index in a grid of seven columns is the first day's offset from Sunday plus day -
        // 1. If the month starts on a Wednesday (offset 3), day 10 gives cell 12: column 5 of the
        // second week row.
        int cell = shown.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
        View days = ((ViewGroup) calendar).getChildAt(0);
        float header = 32 * days.getResources().getDisplayMetrics().density; // the weekday row
        // Taps the middle of that cell. Each column is a seventh of the width, and the height
        // below the header is split into six week rows.
        float x = days.getWidth() / 7f * (cell % 7 + 0.5f), y = header + (days.getHeight() - header) / 6 * (cell / 7 + 0.5f);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            calendar.dispatchTouchEvent(MotionEvent.obtain(400, 400, action, x, y, 0));
        }
        // OK applies the picked day, so the list holds only the 12:00 call.
        picker.findViewById(R.id.widget_alert_positive).performClick();
        assertEquals("12:00:00", rowText(list, 0, R.id.tv_message_list_item_msg_time));
        assertEquals(null, rowText(list, 1, R.id.tv_message_list_item_msg_time));
        shadowOf(messages).clickMenuItem(R.id.action_date_pic);
        // The neutral button drops the day filter, so both remaining calls show again, newest
        // first: the 12:00 call above the 11:00 one.
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_neutral).performClick();
        assertEquals("11:00:00", rowText(list, 1, R.id.tv_message_list_item_msg_time));
    }

    @Test
    public void settingsShowItsRowsClearTheCacheAndHoldTheServiceWhileOpen() throws Exception {
        // Drawer row 2 opens settings.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, fromHome(2, 0)).setup();
        ShadowLooper.idleMainLooper();
        ListView list = controller.get().findViewById(R.id.lv_setting);
        assertEquals("Message Notifications", rowText(list, 0));
        assertEquals("Clear Cache", rowText(list, 1));
        // The cache folder is created under external storage reported as mounted, and filled with
        // one 2048-byte file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File cache = new File(Paths.getCacheDirectory(controller.get(), Paths.OTHER));
        assertTrue(cache.mkdirs());
        Files.write(new File(cache, "clip.mp4").toPath(), new byte[2048]);
        shadowOf(list).performItemClick(1);
        Dialog clear = ShadowDialog.getLatestDialog();
        // 2048 bytes read as 2.00K, so the size is divided by 1024 and shown to two decimals.
        assertEquals("Delete 2.00K of cached files?", ((TextView) clear.findViewById(R.id.widget_alert_message)).getText().toString());
        clear.findViewById(R.id.widget_alert_positive).performClick();
        // Confirming removes the whole folder, not just the files in it.
        assertFalse(cache.exists());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // mServiceConn is bound while settings is open and unbound when the activity is destroyed.
        assertTrue(app.getBoundServiceConnections().contains(controller.get().mServiceConn));
        controller.destroy();
        assertTrue(app.getUnboundServiceConnections().contains(controller.get().mServiceConn));
    }

    @Test
    public void aboutShowsNameAndVersionSharesTheAppAndOpensThePrivacyPolicy() {
        // External storage is reported as mounted before the about screen opens from drawer row 4.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AboutActivity about = open(AboutActivity.class, fromHome(4, 0));
        assertEquals("BestHome", text(about, R.id.tv_about_linkbell_name));
        assertEquals("Version:1.0", text(about, R.id.tv_app_version));
        ListView list = about.findViewById(R.id.lv_about_settings);
        assertEquals("Privacy Policy", rowText(list, 2));

        // Row 1 opens the share dialog. The package share puts an apk file in EXTRA_STREAM, and
        // the QR code share goes through an outer intent whose EXTRA_INTENT carries a jpg.
        shadowOf(list).performItemClick(1);
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.btn_app_share_apk).performClick();
        Intent apk = shadowOf(about).getNextStartedActivity();
        assertEquals("BestHome.apk", ((Uri) apk.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        share.findViewById(R.id.btn_app_share_qrcode).performClick();
        Intent send = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("BestHome.jpg", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // Row 2 starts the privacy policy screen, which open() checks and sets up.
        shadowOf(list).performItemClick(2);
        open(PrivacyPolicyActivity.class, shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void faqOpensTheAnswerPageFromTheAssets() throws Exception {
        FAQActivity faq = open(FAQActivity.class, fromHome(3, 0));
        // FAQ row 4 opens the answer page about a forgotten device password, titled with that
        // question.
        shadowOf((ListView) faq.findViewById(R.id.lv_faqs)).performItemClick(4);
        FAQWebViewActivity page = open(FAQWebViewActivity.class, shadowOf(faq).getNextStartedActivity());
        assertEquals("What if I forgot the device password?", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle());
        String url = shadowOf((WebView) page.findViewById(R.id.wv_faq)).getLastLoadedUrl();
        assertEquals("file:///android_asset/faq_forgot_password_en.html", url);
        // Opening the path after the asset prefix proves the page's file is bundled in the assets.
        assertNotNull(page.getAssets().open(url.substring("file:///android_asset/".length())));
    }

    @Test
    public void pushGuidesLeadToEachPhoneBrandsSteps() {
        // The guide opens from a home menu item rather than the drawer.
        AppPushGuideActivity guide = open(AppPushGuideActivity.class, fromHome(-1, R.id.action_main_push_guide));
        TextView next = guide.findViewById(R.id.activity_app_push_guide_btn_next);
        // After one tap on next and the posted tasks, the button reads OK.
        next.performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals("OK", next.getText().toString());
        ViewGroup pager = guide.findViewById(R.id.activity_push_guide_viewPager);
        // Only the pager page whose phone-setting panel is visible gets the brand link tapped,
        // since the pager may hold other pages as children.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.app_push_guide_adapter_ll_phone_setting).getVisibility() == View.VISIBLE) {
                pager.getChildAt(i).findViewById(R.id.app_push_guide_adapter_tx_XiaoMi).performClick();
            }
        }
        // The brand link opens the phone settings screen with that brand's first step; a second
        // tap on the guide's button then finishes the guide.
        AppPushPhoneSetting xiaomi = open(AppPushPhoneSetting.class, shadowOf(guide).getNextStartedActivity());
        assertEquals("1. Open Settings and tap Apps > Manage apps.", text(xiaomi, R.id.tx_phone_one));
        next.performClick();
        assertTrue(guide.isFinishing());

        // The help screen, opened from another menu item, leads to the same settings screen for a
        // second brand, titled with the label of the row tapped.
        AppPushHelpActivity help = open(AppPushHelpActivity.class, fromHome(-1, R.id.action_main_push_help));
        help.findViewById(R.id.tx_VIVO_phone).performClick();
        AppPushPhoneSetting vivo = open(AppPushPhoneSetting.class, shadowOf(help).getNextStartedActivity());
        assertEquals(text(help, R.id.tx_VIVO_phone), text(vivo, R.id.toolbar_title));
        assertEquals("1. Open Settings and tap Notifications & status bar > Manage notifications.", text(vivo, R.id.tx_phone_one));
    }
}
