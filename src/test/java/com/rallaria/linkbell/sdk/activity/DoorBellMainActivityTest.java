/*
 * Checks the home screen against devices written straight into the device table through
 * DevListDatabaseHelper before each activity is built, since the screen reads that table on setup.
 * Tests lay the RecyclerView out by hand so its row views exist, then read names, status text and
 * visibility from those views. Rows come out with the highest SortId first. The status tests poll
 * the main looper until a row's status view becomes visible, and the drag test builds a second
 * activity to check that the new order was written back to the table.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The SDK is set up at start, and the home screen lists the stored devices with their status and order. */
@RunWith(RobolectricTestRunner.class)
public class DoorBellMainActivityTest {

    /**
     * Inserts with a default password; callers that need a particular login outcome use the
     * four-argument form.
     */
    private static void insertDevice(String name, String uid, int sortId) {
        insertDevice(name, uid, "admin123", sortId);
    }

    /**
     * Writes one row of devType 1. A new helper is opened and closed for each row, so every insert
     * stands alone and no helper stays open while the activity under test runs.
     */
    private static void insertDevice(String name, String uid, String password, int sortId) {
        ContentValues values = new ContentValues();
        values.put("devType", 1);
        values.put("devName", name);
        values.put("uid", uid);
        values.put("password", password);
        values.put("SortId", sortId);
        DevListDatabaseHelper helper = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        helper.insert(values);
        helper.close();
    }

