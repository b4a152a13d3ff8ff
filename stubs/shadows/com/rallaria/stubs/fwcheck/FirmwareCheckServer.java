/*
 * STAND-IN for the vendor's firmware-check server, the outside host that DoorBellInfoActivity
 * (http://firmware.vendor.example:8080/fw/check.php?) and VideoFragmentLiteOS
 * (http://fw.device-vendor.example:8080/fw/check.php?) ask whether a device has newer firmware.
 * Those hosts can't be reached, so this small HTTP server answers fw/check.php on 127.0.0.1:8080
 * from fwcheck/firmware.json (stubs/data), and the JVM's hosts file (stubs/hosts, given with
 * -Djdk.net.hosts.file) points the two host names at 127.0.0.1. The app keeps its URLs.
 */
package com.rallaria.stubs.fwcheck;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers GET /fw/check.php?product_name=&model_name=&version_code=&uid=&lg= as the app parses
 * it: {"has_new_version":1, "version_code", "version_name", "download_url", "release_note"} when
 * the data names a newer version for that product and model, else {"has_new_version":0}.
 */
public final class FirmwareCheckServer {

    public static final int PORT = 8080;
    private static HttpServer sServer;

    private FirmwareCheckServer() {
    }

    /**
     * Starts the server once per JVM. When the port is taken, another run of this stand-in on
     * the machine is taken to serve it.
     */
    public static synchronized void start() throws IOException, InterruptedException {
        if (sServer != null) {
            return;
        }
        JSONArray firmware = load();
        try {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            Log.d("LinkBell", "firmware check: port " + PORT + " already served");
            return;
        }
        sServer.createContext("/fw/check.php", exchange -> answer(exchange, firmware));
        // Started from a daemon thread, so the server's own thread is a daemon and never holds
        // the JVM open.
        Thread starter = new Thread(sServer::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private static JSONArray load() throws IOException {
        try (InputStream in = FirmwareCheckServer.class.getResourceAsStream("/fwcheck/firmware.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("firmware");
        } catch (JSONException e) {
            throw new IOException("bad firmware data", e);
        }
    }

    private static void answer(HttpExchange exchange, JSONArray firmware) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JSONObject reply = new JSONObject();
        try {
            reply.put("has_new_version", 0);
            int current = Integer.parseInt(query.getOrDefault("version_code", "0"));
            for (int i = 0; i < firmware.length(); i++) {
                JSONObject fw = firmware.getJSONObject(i);
                if (fw.getString("product_name").equals(query.get("product_name"))
                        && fw.getString("model_name").equals(query.get("model_name"))
                        && fw.getInt("version_code") > current) {
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    reply.put("has_new_version", 1).put("version_code", fw.getInt("version_code"))
                            .put("version_name", fw.getString("version_name"))
                            .put("download_url", "http://" + host + "/fw/" + fw.getString("model_name") + "_"
                                    + fw.getString("version_name") + ".bin")
                            .put("release_note", fw.getString("release_note"));
                }
            }
        } catch (JSONException | NumberFormatException e) {
            Log.d("LinkBell", "firmware check: bad query " + raw);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
