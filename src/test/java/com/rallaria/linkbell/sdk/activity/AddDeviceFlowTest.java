/*
 * Drives the add-device screens from start to finish. Each test opens a screen, taps or types into
 * it, then builds the next activity from the intent that screen started, so the flow moves one
 * screen at a time without a real back stack. The helpers keep the tests short: await runs the
 * main looper and real time forward together until a condition holds, follow checks the next
 * screen's class and builds it, scan hands the scanner a generated QR frame, and toast drains the
 * looper before reading the latest toast. Tests that register a device record its uid and
 * password, and tearDown logs in to that device and sends it a command afterwards.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.OnClickUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Adding a doorbell, and a station with a paired device, from the home screen; each screen
 * is built from the intent the one before started. The phone's Wi-Fi puts the LAN broadcast
 * address on loopback (127.255.255.255).
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceFlowTest {

    private static final String NEW_CAMERA = "BHCM-000201-NEWCM";
    private static final String NEW_STATION = "BHST-000202-NEWST";
    private Context app;
    /**
     * Uid of a device this test registered. Tests set it before the step that can fail, so
     * tearDown still runs its reset; while it is null, tearDown does nothing.
     */
    private String reset;
    private String resetPassword;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The scanner needs the camera permission and the Wi-Fi screens need fine location, so
        // both are granted before any screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        forgetLastClick();
        // A stored token, so screens that read the FCM_INFO preference find a value.
        app.getSharedPreferences("FCM_INFO", 0).edit().putString("FCM_TOKEN_LACS", "fcm-i6").commit();
        joinWifi("HomeNet");
    }

    /**
     * OnClickUtils keeps its last click across tests while the host clock restarts with each
     * test; as in a new app process, no click was taken yet.
     */
    private static void forgetLastClick() throws ReflectiveOperationException {
        java.lang.reflect.Field last = OnClickUtils.class.getDeclaredField("sLastClickTime");
        last.setAccessible(true);
        // Static field, so the instance argument is null. Zero makes the first click of the test
        // count as a new click.
        last.setLong(null, 0);
    }

    /** A device this test set up is reset, so it is new again for the tests that follow. */
    @After
    public void tearDown() throws Exception {
        // The vendor is a static setting that some tests change, so it goes back to the default
        // here. Otherwise it would leak into the tests that follow.
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_NONE;
        forgetLastClick();
        if (reset == null) {
            return;
        }
        EasyCamApi api = EasyCamApi.getInstance();
        // The count of two drops once for the login result and once for the command reply.
        CountDownLatch done = new CountDownLatch(2);
        EasyCamApi.LoginResultCallback login = (h, err, a, b, c) -> done.countDown();
        EasyCamApi.CommandResultCallback reply = (h, err, content, seq) -> done.countDown();
        api.addLogInResultCallback(login, 6006);
        api.addCommandResultCallback(reply, 6006);
        int handle = api.logIn(reset, resetPassword, "127.255.255.255", 6006, 0, 0, 0, 0, 5);
        // Waits up to 100 rounds of 20 ms, about 2 s, for the login result before the command is
        // sent.
        for (int i = 0; i < 100 && done.getCount() == 2; i++) {
            Thread.sleep(20);
        }
        api.sendCommand(handle, "{\"cmdId\":519}", 13, 6006);
        // The await gives up after 2 s, so tearDown finishes even if the device never replies. The
        // callbacks are removed in every case.
        done.await(2, TimeUnit.SECONDS);
        api.removeLogInResultCallback(login);
        api.removeCommandResultCallback(reply);
    }

    private void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1/8
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The legacy NetworkInfo for TYPE_WIFI is marked connected, so code that asks
        // ConnectivityManager for the Wi-Fi state sees the phone as online.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Lets the looper, its clock and the stand-in run until what gives a value (or true), for at
     * least ms of both host and real time.
     */
    private static <T> T await(Supplier<T> what, long ms) throws InterruptedException {
        // Runs ms / 20 rounds. Each round idles the looper's clock by 20 ms, then sleeps 20 ms of
        // real time, so threads outside the looper advance too. For example, 5000 ms gives at most
        // 250 rounds.
        for (long i = 0; i < ms / 20; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = what.get();
            // A Boolean condition counts as met only when true; any other non-null value ends the
            // wait right away.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
        }
        // After the last round the value is returned whatever it is, null or false included, so
        // the caller's assertion reports the timeout.
        return what.get();
    }

    private static Intent next(Activity from) throws InterruptedException {
        // Starting a screen can happen on a callback that comes later, so this waits up to 5 s for
        // it.
        Intent next = await(() -> shadowOf(from).getNextStartedActivity(), 5000);
        assertNotNull("nothing started by " + from.getClass().getSimpleName(), next);
        return next;
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Builds the screen that from started, checking it is cls. */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) throws InterruptedException {
        Intent next = next(from);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return open(cls, next);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static View layout(Activity a) {
        View root = a.getWindow().getDecorView();
        // Measures and lays out the whole window at a fixed 1080 by 4000 px, so list views create
        // their rows and find can reach row text.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        return root;
    }

    /** Taps the list entry that shows text. */
    private static void tap(Activity a, String text) {
        View v = find(layout(a), text);
        // Climbs from the matched text to the first ancestor with a click listener, which is the
        // row itself. Some ancestor must have one.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String toast() {
        // Drains the looper first, so a toast posted by the click just before is already shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The scanner is handed a camera frame (NV21) showing text as a QR code. */
    private static void scan(QRCodeScan scanner, String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // An NV21 frame is a full Y plane of 240 * 240 bytes followed by half as many V/U bytes,
        // 240 * 360 in all.
        byte[] nv21 = new byte[240 * 360];
        for (int i = 0; i < nv21.length; i++) {
            // In the Y plane, byte i is pixel x = i % 240, y = i / 240. A dark module becomes 0
            // and a light one 255. For example, i = 481 is pixel (1, 2). Every chroma byte is 128,
            // which is neutral, giving a plain grey-scale image.
            nv21[i] = (byte) (i >= 240 * 240 ? 128 : m.get(i % 240, i / 240) ? 0 : 255);
        }
        // handleFrame must return true, meaning the frame held a code it took.
        assertTrue(scanner.handleFrame(nv21, 240, 240));
    }

    /** Step 1 for a device type, its QR code, then the home Wi-Fi screen. */
    private static AddDeviceStep2_1Activity toWifiStep(Intent step1, String uid) throws Exception {
        // The device type is chosen by the DEV_TYPE extra of the step-one intent.
        AddDeviceStep1Activity first = open(AddDeviceStep1Activity.class, step1);
        click(first, R.id.btn_add_device_step1_next);
        QRCodeScan scanner = follow(first, QRCodeScan.class);
        scan(scanner, uid);
        return follow(scanner, AddDeviceStep2_1Activity.class);
    }

    /** The Wi-Fi password, then the device password twice. */
    private static AddDeviceStep2_2Activity toPasswordStep(AddDeviceStep2_1Activity wifi, String pwd, String again)
            throws Exception {
        // The Wi-Fi password is always pass1234. The two device passwords may differ, so a
        // mismatch can be tested.
        type(wifi, R.id.et_wifi_password, "pass1234");
        click(wifi, R.id.btn_add_device_step2_connect_to_wifi);
        AddDeviceStep2_2Activity password = follow(wifi, AddDeviceStep2_2Activity.class);
        type(password, R.id.et_usr_account_password, pwd);
        type(password, R.id.et_usr_account_password_confirmed, again);
        return password;
    }

    private Intent step1(int devType) {
        return new Intent(app, AddDeviceStep1Activity.class).putExtra("DEV_TYPE", devType);
    }

    private static DeviceSelectTwoActivity addMenu(DoorBellMainActivity home) throws InterruptedException {
        // Taps the add item of the home screen's menu; the picker it opens depends on the vendor
        // setting.
        shadowOf(home).clickMenuItem(R.id.action_main_add_device);
        return follow(home, DeviceSelectTwoActivity.class);
    }

    /** Types the name (which takes the user a moment) and saves it. */
    private static void saveName(AddDeviceStep3_2Activity naming, String name) {
        type(naming, R.id.et_devname, name);
        // Moves the looper clock forward 1 s after typing, before the save tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(naming, R.id.btn_dev_name_save);
    }

    /** Saves the name and returns the home screen the flow goes back to. */
    private static DoorBellMainActivity name(AddDeviceStep3_2Activity naming, String name) throws InterruptedException {
        saveName(naming, name);
        Intent back = next(naming);
        assertEquals(DoorBellMainActivity.class.getName(), back.getComponent().getClassName());
        // The flags must be exactly CLEAR_TOP, with no other bit, so the flow goes back to the
        // existing home screen.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        return open(DoorBellMainActivity.class, back);
    }

    @Test
    public void addsADoorbellFromTheHomeScreen() throws Exception {
        DoorBellMainActivity home = open(DoorBellMainActivity.class, null);
        DeviceSelectTwoActivity select = addMenu(home);
        tap(select, LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M6);
        StationAddModeSelActivity mode = follow(select, StationAddModeSelActivity.class);
        click(mode, R.id.station_add_mode_first_time);
        AddDeviceStep2_1Activity wifi = toWifiStep(next(mode), NEW_CAMERA);
        // The SSID field is filled in from the Wi-Fi connection that joinWifi set up.
        assertEquals("HomeNet", ((EditText) wifi.findViewById(R.id.et_wifi_ssid)).getText().toString());
        AddDeviceStep2_2Activity password = toPasswordStep(wifi, "abc123", "abc123");
        click(password, R.id.btn_usr_account_save);
        reset = NEW_CAMERA;
        resetPassword = "abc123";
        // Kept as a controller so the screen can be taken through pause, stop and destroy at the
        // end.
        ActivityController<AddDeviceStep2_4Activity> connect =
                Robolectric.buildActivity(AddDeviceStep2_4Activity.class, next(password)).setup();
        // The Wi-Fi settings go out as sound; after two rounds Next connects.
        View send = connect.get().findViewById(R.id.activity_add_device_step2_4_Rl_spend_voice);
        send.performClick();
        // The send control hides within 2 s while the sound plays. It comes back after up to 20 s,
        // once the rounds are done.
        assertEquals(true, await(() -> send.getVisibility() == View.GONE, 2000));
        assertEquals(true, await(() -> send.getVisibility() == View.VISIBLE, 20000));
        click(connect.get(), R.id.activity_add_device_step2_4_Btn_next);
        AddDeviceStep3_2Activity naming = follow(connect.get(), AddDeviceStep3_2Activity.class);
        assertEquals(10412, naming.getIntent().getIntExtra("DeviceVerCode", 0));
        home = name(naming, "Porch");
        assertNotNull(find(layout(home), "Porch"));
        connect.pause().stop().destroy();
    }

    @Test
    public void refusesWrongWifiAndPasswordEntries() throws Exception {
        // Without Wi-Fi the station's network check stops with its tip.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removes every network with the Wi-Fi transport, so the station's check finds no Wi-Fi.
        for (Network n : cm.getAllNetworks()) {
            if (cm.getNetworkCapabilities(n).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                shadowOf(cm).removeNetwork(n);
            }
        }
        AddDeviceStep1Activity station = open(AddDeviceStep1Activity.class, step1(14));
        click(station, R.id.btn_add_device_step1_next);
        click(follow(station, StationAddNetworkConnectionActivity.class), R.id.btn_station_network_connection_next);
        assertEquals(app.getString(R.string.station_wifi_tips), toast());

        AddDeviceStep2_1Activity wifi = toWifiStep(step1(2), "DB0001@NEW");
        // Each row is a typed SSID and the toast it must cause: an empty name, a name containing a
        // percent sign, and a name starting with LinkBell_.
        String[][] refused = {{"", app.getString(R.string.add_device_step2_no_wifi_connected_alert)},
                {"Home%Net", app.getString(R.string.wifi_ssid_name_error_tips)},
                {"LinkBell_DB0001", app.getString(R.string.add_device_step2_connect_to_router_alert)}};
        for (String[] entry : refused) {
            type(wifi, R.id.et_wifi_ssid, entry[0]);
            click(wifi, R.id.btn_add_device_step2_connect_to_wifi);
            // The SSID is the assertion message, so a failure names the entry that was accepted by
            // mistake.
            assertEquals(entry[0], entry[1], toast());
        }
        // None of the refused entries may have started a screen.
        assertEquals(null, shadowOf(wifi).getNextStartedActivity());
        type(wifi, R.id.et_wifi_ssid, "HomeNet");
        // The confirmation differs by one character, so saving must stop with the mismatch toast.
        click(toPasswordStep(wifi, "abc123", "abc124"), R.id.btn_usr_account_save);
        assertEquals(app.getString(R.string.add_device_step2_3_confirmed_password_not_math), toast());
    }

    /** "Device already online": its QR code and password, then the connect screen. */
    private static ActivityController<AddDeviceStep2_4Activity> connectOnline(String uid, String pwd) throws Exception {
        StationAddModeSelActivity mode = Robolectric.buildActivity(StationAddModeSelActivity.class,
                new Intent().putExtra("DEV_TYPE", 2)).setup().get();
        click(mode, R.id.station_add_mode_online_dev);
        QRCodeScan scanner = follow(mode, QRCodeScan.class);
        scan(scanner, uid);
        AddDeviceStep2_2Activity password = follow(scanner, AddDeviceStep2_2Activity.class);
        type(password, R.id.et_usr_account_password, pwd);
        click(password, R.id.btn_usr_account_save);
        return Robolectric.buildActivity(AddDeviceStep2_4Activity.class, next(password)).setup();
    }

    @Test
    public void onlineDeviceWithAWrongPasswordIsRefused() throws Exception {
        ActivityController<AddDeviceStep2_4Activity> connect = connectOnline("BHDB-000101-FRONT", "wrong1");
        String title = app.getString(R.string.add_device_step2_2_auth_fail_title);
        // Waits up to 3 s for a dialog whose views contain the authentication-failure title.
        assertEquals(true, await(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title) != null, 3000));
        connect.destroy();
    }

    @Test
    public void successWhileInTheBackgroundGoesOnWithTheFirmwareVersion() throws Exception {
        reset = NEW_CAMERA;
        resetPassword = "abc123";
        ActivityController<AddDeviceStep2_4Activity> connect = connectOnline(NEW_CAMERA, "abc123");
        // The screen is stopped before the connection result can arrive.
        connect.pause().stop();
        await(() -> false, 3000);
        // Running 3 s while stopped must not open the next screen.
        assertEquals(null, shadowOf(connect.get()).getNextStartedActivity());
        connect.restart().resume();
        // After restart and resume, the postponed success opens the naming screen with the
        // firmware version.
        Intent naming = next(connect.get());
        assertEquals(AddDeviceStep3_2Activity.class.getName(), naming.getComponent().getClassName());
        assertEquals(10412, naming.getIntExtra("DeviceVerCode", 0));
        connect.pause().stop().destroy();
    }

    @Test
    public void findsAStationOnTheLanAndPairsADevice() throws Exception {
        DoorBellMainActivity home = open(DoorBellMainActivity.class, null);
        DeviceSelectTwoActivity select = addMenu(home);
        tap(select, LinkBellSdkConfig.PRODUCT_NAME_STATION);
        StationAddModeSelActivity mode = follow(select, StationAddModeSelActivity.class);
        click(mode, R.id.station_add_mode_first_time);
        StationAddWiringActivity wiring = follow(mode, StationAddWiringActivity.class);
        click(wiring, R.id.btn_station_add_wiring_next);
        AddDeviceStep1Activity power = follow(wiring, AddDeviceStep1Activity.class);
        click(power, R.id.btn_add_device_step1_next);
        StationAddNetworkConnectionActivity check = follow(power, StationAddNetworkConnectionActivity.class);
        click(check, R.id.btn_station_network_connection_next);
        AddDeviceStep1Activity network = follow(check, AddDeviceStep1Activity.class);
        click(network, R.id.btn_add_device_step1_next);
        QRCodeScan scanner = follow(network, QRCodeScan.class);
        scan(scanner, NEW_STATION);
        StationDiscoveryActivity discovery = follow(scanner, StationDiscoveryActivity.class);
        View found = discovery.findViewById(R.id.btn_station_discovery_next);
        // The next button appears only once the station has been found on the LAN, within 3 s.
        assertEquals(true, await(() -> found.getVisibility() == View.VISIBLE, 3000));
        found.performClick();
        AddDeviceStep2_2Activity password = follow(discovery, AddDeviceStep2_2Activity.class);
        type(password, R.id.et_usr_account_password, "st1234");
        type(password, R.id.et_usr_account_password_confirmed, "st1234");
        click(password, R.id.btn_usr_account_save);
        reset = NEW_STATION;
        resetPassword = "st1234";
        AddDeviceStep2_4Activity connect = follow(password, AddDeviceStep2_4Activity.class);
        home = name(follow(connect, AddDeviceStep3_2Activity.class), "Hub");

        // The station row's add tile: a doorbell to pair through the station.
        layout(home).findViewById(R.id.ll_add_station_child_device).performClick();
        select = follow(home, DeviceSelectTwoActivity.class);
        tap(select, LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M8);
        AddDeviceStep1Activity child = follow(select, AddDeviceStep1Activity.class);
        click(child, R.id.btn_add_device_step1_next);
        scanner = follow(child, QRCodeScan.class);
        // The paired doorbell's code. Its saved name leads to the station pairing screen instead
        // of back home.
        scan(scanner, "DB0999000001");
        AddDeviceStep3_2Activity naming = follow(scanner, AddDeviceStep3_2Activity.class);
        saveName(naming, "Side door");
        AddStationStepActivity pairing = follow(naming, AddStationStepActivity.class);
        View finish = pairing.findViewById(R.id.activity_add_station_Btn_finish);
        // Finish is enabled once pairing is done, within up to 5 s.
        assertEquals(true, await(finish::isEnabled, 5000));
        finish.performClick();
        home = open(DoorBellMainActivity.class, next(pairing));
        assertNotNull(find(layout(home), "Hub"));
        assertNotNull(find(layout(home), "Side door"));
    }

    @Test
    public void yltDevicesJoinTheDeviceHotspotOrSendBySound() throws Exception {
        // With this vendor, the password screen offers both the hotspot button and the sound
        // button.
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_YLT;
        AddDeviceStep2_2Activity password = toPasswordStep(toWifiStep(step1(7), NEW_CAMERA), "abc123", "abc123");
        click(password, R.id.btn_start_ap_config);
        AddDeviceStep2_3Activity hotspot = follow(password, AddDeviceStep2_3Activity.class);
        click(hotspot, R.id.btn_add_device_step2_3_next);
        // The first Next tap, still on HomeNet, must only show the toast asking to join the
        // device's hotspot.
        assertEquals(app.getString(R.string.add_device_step2_connect_to_linkbell_alert,
                LinkBellSdkConfig.PRODUCT_NAME), toast());
        // The phone is now on a network named after the camera's uid, which is what lets Next go
        // on.
        joinWifi(NEW_CAMERA);
        click(hotspot, R.id.btn_add_device_step2_3_next);
        Intent ap = next(hotspot);
        assertEquals(AddDeviceStep2_4_Yeiye_Activity.class.getName(), ap.getComponent().getClassName());
        // AP_CONFIG is true on the hotspot route.
        assertTrue(ap.getBooleanExtra("AP_CONFIG", false));

        joinWifi("HomeNet");
        // Back on HomeNet, the sound route starts from the same password screen, which is still
        // open.
        click(password, R.id.btn_start_smartconfig);
        reset = NEW_CAMERA;
        resetPassword = "abc123";
        ActivityController<AddDeviceStep2_4_Yeiye_Activity> connect =
                Robolectric.buildActivity(AddDeviceStep2_4_Yeiye_Activity.class, next(password)).setup();
        Intent naming = next(connect.get());
        assertEquals(AddDeviceStep3_2Activity.class.getName(), naming.getComponent().getClassName());
        assertEquals(10412, naming.getIntExtra("DeviceVerCode", 0));
        connect.pause().stop().destroy();
    }

    @Test
    public void scannerRefusesOtherCodesAndHelpsFindTheUid() throws Exception {
        // A camera to pair through a station, as the station row's add tile starts it.
        AddDeviceStep1Activity first = Robolectric.buildActivity(AddDeviceStep1Activity.class,
                step1(18).putExtra("isStationDev", true).putExtra("StationUID", NEW_STATION)).setup().get();
        click(first, R.id.btn_add_device_step1_next);
        QRCodeScan scanner = follow(first, QRCodeScan.class);
        scan(scanner, "not a uid");
        // A code that is not a device uid gives the not-a-device toast and opens no screen.
        assertEquals(app.getString(R.string.qr_code_scan_not_device_code), toast());
        click(scanner, R.id.tv_qr_code_scan_find_uid);
        FindbackUidHelperActivity help = follow(scanner, FindbackUidHelperActivity.class);
        assertEquals(app.getString(R.string.station_camera_get_back_uid_step_3),
                ((TextView) help.findViewById(R.id.tx_findBack_uid_title_3)).getText().toString());
    }

    @Test
    public void theAddMenuOpensTheVendorsDevicePicker() throws Exception {
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_BESTHOME;
        DoorBellMainActivity home = open(DoorBellMainActivity.class, null);
        shadowOf(home).clickMenuItem(R.id.action_main_add_device);
        BestHomeDeviceSelectActivity tiles = follow(home, BestHomeDeviceSelectActivity.class);
        ((AdapterView<?>) tiles.findViewById(R.id.activity_best_home_device_select_gridView)).performItemClick(null, 1, 1);
        assertEquals(21, follow(tiles, StationAddModeSelActivity.class).getIntent().getIntExtra("DEV_TYPE", 0));

        // The same home screen is used, so the picker is chosen from the vendor setting at the
        // time of the tap, not at creation.
        LinkBellSdkConfig.OEM_VENDOR = LinkBellSdkConfig.VENDOR_NVDP;
        shadowOf(home).clickMenuItem(R.id.action_main_add_device);
        DeviceSelectActivity list = follow(home, DeviceSelectActivity.class);
        ((AdapterView<?>) list.findViewById(R.id.lv_device_select)).performItemClick(null, 0, 0);
        // The first list row leads straight to step one with DEV_TYPE 8, with no mode choice in
        // between.
        assertEquals(8, follow(list, AddDeviceStep1Activity.class).getIntent().getIntExtra("DEV_TYPE", 0));
    }
}
