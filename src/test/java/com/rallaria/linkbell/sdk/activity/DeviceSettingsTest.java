/*
 * Robolectric tests that seed the device list database with a camera and a station, open the home
 * screen, tap its setting buttons and drive the settings screens that follow. Afterwards they
 * check the database rows, toasts and dialogs, and also ask the device directly through
 * EasyCamApi. home() must run first: hub() clicks a setting button and next() builds whichever
 * activity that click started, so every next() follows a tap that opens a screen. tap, await,
 * settle, alert and ok drive the UI and wait on the main looper, col() reads a saved column, and
 * qr() decodes a shown QR code. Tests that change the device put it back in a finally block so
 * that later tests see the seeded values.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rallaria.easycamsdk.ECChangePasswordCommand;
import com.rallaria.easycamsdk.ECChangePasswordParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.stubs.fwcheck.FirmwareCheckServer;

import org.json.JSONObject;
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

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A device's settings from the home screen's setting buttons, on the stand-in's V3
 * camera and station (paired with "Back door"). Device changes are put back, as other tests share
 * the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    /**
     * CAM and ST are the uids of the two rows that home() seeds, and BACK is the mac of the
     * station's paired child; tests compare them with columns, device replies and decoded QR
     * codes.
     */
    private static final String CAM = "BHCM-000102-GARDN", ST = "BHST-000103-HOMEB", BACK = "00:1A:2B:03:03:01";
    /**
     * Command bodies for dev(): tests read ringVolume from the INFO reply and search the CHILDREN
     * reply for a child's mac or name.
     */
    private static final String INFO = "{\"cmdId\":512}", CHILDREN = "{\"cmdId\":4099}";

    /**
     * Each call returns one paired-device object with a leading comma, so several results can be
     * joined after a first element.
     */
    private static String child(String mac, String sn, String name) {
        return ",{\"mDevMac\":\"" + mac + "\",\"mDevSn\":\"" + sn + "\",\"mDevName\":\"" + name + "\",\"mOnlineStatus\":1,\"mDevType\":768}";
    }

    private static void insert(int type, String name, String uid, String product, String model, String paired, int sort) {
        ContentValues v = new ContentValues();
        // Keys and values alternate, 12 pairs in 24 slots; isVThreeDevice is 300 for type 20, the
        // camera row, and 0 for the station.
        Object[] kv = {"devType", type, "devName", name, "uid", uid, "password", "123456", "notification", 1,
                "msgToken", "tok-i9", "reserve2", 1, "productName", product, "modelName", model,
                "pairedDevList", paired, "isVThreeDevice", type == 20 ? 300 : 0, "SortId", sort};
        // Steps by two so that kv[i] is a column and kv[i + 1] its value; String.valueOf stores
        // every value as text, which is why col() later returns "1" for notification.
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        // A new helper for each insert, closed straight after, so no handle stays open between
        // tests.
        DevListDatabaseHelper db = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        db.insert(v);
        db.close();
    }

    /** The home screen: the camera (row 0) and the station (row 1) with Back door and extra paired. */
    private static RecyclerView home(String extra) {
        insert(20, "Garden", CAM, "BestHome", "C3", "", 2);
        // substring(1) drops the first child's leading comma and extra adds ",{...}" after it,
        // e.g. "[{...Back door...},{...Shed...}]", or "[{...Back door...}]" when extra is empty.
        insert(14, "Home base", ST, "Station", "S1", "[" + child(BACK, "ST0103000768", "Back door").substring(1) + extra + "]", 1);
        // setup() takes the main screen through create, start and resume, so it reads the rows
        // just inserted.
        RecyclerView list = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get().findViewById(R.id.rv_device_list);
        // A measure and a layout in a fixed 1080 by 4000 box make the list bind its rows; without
        // them getChildAt in hub() finds no views.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Taps the setting button of a home row (child -1) or of the station's paired device child. */
    private static DoorBellSettingActivity hub(RecyclerView home, int row, int child) throws Exception {
        View item = home.getChildAt(row);
        // With child < 0 the row's own button is clicked, and its id differs between the camera
        // row 0 and the station row.
        if (child < 0) {
            item.findViewById(row == 0 ? R.id.btn_device_setting : R.id.btn_device_station_setting).performClick();
        } else {
            // The station's paired devices sit in a nested list that needs its own measure and
            // layout; child 0 is the first entry of pairedDevList, Back door.
            RecyclerView grid = item.findViewById(R.id.GridView_device_list_item_station);
            grid.measure(0, 0);
            grid.layout(0, 0, 1080, 2000);
            grid.getChildAt(child).findViewById(R.id.btn_device_setting).performClick();
        }
        return next((Activity) home.getContext());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) throws Exception {
        // Takes the intent recorded by the last click; if nothing was started this is null and the
        // next line throws.
        Intent i = shadowOf(from).getNextStartedActivity();
        // Builds the class named in the intent, passing that intent so the screen gets its extras,
        // and brings it to resumed.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /** Taps a view, or with pos >= 0 the list row pos (with its adapter id, or the id given). */
    private static void tap(Activity a, int id, int pos, long... itemId) {
        View v = a.findViewById(id);
        if (pos < 0) {
            v.performClick();
        } else {
            ((ListView) v).performItemClick(null, pos, itemId.length > 0 ? itemId[0] : ((ListView) v).getItemIdAtPosition(pos));
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 12000;
        // The do-while idles the main looper at least once before checking, so work already posted
        // runs; the 20 ms sleep lets the SDK's threads deliver replies before the next idle.
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        // Checks once more after a 12 second limit so that a timeout fails the test instead of
        // letting it continue.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets a screen's connection and its first command finish. */
    private static void settle() throws InterruptedException {
        long start = System.currentTimeMillis();
        // The 300 ms floor keeps the check from passing before the screen has even shown its
        // loading dialog.
        await(() -> System.currentTimeMillis() - start > 300
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
    }

    private static Dialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest so the latest showing alert wins; dialogs without
        // widget_alert_message, such as loading dialogs, are skipped, and null means none.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.widget_alert_message) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static String alertText() {
        // Returns "" when no alert shows, so await lambdas that compare text keep polling instead
        // of throwing.
        return alert() == null ? "" : text(alert().findViewById(R.id.widget_alert_message));
    }

    private static void ok() {
        // Throws when no alert is showing, so callers first await one or tap something that opens
        // it.
        alert().findViewById(R.id.widget_alert_positive).performClick();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String col(String uid, String column) {
        DevListDatabaseHelper db = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        Cursor c = db.query(uid);
        // Only the first matching row is read; null when the uid has no row, which tests use to
        // show a deleted device.
        String value = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        c.close();
        db.close();
        return value;
    }

    private static String qr(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        // Fills px row by row with one ARGB int per pixel, the layout RGBLuminanceSource takes.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // HybridBinarizer turns luminance into black and white for QRCodeReader; decode throws
        // when no code is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /** Asks the device stand-in directly: the reply, or the login error. */
    private static String dev(String uid, String password, String command) throws Exception {
        EasyCamApi api = EasyCamApi.getInstance();
        // One queue takes the login result, an Integer, and then the command reply, so the two
        // polls read them in order.
        BlockingQueue<Object> q = new LinkedBlockingQueue<>();
        EasyCamApi.LoginResultCallback login = (h, err, ch, c, b) -> q.add(err);
        EasyCamApi.CommandResultCallback reply = (h, err, content, seq) -> q.add(err == 0 ? content : "error " + err);
        // Callbacks and loginStation share the value -9, and the callbacks are removed at the end
        // so a later dev() call gets no stale entries.
        api.addLogInResultCallback(login, -9);
        api.addCommandResultCallback(reply, -9);
        int handle = api.loginStation(uid, "", "", password, -9, 0, 0, 0, 0, 10);
        Object r = q.poll(3, TimeUnit.SECONDS);
        // equals handles the null of a timed-out poll; any other login result skips the command
        // and is returned as it is.
        if (Integer.valueOf(0).equals(r)) {
            api.sendCommand(handle, command, command.length(), -9);
            r = q.poll(3, TimeUnit.SECONDS);
            api.logOut(handle);
        }
        api.removeLogInResultCallback(login);
        api.removeCommandResultCallback(reply);
        // Yields the reply JSON, "error N" for a failed command, the login error code as text, or
        // "null" after a timeout; a failed login never throws, so finally blocks can call it in
        // any state.
        return String.valueOf(r);
    }

    private static String ids(Activity hub) {
        ListView rows = hub.findViewById(R.id.lv_doorbell_setting);
        StringBuilder s = new StringBuilder();
        // Joins each row's adapter id with a space and trims the last one, giving e.g. "5 7 13".
        for (int i = 0; i < rows.getCount(); i++) {
            s.append(rows.getItemIdAtPosition(i)).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void settingButtonsOpenTheHubWithTheRowsOfTheDeviceType() throws Exception {
        RecyclerView home = home("");
        DoorBellSettingActivity cam = hub(home, 0, -1);
        assertEquals("Garden", text(cam.findViewById(R.id.tv_doorbell_setting_dev_name)));
        // The camera hub has rows 4, 5, 7, 15 and 10 in that order; the station child's hub below
        // has only 5, 7 and 13 and hides restore and change password.
        assertEquals("4 5 7 15 10", ids(cam));
        assertEquals(View.VISIBLE, cam.findViewById(R.id.rl_device_Restore_to_factory).getVisibility());

        DoorBellSettingActivity back = hub(home, 1, 0);
        assertEquals("Back door", text(back.findViewById(R.id.tv_doorbell_setting_dev_name)));
        assertEquals("5 7 13", ids(back));
        assertEquals(View.GONE, back.findViewById(R.id.rl_device_Restore_to_factory).getVisibility());
        assertEquals(View.GONE, back.findViewById(R.id.ll_dec_change_password).getVisibility());
    }

    @Test
    public void deletesAStationChildFromTheStationAndThePairedList() throws Exception {
        // Reads devMac from the reply to a command carrying a new serial; that child is passed to
        // home() as extra, so it is child 1 after Back door.
        String mac = new JSONObject(dev(ST, "123456", "{\"cmdId\":4096,\"devSn\":\"ST0103000999\"}")).getString("devMac");
        try {
            DoorBellSettingActivity shed = hub(home(child(mac, "ST0103000999", "Shed")), 1, 1);
            tap(shed, R.id.rl_delete_device, -1);
            ok();
            await(shed::isFinishing);
            assertEquals(shed.getString(R.string.device_delete_success), ShadowToast.getTextOfLatestToast());
            // Checks both sides, the app's pairedDevList column and the station's own child list,
            // and that Back door stays in each.
            assertFalse(col(ST, "pairedDevList").contains(mac));
            assertTrue(col(ST, "pairedDevList").contains(BACK));
            assertFalse(dev(ST, "123456", CHILDREN).contains(mac));
            assertTrue(dev(ST, "123456", CHILDREN).contains(BACK));
        } finally {
            // Runs even when an assertion fails, sending the added child's mac so that the shared
            // station is put back.
            dev(ST, "123456", "{\"cmdId\":4098,\"devMac\":\"" + mac + "\"}");
        }
    }

    @Test
    public void deletesACameraRowAndItsPushSubscription() throws Exception {
        // Subscribes first with channel 1 and the token insert() seeds, so a 0 from checkSubscribe
        // afterwards shows that the delete removed it.
        EasyCamApi.getInstance().subscribeMessage(CAM, "app", "", "tok-i9", "Garden", 1);
        DoorBellSettingActivity cam = hub(home(""), 0, -1);
        tap(cam, R.id.rl_delete_device, -1);
        ok();
        await(cam::isFinishing);
        assertEquals(null, col(CAM, "uid"));
        assertEquals(0, EasyCamApi.getInstance().checkSubscribe(CAM, "app", "", "tok-i9", 1));
    }

    @Test
    public void restoresFactorySettingsInlineAndThroughTheRestoreScreen() throws Exception {
        String ring = "{\"cmdId\":513,\"ringVolume\":9}";
        try {
            // ringVolume 9 first, so that reading 5 after the restore shows the reset took place.
            dev(CAM, "123456", ring);
            DoorBellSettingActivity cam = hub(home(""), 0, -1);
            tap(cam, R.id.rl_device_Restore_to_factory, -1);
            // Confirms the restore; the result alert comes later, once the device answers.
            ok();
            String restored = cam.getString(R.string.doorbell_setting_restore_result_success);
            await(() -> alertText().equals(restored));
            // Back to its settings as shipped and not set up: this login sets it up again.
            assertEquals(5, new JSONObject(dev(CAM, "123456", INFO)).getInt("ringVolume"));

            // The restore screen, through the hub's branch id 9 that its list does not show.
            alert().dismiss();
            dev(CAM, "123456", ring);
            tap(cam, R.id.lv_doorbell_setting, 0, 9);
            RestoreToFactoryActivity restore = next(cam);
            // Confirms the restore on the restore screen, which then does the work itself.
            ok();
            await(() -> alertText().equals(restored));
            assertEquals(5, new JSONObject(dev(CAM, "123456", INFO)).getInt("ringVolume"));
            // Dismisses the success alert, after which the restore screen is finishing.
            ok();
            assertTrue(restore.isFinishing());
        } finally {
            dev(CAM, "123456", "{\"cmdId\":513,\"ringVolume\":5}");
        }
    }

    /** Opens the info screen from a hub and waits for the device's answer. */
    private static DoorBellInfoActivity info(DoorBellSettingActivity hub) throws Exception {
        tap(hub, R.id.ll_dev_setting_dev_info, -1);
        DoorBellInfoActivity info = next(hub);
        settle();
        return info;
    }

    private static String row(DoorBellInfoActivity info, int position) {
        ListView list = info.findViewById(R.id.lv_doorbell_info);
        // Builds the row's view straight from the adapter with no convert view, so the value is
        // read without laying out the list.
        return text(list.getAdapter().getView(position, null, list).findViewById(R.id.tv_doorbell_setting_item_value));
    }

    @Test
    public void showsAStationChildsNameVersionAndSerialNumberQrCode() throws Exception {
        DoorBellInfoActivity info = info(hub(home(""), 1, 0));
        assertEquals("Back door", row(info, 0));
        assertEquals("V1.2.0", row(info, 1));
        assertEquals("ST0103000768", row(info, 2));
        assertEquals("M8", text(info.findViewById(R.id.tx_device_number)));

        // Row 2, the serial number, opens a dialog that shows the serial as its title and as a QR
        // code.
        tap(info, R.id.lv_doorbell_info, 2);
        Dialog sn = ShadowDialog.getLatestDialog();
        assertEquals("ST0103000768", text(sn.findViewById(R.id.tv_station_sn_title)));
        assertEquals("ST0103000768", qr(sn.findViewById(R.id.iv_station_sn)));
    }

    private static DevNameSettingActivity rename(int row, int child, String name) throws Exception {
        DoorBellInfoActivity info = info(hub(home(""), row, child));
        // Row 0, the name, opens the rename screen.
        tap(info, R.id.lv_doorbell_info, 0);
        DevNameSettingActivity screen = next(info);
        ((EditText) screen.findViewById(R.id.et_devname)).setText(name);
        tap(screen, R.id.btn_save, -1);
        // Returns right after save: callers either check a refusal toast or await finishing.
        return screen;
    }

    @Test
    public void renamesAStationChildOnTheStationAndInThePairedList() throws Exception {
        try {
            DevNameSettingActivity screen = rename(1, 0, "Back gate");
            await(screen::isFinishing);
            // The name must change under both keys, mDevName in the saved list and devName in the
            // station's reply.
            assertTrue(col(ST, "pairedDevList").contains("\"mDevName\":\"Back gate\""));
            assertTrue(dev(ST, "123456", CHILDREN).contains("\"devName\":\"Back gate\""));
        } finally {
            // Sends Back door for BACK again so that later tests see the seeded name.
            dev(ST, "123456", "{\"cmdId\":4100,\"devMac\":\"" + BACK + "\",\"devName\":\"Back door\",\"devType\":768}");
        }
    }

    @Test
    public void refusesEmptyAndTooLongNamesAndRenamesACamera() throws Exception {
        DevNameSettingActivity screen = rename(0, -1, "");
        assertEquals(screen.getString(R.string.add_device_step3_dev_name_empty), ShadowToast.getTextOfLatestToast());
        // reset clears the first toast, so the next assertion proves the whitespace-only name
        // raised its own toast.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.et_devname)).setText("   ");
        tap(screen, R.id.btn_save, -1);
        assertEquals(screen.getString(R.string.add_device_step3_dev_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_devname)).setText("Garden by the old apple tree, left");
        tap(screen, R.id.btn_save, -1);
        assertEquals(screen.getString(R.string.dev_name_lenth_error), ShadowToast.getTextOfLatestToast());
        // No refusal finishes the screen or touches the devName column.
        assertFalse(screen.isFinishing());
        assertEquals("Garden", col(CAM, "devName"));

        ((EditText) screen.findViewById(R.id.et_devname)).setText("Garden gate");
        tap(screen, R.id.btn_save, -1);
        await(screen::isFinishing);
        assertEquals("Garden gate", col(CAM, "devName"));
        // A rename that succeeds also writes subscriptionTime to the camera's row.
        assertTrue(col(CAM, "subscriptionTime") != null);
    }

    @Test
    public void upgradesTheStationFirmwareOfferedByTheFirmwareCheck() throws Exception {
        // Started before the info screen opens, so its check offers V2.1.8 for a station on
        // V2.1.7.
        FirmwareCheckServer.start();
        DoorBellInfoActivity info = info(hub(home(""), 1, -1));
        assertEquals("V2.1.7", row(info, 1));
        tap(info, R.id.lv_doorbell_info, 1);
        await(() -> alertText().contains("V2.1.8"));
        ok();
        // Confirming writes "-1" to reserve3 and leaves productName and modelName as seeded.
        assertEquals("-1", col(ST, "reserve3"));
        assertEquals("Station", col(ST, "productName"));
        assertEquals("S1", col(ST, "modelName"));

        // The confirm started the wait screen, whose alert becomes the success string with 2.1.8
        // when the upgrade ends.
        FWUpgradeWaittingActivity wait = next(info);
        String done = wait.getString(R.string.fw_update_wait_update_success, "2.1.8");
        await(() -> text(wait.findViewById(R.id.tv_fw_upgrade_alert)).equals(done));
        assertEquals(20108, new JSONObject(dev(ST, "123456", "{\"cmdId\":4112}")).getInt("versionCode"));
    }

    private static void enter(Activity a, String old, String password, String confirm) {
        ((EditText) a.findViewById(R.id.et_change_password_old_pwd)).setText(old);
        ((EditText) a.findViewById(R.id.et_change_password_new_pwd)).setText(password);
        ((EditText) a.findViewById(R.id.et_change_password_new_pwd_confirm)).setText(confirm);
        // Fills old, new and confirm in that order and taps save, so each call is one attempt.
        tap(a, R.id.btn_change_password_save, -1);
    }

    @Test
    public void refusesEmptyMismatchedAndWrongOldPasswordsThenChangesItEverywhere() throws Exception {
        DoorBellSettingActivity cam = hub(home(""), 0, -1);
        tap(cam, R.id.ll_dec_change_password, -1);
        ChangePasswordActivity change = next(cam);
        // Waits for the screen's connection and first command before any save is tried.
        settle();
        // An empty new password and a mismatched confirm are refused by toast; a wrong old
        // password ends in the fail alert and leaves the stored password alone.
        enter(change, "123456", "", "");
        assertEquals(change.getString(R.string.add_device_step2_3_user_pass_cannot_empty), ShadowToast.getTextOfLatestToast());
        enter(change, "123456", "654321", "654322");
        assertEquals(change.getString(R.string.doorbell_setting_confirm_password_error), ShadowToast.getTextOfLatestToast());
        enter(change, "000000", "654321", "654321");
        await(() -> alertText().equals(change.getString(R.string.doorbell_setting_change_password_fail)));
        assertEquals("123456", col(CAM, "password"));
        ok();
        try {
            enter(change, "123456", "654321", "654321");
            await(change::isFinishing);
            assertEquals("654321", col(CAM, "password"));
            assertEquals("1", col(CAM, "notification"));
            // The change moves the camera from channel 1 to a higher one in reserve2, and the
            // subscription must exist on that channel.
            int channel = Integer.parseInt(col(CAM, "reserve2"));
            assertTrue(channel > 1);
            assertEquals(1, EasyCamApi.getInstance().checkSubscribe(CAM, "", "", "tok-i9", channel));
            // dev() returns the login error code when a login fails, so a reply starting with "{"
            // shows that the device takes the new password.
            assertTrue(dev(CAM, "654321", INFO).startsWith("{"));
        } finally {
            // Sends oldPsw 654321 and newPsw 123456; if the change never happened, the login fails
            // and dev() only returns the error.
            dev(CAM, "654321", "{\"cmdId\":514,\"oldPsw\":\"654321\",\"newPsw\":\"123456\"}");
        }
    }

    @Test
    public void aNewPasswordIsKeptWhenTheResubscribeFailsAndTheRetryIsCancelled() throws Exception {
        DoorBellSettingActivity cam = hub(home(""), 0, -1);
        ContentValues noToken = new ContentValues();
        noToken.put("msgToken", ""); // without a push token the subscribe on the new channel fails
        DevListDatabaseHelper db = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        db.update(noToken, CAM);
        db.close();
        tap(cam, R.id.ll_dec_change_password, -1);
        ChangePasswordActivity change = next(cam);
        settle();
        String failed = change.getString(R.string.add_device_step3_subscribe_notification_fail_network_err_prompt);
        try {
            enter(change, "123456", "654321", "654321");
            // The failure alert comes after the password change; ok() retries, the same alert
            // returns, and the negative button cancels.
            await(() -> alertText().equals(failed));
            ok();
            await(() -> alertText().equals(failed));
            alert().findViewById(R.id.widget_alert_negative).performClick();
            // The new password stays in the row while notification drops to "0".
            assertEquals("654321", col(CAM, "password"));
            assertEquals("0", col(CAM, "notification"));
        } finally {
            dev(CAM, "654321", "{\"cmdId\":514,\"oldPsw\":\"654321\",\"newPsw\":\"123456\"}");
        }
    }

    @Test
    public void restoreRetriesAfterAFailedConnect() throws Exception {
        DoorBellSettingActivity cam = hub(home(""), 0, -1);
        settle();
        dev(CAM, "123456", "{\"cmdId\":513,\"ringVolume\":9}");
        // The device password no longer matches the stored 123456, so the restore's first connect
        // fails.
        dev(CAM, "123456", "{\"cmdId\":514,\"oldPsw\":\"123456\",\"newPsw\":\"654321\"}");
        try {
            tap(cam, R.id.lv_doorbell_setting, 0, 9);
            RestoreToFactoryActivity restore = next(cam);
            ok();
            // The failed connect shows a platform AlertDialog, not one with widget_alert_message
            // that alert() finds, so this waits through ShadowAlertDialog.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            // Puts the device password back before retry, so the second connect succeeds with the
            // stored one.
            dev(CAM, "654321", "{\"cmdId\":514,\"oldPsw\":\"654321\",\"newPsw\":\"123456\"}");
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> alertText().equals(restore.getString(R.string.doorbell_setting_restore_result_success)));
            assertEquals(5, new JSONObject(dev(CAM, "123456", INFO)).getInt("ringVolume"));
        } finally {
            // Both resets run whatever state the test stopped in; a reset whose login fails just
            // returns the error from dev().
            dev(CAM, "654321", "{\"cmdId\":514,\"oldPsw\":\"654321\",\"newPsw\":\"123456\"}");
            dev(CAM, "123456", "{\"cmdId\":513,\"ringVolume\":5}");
        }
    }

    @Test
    public void aDeviceTimeZoneOutsideTheListKeepsTheTimeScreenOpen() throws Exception {
        dev(CAM, "123456", "{\"cmdId\":513,\"timeZone\":31500}"); // GMT+08:45 is not listed
        try {
            DoorBellSettingActivity cam = hub(home(""), 0, -1);
            tap(cam, R.id.ll_dev_setting_time, -1);
            TimeSettingActivity time = next(cam);
            settle();
            assertEquals(View.VISIBLE, time.findViewById(R.id.layout_time_setting_timezone).getVisibility());
            assertFalse(time.isFinishing());
        } finally {
            dev(CAM, "123456", "{\"cmdId\":513,\"timeZone\":3600}");
        }
    }

    @Test
    public void aPasswordChangeThatTimedOutIgnoresTheLateReply() {
        List<String> seen = new ArrayList<>();
        // The anonymous subclass records which callback runs and with what code.
        ECChangePasswordCommand command = new ECChangePasswordCommand(7, new ECChangePasswordParam()) {
            @Override
            protected void onCommandSuccess(ECChangePasswordCommand c, ECChangePasswordParam p) {
                seen.add("success");
            }

            @Override
            protected void onCommandFail(int errCode) {
                seen.add("fail " + errCode);
            }
        };
        // Moves the main looper's clock on 15 seconds with no reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // A success reply after that must change nothing: the assertion needs exactly one entry,
        // the failure with code 10.
        command.onCommandResult(null, 7, 0, "{\"changePswRet\":0}");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("fail 10"), seen);
    }

    @Test
    public void sharesTheUidAsAQrCodeToTheAlbumAndThroughTheFileProvider() throws Exception {
        // Mounted external storage lets the save to the album go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the folders of the first test that shares a file, while each test has
        // its own: forgotten before and after this one.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so reflection opens it and clear() empties it.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        try {
            share();
        } finally {
            ((Map<?, ?>) roots.get(null)).clear();
        }
    }

    private static void share() throws Exception {
        DoorBellSettingActivity cam = hub(home(""), 0, -1);
        // Position 4 of the camera hub, adapter id 10, opens the share screen.
        tap(cam, R.id.lv_doorbell_setting, 4);
        DeviceShareActivity share = next(cam);
        assertEquals(CAM, text(share.findViewById(R.id.tv_device_share_uid)));
        assertEquals(CAM, qr(share.findViewById(R.id.iv_device_share_qr_code)));

        tap(share, R.id.btn_device_share_save_to_album, -1);
        assertEquals(share.getString(R.string.dev_share_page_save_qr_success), ShadowToast.getTextOfLatestToast());
        // The first insert recorded by the shadow content resolver is the saved image, named after
        // the uid plus ".jpg".
        ContentValues saved = shadowOf(share.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(CAM + ".jpg", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        tap(share, R.id.btn_device_share_share, -1);
        // The share button starts a chooser that wraps a send intent whose stream is a content
        // uri.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.rallaria.bestHome.provider", uri.getAuthority());
        try (InputStream in = share.getContentResolver().openInputStream(uri)) {
            // More than 1000 bytes read back through the provider show that an image was written,
            // not an empty file.
            assertTrue(in.readAllBytes().length > 1000);
        }
    }
}
