/*
 * STAND-IN. This class stands in for the native EasyCam P2P device SDK and for the doorbells,
 * cameras and stations at the other end of the link. Nothing here is the real protocol: the
 * devices are a JSON state seeded from stubs/data/easycam/devices.json, replies are built from
 * that state in the shape the command classes parse, and the video is a small H.264 test clip
 * (stubs/data/easycam/live.h264, made with ffmpeg's testsrc). It opens no socket and sends nothing
 * anywhere; the LAN broadcast addresses it is given are ignored.
 */
package com.rallaria.easycamsdk;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the P2P device SDK (see the header): sessions, JSON commands, live and play-back
 * streams, push subscriptions and LAN search, all answered from a device state held in memory.
 * Results arrive on background threads, as the native SDK delivers them.
 */
public class EasyCamApi {

    public interface CommandResultCallback {
        void onCommandResult(int handle, int errCode, String content, int seq);
    }

    public interface LoginResultCallback {
        void onLoginResult(int handle, int errorCode, int notificationToken, int isCharging, int batPercent);
    }

    public interface EasyCamAVStreamCallback {
        void receiveVideoStream(int handle, byte[] data, int len, int payloadType, long timestampMs, int frameType,
                                int width, int height, int quality, int fps, int extra, IVPRect[] rects);
        void receiveAudioStream(int handle, byte[] data, int len, int payloadType, long timestampMs);
    }

    public interface EasyCamPlaybackStreamCallback {
        void receiveVideoStream(int handle, byte[] data, int len, int a4, long timestampMs, int a6, int a7, int a8,
                                int sessionNo, int a10, int a11, IVPRect[] rects);
        void receiveAudioStream(int handle, byte[] data, int len, int a4, long timestampMs, int sessionNo);
        void playRecordEnd(int handle, int sessionNo);
    }

    public interface onPBVideoAndAudioRecvDataCallBack {
        void receviePbVideoAndAudioData(int handle, byte[] data, int len, int kind, long timestamp, int checksum,
                                        int sessionNo, int frameType, int width, int height, int codecId,
                                        int motionInfo, IVPRect[] rects, String fileId);
        void playRecordEnd(int handle, int sessionNo);
    }

    public interface OnThumbnailRecvDataCallback {
        void recevieThumbnailData(int handle, long fileId, int pictureType, byte[] imageBytes);
    }

    public interface EasyCamFileDownloadDataCallback {
        void receiveData(int handle, byte[] data, int len, int sessionNo);
    }

    private static final String TAG = "LinkBell";
    private static final String DATA = "/easycam/";
    private static final int STATION = 14;
    private static final int LOGIN_DELAY_MS = 80;
    private static final int REPLY_DELAY_MS = 40;
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final int FPS = 10;
    private static final int FRAME_MS = 1000 / FPS;
    /** 16 kHz mono s16le: 20 ms per frame, so 5 frames per video frame. */
    private static final int AUDIO_FRAME_BYTES = 640;
    private static final int AUDIO_FRAMES_PER_VIDEO = FRAME_MS / 20;
    private static final int PAYLOAD_H264 = 78;
    private static final int PAYLOAD_PCM = 140;
    private static final int WIFI_QUALITY = 85;
    private static final int RECORD_PAGE_SIZE = 20;
    private static final int DOWNLOAD_CHUNK = 64;
    private static final IVPRect[] NO_RECTS = new IVPRect[0];
    /** devInfo keys that describe hardware and firmware, and so survive a factory reset. */
    private static final List<String> IDENTITY = Arrays.asList("sn", "mac", "productName", "modelName",
            "versionName", "versionCode", "batPercent", "sdTotalMB", "sdFreeMB", "estimateRecordDays",
            "supportCW2015", "capability");
    /** Settings a factory reset puts back, besides the sections of GETS and SETS. */
    private static final List<String> SETTINGS = Arrays.asList("mirror", "flip", "stream");
    /** Get commands (cmdId: the state section whose keys the command's parser reads). */
    private static final Map<Integer, String> GETS = Map.of(512, "devInfo", 0x1010, "devInfo", 517, "pir",
            522, "light", 526, "rtmp", 536, "lamp", 1284, "debug", 1290, "pirStatus", 1292, "ae");
    /** Set commands (cmdId: the section the sent keys are merged into, so the get returns them). */
    private static final Map<Integer, String> SETS = Map.of(513, "devInfo", 0x1011, "devInfo", 518, "pir",
            523, "light", 524, "lock", 525, "rtmp", 529, "siren", 532, "lamp", 1280, "factory", 1285, "debug");

    private static EasyCamApi sInstance;

