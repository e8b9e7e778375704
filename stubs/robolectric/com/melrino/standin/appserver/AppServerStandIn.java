/*
 * Stand-in for the app's backend, the app server that the app reaches at MiApp.getBaseUrl() (staging:
 * http://staging.api.remote.example, mapped to 127.0.0.1 by the tests): an HTTP server on this machine with
 * the /api endpoints the app calls, the shortcut icons and the privacy and help pages, over in-memory state
 * (privacy version and agreement log, accounts and their app tokens, bindings, device codes, shortcuts,
 * client config, device status). Answers are ResponseBean JSON: {"data": ..., "state": {"code", "description"}}.
 */
package com.melrino.standin.appserver;

import static com.melrino.standin.appserver.StandInHttp.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.standin.AccountStore;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response.Status;

public class AppServerStandIn {
    public static final int DEFAULT_PORT = 80;
    /** 200 MiB, the app's own default daily file-transfer quota (FileGlobal.FILE_LIMIT). */
    public static final long DEFAULT_TRANSFER_LIMIT = 209715200L;
    private static final String ICONS = "/download/icons/";
    private static final String[] EXTENSION_ICONS = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt",
            "zip", "rar", "exe", "lnk", "jpg", "png", "mp3", "mp4", "html"};

    /** What the server knows of an account's devices: the tablet bound to it and the PC. */
    public static final class Binding {
        public String padUniqid, padName;
        public String pcUniqid, pcDid, pcSn, pcName;
        public boolean pcOnline, pcRdpEnabled;

        Binding copy() {
            Binding b = new Binding();
            b.padUniqid = padUniqid; b.padName = padName; b.pcUniqid = pcUniqid; b.pcDid = pcDid;
            b.pcSn = pcSn; b.pcName = pcName; b.pcOnline = pcOnline; b.pcRdpEnabled = pcRdpEnabled;
            return b;
        }

        boolean hasPc() {
            return pcDid != null || pcUniqid != null;
        }
    }

    /** The last device code issued to an account's tablet; each request replaces it. */
    public static final class DeviceCode {
        public final String code;

        DeviceCode(String code) {
            this.code = code;
        }
    }

    /** One request as the server received it. */
    public static final class LoggedRequest {
        public final String method, path, query;

        LoggedRequest(String method, String path, String query) {
            this.method = method; this.path = path; this.query = query;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query);
        }
    }

    private static final class Account {
        final String userId;
        final int id;
        final Binding binding = new Binding();
        DeviceCode deviceCode;
        long fileTransferLimit = DEFAULT_TRANSFER_LIMIT, dayLimit = DEFAULT_TRANSFER_LIMIT, currentUsage;
        String usageDate;
        int pushes;

        Account(String userId, int id) {
            this.userId = userId;
            this.id = id;
        }
    }

    private final Server mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final List<LoggedRequest> mRequests = Collections.synchronizedList(new ArrayList<>());
    // Everything below is guarded by this.
    private JsonObject mPrivacyVersion;
    private JsonObject mLatestVersion;
    private final List<JsonObject> mPrivacyLogs = new ArrayList<>();
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<Integer, JsonObject> mShortcuts = new LinkedHashMap<>();
    private final Map<String, byte[]> mIcons = new HashMap<>();
    private Consumer<String> mPushListener;
    private int mNextAccountId = 1;
    private int mNextId = 1;

    public AppServerStandIn() {
        this(DEFAULT_PORT);
    }

    /** Listens on 127.0.0.1:port once started. */
    public AppServerStandIn(int port) {
        mServer = new Server(port);
        setPrivacyVersion("privacy_policy", "1.0", 1);
        publishVersion(531, 1, "5.3.1", "", "remotecontrol-5.3.1.apk", 0L);
        for (String ext : EXTENSION_ICONS) {
            mIcons.put(ext, StandInHttp.solidPng(48, 48, 0xFF000000 | (ext.hashCode() & 0xFFFFFF)));
        }
    }

    public void start() {
        try {
            mServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new UncheckedIOException("app server stand-in cannot listen on 127.0.0.1:" + mServer.port, e);
        }
    }

    // ---- state for tests and the other stand-ins ----

    /** The policy GET /api/privacyversion/ answers; the app asks for consent again when versionCode changes. */
    public synchronized void setPrivacyVersion(String name, String version, int versionCode) {
        mPrivacyVersion = obj("privacyName", name, "privacyVersion", version, "versionCode", versionCode);
    }

    /** The agreement records posted for the account, oldest first. */
    public synchronized List<JsonObject> privacyLogOf(String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject log : mPrivacyLogs) {
            if (userId.equals(str(log, "miOpenid"))) {
                out.add(log.deepCopy());
            }
        }
        return out;
    }

    /** The release GET /api/versions/ answers. */
    public synchronized void publishVersion(int code, int minCode, String versionText, String descriptions,
                                            String apkName, long apkSize) {
        mLatestVersion = obj("id", mNextId++, "type", 0, "code", code, "minCode", minCode,
                "url", "/download/apk/" + apkName, "createtime", now(), "versionText", versionText,
                "descriptions", descriptions, "apkName", apkName, "apkSize", apkSize);
    }

    public synchronized boolean hasAccount(String userId) {
        return mAccounts.containsKey(userId);
    }

    /** A copy of the account's binding, or null when there is no such account. */
    public synchronized Binding bindingOf(String userId) {
        Account a = mAccounts.get(userId);
        return a == null ? null : a.binding.copy();
    }

    /** Binds a tablet to the account (another tablet signed in with it); creates the account if needed. */
    public synchronized void bindPad(String userId, String uniqid, String name) {
        Binding b = account(userId).binding;
        b.padUniqid = uniqid;
        b.padName = name;
    }

    /** Binds a PC to the account (the PC side signed in to the same account); creates the account if needed. */
    public synchronized void bindPc(String userId, String uniqid, String did, String sn, String name,
                                    boolean online, boolean rdpEnabled) {
        Binding b = account(userId).binding;
        b.pcUniqid = uniqid; b.pcDid = did; b.pcSn = sn; b.pcName = name;
        b.pcOnline = online; b.pcRdpEnabled = rdpEnabled;
    }

    /** The current device code of the account's tablet, or null. */
    public synchronized DeviceCode deviceCodeOf(String userId) {
        Account a = mAccounts.get(userId);
        return a == null ? null : a.deviceCode;
    }

    /** A file shortcut (scType 1) for the account's tablet, as the PC pushes it. Returns its id. */
    public int addShortcut(String userId, String scName, String scPath) {
        return addShortcut(userId, scName, scPath, 1, null);
    }

    /**
     * A shortcut to be created on the account's tablet. A Base64 PNG icon is also stored under its
     * SHA-1, served as /download/icons/<hash>.png, which becomes the shortcut's iconHashName.
     */
    public synchronized int addShortcut(String userId, String scName, String scPath, int scType, String iconBase64) {
        Account a = account(userId);
        String hash = null;
        if (!isEmpty(iconBase64)) {
            byte[] png = Base64.getMimeDecoder().decode(iconBase64);
            hash = hex(digest("SHA-1", png));
            mIcons.put(hash, png);
        }
        int id = mNextId++;
        mShortcuts.put(id, obj("id", id, "accountId", a.id, "scType", scType, "docType", extension(scPath),
                "isCreated", false, "toDeviceId", a.binding.padUniqid, "scName", scName, "scPath", scPath,
                "miOpenid", userId, "createtime", now(), "icon", iconBase64, "iconHashName", hash, "deviceType", 0));
        return id;
    }

    /** The shortcut as JSON (the app's Shortcuts fields), e.g. for the PC's "shortcutCreate" message; null if unknown. */
    public synchronized String shortcutJson(int id) {
        JsonObject sc = mShortcuts.get(id);
        return sc == null ? null : sc.toString();
    }

    /** True once the app has reported the shortcut created (PUT /api/shortcut/done?id=). */
    public synchronized boolean isShortcutDone(int id) {
        JsonObject sc = mShortcuts.get(id);
        return sc != null && sc.get("isCreated").getAsBoolean();
    }

    public synchronized void setFileTransferLimit(String userId, long fileTransferLimit, long dayLimit) {
        Account a = account(userId);
        a.fileTransferLimit = fileTransferLimit;
        a.dayLimit = dayLimit;
    }

    /** How many wake-up pushes (/api/azure/push) went to the account's PC. */
    public synchronized int pushCount(String userId) {
        Account a = mAccounts.get(userId);
        return a == null ? 0 : a.pushes;
    }

    /** Called with the user id on each wake-up push to a bound PC, on a server thread holding this server's lock. */
    public synchronized void setPushListener(Consumer<String> listener) {
        mPushListener = listener;
    }

    /** Every request received so far, oldest first. */
    public List<LoggedRequest> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    // ---- HTTP ----

    private final class Server extends NanoHTTPD {
        final int port;

        Server(int port) {
            super("127.0.0.1", port);
            this.port = port;
        }

        @Override
        public Response serve(IHTTPSession session) {
            Map<String, String> headers = new HashMap<>(session.getHeaders());
            String body;
            try {
                body = StandInHttp.readBody(session.getInputStream(), headers.get("content-length"));
            } catch (IOException | NumberFormatException e) {
                return fail(Status.BAD_REQUEST, 400, "unreadable body");
            }
            mRequests.add(new LoggedRequest(session.getMethod().name(), session.getUri(),
                    session.getQueryParameterString()));
            Map<String, String> query = new HashMap<>();
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                query.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
            }
            synchronized (AppServerStandIn.this) {
                return route(session.getMethod(), session.getUri(), query, headers, body);
            }
        }
    }

    private NanoHTTPD.Response route(Method method, String uri, Map<String, String> query,
                                     Map<String, String> headers, String body) {
        String path = uri.length() > 1 && uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
        if (path.startsWith(ICONS) && path.endsWith(".png")) {
            byte[] png = mIcons.get(path.substring(ICONS.length(), path.length() - 4));
            return png == null ? NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "no icon")
                    : NanoHTTPD.newFixedLengthResponse(Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
        }
        String auth = headers.get("authorization");
        String tokenUser = auth == null ? null : mTokens.get(auth.trim());
        switch (method.name() + " " + path) {
            case "GET /api/privacyversion":
                return ok(mPrivacyVersion.deepCopy());
            case "POST /api/privacyagreementlog":
                return postPrivacyLog(parse(body), tokenUser);
            case "GET /api/ssooauth/pad":
                return signIn(headers.get("cookie"), query.get("deviceid"));
            case "GET /api/versions":
                return ok(mLatestVersion.deepCopy());
            case "GET /api/manual":
                return html("Remote control help", "<p>Sign in on the tablet with the account your PC uses, keep "
                        + "the PC plugged in with remote control enabled, then open the app to control it.</p>");
            case "GET /privacy":
                return html(str(mPrivacyVersion, "privacyName"), "<p>Privacy policy version "
                        + str(mPrivacyVersion, "privacyVersion") + " (" + mPrivacyVersion.get("versionCode") + ").</p>");
            case "GET /privacy/agreement":
                return html("User agreement", "<p>The user agreement that goes with privacy policy version "
                        + str(mPrivacyVersion, "privacyVersion") + ".</p>");
            default:
                break;
        }
        Account a = tokenUser == null ? null : mAccounts.get(tokenUser);
        if (path.startsWith("/api/") && a == null) {
            return fail(Status.UNAUTHORIZED, 401, "unauthorized");
        }
        switch (method.name() + " " + path) {
            case "GET /api/device/binded":
                return ok(boundDevices(a));
            case "POST /api/device/bind":
                return bindPad(a, parse(body), Boolean.parseBoolean(query.get("autounbind")));
            case "PUT /api/device/devicename":
                return renamePad(a, parse(body));
            case "GET /api/devicecode/code":
                return issueDeviceCode(a, query.get("deviceid"), auth.trim());
            case "POST /api/azure/push":
                return wakePc(a);
            case "GET /api/shortcut/tobecreated":
                return ok(pendingShortcuts(a));
            case "PUT /api/shortcut/done":
                return shortcutDone(a, query.get("id"));
            case "GET /api/clientconfig":
            case "POST /api/clientconfig":
                return clientConfig(a, query, parse(body));
            case "POST /api/devicestatus":
                return postDeviceStatus(a, parse(body));
            case "DELETE /api/admin":
                deleteAccount(a);
                return ok(JsonNull.INSTANCE);
            default:
                return fail(Status.NOT_FOUND, 404, "not found: " + method + " " + path);
        }
    }

    /** Cookie "userId=<id>;serviceToken=<token>" → a new app token for the account (created on first sign-in). */
    private NanoHTTPD.Response signIn(String cookie, String deviceId) {
        Map<String, String> values = new HashMap<>();
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                values.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        String userId = values.get("userId");
        String serviceToken = values.get("serviceToken");
        // The passport checks the token: minted by the sign-in stand-in for this user and the app's
        // service id, and not invalidated since.
        ServiceTokenResult kept = AccountStore.get(RuntimeEnvironment.getApplication())
                .verifyServiceToken("remotecontrol", serviceToken);
        if (isEmpty(userId) || kept == null || !userId.equals(kept.userId)) {
            return fail(Status.UNAUTHORIZED, 401, "service token invalid");
        }
        Account a = account(userId);
        String token = randomToken();
        mTokens.put(token, userId);
        return ok(obj("token", token, "privacyCheckOk", privacyAgreed(userId, deviceId),
                "accessToken", obj("openId", userId), "randomCode", a.deviceCode == null ? null : a.deviceCode.code,
                "accountId", a.id, "userProfile", obj("nickname", userId)));
    }

    private NanoHTTPD.Response postPrivacyLog(JsonObject log, String tokenUser) {
        if (isEmpty(str(log, "miOpenid")) && tokenUser != null) {
            log.addProperty("miOpenid", tokenUser);
        }
        if (isEmpty(str(log, "miOpenid")) || !log.has("privacyVersionCode")) {
            return fail(Status.BAD_REQUEST, 400, "miOpenid and privacyVersionCode required");
        }
        log.addProperty("id", mNextId++);
        log.addProperty("createTime", now());
        mPrivacyLogs.add(log);
        return ok(log.deepCopy());
    }

    /** Whether the latest agreement of the user (on that device) is for the current policy. */
    private boolean privacyAgreed(String userId, String uniqid) {
        for (int i = mPrivacyLogs.size() - 1; i >= 0; i--) {
            JsonObject log = mPrivacyLogs.get(i);
            if (userId.equals(str(log, "miOpenid")) && (uniqid == null || uniqid.equals(str(log, "uniqid")))) {
                return log.get("privacyVersionCode").getAsInt() == mPrivacyVersion.get("versionCode").getAsInt();
            }
        }
        return false;
    }

    /** DeviceBean list: the bound tablet (deviceType 0) and the PC (deviceType 1). */
    private JsonArray boundDevices(Account a) {
        Binding b = a.binding;
        JsonArray list = new JsonArray();
        if (b.padUniqid != null) {
            list.add(obj("uniqid", b.padUniqid, "deviceType", 0, "deviceName", b.padName, "miOpenid", a.userId,
                    "isOnline", 1));
        }
        if (b.hasPc()) {
            list.add(obj("uniqid", b.pcUniqid, "did", b.pcDid, "sn", b.pcSn, "deviceType", 1, "deviceName", b.pcName,
                    "miOpenid", a.userId, "isOnline", b.pcOnline ? 1 : 0, "enableRemoteCtrl", b.pcRdpEnabled));
        }
        return list;
    }

    /** One tablet per account: another one is replaced only with autounbind=true; the tablet leaves any other account. */
    private NanoHTTPD.Response bindPad(Account a, JsonObject req, boolean autoUnbind) {
        String uniqid = str(req, "uniqid");
        String openId = str(req, "miOpenid");
        if (isEmpty(uniqid) || !"0".equals(str(req, "deviceType"))) {
            return fail(Status.BAD_REQUEST, 400, "uniqid and deviceType 0 required");
        }
        if (openId != null && !openId.equals(a.userId)) {
            return fail(Status.OK, 403, "miOpenid is not the signed-in account");
        }
        Binding b = a.binding;
        if (b.padUniqid != null && !b.padUniqid.equals(uniqid) && !autoUnbind) {
            return fail(Status.OK, 409, "account is bound to another device: " + b.padName);
        }
        for (Account other : mAccounts.values()) {
            if (other != a && uniqid.equals(other.binding.padUniqid)) {
                other.binding.padUniqid = null;
                other.binding.padName = null;
                other.deviceCode = null;
            }
        }
        if (!uniqid.equals(b.padUniqid)) {
            a.deviceCode = null;
        }
        b.padUniqid = uniqid;
        b.padName = str(req, "deviceName");
        return ok(boundDevices(a));
    }

    private NanoHTTPD.Response renamePad(Account a, JsonObject req) {
        String uniqid = str(req, "uniqid");
        if (uniqid == null || !uniqid.equals(a.binding.padUniqid)) {
            return fail(Status.OK, 404, "device not bound to this account");
        }
        a.binding.padName = str(req, "deviceName");
        return ok(boundDevices(a));
    }

    /** A fresh 6-digit code (replacing the last one) for the account's bound tablet, with its key and cert. */
    private NanoHTTPD.Response issueDeviceCode(Account a, String deviceId, String token) {
        if (isEmpty(deviceId) || !deviceId.equals(a.binding.padUniqid)) {
            return fail(Status.FORBIDDEN, 403, "device not bound to this account");
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        byte[] keyBytes = new byte[32];
        mRandom.nextBytes(keyBytes);
        String key = Base64.getEncoder().encodeToString(keyBytes);
        String cert = Base64.getEncoder().encodeToString(digest("SHA-256",
                (a.userId + "|" + deviceId + "|" + code + "|" + key).getBytes(StandardCharsets.UTF_8)));
        a.deviceCode = new DeviceCode(code);
        return ok(obj("cert", cert, "key", key, "code", code, "token", token, "uniqid", deviceId));
    }

    private NanoHTTPD.Response wakePc(Account a) {
        if (!a.binding.hasPc()) {
            return fail(Status.OK, 404, "no PC bound to this account");
        }
        a.pushes++;
        if (mPushListener != null) {
            mPushListener.accept(a.userId);
        }
        return ok(obj("result", obj("notificationId", randomToken(), "trackingId", randomToken())));
    }

    private JsonArray pendingShortcuts(Account a) {
        JsonArray list = new JsonArray();
        for (JsonObject sc : mShortcuts.values()) {
            if (a.userId.equals(str(sc, "miOpenid")) && !sc.get("isCreated").getAsBoolean()) {
                list.add(sc.deepCopy());
            }
        }
        return list;
    }

    private NanoHTTPD.Response shortcutDone(Account a, String id) {
        JsonObject sc = null;
        try {
            sc = mShortcuts.get(Integer.parseInt(id));
        } catch (NumberFormatException ignored) {
            // answered as unknown below
        }
        if (sc == null || !a.userId.equals(str(sc, "miOpenid"))) {
            return fail(Status.OK, 404, "no such shortcut: " + id);
        }
        sc.addProperty("isCreated", true);
        return ok(sc.deepCopy());
    }

    /** ClientConfig: the quota, and today's usage, which the request may report (query or JSON currentUsage). */
    private NanoHTTPD.Response clientConfig(Account a, Map<String, String> query, JsonObject req) {
        String reported = query.containsKey("currentUsage") ? query.get("currentUsage") : str(req, "currentUsage");
        if (!today().equals(a.usageDate)) {
            a.usageDate = today();
            a.currentUsage = 0;
        }
        if (reported != null) {
            try {
                a.currentUsage = Long.parseLong(reported);
            } catch (NumberFormatException e) {
                return fail(Status.BAD_REQUEST, 400, "bad currentUsage");
            }
        }
        return ok(obj("fileTransferLimit", a.fileTransferLimit, "currentUsage", a.currentUsage, "dayLimit", a.dayLimit));
    }

    private NanoHTTPD.Response postDeviceStatus(Account a, JsonObject status) {
        String uniqid = str(status, "uniqid") != null ? str(status, "uniqid") : a.binding.padUniqid;
        if (uniqid == null) {
            return fail(Status.BAD_REQUEST, 400, "uniqid required");
        }
        status.addProperty("id", mNextId++);
        status.addProperty("uniqid", uniqid);
        status.addProperty("miOpenid", a.userId);
        status.addProperty("updateTime", now());
        return ok(status.deepCopy());
    }

    /** Account cancellation: the account goes with its tokens, binding, shortcuts and agreement records. */
    private void deleteAccount(Account a) {
        mAccounts.remove(a.userId);
        mTokens.values().removeIf(a.userId::equals);
        mShortcuts.values().removeIf(sc -> a.userId.equals(str(sc, "miOpenid")));
        mPrivacyLogs.removeIf(log -> a.userId.equals(str(log, "miOpenid")));
    }

    private Account account(String userId) {
        Account a = mAccounts.get(userId);
        if (a == null) {
            a = new Account(userId, mNextAccountId++);
            mAccounts.put(userId, a);
        }
        return a;
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
