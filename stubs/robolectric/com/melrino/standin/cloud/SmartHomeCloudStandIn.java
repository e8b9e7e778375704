/*
 * Stand-in for the smart-home cloud that the smart-home SDK calls (the maker's IoT cloud, not available): an
 * HTTP server on this machine at the SDK's test host (HostApiIO.getTestHost(), http://localhost:8888, which
 * the staging build uses). It holds each user's devices with their MIoT-spec properties and answers, under
 * the SDK's base path /app/laptop, the calls the program makes: GET / (the server time, in the Date header),
 * POST /v2/home/device_list_page, /miotspec/prop/get and /miotspec/action. Requests and replies follow the
 * SDK's wire format (SmartHomeRc4Api): the cookie's service token must be the one the passport stand-in
 * (AccountStore) keeps for sid "mijia" of the signed-in account, whose ssecurity and the request's _nonce
 * give the key that checks the signature, decrypts the parameters and encrypts the reply.
 * One per process; tests add devices, set properties and make reads fail through the public methods.
 */
package com.melrino.standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrino.standin.appserver.StandInHttp;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.standin.AccountStore;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

public final class SmartHomeCloudStandIn {
    public static final int PORT = 8888;
    /** The SDK's mid path "/app" and NetRequest.appendPath "/laptop". */
    public static final String BASE = "/app/laptop";
    public static final String SID = "mijia";

    /** The laptop's MIoT spec: service and property / action ids, and the values of its status. */
    public static final int SIID_LAPTOP = 2, PIID_STATUS = 1;
    public static final int SIID_CPU = 3, PIID_CPU_TEMPERATURE = 1;
    public static final int SIID_BATTERY = 4, PIID_BATTERY_LEVEL = 1, PIID_CHARGING_STATE = 2;
    public static final int AIID_TURN_ON = 1, AIID_TURN_OFF = 2, AIID_SLEEP = 3;
    public static final int STATUS_WAKING_UP = 1, STATUS_POWER_OFF = 2, STATUS_SLEEP = 3,
            STATUS_SHUTTING_DOWN = 4, STATUS_GOING_SLEEP = 6, STATUS_RUNNING = 8;
    public static final int CHARGING_AC = 1, CHARGING_BATTERY = 2;

    /** This stand-in's codes for one property or action in a reply (0 is success). */
    public static final int CODE_NO_DEVICE = -704010000, CODE_OFFLINE = -704042011,
            CODE_NO_PROPERTY = -704040003, CODE_NO_ACTION = -704040005, CODE_NOT_NOW = -704220043;

    /** A nonce may be this many minutes off the server clock. */
    private static final int NONCE_MINUTES = 5;

    private static final SmartHomeCloudStandIn INSTANCE = new SmartHomeCloudStandIn();

    /** The one cloud of this process, listening on 127.0.0.1:8888 from the first call. */
    public static SmartHomeCloudStandIn get() {
        return INSTANCE;
    }

    private static final class Laptop {
        final String userId, did;
        String name, model, ssid;
        boolean online;
        /** "siid.piid" -> value. */
        final Map<String, Integer> props = new HashMap<>();
        /** Counts status changes, so a settle that another action overtook does nothing. */
        int statusVersion;

        Laptop(String userId, String did) {
            this.userId = userId;
            this.did = did;
        }
    }

