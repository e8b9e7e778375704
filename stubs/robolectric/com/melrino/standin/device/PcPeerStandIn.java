/*
 * Stand-in for what the native lib "mirdp" connects the app to (the relay server and the bound PC, not
 * available): plays both on this machine behind the Robolectric shadows ShadowMiRdpNative and
 * ShadowMiMediaPlayerNative, speaking the protocol the Java side expects: status codes, JSON control
 * messages (type 2), file frames (type 3) and a video stream whose frames carry only their size.
 * One per process; tests drive the PC through the public methods and read what the app sent.
 */
package com.melrino.standin.device;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.xiaomi.remotecontrol.entity.MediaInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Everything the PC says reaches the app from one background thread ("pc-peer", like a native lib's
 * thread), in order; {@link #awaitIdle()} waits until that thread has nothing left to do. State is
 * guarded by this object; the app is never called while it is held.
 */
public final class PcPeerStandIn {
    private static final String TAG = "PcPeerStandIn";

    /** Status 2 text: MiRdpNative takes a message containing "Version" as "lib initialised". */
    public static final String LIB_VERSION = "mirdp stand-in Version 1.0.0";

    // Status codes of MiRdpNative.onStatusChanged.
    private static final int ST_SVR_READY = 0;
    private static final int ST_SVR_CONN_FAILED = 1;
    private static final int ST_ERROR_REPORT = 2;
    private static final int ST_CONN_DEST_DISCONN = 3;
    private static final int ST_CONN_DEST_READY = 4;
    private static final int ST_DIRECT_FILE_CHL_OK = 7;
    private static final int ST_SVR_FILE_CHL_OK = 9;
    private static final int ST_SVR_FILE_CHL_FAIL = 11;

    private static final int TYPE_CONTROL = 2;
    private static final int TYPE_FILE = 3;

    // File frame: [flag 1 data / 0 last / 0xFF cancel][index][random BE32][payload length BE32][payload].
    private static final int FRAME_HEADER = 10;
    private static final int FRAME_SIZE = 4096;
    private static final int FLAG_LAST = 0;
    private static final int FLAG_DATA = 1;
    private static final int FLAG_CANCEL = 0xFF;

    /**
     * Network time of the PC's "done" after the app's last frame: the app subscribes to that answer only
     * once its send loop has returned (FileTransferImpl.transferDone) and drops answers nobody waits for.
     */
    private static final long REPLY_DELAY_MS = 200;
    /** Time before the PC's file frames: the app's receiver empties its frame queue when it starts (FileTransferImpl.doReceive). */
    private static final long FRAMES_DELAY_MS = 500;
    private static final long REBOOT_MS = 300;

    private static final PcPeerStandIn INSTANCE = new PcPeerStandIn();

    public static PcPeerStandIn get() {
        return INSTANCE;
    }

    // ---- the PC (settable by tests) ----
    private boolean mOnline;
    private boolean mCharging;
    private boolean mRdpEnabled;
    private boolean mLocked;
    private boolean mUserLoggedIn;
    private int mRebootCount;
    private String mPcRandomCode;
    private final List<MediaInfo.Monitor> mMonitors = new ArrayList<>();
    private int mCurrentMonitor;
    private String mClipboard;
    private String mDirectType;
    private boolean mRelayBusy;
    private boolean mRefuseNextFile;

    // ---- what the app did ----
    private final List<String> mSentControl = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> mReceivedFiles = new LinkedHashMap<>();
    private final List<String> mLaunched = new ArrayList<>();
    private Boolean mSocketEnvStaging;
    private String mBaseDir;
    private String mLastUserId;
    private String mLastRandomCode;
    private int mVideoMode;
    private int mKeyFrameRequests;
    private int mInputEvents;

    // ---- the link to the app ----
    private ShadowMiRdpNative mLib;
    /** Bumped on every start and stop: what an older session still had queued is not delivered. */
    private int mSession;
    private boolean mRelayUp;
    /** The PC shares its screen: nativeConnect since the last stopShare / end of session. */
    private boolean mSharing;
    private boolean mPaused;
    private boolean mDirectUp;
    private boolean mFileChannelOpen;
    private ShadowMiMediaPlayerNative mMedia;
    private int mFrameSeq;
    private List<Incoming> mIncoming;
    private Offer mOffer;
    private final Random mRandom = new Random();
    private Worker mWorker = new Worker();

    private PcPeerStandIn() {
        resetLocked();
    }

    /** Back to a fresh PC (online, charging, RDP enabled, one 1920x1080 monitor) with nothing recorded; queued deliveries are dropped. */
    public void reset() {
        Worker old;
        ShadowMiMediaPlayerNative media;
        synchronized (this) {
            old = mWorker;
            media = mMedia;
            mWorker = new Worker();
            resetLocked();
        }
        old.executor.shutdownNow();
        if (media != null) {
            media.closeRecord();
        }
    }

    private void resetLocked() {
        mOnline = true;
        mCharging = true;
        mRdpEnabled = true;
        mLocked = false;
        mUserLoggedIn = true;
        mRebootCount = 0;
        mPcRandomCode = null;
        mMonitors.clear();
        mMonitors.add(new MediaInfo.Monitor(0, "DISPLAY1", 1920, 1080, 0));
        mCurrentMonitor = 0;
        mClipboard = null;
        mDirectType = null;
        mRelayBusy = false;
        mRefuseNextFile = false;
        mSentControl.clear();
        mReceivedFiles.clear();
        mLaunched.clear();
        mSocketEnvStaging = null;
        mBaseDir = null;
        mLastUserId = null;
        mLastRandomCode = null;
        mVideoMode = -1;
        mKeyFrameRequests = 0;
        mInputEvents = 0;
        mLib = null;
        mSession++;
        mRelayUp = false;
        mSharing = false;
        mPaused = false;
        mDirectUp = false;
        mFileChannelOpen = false;
        mMedia = null;
        mFrameSeq = 0;
        mIncoming = null;
        mOffer = null;
    }

    // =============== PC side, for tests ===============

    /** The PC's current random code; the relay refuses a start with another one. null: any non-empty code. */
    public synchronized void setRandomCode(String code) {
        mPcRandomCode = code;
    }

    public void setOnline(boolean online) {
        JsonObject presence;
        int session;
        synchronized (this) {
            if (mOnline == online) {
                return;
            }
            mOnline = online;
            if (!online) {
                mSharing = false;
            }
            if (!mRelayUp) {
                return;
            }
            session = mSession;
            presence = presenceLocked();
        }
        post(0, () -> {
            control(session, presence);
            if (!online) {
                stall();
            }
        });
    }

    public void setCharging(boolean charging) {
        JsonObject presence;
        int session;
        synchronized (this) {
            if (mCharging == charging) {
                return;
            }
            mCharging = charging;
            if (!mRelayUp) {
                return;
            }
            session = mSession;
            presence = presenceLocked();
        }
        post(0, () -> control(session, presence));
    }

    /** The PC's remote-control switch; the app hears of it as oper 8 remoteCtrlChange. */
    public void setRdpEnabled(boolean enabled) {
        JsonObject msg;
        int session;
        synchronized (this) {
            if (mRdpEnabled == enabled) {
                return;
            }
            mRdpEnabled = enabled;
            if (!mRelayUp || !mOnline) {
                return;
            }
            session = mSession;
            JsonObject change = new JsonObject();
            change.addProperty("enable", enabled);
            msg = notice("remoteCtrlChange", change.toString());
        }
        post(0, () -> {
            control(session, msg);
            if (enabled) {
                frame(true);
            } else {
                stall();
            }
        });
    }

    /** The PC's displays; current is an index into the list. Sent to the app (oper 33) when connected. */
    public void setMonitors(List<MediaInfo.Monitor> monitors, int current) {
        if (!monitors.isEmpty() && (current < 0 || current >= monitors.size())) {
            throw new IllegalArgumentException("current " + current + " not in 0.." + (monitors.size() - 1));
        }
        JsonObject msg;
        int session;
        synchronized (this) {
            mMonitors.clear();
            for (MediaInfo.Monitor m : monitors) {
                mMonitors.add(new MediaInfo.Monitor(m.id, m.name, m.width, m.height, m.rotate));
            }
            mCurrentMonitor = monitors.isEmpty() ? 0 : current;
            if (!mRelayUp || !mOnline) {
                return;
            }
            session = mSession;
            msg = monitorsLocked();
        }
        post(0, () -> {
            control(session, msg);
            frame(true);
        });
    }

    /** "LOCA", "HOLE" or "UPNP": nativeConnect also opens a direct link of that kind; null (default): relay only. */
    public synchronized void setDirectConnection(String type) {
        mDirectType = type;
    }

    /** The relay answers the next starts with oper 11 result 501 (busy). */
    public synchronized void setRelayBusy(boolean busy) {
        mRelayBusy = busy;
    }

    /** The PC answers the app's next file transfer request with accepted=false. */
    public synchronized void refuseNextFile() {
        mRefuseNextFile = true;
    }

    /** The PC copies text: clipboardCmd to the app. false when no PC is reachable. */
    public boolean sendClipboard(String text) {
        JsonObject msg;
        int session;
        synchronized (this) {
            mClipboard = text;
            if (!mRelayUp || !mOnline) {
                return false;
            }
            session = mSession;
            msg = remoteCtrl("clipboardCmd", new JsonPrimitive(text));
        }
        post(0, () -> control(session, msg));
        return true;
    }

    /**
     * The PC sends files (name -> content, in the map's order): fileTransferRequestCmd, then, once the app
     * has accepted and opened its file channel, the frames on type 3. false when no PC is reachable.
     */
    public boolean offerFiles(Map<String, byte[]> files) {
        if (files.isEmpty() || files.size() > 256) {
            throw new IllegalArgumentException("1..256 files, one frame index each");
        }
        JsonObject msg;
        int session;
        synchronized (this) {
            if (!mRelayUp || !mOnline) {
                return false;
            }
            Offer offer = new Offer();
            JsonArray list = new JsonArray();
            int index = 0;
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                int random = 100_000 + mRandom.nextInt(900_000);
                offer.names.add(e.getKey());
                offer.contents.add(e.getValue().clone());
                offer.randoms.add(random);
                JsonObject f = new JsonObject();
                f.addProperty("size", (long) e.getValue().length);
                f.addProperty("index", index++);
                f.addProperty("name", e.getKey());
                f.addProperty("random", random);
                list.add(f);
            }
            JsonObject data = new JsonObject();
            data.add("list", list);
            data.addProperty("isDirectConnection", mDirectUp);
            if (mDirectUp) {
                // The app's direct link is its outgoing one (status 4): the PC is the incoming side.
                data.addProperty("mode", "LOCA".equals(mDirectType) ? "LOCA_IN" : mDirectType);
            }
            data.addProperty("isTakePhoto", false);
            mOffer = offer;
            session = mSession;
            msg = remoteCtrl("fileTransferRequestCmd", data);
        }
        post(0, () -> control(session, msg));
        return true;
    }

    /** The PC ends the session: oper 31 (closed on the PC) or 40 (keyboard-and-mouse sharing took over). */
    public boolean endSession(int oper) {
        if (oper != 31 && oper != 40) {
            throw new IllegalArgumentException("oper 31 or 40, not " + oper);
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("oper", oper);
        msg.addProperty("dev", 0);
        int session;
        synchronized (this) {
            if (!mRelayUp) {
                return false;
            }
            mSharing = false;
            session = mSession;
        }
        post(0, () -> control(session, msg));
        return true;
    }

    /** The PC user made a shortcut for the pad: oper 8 shortcutCreate with the Shortcuts JSON as msg. */
    public boolean pushShortcut(String shortcutJson) {
        JsonObject msg;
        int session;
        synchronized (this) {
            if (!mRelayUp || !mOnline) {
                return false;
            }
            session = mSession;
            msg = notice("shortcutCreate", shortcutJson);
        }
        post(0, () -> control(session, msg));
        return true;
    }

    // =============== what tests read ===============

    /** Every control message the app handed to the lib, in order (JSON text). */
    public List<String> sentControl() {
        return Collections.unmodifiableList(new ArrayList<>(mSentControl));
    }

    /** Files the app sent to the PC, name -> content. */
    public synchronized Map<String, byte[]> receivedFiles() {
        return new LinkedHashMap<>(mReceivedFiles);
    }

    /** Shortcuts the app launched on the PC (the "launch" data, JSON). */
    public synchronized List<String> launchedShortcuts() {
        return new ArrayList<>(mLaunched);
    }

    public synchronized String clipboard() {
        return mClipboard;
    }

    public synchronized boolean isOnline() {
        return mOnline;
    }

    public synchronized boolean isCharging() {
        return mCharging;
    }

    public synchronized boolean isRdpEnabled() {
        return mRdpEnabled;
    }

    public synchronized boolean isLocked() {
        return mLocked;
    }

    public synchronized boolean isUserLoggedIn() {
        return mUserLoggedIn;
    }

    public synchronized int rebootCount() {
        return mRebootCount;
    }

    public synchronized List<MediaInfo.Monitor> monitors() {
        return new ArrayList<>(mMonitors);
    }

    public synchronized int currentMonitor() {
        return mCurrentMonitor;
    }

    /** What MiApp.setSocketEnvInNativeCode last said: true staging, false production, null not called. */
    public synchronized Boolean socketEnvStaging() {
        return mSocketEnvStaging;
    }

    public synchronized String baseDir() {
        return mBaseDir;
    }

    public synchronized String lastUserId() {
        return mLastUserId;
    }

    /** The random code of the last start (or nativeUpdateRandomCode). */
    public synchronized String lastRandomCode() {
        return mLastRandomCode;
    }

    /** 0 HD, 1 fluent, -1 never set. */
    public synchronized int videoMode() {
        return mVideoMode;
    }

    public synchronized int keyFrameRequests() {
        return mKeyFrameRequests;
    }

    /** touchInfo / hidInfo messages the PC applied. */
    public synchronized int inputEvents() {
        return mInputEvents;
    }

    public synchronized boolean isRelayConnected() {
        return mRelayUp;
    }

    /** The PC streams its screen to the app right now. */
    public synchronized boolean isStreaming() {
        return streamingLocked();
    }

    public synchronized boolean isFileChannelOpen() {
        return mFileChannelOpen;
    }

    public boolean isPlayerRunning() {
        ShadowMiMediaPlayerNative media;
        synchronized (this) {
            media = mMedia;
        }
        return media != null && media.isPlaying();
    }

    /** Path of the running recording, null when none. */
    public String recordingPath() {
        ShadowMiMediaPlayerNative media;
        synchronized (this) {
            media = mMedia;
        }
        return media != null && media.isRecording() ? media.recordPath() : null;
    }

    /** Waits until the PC has delivered everything queued (delayed steps included). */
    public boolean awaitIdle() {
        return awaitIdle(10_000);
    }

    public boolean awaitIdle(long timeoutMs) {
        Worker w;
        synchronized (this) {
            w = mWorker;
        }
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (w) {
            while (w.pending > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    w.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    // =============== from the shadows ===============

    synchronized void onSocketEnv(boolean staging) {
        mSocketEnvStaging = staging;
    }

    int libStart(ShadowMiRdpNative lib, int logLevel, String baseDir, String userId, String randomCode, String cert,
            String key) {
        final int session;
        final boolean authOk;
        synchronized (this) {
            if (baseDir == null) {
                return -1;
            }
            File dir = new File(baseDir);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return -1;
            }
            mLib = lib;
            session = ++mSession;
            mRelayUp = false;
            mSharing = false;
            mPaused = false;
            mDirectUp = false;
            mFileChannelOpen = false;
            mIncoming = null;
            mOffer = null;
            mBaseDir = baseDir;
            mLastUserId = userId;
            mLastRandomCode = randomCode;
            authOk = randomCode != null && !randomCode.isEmpty()
                    && (mPcRandomCode == null || mPcRandomCode.equals(randomCode));
        }
        Log.d(TAG, "start logLevel=" + logLevel + " user=" + userId + " auth " + (authOk ? "ok" : "refused"));
        post(0, () -> status(session, ST_ERROR_REPORT, LIB_VERSION));
        post(0, () -> relayConnect(session, authOk));
        return 0;
    }

    private void relayConnect(int session, boolean authOk) {
        if (!authOk) {
            status(session, ST_SVR_CONN_FAILED, "Auth failed: random code refused by the relay");
            return;
        }
        JsonObject presence;
        synchronized (this) {
            if (session != mSession) {
                return;
            }
            mRelayUp = true;
            presence = presenceLocked();
        }
        status(session, ST_SVR_READY, "relay server connected");
        control(session, presence);
    }

    synchronized int libStop(ShadowMiRdpNative lib) {
        if (lib != mLib) {
            return 0;
        }
        mSession++;
        mRelayUp = false;
        mSharing = false;
        mDirectUp = false;
        mFileChannelOpen = false;
        mIncoming = null;
        mOffer = null;
        return 0;
    }

    int libConnect(ShadowMiRdpNative lib) {
        int session;
        String direct = null;
        synchronized (this) {
            if (lib != mLib || !mRelayUp) {
                return -1;
            }
            session = mSession;
            mSharing = true;
            mPaused = false;
            if (mDirectType != null && !mDirectUp) {
                mDirectUp = true;
                direct = mDirectType;
            }
        }
        if (direct != null) {
            String type = direct;
            post(0, () -> status(session, ST_CONN_DEST_READY, type));
        }
        post(0, () -> frame(true));
        return 0;
    }

    synchronized int libPauseMedia(ShadowMiRdpNative lib) {
        if (lib == mLib) {
            mPaused = true;
        }
        return 0;
    }

    int libStopShare(ShadowMiRdpNative lib) {
        int session;
        boolean directWasUp;
        synchronized (this) {
            if (lib != mLib) {
                return 0;
            }
            mSharing = false;
            directWasUp = mDirectUp;
            mDirectUp = false;
            session = mSession;
        }
        if (directWasUp) {
            post(0, () -> status(session, ST_CONN_DEST_DISCONN, "direct connection closed"));
        }
        return 0;
    }

    synchronized int libUpdateRandomCode(ShadowMiRdpNative lib, String rand) {
        if (lib == mLib) {
            mLastRandomCode = rand;
        }
        return 0;
    }

    int libSendControl(ShadowMiRdpNative lib, int type, String info) {
        mSentControl.add(info);
        int session;
        synchronized (this) {
            if (lib != mLib || !mRelayUp || type != TYPE_CONTROL) {
                return -1;
            }
            session = mSession;
        }
        post(0, () -> onAppControl(session, info));
        return 0;
    }

    /** Returns the bytes sent (the PC gets the frame), -1 (no file channel yet: retry) or -10 (no relay: fatal). */
    int libSendBytes(ShadowMiRdpNative lib, int type, byte[] data, int size) {
        int session;
        boolean allDone;
        synchronized (this) {
            if (lib != mLib || !mRelayUp || type != TYPE_FILE || data == null || size < FRAME_HEADER
                    || size > data.length) {
                return -10;
            }
            if (!mFileChannelOpen) {
                return -1;
            }
            session = mSession;
            allDone = takeFrameLocked(data, size);
        }
        if (allDone) {
            JsonObject done = remoteCtrl("fileTransferDoneCmd", null);
            post(REPLY_DELAY_MS, () -> control(session, done));
        }
        return size;
    }

    synchronized int libSetVideoMode(ShadowMiRdpNative lib, int mode) {
        if (mode != 0 && mode != 1) {
            return -1;
        }
        mVideoMode = mode;
        return 0;
    }

    int libStartFileChannel(ShadowMiRdpNative lib) {
        int session;
        boolean direct;
        boolean online;
        String type;
        synchronized (this) {
            if (lib != mLib || !mRelayUp) {
                return -1;
            }
            session = mSession;
            direct = mDirectUp;
            online = mOnline;
            type = mDirectType;
            mFileChannelOpen = direct || online;
        }
        if (direct) {
            post(0, () -> status(session, ST_DIRECT_FILE_CHL_OK, "direct file channel ready: " + type));
        } else {
            // The server channel: status 9/11 for the lib, and the relay's forward-channel presence
            // (oper 11 file_chl) that FileTransferImpl waits for.
            JsonObject chl = new JsonObject();
            chl.addProperty("oper", 11);
            chl.addProperty("dev", 0);
            chl.addProperty("file_chl", 1);
            chl.addProperty("dev_state", online ? 1 : 0);
            post(0, () -> {
                status(session, online ? ST_SVR_FILE_CHL_OK : ST_SVR_FILE_CHL_FAIL,
                        online ? "server file channel ready" : "server file channel failed: PC offline");
                control(session, chl);
            });
        }
        synchronized (this) {
            sendOfferLocked();
        }
        return 0;
    }

    synchronized int libStopFileChannel(ShadowMiRdpNative lib) {
        if (lib == mLib) {
            mFileChannelOpen = false;
        }
        return 0;
    }

    int libRequestKeyFrame(ShadowMiRdpNative lib) {
        synchronized (this) {
            mKeyFrameRequests++;
        }
        post(0, () -> frame(true));
        return 0;
    }

    void playerStarted(ShadowMiMediaPlayerNative media) {
        synchronized (this) {
            mMedia = media;
            mPaused = false;
        }
        post(0, () -> frame(true));
    }

    synchronized void recordStarted(ShadowMiMediaPlayerNative media) {
        mMedia = media;
    }

    // =============== the PC's answers (on the peer thread) ===============

    private void onAppControl(int session, String info) {
        JsonObject msg = JsonParser.parseString(info).getAsJsonObject();
        int oper = msg.get("oper").getAsInt();
        switch (oper) {
            case 31: {
                // The app closes the session: the PC stops sharing and acknowledges like the app does.
                synchronized (this) {
                    if (session != mSession) {
                        return;
                    }
                    mSharing = false;
                }
                JsonObject ack = new JsonObject();
                ack.addProperty("oper", 131);
                control(session, ack);
                break;
            }
            case 34:
                onMonitorChosen(session, msg.get("id").getAsInt());
                break;
            case 32: {
                JsonElement data = msg.get("data");
                onRemoteCtrl(session, msg.get("type").getAsString(), data);
                break;
            }
            default:
                // 131 (the app's acknowledgement of endSession) and anything else: recorded only.
                Log.d(TAG, "app oper " + oper);
                break;
        }
    }

    private void onMonitorChosen(int session, int id) {
        JsonObject reply;
        synchronized (this) {
            if (!mOnline) {
                return;
            }
            for (int i = 0; i < mMonitors.size(); i++) {
                if (mMonitors.get(i).id == id) {
                    mCurrentMonitor = i;
                }
            }
            reply = monitorsLocked();
        }
        control(session, reply);
        frame(true);
    }

    private void onRemoteCtrl(int session, String type, JsonElement data) {
        JsonObject reply = null;
        boolean stall = false;
        boolean newFrame = false;
        synchronized (this) {
            if (!mOnline) {
                // Nobody on the PC end; the relay itself answers a status query with the presence.
                reply = "queryStatus".equals(type) ? presenceLocked() : null;
            } else {
                switch (type) {
                    case "queryResolutionCmd":
                        reply = monitorsLocked();
                        break;
                    case "queryStatus":
                        JsonObject status = new JsonObject();
                        status.addProperty("power", mCharging ? 1 : 0);
                        status.addProperty("enableRDP", mRdpEnabled ? 1 : 0);
                        reply = remoteCtrl("queryStatusResponse", status);
                        break;
                    case "touchInfo":
                    case "hidInfo":
                        mInputEvents++;
                        newFrame = true;
                        break;
                    case "shutdownCmd":
                        mOnline = false;
                        mSharing = false;
                        reply = presenceLocked();
                        stall = true;
                        break;
                    case "rebootCmd":
                        mRebootCount++;
                        mOnline = false;
                        mSharing = false;
                        reply = presenceLocked();
                        stall = true;
                        post(REBOOT_MS, () -> backFromReboot(session));
                        break;
                    case "lockscreenCmd":
                        mLocked = true;
                        break;
                    case "logoutCmd":
                        mUserLoggedIn = false;
                        break;
                    case "clipboardCmd":
                        mClipboard = data.getAsString();
                        break;
                    case "launch":
                        mLaunched.add(data.toString());
                        break;
                    case "fileTransferRequestCmd":
                        reply = fileRequestLocked(data.getAsJsonObject());
                        break;
                    case "fileTransferResponseCmd":
                        fileResponseLocked(data.getAsJsonObject().get("accepted").getAsBoolean());
                        break;
                    case "fileTransferDoneCmd":
                        // The app has received the PC's files.
                        mOffer = null;
                        break;
                    default:
                        // fileTransferForwardNotifyCmd (the app opens the server channel next) and others.
                        Log.d(TAG, "app says " + type);
                        break;
                }
            }
        }
        if (reply != null) {
            control(session, reply);
        }
        if (stall) {
            stall();
        }
        if (newFrame) {
            frame(false);
        }
    }

    private void backFromReboot(int session) {
        JsonObject presence;
        synchronized (this) {
            if (session != mSession || mOnline) {
                return;
            }
            mOnline = true;
            presence = presenceLocked();
        }
        control(session, presence);
    }

    /** The app's request to send files: accepted unless refused by the test. */
    private JsonObject fileRequestLocked(JsonObject data) {
        boolean accept = !mRefuseNextFile;
        mRefuseNextFile = false;
        if (accept) {
            List<Incoming> incoming = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("list")) {
                JsonObject f = e.getAsJsonObject();
                Incoming in = new Incoming();
                in.name = f.get("name").getAsString();
                in.size = f.get("size").getAsLong();
                in.index = f.get("index").getAsInt();
                in.random = f.get("random").getAsInt();
                incoming.add(in);
            }
            mIncoming = incoming;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("accepted", accept);
        return remoteCtrl("fileTransferResponseCmd", answer);
    }

    private void fileResponseLocked(boolean accepted) {
        if (mOffer == null) {
            return;
        }
        if (!accepted) {
            mOffer = null;
            return;
        }
        mOffer.accepted = true;
        sendOfferLocked();
    }

    /** Starts the frames of an accepted offer once the app's file channel is open. */
    private void sendOfferLocked() {
        Offer offer = mOffer;
        if (offer == null || !offer.accepted || offer.sending || !mFileChannelOpen) {
            return;
        }
        offer.sending = true;
        int session = mSession;
        post(FRAMES_DELAY_MS, () -> sendOfferFrames(session, offer));
    }

    private void sendOfferFrames(int session, Offer offer) {
        for (int i = 0; i < offer.names.size(); i++) {
            byte[] content = offer.contents.get(i);
            int random = offer.randoms.get(i);
            int pos = 0;
            while (pos < content.length) {
                int n = Math.min(FRAME_SIZE - FRAME_HEADER, content.length - pos);
                if (!deliverFrame(session, offer, fileFrame(FLAG_DATA, i, random, content, pos, n))) {
                    return;
                }
                pos += n;
            }
            if (!deliverFrame(session, offer, fileFrame(FLAG_LAST, i, random, content, 0, 0))) {
                return;
            }
        }
    }

    private boolean deliverFrame(int session, Offer offer, byte[] frame) {
        ShadowMiRdpNative lib;
        synchronized (this) {
            if (session != mSession || mOffer != offer || !mFileChannelOpen) {
                return false;
            }
            lib = mLib;
        }
        lib.deliverBytes(TYPE_FILE, frame);
        return true;
    }

    private static byte[] fileFrame(int flag, int index, int random, byte[] content, int pos, int n) {
        byte[] frame = new byte[FRAME_HEADER + n];
        frame[0] = (byte) flag;
        frame[1] = (byte) index;
        putBe32(frame, 2, random);
        putBe32(frame, 6, n);
        System.arraycopy(content, pos, frame, FRAME_HEADER, n);
        return frame;
    }

    /** One frame from the app; true when it completed the last file of the request. */
    private boolean takeFrameLocked(byte[] data, int size) {
        int flag = data[0] & 0xFF;
        int index = data[1] & 0xFF;
        int random = be32(data, 2);
        int len = be32(data, 6);
        if (len < 0 || len > size - FRAME_HEADER) {
            Log.w(TAG, "bad frame length " + len + " in " + size + " bytes");
            return false;
        }
        Incoming in = null;
        if (mIncoming != null) {
            for (Incoming candidate : mIncoming) {
                if ((candidate.index & 0xFF) == index && candidate.random == random && !candidate.done) {
                    in = candidate;
                    break;
                }
            }
        }
        if (in == null) {
            Log.w(TAG, "frame for no requested file: index " + index + " random " + random);
            return false;
        }
        switch (flag) {
            case FLAG_DATA:
                in.data.write(data, FRAME_HEADER, len);
                return false;
            case FLAG_LAST:
                in.data.write(data, FRAME_HEADER, len);
                in.done = true;
                byte[] content = in.data.toByteArray();
                if (content.length != in.size) {
                    Log.w(TAG, in.name + ": " + content.length + " bytes, announced " + in.size);
                }
                mReceivedFiles.put(in.name, content);
                for (Incoming other : mIncoming) {
                    if (!other.done) {
                        return false;
                    }
                }
                mIncoming = null;
                return true;
            case FLAG_CANCEL:
                Log.i(TAG, "app cancelled " + in.name);
                mIncoming = null;
                return false;
            default:
                Log.w(TAG, "unknown frame flag " + flag);
                return false;
        }
    }

    // =============== the screen stream ===============

    private boolean streamingLocked() {
        return mRelayUp && mSharing && !mPaused && mOnline && mRdpEnabled && !mMonitors.isEmpty();
    }

    /** One frame of the PC's screen to the player / recorder, if the PC is streaming. */
    private void frame(boolean key) {
        ShadowMiMediaPlayerNative media;
        byte[] bytes;
        int[] size;
        synchronized (this) {
            media = mMedia;
            if (media == null || !streamingLocked()) {
                return;
            }
            MediaInfo.Monitor m = mMonitors.get(mCurrentMonitor);
            size = fit(m.width, m.height, media.codecMax());
            int seq = ++mFrameSeq;
            bytes = ("frame " + seq + (key ? " key" : " delta") + " monitor=" + m.name + " " + size[0] + "x" + size[1]
                    + " mode=" + mVideoMode).getBytes(StandardCharsets.UTF_8);
        }
        media.onFrame(bytes, key, size[0], size[1]);
    }

    private void stall() {
        ShadowMiMediaPlayerNative media;
        synchronized (this) {
            media = mMedia;
        }
        if (media != null) {
            media.onStreamStalled();
        }
    }

    /** The PC scales its screen down to what the app's decoder takes (nativeSetVideoCodec), even sizes. */
    private static int[] fit(int width, int height, int[] max) {
        if (max == null || width <= 0 || height <= 0) {
            return new int[]{width, height};
        }
        int maxLong = Math.max(max[0], max[1]);
        int maxShort = Math.min(max[0], max[1]);
        double scale = Math.min(1.0, Math.min((double) maxLong / Math.max(width, height),
                (double) maxShort / Math.min(width, height)));
        if (scale >= 1.0) {
            return new int[]{width, height};
        }
        return new int[]{(int) (width * scale) & ~1, (int) (height * scale) & ~1};
    }

    // =============== messages ===============

    private JsonObject presenceLocked() {
        JsonObject o = new JsonObject();
        o.addProperty("oper", 11);
        o.addProperty("dev", 0);
        if (mRelayBusy) {
            o.addProperty("result", 501);
            return o;
        }
        o.addProperty("dev_state", mOnline ? 1 : 0);
        o.addProperty("can_control", mRdpEnabled ? 1 : 0);
        o.addProperty("pc_power", mCharging ? 1 : 0);
        return o;
    }

    private JsonObject monitorsLocked() {
        JsonArray list = new JsonArray();
        for (MediaInfo.Monitor m : mMonitors) {
            JsonObject o = new JsonObject();
            o.addProperty("id", m.id);
            o.addProperty("name", m.name);
            o.addProperty("width", m.width);
            o.addProperty("height", m.height);
            o.addProperty("rotate", m.rotate);
            list.add(o);
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("oper", 33);
        msg.addProperty("current", mCurrentMonitor);
        msg.add("data", list);
        return msg;
    }

    private static JsonObject remoteCtrl(String type, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("oper", 32);
        o.addProperty("dev", 0);
        o.addProperty("type", type);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    /** oper 8: a PC/server notice whose msg is itself JSON text. */
    private static JsonObject notice(String type, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("oper", 8);
        o.addProperty("type", type);
        o.addProperty("msg", msg);
        return o;
    }

    private static int be32(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    private static void putBe32(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    // =============== delivery into the app (peer thread only) ===============

    private synchronized ShadowMiRdpNative libFor(int session) {
        return session == mSession ? mLib : null;
    }

    private void status(int session, int type, String msg) {
        ShadowMiRdpNative lib = libFor(session);
        if (lib != null) {
            lib.deliverStatus(type, msg);
        }
    }

    private void control(int session, JsonObject msg) {
        ShadowMiRdpNative lib = libFor(session);
        if (lib != null) {
            lib.deliverControl(TYPE_CONTROL, msg.toString());
        }
    }

    private void post(long delayMs, Runnable task) {
        Worker w;
        synchronized (this) {
            w = mWorker;
        }
        synchronized (w) {
            w.pending++;
        }
        try {
            w.executor.schedule(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    Log.e(TAG, "peer step failed", t);
                } finally {
                    w.done();
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            w.done();
        }
    }

    private static final class Worker {
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pc-peer");
            t.setDaemon(true);
            return t;
        });
        int pending;

        synchronized void done() {
            pending--;
            notifyAll();
        }
    }

    /** A file the app announced in its fileTransferRequestCmd. */
    private static final class Incoming {
        String name;
        long size;
        int index;
        int random;
        boolean done;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    /** Files the PC offered to the app. */
    private static final class Offer {
        final List<String> names = new ArrayList<>();
        final List<byte[]> contents = new ArrayList<>();
        final List<Integer> randoms = new ArrayList<>();
        boolean accepted;
        boolean sending;
    }
}