    @Test
    public void sdkSplashOpensTheHomeScreenThatAddFlowsReturnTo() {
        // The SDK singleton must name the home screen as the screen reached once adding a device
        // completes, and the splash must start that same screen.
        assertEquals(DoorBellMainActivity.class, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(DoorBellMainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsStoredDevicesInSortOrder() {
        insertDevice("Front door", "UID-FRONT-0001", 1);
        insertDevice("Garage", "UID-GARAGE-0002", 2);
        DoorBellMainActivity activity = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_device_list);
        // An unspecified measure and a 1080 by 1920 layout make the RecyclerView create its row
        // views, so getChildAt can reach them.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);

        assertEquals(View.GONE, activity.findViewById(R.id.layout_device_list_empty).getVisibility());
        // Garage has SortId 2 and Front door has SortId 1, yet Garage is row 0 and Front door row
        // 1, so the list orders by descending SortId.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Garage", ((TextView) list.getChildAt(0).findViewById(R.id.tv_device_list_item_name)).getText().toString());
        assertEquals("Front door", ((TextView) list.getChildAt(1).findViewById(R.id.tv_device_list_item_name)).getText().toString());
        // Doorbells without the V3 flag have no event list.
        assertFalse(list.getChildAt(0).findViewById(R.id.btn_device_message).isShown());
    }

    @Test
    public void aRowDraggedToTheTopStaysThereAfterARestart() throws InterruptedException {
        // Front door starts on top with SortId 2, so the drag must move Garage from row 1 to row
        // 0.
        insertDevice("Front door", "UID-FRONT-0001", 2);
        insertDevice("Garage", "UID-GARAGE-0002", 1);
        DoorBellMainActivity activity = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_device_list);
        // Polls up to 100 times, sleeping 20 ms and running main-looper tasks each round (about
        // two seconds in all), until row 1 shows a status. The drag then starts only after the
        // status updates have reached the rows.
        for (int i = 0; i < 100 && statusOfRow(list, 1).equals("checking"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        int top = list.getChildAt(0).getTop();
        // The touch lands 20 px into the second row, at x 540, the middle of the 1080 px wide
        // layout.
        int y = list.getChildAt(1).getTop() + 20;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 540, y, 0));
        // Running the looper for twice the long-press timeout lets the long press that begins a
        // drag fire while the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2L, TimeUnit.MILLISECONDS);
        // The list takes over the touch from the row on the first move, and drags on the next.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_MOVE, 540, y - 1, 0));
        // Moving to 10 px below the first row's top drops the dragged row over row 0. The up event
        // ends the drag, and the looper then runs whatever the drag posted.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_MOVE, 540, top + 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, 540, top + 10, 0));
        ShadowLooper.idleMainLooper();

        // A fresh activity reads the order back from the database, so Garage on top proves the
        // dragged order was stored.
        RecyclerView again = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get().findViewById(R.id.rv_device_list);
        again.measure(0, 0);
        again.layout(0, 0, 1080, 4000);
        assertEquals("Garage", ((TextView) again.getChildAt(0).findViewById(R.id.tv_device_list_item_name)).getText().toString());
    }

    /**
     * Lays the list out 4000 px tall so every inserted row becomes a child, and reports checking
     * while a row's status view is not yet visible.
     */
    private static String statusOfRow(RecyclerView list, int row) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        TextView status = list.getChildAt(row).findViewById(R.id.tv_dev_list_item_online_status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "checking";
    }

    @Test
    public void showsEachDeviceOnlineStatusFromALogin() throws InterruptedException {
        // The rows sort to Front door, Wrong password, Unknown. The first two share a UID but
        // differ in password, and the last uses a different UID; only the first is expected to
        // come up Online.
        insertDevice("Front door", "BHDB-000101-FRONT", "123456", 3);
        insertDevice("Wrong password", "BHDB-000101-FRONT", "000000", 2);
        insertDevice("Unknown", "BHDB-999999-NOONE", "123456", 1);
        DoorBellMainActivity activity = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_device_list);

        // Waits on the last row, for up to 100 rounds of 20 ms, before reading all three rows.
        for (int i = 0; i < 100 && statusOfRow(list, 2).equals("checking"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Online", statusOfRow(list, 0));
        assertEquals("Offline", statusOfRow(list, 1));
        assertEquals("Offline", statusOfRow(list, 2));
    }

    @Test
    public void eachStationRowKeepsItsPairedDevicesWhenItsGridIsRedrawn() {
        for (int i = 1; i <= 2; i++) {
            ContentValues values = new ContentValues();
            // Each devType 14 row carries a pairedDevList JSON array holding one camera, named
            // after the loop index, so the two stations' grids have different contents.
            values.put("devType", 14);
            values.put("devName", "Station " + i);
            values.put("uid", "UID-STATION-000" + i);
            values.put("password", "123456");
            // SortId 3 - i gives Station 1 SortId 2 and Station 2 SortId 1, which puts Station 1
            // in row 0.
            values.put("SortId", 3 - i);
            values.put("pairedDevList", "[{\"mDevMac\":\"AA:BB:CC:00:00:0" + i + "\",\"mDevSn\":\"SN" + i
                    + "\",\"mDevName\":\"Camera " + i + "\",\"mOnlineStatus\":1,\"mDevType\":770}]");
            DevListDatabaseHelper helper = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
            helper.insert(values);
            helper.close();
        }
        DoorBellMainActivity activity = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_device_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);

        RecyclerView grid = list.getChildAt(0).findViewById(R.id.GridView_device_list_item_station);
        // Forcing the first slot of Station 1's grid to rebind checks that the rebound slot still
        // shows Station 1's camera rather than another row's.
        grid.getAdapter().notifyItemChanged(0);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1000);
        View slot = grid.getChildAt(0);
        assertEquals(View.VISIBLE, slot.findViewById(R.id.gridView_item_content_layout).getVisibility());
        assertEquals("Camera 1", ((TextView) slot.findViewById(R.id.tv_station_device_list_item_name)).getText().toString());
    }

    @Test
    public void showsTheEmptyStateWithoutDevices() {
        // No rows are inserted. Robolectric gives each test a fresh application, so the device
        // table starts empty.
        DoorBellMainActivity activity = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_device_list_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv_device_list).getVisibility());
    }
}