    private final Server mServer = new Server();
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cloud-stand-in-settle");
        t.setDaemon(true);
        return t;
    });
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    // Guarded by this.
    private final Map<String, Laptop> mDevices = new TreeMap<>();
    private long mSettleMillis = 2000;
    private boolean mFailPropReads;

    private SmartHomeCloudStandIn() {
        try {
            mServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new UncheckedIOException("smart-home cloud stand-in cannot listen on 127.0.0.1:" + PORT, e);
        }
    }

    // ---- state for tests ----

    /**
     * A laptop in the user's (passport user id) home: online, running on AC power with a full
     * battery and the CPU at 45 °C until set otherwise.
     */
    public synchronized void addLaptop(String userId, String did, String name, String ssid) {
        Laptop l = new Laptop(userId, did);
        l.name = name;
        l.model = "standin.pc.laptop";
        l.ssid = ssid;
        l.online = true;
        l.props.put(key(SIID_LAPTOP, PIID_STATUS), STATUS_RUNNING);
        l.props.put(key(SIID_BATTERY, PIID_BATTERY_LEVEL), 100);
        l.props.put(key(SIID_BATTERY, PIID_CHARGING_STATE), CHARGING_AC);
        l.props.put(key(SIID_CPU, PIID_CPU_TEMPERATURE), 45);
        mDevices.put(did, l);
    }

    public synchronized void setProp(String did, int siid, int piid, int value) {
        laptop(did).props.put(key(siid, piid), value);
        if (siid == SIID_LAPTOP && piid == PIID_STATUS) {
            laptop(did).statusVersion++;
        }
    }

    public synchronized Integer prop(String did, int siid, int piid) {
        return laptop(did).props.get(key(siid, piid));
    }

    public synchronized void setOnline(String did, boolean online) {
        laptop(did).online = online;
    }

    /** How long a laptop stays in a transitional status (waking up, shutting down, going to sleep). */
    public synchronized void setSettleMillis(long millis) {
        mSettleMillis = millis;
    }

    /** While true, /miotspec/prop/get is answered with HTTP 503. */
    public synchronized void failPropReads(boolean fail) {
        mFailPropReads = fail;
    }

    /** Every request that passed the checks, oldest first, as "path data-json". */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    private Laptop laptop(String did) {
        Laptop l = mDevices.get(did);
        if (l == null) {
            throw new IllegalArgumentException("no device " + did);
        }
        return l;
    }

    private static String key(int siid, int piid) {
        return siid + "." + piid;
    }

    // ---- the calls ----

    private synchronized JsonObject deviceListPage(String userId, JsonObject data) {
        int limit = data.has("limit") ? data.get("limit").getAsInt() : 200;
        String startDid = data.has("start_did") ? data.get("start_did").getAsString() : "";
        JsonArray list = new JsonArray();
        String maxDid = "";
        boolean hasMore = false;
        for (Laptop l : mDevices.values()) {
            if (!l.userId.equals(userId) || l.did.compareTo(startDid) <= 0) {
                continue;
            }
            if (list.size() == limit) {
                hasMore = true;
                break;
            }
            JsonObject item = new JsonObject();
            item.addProperty("did", l.did);
            item.addProperty("name", l.name);
            item.addProperty("model", l.model);
            item.addProperty("ssid", l.ssid);
            item.addProperty("isOnline", l.online);
            list.add(item);
            maxDid = l.did;
        }
        JsonObject result = new JsonObject();
        result.add("list", list);
        result.addProperty("has_more", hasMore);
        result.addProperty("max_did", maxDid);
        return reply(0, "ok", result);
    }

    private synchronized JsonObject propGet(String userId, JsonObject data) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("params")) {
            JsonObject p = e.getAsJsonObject();
            String did = p.get("did").getAsString();
            int siid = p.get("siid").getAsInt();
            int piid = p.get("piid").getAsInt();
            JsonObject item = new JsonObject();
            item.addProperty("did", did);
            item.addProperty("siid", siid);
            item.addProperty("piid", piid);
            Laptop l = mDevices.get(did);
            Integer value = l == null ? null : l.props.get(key(siid, piid));
            int code = l == null || !l.userId.equals(userId) ? CODE_NO_DEVICE
                    : !l.online ? CODE_OFFLINE : value == null ? CODE_NO_PROPERTY : 0;
            item.addProperty("code", code);
            if (code == 0) {
                item.addProperty("value", value);
                item.addProperty("updateTime", System.currentTimeMillis() / 1000);
            }
            item.addProperty("exe_time", 0);
            out.add(item);
        }
        return reply(0, "ok", out);
    }

    private synchronized JsonObject action(String userId, JsonObject data) {
        JsonObject p = data.getAsJsonObject("params");
        String did = p.get("did").getAsString();
        int siid = p.get("siid").getAsInt();
        int aiid = p.get("aiid").getAsInt();
        Laptop l = mDevices.get(did);
        int code;
        if (l == null || !l.userId.equals(userId)) {
            code = CODE_NO_DEVICE;
        } else if (!l.online) {
            code = CODE_OFFLINE;
        } else if (siid != SIID_LAPTOP || aiid < AIID_TURN_ON || aiid > AIID_SLEEP) {
            code = CODE_NO_ACTION;
        } else {
            int status = l.props.get(key(SIID_LAPTOP, PIID_STATUS));
            code = 0;
            if (aiid == AIID_TURN_ON && (status == STATUS_POWER_OFF || status == STATUS_SLEEP)) {
                change(l, STATUS_WAKING_UP, STATUS_RUNNING);
            } else if (aiid == AIID_TURN_OFF && (status == STATUS_RUNNING || status == STATUS_SLEEP)) {
                change(l, STATUS_SHUTTING_DOWN, STATUS_POWER_OFF);
            } else if (aiid == AIID_SLEEP && status == STATUS_RUNNING) {
                change(l, STATUS_GOING_SLEEP, STATUS_SLEEP);
            } else {
                code = CODE_NOT_NOW;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("did", did);
        result.addProperty("siid", siid);
        result.addProperty("aiid", aiid);
        result.addProperty("code", code);
        result.addProperty("exe_time", 0);
        return reply(0, "ok", result);
    }

    /** The laptop goes to the transitional status now and to the final one after the settle time. */
    private void change(Laptop l, int transitional, int settled) {
        l.props.put(key(SIID_LAPTOP, PIID_STATUS), transitional);
        int version = ++l.statusVersion;
        mTimer.schedule(() -> {
            synchronized (SmartHomeCloudStandIn.this) {
                if (l.statusVersion == version) {
                    l.props.put(key(SIID_LAPTOP, PIID_STATUS), settled);
                    l.statusVersion++;
                }
            }
        }, mSettleMillis, TimeUnit.MILLISECONDS);
    }

    private static JsonObject reply(int code, String message, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("result", result);
        return o;
    }

    // ---- the wire format ----

    /** Who sent a request: the passport user id and the ssecurity of the service token. */
    private static final class Session {
        final String userId, ssecurity;

        Session(String userId, String ssecurity) {
            this.userId = userId;
            this.ssecurity = ssecurity;
        }
    }

    /** The signed-in account of the passport stand-in, if the token is the one it keeps for "mijia". */
    private static Session sessionOf(String cUserId, String serviceToken) {
        ServiceTokenResult kept = AccountStore.get(RuntimeEnvironment.getApplication())
                .verifyServiceToken(SID, serviceToken);
        if (kept == null || (kept.cUserId != null && !kept.cUserId.equals(cUserId))) {
            return null;
        }
        return new Session(kept.userId, kept.security);
    }

    private final class Server extends NanoHTTPD {
        Server() {
            super("127.0.0.1", PORT);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String method = session.getMethod().name();
            String uri = session.getUri();
            String body;
            try {
                body = StandInHttp.readBody(session.getInputStream(), session.getHeaders().get("content-length"));
            } catch (IOException | NumberFormatException e) {
                return plain(Status.BAD_REQUEST, -1, "unreadable body");
            }
            if (!uri.startsWith(BASE + "/")) {
                return plain(Status.NOT_FOUND, -1, "not found: " + uri);
            }
            String path = uri.substring(BASE.length());
            if ("GET".equals(method) && "/".equals(path)) {
                // NanoHTTPD adds the Date header, which is what the client reads.
                return newFixedLengthResponse(Status.OK, MIME_PLAINTEXT, "ok");
            }
            Map<String, String> cookie = cookie(session.getHeaders().get("cookie"));
            Session who = sessionOf(cookie.get("userId"), cookie.get("serviceToken"));
            if (who == null) {
                return plain(Status.UNAUTHORIZED, 3, "unknown service token");
            }
            List<String[]> params = form("POST".equals(method) ? body : session.getQueryParameterString());
            Map<String, String> values = new HashMap<>();
            List<String> signed = new ArrayList<>();
            for (String[] p : params) {
                values.put(p[0], p[1]);
                if (!"signature".equals(p[0])) {
                    signed.add(p[0] + "=" + p[1]);
                }
            }
            byte[] key;
            try {
                byte[] nonce = Base64.getDecoder().decode(values.getOrDefault("_nonce", ""));
                if (nonce.length != 12) {
                    return plain(Status.FORBIDDEN, -1, "bad nonce");
                }
                long minutes = ByteBuffer.wrap(nonce, 8, 4).getInt();
                if (Math.abs(minutes - System.currentTimeMillis() / 60000L) > NONCE_MINUTES) {
                    return plain(Status.UNAUTHORIZED, 4, "nonce time is off");
                }
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(Base64.getDecoder().decode(who.ssecurity));
                sha.update(nonce);
                key = sha.digest();
                Collections.sort(signed);
                StringBuilder text = new StringBuilder(method).append('&').append(uri);
                for (String s : signed) {
                    text.append('&').append(s);
                }
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key, "HmacSHA256"));
                String expected = Base64.getEncoder().encodeToString(
                        mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
                if (!expected.equals(values.get("signature"))) {
                    return plain(Status.FORBIDDEN, -1, "bad signature");
                }
            } catch (Exception e) {
                return plain(Status.FORBIDDEN, -1, "cannot check the request: " + e);
            }
            JsonObject data;
            try {
                String json = new String(rc4(key, Base64.getDecoder().decode(values.getOrDefault("data", ""))),
                        StandardCharsets.UTF_8);
                JsonElement e = JsonParser.parseString(json.isEmpty() ? "{}" : json);
                data = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return plain(Status.BAD_REQUEST, -1, "data does not decrypt to JSON");
            }
            mRequests.add(path + " " + data);
            JsonObject out;
            try {
                switch (method + " " + path) {
                    case "POST /v2/home/device_list_page":
                        out = deviceListPage(who.userId, data);
                        break;
                    case "POST /miotspec/prop/get":
                        synchronized (SmartHomeCloudStandIn.this) {
                            if (mFailPropReads) {
                                return plain(Status.SERVICE_UNAVAILABLE, -1, "property reads fail");
                            }
                        }
                        out = propGet(who.userId, data);
                        break;
                    case "POST /miotspec/action":
                        out = action(who.userId, data);
                        break;
                    default:
                        return plain(Status.NOT_FOUND, -1, "not found: " + method + " " + uri);
                }
            } catch (RuntimeException e) {
                out = reply(-8, "bad params: " + e.getMessage(), null);
            }
            byte[] encrypted = rc4(key, out.toString().getBytes(StandardCharsets.UTF_8));
            return newFixedLengthResponse(Status.OK, MIME_PLAINTEXT, Base64.getEncoder().encodeToString(encrypted));
        }
    }

    /** A plain JSON {code, message} answer (how the cloud refuses a request). */
    private static NanoHTTPD.Response plain(Status status, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", o.toString());
    }

    /** RC4 with the first 1024 key-stream bytes dropped; the same call encrypts and decrypts. */
    static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int n = -1024, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            if (n >= 0) {
                out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
            }
        }
        return out;
    }

    private static Map<String, String> cookie(String header) {
        Map<String, String> values = new HashMap<>();
        for (String part : header == null ? new String[0] : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                values.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return values;
    }

    /** name=value pairs of a form body or query string, decoded, in their order. */
    private static List<String[]> form(String text) {
        List<String[]> out = new ArrayList<>();
        for (String part : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            out.add(new String[]{URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8)});
        }
        return out;
    }
}
