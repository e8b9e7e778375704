package com.xiaomi.remotecontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrino.mipad.R;
import com.melrino.mipad.okgo.bean.DeviceCodeBean;
import com.melrino.mipad.widget.MiLogOutDialog;
import com.melrino.standin.Host;
import com.melrino.standin.appserver.AppServerStandIn;
import com.melrino.standin.device.PcPeerStandIn;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.passport.standin.AccountStore;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.entity.MediaInfo;
import com.xiaomi.remotecontrol.http.MiAccountApi;
import com.xiaomi.remotecontrol.jni.MiMediaPlayerNative;
import com.xiaomi.remotecontrol.state.ConnectionStateManager;
import com.xiaomi.remotecontrol.state.DeviceBoundInfo;
import com.xiaomi.remotecontrol.ui.service.MiRdpForegroundService;
import com.xiaomi.remotecontrol.ui.settings.SettingsActivity;
import com.xiaomi.remotecontrol.ui.surface.MainSurface;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The remote screen against the PC stand-in. The program keeps its session in singletons that live as
 * long as the process (here the JVM), so the tests share one session, run in name order, and the last
 * ones (y_, z_) end it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteSessionTest {
    public static final String USER = "u-remote";

    private final PcPeerStandIn mPc = PcPeerStandIn.get();
    private AppServerStandIn mServer;
    private ActivityController<RemoteControlActivity> mScreen;

    @Before
    public void setUp() {
        mServer = signedInAndBound();
    }

    @After
    public void tearDown() {
        close(mScreen);
    }

    /**
     * The tablet (with its HEVC decoder) after the login chain: a bound account signed in, the PC bound
     * online, and the app token, random code, cert and key the app server issued in ApplicationConfig.
     */
    public static AppServerStandIn signedInAndBound() {
        AppServerStandIn server = Host.start();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.device.hevc.decoder").setIsEncoder(false).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 2160))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setIsEncoder(false).build())
                .build());
        AccountStore.get(RuntimeEnvironment.getApplication()).addAccount(new AccountInfo.Builder().userId(USER).build());
        ApplicationConfig config = ApplicationConfig.getInstance();
        config.setToken(MiAccountApi.syncGetSSOCallback(0).second.token);
        // Each test is a fresh install (a new device id), which takes the binding over.
        assertTrue(MiAccountApi.syncPostDeviceBind(true));
        server.bindPc(USER, "pc-uniq", "pc-did", "pc-sn", "Desk PC", true, true);
        Pair<Integer, DeviceCodeBean> code = MiAccountApi.syncGetDeviceCode(config.getDeviceUniqueId());
        config.setRandomCode(code.second.code);
        config.setCert(code.second.cert);
        config.setKey(code.second.key);
        // The relay takes the code the app server issued last.
        PcPeerStandIn.get().setRandomCode(code.second.code);
        return server;
    }

    /** Opens the remote screen the way LoginHandler does, with the bound devices the server lists. */
    public static ActivityController<RemoteControlActivity> openRemoteScreen() {
        DeviceBoundInfo info = new DeviceBoundInfo();
        info.pcBound = true;
        info.pcOnline = true;
        info.pcRdpEnabled = true;
        info.padBound = DeviceBoundInfo.PAD_BOUND_CURRENT;
        return openRemoteScreen(info);
    }

    public static ActivityController<RemoteControlActivity> openRemoteScreen(DeviceBoundInfo info) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RemoteControlActivity.startRemoteControlActivity(from, info);
        return Robolectric.buildActivity(RemoteControlActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    public static void close(ActivityController<RemoteControlActivity> screen) {
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    public static boolean playing() {
        return ConnectionStateManager.getInstance().isPlaying() && PcPeerStandIn.get().isStreaming()
                && PcPeerStandIn.get().isPlayerRunning();
    }

    /** The control messages the app sent from index {@code from} on whose oper-32 type is {@code type}. */
    public static List<JsonObject> sent(int from, String type) {
        List<String> all = PcPeerStandIn.get().sentControl();
        List<JsonObject> out = new ArrayList<>();
        for (String s : all.subList(from, all.size())) {
            JsonObject o = JsonParser.parseString(s).getAsJsonObject();
            if (o.has("type") && type.equals(o.get("type").getAsString())) {
                out.add(o);
            }
        }
        return out;
    }

    private static String overlayTitle(Activity screen) {
        TextView title = screen.findViewById(R.id.frameLayout).findViewById(R.id.status_title);
        return title == null ? null : title.getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static MediaInfo media() {
        return ConnectionStateManager.getInstance().getConnectionInfo().getMediaInfo();
    }

    // ---- job 1: connect ----

    @Test
    public void a1_boundUserReachesPlaying() {
        RemoteControlActivity screen = (mScreen = openRemoteScreen()).get();

        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
        // initLib started the lib with this tablet's user and the device code the server issued.
        assertEquals(USER, mPc.lastUserId());
        assertEquals(ApplicationConfig.getInstance().getRandomCode(), mPc.lastRandomCode());
        assertEquals(1, sent(0, "queryResolutionCmd").size());
        // The monitor list (oper 33) gave the surface the PC's screen size; the first frame hid the overlay.
        assertTrue(Host.runUntil(() -> screen.findViewById(R.id.connection_status).getVisibility() == View.GONE, 2000));
        assertEquals(1920, ((MainSurface) screen.findViewById(R.id.main_texture_view)).getSourceWidth(), 0);
        assertEquals(1080, ((MainSurface) screen.findViewById(R.id.main_texture_view)).getSourceHeight(), 0);
    }

    @Test
    public void a2_offlinePcShowsOverlayAndReconnectWakesIt() {
        RemoteControlActivity screen = (mScreen = openRemoteScreen()).get();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
        mServer.setPushListener(user -> mPc.setOnline(true));
        int pushes = mServer.pushCount(USER);

        mPc.setOnline(false);
        assertTrue(Host.runUntil(() -> screen.getString(R.string.connect_offline).equals(overlayTitle(screen)), 5000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.connection_status).getVisibility());
        assertFalse(mPc.isStreaming());

        // Reconnect asks the server to wake the PC up; the PC comes online and streams again.
        screen.findViewById(R.id.btn_reconnect).performClick();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
        assertEquals(pushes + 1, mServer.pushCount(USER));
        assertTrue(Host.runUntil(() -> screen.findViewById(R.id.connection_status).getVisibility() == View.GONE, 2000));
    }

    @Test
    public void a3_monitorPickerSwitchesThePcScreen() {
        RemoteControlActivity screen = (mScreen = openRemoteScreen()).get();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
        mPc.setMonitors(Arrays.asList(new MediaInfo.Monitor(0, "DISPLAY1", 1920, 1080, 0),
                new MediaInfo.Monitor(7, "DISPLAY2", 2560, 1440, 0)), 0);
        assertTrue(Host.runUntil(() -> media().monitors.size() == 2, 5000));

        screen.findViewById(R.id.btn_monitor).performClick();
        AlertDialog picker = latestDialog();
        picker.getListView().performItemClick(null, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.runUntil(() -> mPc.currentMonitor() == 1 && media().currentMonitor == 1, 5000));
        assertTrue(mPc.sentControl().contains("{\"oper\":34,\"id\":7,\"name\":\"DISPLAY2\"}"));
        assertTrue(Host.runUntil(() -> ((MainSurface) screen.findViewById(R.id.main_texture_view)).getSourceWidth() == 2560, 2000));
    }

    @Test
    public void a4_withoutADecoderForTheStreamTheSessionLivesOn() {
        mScreen = openRemoteScreen();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
        Pair<String, Boolean> decoder = MiMediaPlayerNative.mSupportedVideoCodec.remove(MediaFormat.MIMETYPE_VIDEO_HEVC);
        try {
            // Leaving the screen stops the player; back on it, no decoder takes the PC's HEVC stream.
            close(mScreen);
            assertTrue(Host.runUntil(() -> !mPc.isPlayerRunning(), 2000));
            mScreen = openRemoteScreen();
            assertFalse(Host.runUntil(mPc::isPlayerRunning, 2000));
        } finally {
            MiMediaPlayerNative.mSupportedVideoCodec.put(MediaFormat.MIMETYPE_VIDEO_HEVC, decoder);
        }
        // With the decoder there, the next surface plays the session that went on meanwhile.
        close(mScreen);
        mScreen = openRemoteScreen();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
    }

    @Test
    public void a5_noNetworkRdpOffAndNoBoundPcShowTheirOverlays() {
        RemoteControlActivity screen = (mScreen = openRemoteScreen()).get();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
        // The system calls the callback the session registered at its start (Robolectric's reset after the
        // first test has dropped it from the shadow).
        ConnectivityManager.NetworkCallback system =
                ReflectionHelpers.getField(ConnectionStateManager.getInstance(), "mNetworkCallback");
        Network network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getActiveNetwork();

        system.onLost(network);
        assertTrue(Host.runUntil(() -> screen.getString(R.string.pad_no_network).equals(overlayTitle(screen)), 5000));
        assertFalse(mPc.isRelayConnected());
        // Remote control is switched off on the PC meanwhile: back on the network, the relay reports it.
        mPc.setRdpEnabled(false);
        system.onAvailable(network);
        assertTrue(Host.runUntil(() -> screen.getString(R.string.pc_permission_tips).equals(overlayTitle(screen)), 10_000));

        // The server lists no PC for the account.
        close(mScreen);
        DeviceBoundInfo noPc = new DeviceBoundInfo();
        noPc.padBound = DeviceBoundInfo.PAD_BOUND_CURRENT;
        RemoteControlActivity unbound = (mScreen = openRemoteScreen(noPc)).get();
        assertEquals(unbound.getString(R.string.pc_bind_tips), overlayTitle(unbound));

        // Bound again, with remote control back on, the session plays.
        close(mScreen);
        mScreen = openRemoteScreen();
        mPc.setRdpEnabled(true);
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
    }

    @Test
    public void a6_losingOneOfTwoNetworksKeepsPlaying() {
        RemoteControlActivity screen = (mScreen = openRemoteScreen()).get();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
        ConnectivityManager.NetworkCallback system =
                ReflectionHelpers.getField(ConnectionStateManager.getInstance(), "mNetworkCallback");
        // The tablet is on Wi-Fi and mobile data, both validated.
        Network[] networks = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getAllNetworks();
        assertEquals(2, networks.length);
        system.onAvailable(networks[0]);
        system.onAvailable(networks[1]);

        // One goes away; the other still carries the session.
        system.onLost(networks[0]);
        assertFalse(Host.runUntil(() -> screen.getString(R.string.pad_no_network).equals(overlayTitle(screen)), 2000));
        assertTrue(playing());
        assertTrue(mPc.isRelayConnected());
        assertEquals(View.GONE, screen.findViewById(R.id.connection_status).getVisibility());
    }

    // ---- job 3: commands ----

    @Test
    public void b1_powerPopupLocksRebootsAndShutsDownThePc() {
        RemoteControlActivity screen = (mScreen = openRemoteScreen()).get();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
        Application app = RuntimeEnvironment.getApplication();

        screen.findViewById(R.id.btn_adjustments).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.ll_lock_access).performClick();
        assertTrue(Host.runUntil(mPc::isLocked, 3000));
        assertFalse(popup.isShowing());

        screen.findViewById(R.id.btn_adjustments).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_rotate).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The PC goes down, comes back after its reboot, and the session plays again.
        assertTrue(Host.runUntil(() -> mPc.rebootCount() == 1, 3000));
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 15_000));
        assertFalse(screen.isFinishing());

        // Shutting the PC down ends the app; the PC is switched on again for the tests that follow.
        screen.findViewById(R.id.btn_adjustments).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_power).performClick();
        AlertDialog confirm = latestDialog();
        assertTrue(Host.appEnds(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick(), 5000));
        assertFalse(mPc.isOnline());
        mPc.setOnline(true);
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
    }

    @Test
    public void b2_videoModeFromSettingsReachesThePc() {
        RemoteControlActivity screen = (mScreen = openRemoteScreen()).get();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
        screen.findViewById(R.id.btn_settings).performClick();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        CompoundButton hd = settings.get().findViewById(R.id.switch_videoMode);

        hd.setChecked(!hd.isChecked());
        int mode = hd.isChecked() ? 0 : 1;
        assertTrue(Host.runUntil(() -> mPc.videoMode() == mode, 3000));
        hd.setChecked(!hd.isChecked());
        assertTrue(Host.runUntil(() -> mPc.videoMode() == 1 - mode, 3000));
        settings.pause().stop().destroy();
    }

    @Test
    public void b3_clipboardSyncsBothWays() {
        RemoteControlActivity screen = (mScreen = openRemoteScreen()).get();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);

        assertTrue(mPc.sendClipboard("copied on the PC"));
        assertTrue(Host.runUntil(() -> clipboard.hasPrimaryClip()
                && "copied on the PC".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()), 3000));
        // Back on the screen, the tablet's clipboard goes to the PC, but not what came from the PC.
        int from = mPc.sentControl().size();
        screen.onWindowFocusChanged(true);
        assertFalse(Host.runUntil(() -> !sent(from, "clipboardCmd").isEmpty(), 1000));

        clipboard.setPrimaryClip(ClipData.newPlainText("note", "copied on the tablet"));
        screen.onWindowFocusChanged(true);
        assertTrue(Host.runUntil(() -> "copied on the tablet".equals(mPc.clipboard()), 3000));
    }

    // ---- job 4: the foreground service ----

    @Test
    public void c1_notificationWhileConnectedReopensTheScreen() throws Exception {
        mScreen = openRemoteScreen();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MiRdpForegroundService.class.getName(), started.getComponent().getClassName());
        MiRdpForegroundService service = Robolectric.buildService(MiRdpForegroundService.class, started).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.enter_connect_main),
                notification.extras.getString(Notification.EXTRA_TITLE));

        // Tapping it clears the task and starts the screen anew, which carries on the running session.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertNotNull(tap.getParcelableExtra("connection_status", DeviceBoundInfo.class));
        // The session's thread stops the player after the screen is gone.
        close(mScreen);
        assertTrue(Host.runUntil(() -> !mPc.isPlayerRunning(), 2000));
        RemoteControlActivity reopened = (mScreen = Robolectric.buildActivity(RemoteControlActivity.class, tap).setup()).get();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));
        assertEquals(View.GONE, reopened.findViewById(R.id.connection_status).getVisibility());
        service.onDestroy();
    }

    // ---- job 3: closing (each ends the session for this process, so they run last; the PC's end first,
    // while the relay is up) ----

    @Test
    public void y_pcSharingTakeoverEndsTheSessionWithANotice() {
        RemoteControlActivity screen = (mScreen = openRemoteScreen()).get();
        assertTrue(Host.runUntil(RemoteSessionTest::playing, 10_000));

        assertTrue(mPc.endSession(40));
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof MiLogOutDialog
                && Host.screen(screen).contains(screen.getString(R.string.quit_out_conflict_km_sharing)), 5000));
        assertTrue(mPc.sentControl().contains("{\"oper\":131}"));
        // The notice counts down, then the app ends.
        assertTrue(Host.appEnds(() -> { }, 10_000));
        assertFalse(mPc.isRelayConnected());
        assertEquals("QuitState", ConnectionStateManager.getInstance().getCurrentState().getName());
    }

    @Test
    public void z_disconnectEndsTheSessionAndTheApp() {
        // The PC's end (y_) has closed the relay already; the button still ends what is left.
        RemoteControlActivity screen = (mScreen = openRemoteScreen()).get();

        screen.findViewById(R.id.btn_close).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.appEnds(() -> { }, 5000));
        assertTrue(mPc.sentControl().contains("{\"oper\":31,\"dev\":0}"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void z_pressingBackTwiceEndsTheApp() {
        RemoteControlActivity screen = (mScreen = openRemoteScreen()).get();
        int from = mPc.sentControl().size();

        back(screen);
        assertEquals(screen.getString(R.string.hit_it_again), ShadowToast.getTextOfLatestToast());
        // A second back after the 2 s window only asks again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        back(screen);
        assertFalse(screen.isFinishing());
        assertTrue(Host.appEnds(() -> back(screen), 5000));
        assertTrue(mPc.sentControl().subList(from, mPc.sentControl().size()).contains("{\"oper\":31,\"dev\":0}"));
        assertTrue(screen.isFinishing());
    }

    /** The navigation bar's back key (a virtual key). */
    private static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
