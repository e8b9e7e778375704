/*
 * Tests the settings screen. With a signed-in, connected PC, it checks the version text, that the
 * HD switch changes both the PC's video mode and the stored setting, and that a session the PC
 * ends closes the app. Without sign-in, it checks that help opens a manual page the server
 * actually serves. USER and signIn are shared with the privacy tests in the same package.
 */
package com.xiaomi.remotecontrol.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.melrino.mipad.R;
import com.melrino.standin.Host;
import com.melrino.standin.appserver.AppServerStandIn;
import com.melrino.standin.device.PcPeerStandIn;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.passport.standin.AccountStore;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.state.ConnectionStateManager;
import com.xiaomi.remotecontrol.state.DeviceBoundInfo;
import com.xiaomi.remotecontrol.state.LoginHandler;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The settings screen and the web view. Name order: the program's account manager keeps the context of
 * the JVM's first test, so the test that signs in runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    /**
     * Account user id shared by both test classes: signIn adds it to AccountStore and binds the PC
     * to it on the server, and the privacy test checks the server no longer has it after sign-out.
     */
    static final String USER = "1001";

    /** The user signs in and the login handler's steps (sign-in, binding, device code) run; returns the caller it started the remote screen from. */
    static Activity signIn(AppServerStandIn server, boolean pcOnline) {
        AccountStore.get(RuntimeEnvironment.getApplication()).addAccount(new AccountInfo.Builder().userId(USER).build());
        server.bindPc(USER, "pc-1", "did-1", "sn-1", "Desk PC", pcOnline, true);
        PcPeerStandIn.get().setOnline(pcOnline);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The three commands are sent back to back with no wait between them. The runUntil below
        // waits up to 10 000 ms for any screen to start, and the intent is left queued for the
        // caller to read or drop.
        LoginHandler.sendMsgWithActivity(caller, LoginHandler.CMD_AUTH_MI_ACCOUNT);
        LoginHandler.sendMsgWithActivity(caller, LoginHandler.CMD_BINDING_DEVICE);
        LoginHandler.sendMsgWithActivity(caller, LoginHandler.CMD_GET_RANDOM_CODE);
        assertTrue(Host.runUntil(() -> shadowOf(caller).peekNextStartedActivity() != null, 10_000));
        return caller;
    }

    @Test
    public void a_settingsShowVersionAndHdSwitchReachesPc() {
        PcPeerStandIn pc = PcPeerStandIn.get();
        Activity caller = signIn(Host.start(), true);
        // The remote screen starts the session with the binding it was given.
        DeviceBoundInfo info = shadowOf(caller).getNextStartedActivity()
                .getParcelableExtra("connection_status", DeviceBoundInfo.class);
        ConnectionStateManager.getInstance().initLib(info);
        assertTrue(Host.runUntil(() -> ConnectionStateManager.getInstance().isPcConnected(), 10_000));
        // Waiting for mode 1 first means the switch click below has a real change to make, 1 to 0.
        assertTrue(Host.runUntil(() -> pc.videoMode() == 1, 5000));

        SettingsActivity.startSettingActivity(caller);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // Same version as the splash label, written here as Version 5.3.1 instead of V5.3.1.
        assertTrue(Host.screen(settings).contains("text: Version 5.3.1"));
        settings.findViewById(R.id.switch_videoMode).performClick();
        assertTrue(Host.runUntil(() -> pc.videoMode() == 0, 5000));
        // Both the PC and the app's stored config must read 0, so the switch has to send the mode
        // and also save it.
        assertEquals(0, ApplicationConfig.getInstance().getVideoMode());

        // The PC ends the session: settings shows the closing notice, then the app ends.
        assertTrue(pc.endSession(31));
        assertTrue(Host.runUntil(() -> Host.screen(settings).contains("Remote control has ended"), 5000));
        assertTrue(Host.appEnds(() -> { }, 10_000));
    }

    @Test
    public void b_helpOpensManualInWebView() throws Exception {
        // No sign-in here: the settings screen and the help row work without an account.
        Host.start();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsActivity.startSettingActivity(caller);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.lly_help).performClick();
        Intent help = shadowOf(settings).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();

        assertEquals("Help", ((TextView) web.findViewById(R.id.text_title)).getText().toString());
        String url = shadowOf((WebView) web.findViewById(R.id.webview_wechat)).getLastLoadedUrl();
        assertEquals(MiApp.getBaseUrl() + "/api/manual/", url);
        // The web view shadow only records the URL, so the URL is opened for real to prove it is
        // served as HTML with status 200.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
        web.findViewById(R.id.ll_back_main).performClick();
        // The back row finishes the activity, so isFinishing is already true right after the
        // click.
        assertTrue(web.isFinishing());
    }
}