    private final Object mLock = new Object();
    private final JSONObject mDefaults;
    private final JSONArray mDevices;
    private final JSONArray mUnclaimed;
    private final JSONObject mSubscriptions = new JSONObject();
    /** Each seeded device's settings as seeded, for a factory reset. */
    private final Map<JSONObject, JSONObject> mFactory = new IdentityHashMap<>();
    private final Map<Integer, Session> mSessions = new HashMap<>();
    private final Map<Integer, List<LoginResultCallback>> mLoginCallbacks = new HashMap<>();
    private final Map<Integer, List<CommandResultCallback>> mCommandCallbacks = new HashMap<>();
    private final ScheduledExecutorService mWorker =
            Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "EasyCamApi-replies"));
    private final List<Frame> mClip;
    private final byte[] mTone = new byte[AUDIO_FRAME_BYTES];
    private final byte[] mThumbnail;
    private int mNextHandle = 1;
    private boolean mForceIFrame;
    private String mStationConfigPassword;
    private int mStationConfigTimeZone;

    private EasyCamAVStreamCallback mAVCallback;
    private volatile EasyCamPlaybackStreamCallback mPBCallback;
    private volatile onPBVideoAndAudioRecvDataCallBack mOnPBCallback;
    private volatile OnThumbnailRecvDataCallback mThumbnailCallback;
    private volatile EasyCamFileDownloadDataCallback mDownloadCallback;
    private volatile boolean mSearchStop;
    private volatile DevListInfo[] mSearchResult;

    /** One connection: its uid and the paired device's MAC it was opened for ("" = the device). */
    private static final class Session {
        final int handle;
        final String uid;
        final String mac;
        JSONObject device;
        boolean loggedIn;
        volatile int playSeq;
        volatile int downloadSeq;

        Session(int handle, String uid, String mac) {
            this.handle = handle;
            this.uid = uid;
            this.mac = mac == null ? "" : mac;
        }
    }

    /** One access unit of the clip, start codes included. */
    private record Frame(byte[] data, boolean key) {
    }

    /** A command's reply, and what follows it (streams, thumbnails, chunks). */
    private record Reply(int err, String content, Runnable after) {
    }

    public static synchronized EasyCamApi getInstance() {
        if (sInstance == null) {
            sInstance = new EasyCamApi();
        }
        return sInstance;
    }

    private EasyCamApi() {
        JSONObject seed;
        try {
            seed = new JSONObject(new String(resource("devices.json"), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException("bad device seed", e);
        }
        mDefaults = seed.optJSONObject("defaults");
        mDevices = seed.optJSONArray("devices");
        mUnclaimed = seed.optJSONArray("unclaimed");
        for (JSONArray group : new JSONArray[]{mDevices, mUnclaimed}) {
            for (JSONObject dev : objects(group)) {
                expandSeed(dev);
            }
        }
        mClip = splitAccessUnits(resource("live.h264"));
        mThumbnail = resource("thumb.jpg");
        for (int i = 0; i < AUDIO_FRAME_BYTES / 2; i++) {
            // A quiet 400 Hz tone: 40 samples a period, so a frame holds whole periods and loops cleanly.
            short s = (short) (600 * Math.sin(2 * Math.PI * i / 40.0));
            mTone[2 * i] = (byte) s;
            mTone[2 * i + 1] = (byte) (s >> 8);
        }
        daemon(this::liveLoop, "EasyCamApi-live").start();
        Log.d(TAG, "EasyCamApi stand-in: " + mDevices.length() + " devices, clip of " + mClip.size() + " frames");
    }

    // ---- sessions ------------------------------------------------------------------------------

    public boolean addLogInResultCallback(LoginResultCallback cb, int seq) {
        synchronized (mLock) {
            return cb != null && list(mLoginCallbacks, seq).add(cb);
        }
    }

    public void removeLogInResultCallback(LoginResultCallback cb) {
        synchronized (mLock) {
            mLoginCallbacks.values().forEach(l -> l.remove(cb));
        }
    }

    /**
     * Opens a connection to a camera or doorbell (broadcast, the LAN broadcast address, is ignored)
     * and returns its handle. The LoginResultCallback registered for seq gets the result later:
     * 0 ok, -2 wrong password, -1 device not reachable.
     */
    public int logIn(String uid, String password, String broadcast, int seq, int setAutoCharging, int charging,
                     int streamType, int uidType, int timeoutSec) {
        return startLogin(uid, "", password, seq, false);
    }

    /**
     * Opens a connection to a station, or through it to its paired device whose MAC is account.
     * The result arrives as for {@link #logIn}.
     */
    public int loginStation(String uid, String account, String user, String password, int seq, int mode,
                            int timeZone, int streamType, int devSeq, int timeoutSec) {
        return startLogin(uid, account, password, seq, true);
    }

    /** @return 0, or -1 for an unknown handle */
    public int logOut(int handle) {
        synchronized (mLock) {
            Session s = mSessions.remove(handle);
            if (s == null) {
                return -1;
            }
            close(s);
        }
        Log.d(TAG, "EasyCamApi logOut " + handle);
        return 0;
    }

    public int logoutStation(int handle) {
        return logOut(handle);
    }

    private int startLogin(String uid, String account, String password, int seq, boolean station) {
        if (isEmpty(uid)) {
            return -1;
        }
        int handle;
        synchronized (mLock) {
            handle = mNextHandle++;
            mSessions.put(handle, new Session(handle, uid, account));
        }
        mWorker.schedule(() -> finishLogin(handle, password == null ? "" : password, seq, station),
                LOGIN_DELAY_MS, TimeUnit.MILLISECONDS);
        return handle;
    }

    private void finishLogin(int handle, String password, int seq, boolean station) {
        int err;
        int channel = 0;
        int battery = 0;
        List<LoginResultCallback> cbs;
        synchronized (mLock) {
            Session s = mSessions.get(handle);
            if (s == null) {
                return; // logged out (cancelled) meanwhile
            }
            JSONObject dev = find(mDevices, s.uid) != null ? find(mDevices, s.uid) : setUpNewDevice(s.uid, password, station);
            JSONObject target = dev == null ? null : s.mac.isEmpty() ? dev : child(dev, s.mac);
            err = dev == null ? -1 : !password.equals(dev.optString("password")) ? -2 : target == null ? -1 : 0;
            if (err == 0) {
                s.device = dev;
                s.loggedIn = true;
                channel = dev.optInt("eventChannel");
                battery = section(target, "devInfo").optInt("batPercent");
                mLock.notifyAll();
            } else {
                mSessions.remove(handle);
            }
            cbs = new ArrayList<>(list(mLoginCallbacks, seq));
        }
        Log.d(TAG, "EasyCamApi login " + handle + " to " + (err == 0 ? "" : "failed ") + err);
        for (LoginResultCallback cb : cbs) {
            try {
                cb.onLoginResult(handle, err, channel, 0, battery);
            } catch (RuntimeException e) {
                Log.e(TAG, "login callback failed", e);
            }
        }
    }

    /**
     * A device that is not set up yet: a powered unclaimed one takes the password of its first
     * login (a station: the one a running station config sends); while a station config runs, an
     * unknown station uid is a new station too.
     */
    private JSONObject setUpNewDevice(String uid, String password, boolean station) {
        JSONObject dev = find(mUnclaimed, uid);
        if (dev != null) {
            removeFrom(mUnclaimed, dev);
        } else if (station && mStationConfigPassword != null) {
            dev = obj("uid", uid, "type", STATION);
            put(own(dev, "devInfo"), "sn", "ST" + Math.abs(uid.hashCode()), "mac", macFor(uid),
                    "productName", "Station", "modelName", "S1");
        } else {
            return null;
        }
        boolean configured = dev.optInt("type") == STATION && mStationConfigPassword != null;
        put(dev, "password", configured ? mStationConfigPassword : password, "eventChannel", 1);
        if (configured) {
            put(own(dev, "devInfo"), "timeZone", mStationConfigTimeZone);
        }
        mDevices.put(dev);
        Log.d(TAG, "EasyCamApi: new device " + uid + " set up");
        return dev;
    }

    // ---- commands ------------------------------------------------------------------------------

    public boolean addCommandResultCallback(CommandResultCallback cb, int seq) {
        synchronized (mLock) {
            return cb != null && list(mCommandCallbacks, seq).add(cb);
        }
    }

    public boolean removeCommandResultCallback(CommandResultCallback cb) {
        synchronized (mLock) {
            boolean found = mCommandCallbacks.values().stream().anyMatch(l -> l.contains(cb));
            mCommandCallbacks.values().forEach(l -> l.remove(cb));
            mCommandCallbacks.values().removeIf(List::isEmpty);
            return found;
        }
    }

    /**
     * Sends a JSON command; the reply arrives later through the CommandResultCallback registered
     * for seq, with this handle.
     *
     * @return 0 when sent, -1 for an unknown or closed handle or a message that is not JSON
     */
    public int sendCommand(int handle, String json, int jsonLen, int seq) {
        JSONObject req;
        Session s;
        try {
            req = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return -1;
        }
        synchronized (mLock) {
            s = mSessions.get(handle);
            if (s == null || !s.loggedIn) {
                return -1;
            }
        }
        Thread sender = Thread.currentThread();
        mWorker.schedule(() -> {
            Reply r;
            synchronized (mLock) {
                r = s.loggedIn ? execute(s, req, seq) : fail();
            }
            Log.d(TAG, "EasyCamApi reply to " + req.optInt("cmdId") + ": " + r.err() + " " + r.content());
            awaitWaiting(sender);
            deliverCommand(handle, r.err(), r.content(), seq);
            if (r.after() != null) {
                r.after().run();
            }
        }, REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
        return 0;
    }

    /** Runs one command on the state; called with mLock held. */
    private Reply execute(Session s, JSONObject req, int seq) {
        int cmd = req.optInt("cmdId", -1);
        JSONObject root = s.device;
        switch (cmd) {
            case 0x1000: return setUpChild(root, req.optString("devSn", ""));
            case 0x1002: return deleteChild(root, req.optString("devMac", ""));
            case 0x1003: return ok(devList(root));
            case 0x1004: return nameChild(root, req);
            case 514, 0x1012: return changePassword(root, req);
            default: break;
        }
        // A station command names its paired device by MAC; otherwise the session's device answers.
        String mac = req.optString("mac", req.optString("devMac", ""));
        JSONObject t = mac.isEmpty() || root.optInt("type") != STATION ? target(s) : child(root, mac);
        if (t == null) {
            return fail();
        }
        if (GETS.containsKey(cmd)) {
            return ok(section(t, GETS.get(cmd)));
        }
        if (SETS.containsKey(cmd)) {
            merge(own(t, SETS.get(cmd)), req);
            return ok(cmd == 1280 ? obj("result", 0) : new JSONObject());
        }
        switch (cmd) {
            case 256: put(t, "talking", 1); return ok(obj("openTalkResult", 1));
            case 257: t.remove("talking"); break;
            case 515: put(t, "mirror", 1 - t.optInt("mirror")); break;
            case 516: put(t, "flip", 1 - t.optInt("flip")); break;
            case 519, 0x1013: return restoreToFactory(s, t);
            case 520, 0x1005: return formatSd(t);
            case 530: t.remove("siren"); break;
            case 535, 0x1008: put(own(t, "stream"), "streamType", req.optInt("streamType")); break;
            case 0x282: mForceIFrame = true; break;
            case 768, 0x1020: return ok(obj("bitmap", recordBitmap(t, req.optInt("year"), req.optInt("month"))));
            case 769, 0x1021: return ok(recordList(t, req));
            case 770, 0x1022: return startPlay(s, t, seq, null, req);
            case 771, 0x1023: return startPlay(s, t, seq, req.optString("pbFileName", ""), req);
            case 772, 0x1024: s.playSeq = 0; break;
            case 801, 0x1031: return ok(messages(t));
            case 802, 0x1032: deleteMessages(t, req.optJSONArray("delMsg")); return ok(obj("cmdRet", 0));
            case 0x1033: put(t, "messages", new JSONArray()); return ok(obj("cmdRet", 0));
            case 804, 0x1034: return thumbnails(s, t, req);
            case 1024, 0x1006: return upgrade(t, req.optString("url", ""));
            case 1283: return ok(obj("getLogListRet", 0, "logList", new JSONArray(keys(t.optJSONObject("logs")))));
            case 1286: return startDownload(s, t, req.optString("fileName", ""), seq);
            case 1287: s.downloadSeq = 0; break;
            case 1291: put(own(t, "pirStatus"), "leftPIR", 0, "rightPIR", 0); break;
            default: break; // e.g. 1288/1289 PIR data, 0x1001 stop set-up: nothing to keep
        }
        return ok(new JSONObject());
    }

    /** The device a session's commands act on: the paired device it was opened for, or the device. */
    private JSONObject target(Session s) {
        return s.mac.isEmpty() ? s.device : child(s.device, s.mac);
    }

    private Reply changePassword(JSONObject root, JSONObject req) {
        String newPsw = req.optString("newPsw", "");
        if (newPsw.isEmpty() || !root.optString("password").equals(req.optString("oldPsw", null))) {
            return ok(obj("changePswRet", -1));
        }
        int channel = root.optInt("eventChannel") + 1;
        put(root, "password", newPsw, "eventChannel", channel);
        return ok(obj("changePswRet", 0, "eventChannel", channel));
    }

    /**
     * Puts the settings back as seeded (firmware, SD figures and records stay). A whole device, not
     * a station's paired one, also forgets its password and pairings and becomes unclaimed again;
     * its sessions close.
     */
    private Reply restoreToFactory(Session s, JSONObject t) {
        JSONObject factory = mFactory.getOrDefault(t, new JSONObject());
        JSONObject info = obj();
        for (String key : keys(factory.optJSONObject("devInfo"))) {
            put(info, key, factory.optJSONObject("devInfo").opt(key));
        }
        for (String key : IDENTITY) {
            put(info, key, own(t, "devInfo").opt(key));
        }
        for (String key : keys(t)) {
            if (GETS.containsValue(key) || SETS.containsValue(key) || SETTINGS.contains(key)) {
                t.remove(key);
                put(t, key, factory.opt(key));
            }
        }
        put(t, "devInfo", info);
        if (t != s.device) {
            return ok(new JSONObject());
        }
        t.remove("password");
        t.remove("paired");
        removeFrom(mDevices, t);
        mUnclaimed.put(t);
        return new Reply(0, "{}", () -> closeSessions(t, null));
    }

    private Reply formatSd(JSONObject t) {
        int total = section(t, "devInfo").optInt("sdTotalMB");
        if (total <= 0) {
            return ok(obj("formatRet", -1));
        }
        put(t, "records", new JSONArray());
        put(own(t, "devInfo"), "sdFreeMB", total);
        put(own(t, "devInfo"), "sdCardFormatErr", 0);
        return ok(obj("formatRet", 0, "sdTotalMB", total, "sdFreeMB", total,
                "estimateRecordDays", section(t, "devInfo").optInt("estimateRecordDays")));
    }

    /** Installs the seed's newFw (the version the firmware check offers); fails without one. */
    private Reply upgrade(JSONObject t, String url) {
        JSONObject fw = t.optJSONObject("newFw");
        if (url.isEmpty() || fw == null) {
            return fail();
        }
        put(own(t, "devInfo"), "versionCode", fw.optInt("versionCode"), "versionName", fw.optString("versionName"));
        t.remove("newFw");
        return ok(new JSONObject());
    }

    // ---- station pairing -----------------------------------------------------------------------

    private Reply setUpChild(JSONObject station, String sn) {
        if (station.optInt("type") != STATION || sn.isEmpty()) {
            return fail();
        }
        JSONObject found = null;
        for (JSONObject c : objects(station.optJSONArray("paired"))) {
            if (sn.equals(section(c, "devInfo").optString("sn"))) {
                found = c;
            }
        }
        if (found == null) {
            found = obj("name", "", "type", 0, "online", 1, "devInfo", obj("sn", sn, "mac", macFor(sn)));
            if (station.optJSONArray("paired") == null) {
                put(station, "paired", new JSONArray());
            }
            station.optJSONArray("paired").put(found);
        }
        return ok(obj("devMac", section(found, "devInfo").optString("mac")));
    }

    private Reply deleteChild(JSONObject station, String mac) {
        JSONObject c = child(station, mac);
        if (c == null || c == station) {
            return fail();
        }
        removeFrom(station.optJSONArray("paired"), c);
        return new Reply(0, "{}", () -> closeSessions(station, mac));
    }

    private Reply nameChild(JSONObject station, JSONObject req) {
        JSONObject c = child(station, req.optString("devMac", ""));
        if (c == null || c == station) {
            return fail();
        }
        if (req.has("devName")) {
            put(c, "name", req.optString("devName"));
        }
        if (req.has("devType")) {
            put(c, "type", req.optInt("devType"));
        }
        return ok(new JSONObject());
    }

    private JSONObject devList(JSONObject station) {
        JSONArray list = new JSONArray();
        for (JSONObject c : objects(station.optJSONArray("paired"))) {
            JSONObject info = section(c, "devInfo");
            JSONObject fw = c.optJSONObject("newFw");
            list.put(obj("devMac", info.optString("mac"), "devSn", info.optString("sn"),
                    "devName", c.optString("name"), "devType", c.optInt("type"),
                    "versionCode", info.optInt("versionCode"),
                    "newestVersionCode", fw != null ? fw.optInt("versionCode") : info.optInt("versionCode"),
                    "online", c.optInt("online", 1)));
        }
        return obj("devList", list);
    }

    // ---- SD recordings -------------------------------------------------------------------------

    private boolean hasSd(JSONObject t) {
        return section(t, "devInfo").optInt("sdTotalMB") > 0;
    }

    /** The yyyyMMdd part of a record name such as P_20250601_081530(1a2c).avi. */
    private static String recordDate(String name) {
        String[] parts = name.split("\\(")[0].split("_");
        return parts.length >= 2 ? parts[parts.length - 2] : "";
    }

    /** Bit (day - 1) for each day of the month with records; -1 without an SD card. */
    private int recordBitmap(JSONObject t, int year, int month) {
        if (!hasSd(t)) {
            return -1;
        }
        String prefix = String.format(Locale.US, "%04d%02d", year, month);
        int bitmap = 0;
        for (String name : strings(t.optJSONArray("records"))) {
            String date = recordDate(name);
            if (date.length() == 8 && date.startsWith(prefix)) {
                bitmap |= 1 << (Integer.parseInt(date.substring(6)) - 1);
            }
        }
        return bitmap;
    }

    private JSONObject recordList(JSONObject t, JSONObject req) {
        if (!hasSd(t)) {
            return obj("getRecordListRet", -1);
        }
        if (section(t, "devInfo").optInt("sdCardFormatErr") == 1) {
            return obj("getRecordListRet", -8);
        }
        String date = String.format(Locale.US, "%04d%02d%02d", req.optInt("year"), req.optInt("month"), req.optInt("day"));
        List<String> day = new ArrayList<>();
        for (String name : strings(t.optJSONArray("records"))) {
            if (recordDate(name).equals(date)) {
                day.add(name);
            }
        }
        day.sort(Collections.reverseOrder());
        int from = Math.min(day.size(), (Math.max(1, req.optInt("page", 1)) - 1) * RECORD_PAGE_SIZE);
        JSONArray page = new JSONArray(day.subList(from, Math.min(day.size(), from + RECORD_PAGE_SIZE)));
        return obj("getRecordListRet", 0, "recordTotalNums", day.size(), "recordList", page);
    }

    /**
     * Starts a recording (fileName) or an event's recording (fileName null): the reply gives the
     * stream's facts, then the clip plays once through the play-back callbacks and playRecordEnd
     * follows. The seq of this command is the session number of the stream.
     */
    private Reply startPlay(Session s, JSONObject t, int seq, String fileName, JSONObject req) {
        int ret = hasSd(t) ? -6 : -1;
        if (ret == -6 && fileName == null) {
            for (JSONObject m : objects(t.optJSONArray("messages"))) {
                if (m.optLong("record") == req.optLong("recordId", -1)
                        || m.optLong("t") / 1000 == req.optLong("eventTimeUTC", -1)) {
                    ret = 0;
                }
            }
        } else if (ret == -6 && strings(t.optJSONArray("records")).contains(fileName)) {
            ret = 0;
        }
        if (ret != 0) {
            return ok(obj("startPbRet", ret));
        }
        s.playSeq = seq;
        boolean event = fileName == null;
        String fileId = event ? String.valueOf(req.optLong("recordId")) : fileName;
        return new Reply(0, obj("startPbRet", 0, "videoWidth", WIDTH, "videoHeight", HEIGHT,
                "totalFrame", mClip.size(), "totalTime", (mClip.size() * FRAME_MS + 999) / 1000,
                "supportSessioNo", 1).toString(),
                () -> daemon(() -> playback(s, seq, event, fileId), "EasyCamApi-playback").start());
    }

    private void playback(Session s, int seq, boolean event, String fileId) {
        for (int i = 0; i < mClip.size() && s.playSeq == seq; i++) {
            long ts = (long) i * FRAME_MS;
            byte[] v = mClip.get(i).data();
            int type = mClip.get(i).key() ? 1 : 0;
            EasyCamPlaybackStreamCallback pb = mPBCallback;
            onPBVideoAndAudioRecvDataCallBack pb2 = mOnPBCallback;
            try {
                if (pb != null) {
                    // The event screen reads width, height, video type where the others read frame type, width, height.
                    pb.receiveVideoStream(s.handle, v.clone(), v.length, 0, ts, event ? WIDTH : type,
                            event ? HEIGHT : WIDTH, event ? 0 : HEIGHT, seq, 0, FPS, NO_RECTS);
                }
                if (pb2 != null) {
                    pb2.receviePbVideoAndAudioData(s.handle, v.clone(), v.length, 0, ts, 0, seq, type, WIDTH, HEIGHT,
                            PAYLOAD_H264, 0, NO_RECTS, fileId);
                }
                for (int k = 0; k < AUDIO_FRAMES_PER_VIDEO; k++) {
                    if (pb != null) {
                        pb.receiveAudioStream(s.handle, mTone.clone(), mTone.length, 0, ts + 20 * k, seq);
                    }
                    if (pb2 != null) {
                        pb2.receviePbVideoAndAudioData(s.handle, mTone.clone(), mTone.length, 1, ts + 20 * k, 0, seq,
                                0, 0, 0, PAYLOAD_PCM, 0, null, fileId);
                    }
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "play-back callback failed", e);
            }
            sleep(FRAME_MS);
        }
        if (s.playSeq == seq) {
            s.playSeq = 0;
            EasyCamPlaybackStreamCallback pb = mPBCallback;
            onPBVideoAndAudioRecvDataCallBack pb2 = mOnPBCallback;
            if (pb != null) {
                pb.playRecordEnd(s.handle, seq);
            }
            if (pb2 != null) {
                pb2.playRecordEnd(s.handle, seq);
            }
        }
    }

    // ---- messages, thumbnails, logs ------------------------------------------------------------

    /** A station's own messages and those of its paired devices; otherwise the device's own. */
    private List<JSONObject> messageOwners(JSONObject t) {
        List<JSONObject> owners = new ArrayList<>(Collections.singletonList(t));
        if (t.optInt("type") == STATION) {
            owners.addAll(objects(t.optJSONArray("paired")));
        }
        return owners;
    }

    /** Newest first, each with its device's MAC. */
    private JSONObject messages(JSONObject t) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject owner : messageOwners(t)) {
            String mac = section(owner, "devInfo").optString("mac");
            for (JSONObject m : objects(owner.optJSONArray("messages"))) {
                found.add(obj("id", m.optInt("id"), "t", m.optLong("t"), "record", m.optLong("record"), "mac", mac));
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("t"), a.optLong("t")));
        return obj("cmdRet", 0, "msgList", new JSONArray(found));
    }

    /** Deletes the messages whose times (ms or s) are listed. */
    private void deleteMessages(JSONObject t, JSONArray times) {
        List<Long> del = new ArrayList<>();
        for (int i = 0; times != null && i < times.length(); i++) {
            del.add(times.optLong(i));
        }
        JSONArray msgs = t.optJSONArray("messages");
        for (int i = msgs == null ? -1 : msgs.length() - 1; i >= 0; i--) {
            long time = msgs.optJSONObject(i) == null ? -1 : msgs.optJSONObject(i).optLong("t");
            if (del.contains(time) || del.contains(time / 1000)) {
                msgs.remove(i);
            }
        }
    }

    /**
     * Sends a thumbnail for each requested id that names something on the device: for type 1 an
     * SD record (the id's low 32 bits are the record's hex offset), otherwise a message's time
     * or record id.
     */
    private Reply thumbnails(Session s, JSONObject t, JSONObject req) {
        int type = req.optInt("thumbnailType");
        List<Long> ids = new ArrayList<>();
        for (String id : strings(req.optJSONArray("thumbnails"))) {
            try {
                long fileId = Long.parseLong(id);
                if (type == 1 ? hasRecordOffset(t, fileId & 0xffffffffL) : hasMessage(t, fileId)) {
                    ids.add(fileId);
                }
            } catch (NumberFormatException e) {
                Log.d(TAG, "EasyCamApi: thumbnail id is not a number: " + id);
            }
        }
        return new Reply(0, obj("cmdRet", 0).toString(), () -> {
            for (long id : ids) {
                OnThumbnailRecvDataCallback cb = mThumbnailCallback;
                if (cb != null && s.loggedIn) {
                    cb.recevieThumbnailData(s.handle, id, type, mThumbnail.clone());
                }
            }
        });
    }

    private static boolean hasRecordOffset(JSONObject t, long offset) {
        for (String name : strings(t.optJSONArray("records"))) {
            String[] parts = name.split("[()]");
            if (parts.length > 1 && parts[1].matches("[0-9a-fA-F]{1,8}") && Long.parseLong(parts[1], 16) == offset) {
                return true;
            }
        }
        return false;
    }

    private boolean hasMessage(JSONObject t, long id) {
        for (JSONObject owner : messageOwners(t)) {
            for (JSONObject m : objects(owner.optJSONArray("messages"))) {
                if (m.optLong("t") == id || m.optLong("record") == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Sends a log file: the reply gives its size, the chunks follow (the command's seq is theirs). */
    private Reply startDownload(Session s, JSONObject t, String fileName, int seq) {
        JSONObject logs = t.optJSONObject("logs");
        if (logs == null || !logs.has(fileName)) {
            return ok(obj("startDownloadRet", -1));
        }
        byte[] file = logs.optString(fileName).getBytes(StandardCharsets.UTF_8);
        s.downloadSeq = seq;
        return new Reply(0, obj("startDownloadRet", 0, "fileSize", file.length).toString(), () -> {
            // The screen takes the size from the reply on its main thread; the chunks come after.
            for (int off = 0; off < file.length; off += DOWNLOAD_CHUNK) {
                byte[] chunk = Arrays.copyOfRange(file, off, Math.min(file.length, off + DOWNLOAD_CHUNK));
                mWorker.schedule(() -> {
                    EasyCamFileDownloadDataCallback cb = mDownloadCallback;
                    if (cb != null && s.downloadSeq == seq) {
                        cb.receiveData(s.handle, chunk, chunk.length, seq);
                    }
                }, 300 + 20L * off / DOWNLOAD_CHUNK, TimeUnit.MILLISECONDS);
            }
        });
    }

    // ---- live stream, play-back callbacks, talk ------------------------------------------------

    /** The live view: after a login, frames flow on a background thread until logout or null. */
    public void setAVStreamCallback(EasyCamAVStreamCallback cb) {
        synchronized (mLock) {
            mAVCallback = cb;
            mLock.notifyAll();
        }
    }

    public void setPBAVStreamCallback(EasyCamPlaybackStreamCallback cb) {
        mPBCallback = cb;
    }

    public void setmOnPBVideoAndAudioRecvDataCallBack(onPBVideoAndAudioRecvDataCallBack cb) {
        mOnPBCallback = cb;
    }

    public void setmThumbnailRecvDataCallback(OnThumbnailRecvDataCallback cb) {
        mThumbnailCallback = cb;
    }

    public void setFileDownloadDataCallback(EasyCamFileDownloadDataCallback cb) {
        mDownloadCallback = cb;
    }

    /** Takes the app's talk audio (16 kHz mono s16le; the device plays it); 0 when the handle is open. */
    public int sendTalkData(int handle, byte[] pcm, int len, int zero, int seq) {
        synchronized (mLock) {
            Session s = mSessions.get(handle);
            if (s == null || !s.loggedIn || pcm == null) {
                return -1;
            }
            return 0;
        }
    }

    /** The newest open session on a camera or doorbell (a station itself has no picture), or -1. */
    private int liveHandle() {
        int best = -1;
        for (Session s : mSessions.values()) {
            if (s.loggedIn && s.handle > best && !(s.mac.isEmpty() && s.device.optInt("type") == STATION)) {
                best = s.handle;
            }
        }
        return best;
    }

    /** Streams the clip, looped and starting with its I-frame, to the live callback. */
    private void liveLoop() {
        int frame = 0;
        int lastHandle = -1;
        for (long ts = 0; ; ts += FRAME_MS) {
            EasyCamAVStreamCallback cb;
            int handle;
            synchronized (mLock) {
                while ((cb = mAVCallback) == null | (handle = liveHandle()) < 0) {
                    lastHandle = -1;
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (handle != lastHandle || mForceIFrame) {
                    frame = 0;
                    lastHandle = handle;
                    mForceIFrame = false;
                }
            }
            Frame f = mClip.get(frame);
            try {
                cb.receiveVideoStream(handle, f.data().clone(), f.data().length, PAYLOAD_H264, ts, f.key() ? 1 : 0,
                        WIDTH, HEIGHT, WIFI_QUALITY, FPS, 0, NO_RECTS);
                for (int k = 0; k < AUDIO_FRAMES_PER_VIDEO; k++) {
                    cb.receiveAudioStream(handle, mTone.clone(), mTone.length, PAYLOAD_PCM, ts + 20 * k);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "live callback failed", e);
            }
            frame = (frame + 1) % mClip.size();
            if (!sleep(FRAME_MS)) {
                return;
            }
        }
    }

    // ---- LAN search, station config, push subscriptions, network check -------------------------

    /**
     * Searches the LAN: blocks until timeoutMs pass or stopSearchDev is called. The devices on the
     * LAN (set up or not) show in {@link #getDevList()} meanwhile.
     */
    public void startSearchDev(int timeoutMs, String broadcastAddr) {
        mSearchStop = false;
        mSearchResult = null;
        long start = System.currentTimeMillis();
        while (!mSearchStop && System.currentTimeMillis() - start < timeoutMs && sleep(50)) {
            if (mSearchResult == null && System.currentTimeMillis() - start >= 300) {
                List<DevListInfo> found = new ArrayList<>();
                synchronized (mLock) {
                    for (JSONArray group : new JSONArray[]{mDevices, mUnclaimed}) {
                        for (JSONObject dev : objects(group)) {
                            DevListInfo info = new DevListInfo();
                            info.uid = dev.optString("uid");
                            info.devType = dev.optInt("type");
                            info.devName = section(dev, "devInfo").optString("productName");
                            info.fwVer = section(dev, "devInfo").optString("versionName");
                            found.add(info);
                        }
                    }
                }
                mSearchResult = found.toArray(new DevListInfo[0]);
            }
        }
    }

    public void stopSearchDev() {
        mSearchStop = true;
    }

    /** @return the devices the running or last search found, or null when none yet */
    public DevListInfo[] getDevList() {
        DevListInfo[] result = mSearchResult;
        return result == null ? null : result.clone();
    }

    /**
     * Starts sending the station password on the LAN: while it runs, a station that is not set
     * up takes this password (and time zone) at its first login.
     */
    public int startStationConfig(String password, int tzOffsetSec, String broadcastAddr) {
        synchronized (mLock) {
            mStationConfigPassword = password == null ? "" : password;
            mStationConfigTimeZone = tzOffsetSec;
        }
        return 0;
    }

    public void stopStationConfig() {
        synchronized (mLock) {
            mStationConfigPassword = null;
        }
    }

    /** @return 0 when subscribed, -1 without a uid or token */
    public int subscribeMessage(String uid, String appName, String pushArg, String msgToken, String devName,
                                int notificationToken) {
        if (isEmpty(uid) || isEmpty(msgToken)) {
            return -1;
        }
        synchronized (mLock) {
            put(mSubscriptions, pushKey(uid, msgToken),
                    obj("appName", appName, "devName", devName, "channel", notificationToken));
        }
        return 0;
    }

    /** @return 0 when no longer subscribed, -1 without a uid or token */
    public int unSubscribe(String uid, String appName, String pushArg, String msgToken, int notificationToken) {
        if (isEmpty(uid) || isEmpty(msgToken)) {
            return -1;
        }
        synchronized (mLock) {
            mSubscriptions.remove(pushKey(uid, msgToken));
        }
        return 0;
    }

    /** @return 1 when the uid's push messages go to msgToken, else 0 */
    public int checkSubscribe(String uid, String appName, String pushArg, String msgToken, int notificationToken) {
        synchronized (mLock) {
            return !isEmpty(uid) && !isEmpty(msgToken) && mSubscriptions.has(pushKey(uid, msgToken)) ? 1 : 0;
        }
    }

    /** @return non-zero when the device answers on the network, 0 when it cannot be reached */
    public int networkDetect(String uid) {
        synchronized (mLock) {
            return !isEmpty(uid) && (find(mDevices, uid) != null || find(mUnclaimed, uid) != null) ? 1 : 0;
        }
    }

    /** A 19-character uid ending in "XY" subscribes under its first 17 characters. */
    private static String pushKey(String uid, String msgToken) {
        String base = uid.length() == 19 && uid.endsWith("XY") ? uid.substring(0, 17) : uid;
        return base.toUpperCase(Locale.US) + "|" + msgToken;
    }

    // ---- state helpers -------------------------------------------------------------------------

    private static JSONObject find(JSONArray group, String uid) {
        for (JSONObject dev : objects(group)) {
            if (uid.equalsIgnoreCase(dev.optString("uid"))) {
                return dev;
            }
        }
        return null;
    }

    /** The device itself when mac is its own MAC, else its paired device with that MAC, or null. */
    private JSONObject child(JSONObject dev, String mac) {
        if (mac.equalsIgnoreCase(section(dev, "devInfo").optString("mac"))) {
            return dev;
        }
        for (JSONObject c : objects(dev.optJSONArray("paired"))) {
            if (mac.equalsIgnoreCase(section(c, "devInfo").optString("mac"))) {
                return c;
            }
        }
        return null;
    }

    private void close(Session s) {
        s.loggedIn = false;
        s.playSeq = 0;
        s.downloadSeq = 0;
        mLock.notifyAll();
    }

    /** Ends the sessions on a device, or with mac those opened for that paired device. */
    private void closeSessions(JSONObject dev, String mac) {
        synchronized (mLock) {
            for (Session s : mSessions.values()) {
                if (s.device == dev && (mac == null || mac.equalsIgnoreCase(s.mac))) {
                    close(s);
                }
            }
        }
    }

    /** A copy of the seed's defaults for a section with the device's own values over them. */
    private JSONObject section(JSONObject dev, String name) {
        JSONObject out = new JSONObject();
        for (JSONObject part : new JSONObject[]{mDefaults == null ? null : mDefaults.optJSONObject(name),
                dev.optJSONObject(name)}) {
            for (String key : keys(part)) {
                put(out, key, part.opt(key));
            }
        }
        return out;
    }

    /** The device's own values of a section, made when missing, for a set to write into. */
    private static JSONObject own(JSONObject dev, String name) {
        if (dev.optJSONObject(name) == null) {
            put(dev, name, new JSONObject());
        }
        return dev.optJSONObject(name);
    }

    /** Writes the keys a set command sends under the names the matching get reads. */
    private static void merge(JSONObject into, JSONObject req) {
        for (String key : keys(req)) {
            if (!key.equals("cmdId") && !key.equals("utcTime")) {
                put(into, key.equals("lang_code") ? "langCode" : key, req.opt(key));
            }
        }
    }

    /**
     * Expands the seed's relative dates ({d-N} in record names, a message's "ago" minutes) and
     * keeps a copy of the seeded settings.
     */
    private void expandSeed(JSONObject dev) {
        JSONObject factory = obj();
        for (String key : keys(dev)) {
            if (GETS.containsValue(key) || SETS.containsValue(key) || SETTINGS.contains(key)) {
                put(factory, key, copy(dev.optJSONObject(key)));
            }
        }
        mFactory.put(dev, factory);
        long now = System.currentTimeMillis() / 1000 * 1000;
        JSONArray records = dev.optJSONArray("records");
        for (int i = 0; records != null && i < records.length(); i++) {
            String name = records.optString(i);
            int open = name.indexOf("{d-");
            if (open >= 0) {
                int close = name.indexOf('}', open);
                long day = now - Integer.parseInt(name.substring(open + 3, close)) * 86400000L;
                String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(day));
                try {
                    records.put(i, name.substring(0, open) + date + name.substring(close + 1));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (JSONObject m : objects(dev.optJSONArray("messages"))) {
            if (!m.has("t")) {
                put(m, "t", now - m.optLong("ago") * 60000L);
            }
        }
        for (JSONObject c : objects(dev.optJSONArray("paired"))) {
            expandSeed(c);
        }
    }

    private static String macFor(String seed) {
        int h = seed.hashCode();
        return String.format(Locale.US, "00:1A:2B:%02X:%02X:%02X", (h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff);
    }

    private static Reply ok(JSONObject out) {
        return new Reply(0, out.toString(), null);
    }

    private static Reply fail() {
        return new Reply(-1, null, null);
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) {
                out.add(a.optJSONObject(i));
            }
        }
        return out;
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optString(i));
        }
        return out;
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> it = o == null ? Collections.emptyIterator() : o.keys(); it.hasNext(); ) {
            out.add(it.next());
        }
        return out;
    }

    private static void removeFrom(JSONArray a, Object item) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.opt(i) == item) {
                a.remove(i);
                return;
            }
        }
    }

    /** put for names and values known to be valid, without the checked exception. */
    private static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return o == null ? null : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject obj(Object... kv) {
        return put(new JSONObject(), kv);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // ---- plumbing ------------------------------------------------------------------------------

    private static <T> List<T> list(Map<Integer, List<T>> map, int seq) {
        return map.computeIfAbsent(seq, k -> new ArrayList<>());
    }

    private void deliverCommand(int handle, int err, String content, int seq) {
        List<CommandResultCallback> cbs;
        synchronized (mLock) {
            cbs = new ArrayList<>(mCommandCallbacks.getOrDefault(seq, Collections.emptyList()));
        }
        for (CommandResultCallback cb : cbs) {
            try {
                cb.onCommandResult(handle, err, content, seq);
            } catch (RuntimeException e) {
                Log.e(TAG, "command callback failed", e);
            }
        }
    }

    /**
     * The caller of sendCommand starts waiting for the reply only after sendCommand returns, and a
     * notify before that is lost; so a reply waits (up to 1 s) until that thread waits.
     */
    private static void awaitWaiting(Thread sender) {
        long end = System.currentTimeMillis() + 1000;
        while (sender != Thread.currentThread() && sender.isAlive() && System.currentTimeMillis() < end) {
            Thread.State state = sender.getState();
            if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING || !sleep(2)) {
                return;
            }
        }
    }

    private static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static byte[] resource(String name) {
        try (InputStream in = EasyCamApi.class.getResourceAsStream(DATA + name)) {
            return Objects.requireNonNull(in, DATA + name).readAllBytes();
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("cannot read resource " + DATA + name, e);
        }
    }

    /**
     * Splits an Annex-B stream into access units: a unit ends before a parameter set, SEI or
     * delimiter that follows a slice, or before a second slice. A unit with an IDR slice is a key frame.
     */
    private static List<Frame> splitAccessUnits(byte[] es) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 < es.length; i++) {
            if (es[i] == 0 && es[i + 1] == 0 && es[i + 2] == 1) {
                starts.add(i > 0 && es[i - 1] == 0 ? i - 1 : i);
                i += 2;
            }
        }
        List<Frame> frames = new ArrayList<>();
        int unitStart = -1;
        boolean hasSlice = false;
        boolean key = false;
        for (int n = 0; n <= starts.size(); n++) {
            int pos = n < starts.size() ? starts.get(n) : es.length;
            int type = n < starts.size() ? es[pos + (es[pos + 2] == 1 ? 3 : 4)] & 0x1f : -1;
            boolean slice = type == 1 || type == 5;
            if (hasSlice && (type < 0 || slice || (type >= 6 && type <= 9))) {
                frames.add(new Frame(Arrays.copyOfRange(es, unitStart, pos), key));
                unitStart = -1;
                hasSlice = false;
                key = false;
            }
            if (unitStart < 0) {
                unitStart = pos;
            }
            hasSlice |= slice;
            key |= type == 5;
        }
        return frames;
    }
}
