/*
 * Drives two entries of the home screen's menu under Robolectric. homeMenu seeds the device list
 * database with two devices, builds the home activity, clicks a menu item and returns the intent
 * that click started, and the test then builds that screen. The push test saves a push token in
 * preferences and subscribes one device with it before running the diagnosis. The network tests go
 * through networkCheck, which answers the check's one HTTPS fetch from a loopback proxy thread
 * using a new key pair, and then restores the JVM-wide settings it changed. waitFor polls the main
 * looper so background work can finish before each assertion.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.*;

/** The push diagnosis and the network check, both from the home screen's menu over two stored devices. */
@RunWith(RobolectricTestRunner.class)
public class PushDiagnosisNetworkCheckTest {

    private static final String FRONT = "BHDB-000101-FRONT";
    private static final String GARDEN = "BHCM-000102-GARDN";

    /**
     * Both rows share one password, with FRONT given SortId 2 and GARDEN 1; the network test
     * expects the started intent to list FRONT before GARDEN. Returns the intent the click
     * started, or null if it started none.
     */
    private static Intent homeMenu(int item) {
        DevListDatabaseHelper helper = new DevListDatabaseHelper(RuntimeEnvironment.getApplication());
        for (String uid : new String[]{FRONT, GARDEN}) {
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            values.put("password", "123456");
            values.put("SortId", uid.equals(FRONT) ? 2 : 1);
            helper.insert(values);
        }
        helper.close();
        DoorBellMainActivity home = Robolectric.buildActivity(DoorBellMainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(item);
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Polls up to 250 rounds 20 ms apart, about 5 s, idling the main looper each round, until the
     * view is shown and, if it is a TextView, holds text. A view that is not text only needs to be
     * shown. On timeout it returns quietly and leaves the caller's assertion to report the
     * failure.
     */
    private static void waitFor(View view) throws InterruptedException {
        for (int i = 0; i < 250 && !(view.isShown() && (!(view instanceof TextView) || ((TextView) view).length() > 0)); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void pushDiagnosisShowsEachStoredDevicesSubscription() throws InterruptedException {
        // The same token is saved under FCM_TOKEN_LACS and used for FRONT's subscription, and only
        // FRONT is expected to report subscribed.
        String token = "i5-diagnosis-fcm-token";
        RuntimeEnvironment.getApplication().getSharedPreferences("FCM_INFO", Context.MODE_PRIVATE).edit()
                .putString("FCM_TOKEN_LACS", token).commit();
        EasyCamApi.getInstance().subscribeMessage(FRONT, "BestHome", FRONT, token, "Front door", 0);
        try {
            FCMDiagnosisActivity diagnosis = Robolectric.buildActivity(FCMDiagnosisActivity.class,
                    homeMenu(R.id.action_main_push_diagnosis)).setup().get();
            diagnosis.findViewById(R.id.btn_fcm_diagnosis_start).performClick();
            TextView status = diagnosis.findViewById(R.id.tv_fcm_diagnosis_subscribe_status);
            waitFor(status);
            // The whole string is asserted, separators included; here GARDEN comes first, though
            // the network check's intent lists FRONT first.
            assertEquals(GARDEN + ": unSubscribed\t\n" + FRONT + ": subscribed\r\n", status.getText().toString());
        } finally {
            // Unsubscribing in finally takes the subscription off the SDK instance even when the
            // assertion fails.
            EasyCamApi.getInstance().unSubscribe(FRONT, "BestHome", FRONT, token, 0);
        }
    }

    /**
     * The result the network check shows. Its web stage fetches https://www.apple.com: the JVM's
     * https proxy is pointed at a socket here that accepts the tunnel and answers as that host with a
     * certificate made for it, so nothing leaves the machine.
     */
    private static String networkCheck(Intent intent) throws Exception {
        // keytool writes a new EC key pair and a self-issued certificate for the fetched host into
        // a temporary PKCS12 file, with a nanoTime suffix so repeated calls use different files;
        // waitFor blocks until the tool has finished.
        File keys = new File(System.getProperty("java.io.tmpdir"), "i5-web-" + System.nanoTime() + ".p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-dname",
                "CN=www.apple.com", "-ext", "SAN=dns:www.apple.com", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", "secret").start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        // Once loaded, the store is held in memory, so the file is no longer needed.
        keys.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // The same store serves as both key and trust material, so a client using this context
        // accepts the certificate the proxy presents.
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Saved so the JVM-wide default can be put back after the check.
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Port 0 takes any free port, bound to loopback with a backlog of 5.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The thread serves a single connection. It reads the CONNECT head, confirms the
            // tunnel, switches the same socket to server-mode TLS, reads the request head and
            // answers 204 with Connection: close. A second fetch would find nothing accepting.
            new Thread(() -> {
                try (Socket s = proxy.accept()) {
                    readHead(s.getInputStream());
                    s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    // With autoClose false, closing web leaves the raw socket for the
                    // try-with-resources to close.
                    SSLSocket web = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), false);
                    web.setUseClientMode(false);
                    readHead(web.getInputStream());
                    web.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes());
                    web.close();
                } catch (IOException ignored) {
                    // the check's own result tells
                }
            }).start();
            // All system properties are cloned and restored as a whole, so the proxy settings
            // cannot outlast this call.
            Properties saved = (Properties) System.getProperties().clone();
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            // HttpsURLConnection uses this default for connections opened after this point, so the
            // check's fetch trusts the generated certificate.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            try {
                NetworkDetectActivity check = Robolectric.buildActivity(NetworkDetectActivity.class, intent).setup().get();
                // The result layout appears once every stage has finished, and its prompt text is
                // the value returned.
                waitFor(check.findViewById(R.id.layout_network_detect_result));
                return ((TextView) check.findViewById(R.id.tv_network_detect_result_prompt)).getText().toString();
            } finally {
                System.setProperties(saved);
                HttpsURLConnection.setDefaultSSLSocketFactory(previous);
            }
        }
    }

    /**
     * Reads one byte at a time until the last four bytes are CR LF CR LF, which ends an HTTP head,
     * or until the stream ends. The int shift keeps only the newest four bytes: after '\r', '\n',
     * '\r', '\n', last equals 0x0d0a0d0a.
     */
    private static void readHead(InputStream in) throws IOException {
        for (int last = 0, ch; last != 0x0d0a0d0a && (ch = in.read()) >= 0; ) {
            last = (last << 8) | ch;
        }
    }

    @Test
    public void networkCheckReachesTheWebAndEachStoredDevice() throws Exception {
        Intent intent = homeMenu(R.id.action_main_network_check);
        // The home screen passes both stored uids in this order before the check runs.
        assertEquals(Arrays.asList(FRONT, GARDEN), intent.getStringArrayListExtra("uidList"));
        assertEquals("Your network is working normally.", networkCheck(intent));
    }

    @Test
    public void networkCheckReportsNoNetworkAndDevicesThatNoneCanReach() throws Exception {
        // These uids were never stored by the home screen; with the web stage answered, the
        // expected verdict is the UDP message.
        ArrayList<String> unknown = new ArrayList<>(Arrays.asList("BHDB-999998-NONE", "BHDB-999999-NONE"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetworkDetectActivity.class)
                .putStringArrayListExtra("uidList", unknown);
        assertEquals("Your network blocks UDP traffic, so the app cannot reach your devices.", networkCheck(intent));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info changes the verdict for the same intent to no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Your phone is not connected to any network.", networkCheck(intent));
    }
}
