/*
 * Drives the settings and privacy screens through Host: withdrawing consent and signing out, the
 * account vanishing while the remote screen runs, and the permission rows and privacy page. Each
 * test calls Host.start() first. Screens are built with Robolectric from the intent the previous
 * screen started, so extras pass along as in the app. Each built controller goes into mOpened, and
 * closeScreens tears them down after every test.
 */
package com.xiaomi.remotecontrol.ui.settings;

import static com.xiaomi.remotecontrol.ui.settings.SettingsTest.USER;
import static com.xiaomi.remotecontrol.ui.settings.SettingsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melrino.mipad.R;
import com.melrino.standin.Host;
import com.melrino.standin.appserver.AppServerStandIn;
import com.melrino.standin.device.PcPeerStandIn;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.passport.standin.AccountStore;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.state.DeviceBoundInfo;
import com.xiaomi.remotecontrol.ui.PrivacyPolicyActivity;
import com.xiaomi.remotecontrol.ui.RemoteControlActivity;
import com.xiaomi.remotecontrol.ui.SplashActivity;
import com.xiaomi.smarthome.core.server.internal.account.MiJiaAccountManager;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The privacy screen, log-out and the account leaving while the app runs. Name order: the program's
 * account manager keeps the context of the JVM's first test, so the test that signs in runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrivacySettingsTest {

    /** Screens a test opened; the app's bus keeps delivering to them until they are destroyed. */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    /**
     * Runs after every test, even a failing one. Screens the app already finished and destroyed
     * are skipped, so no controller is driven through pause, stop and destroy a second time.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : mOpened) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /**
     * Goes caller, then SettingsActivity, then PrivacyActivity, the way a user would. Each hop
     * builds the next screen from the intent the previous one started, and both controllers are
     * recorded for closeScreens. The caller's started-activity queue should hold only the settings
     * intent, which is why the log-out test takes the remote-screen intent off first.
     */
    private ActivityController<PrivacyActivity> openPrivacy(Activity from) {
        SettingsActivity.startSettingActivity(from);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        mOpened.add(settings);
        settings.get().findViewById(R.id.lly_privacy).performClick();
        ActivityController<PrivacyActivity> privacy = Robolectric.buildActivity(PrivacyActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        mOpened.add(privacy);
        return privacy;
    }

    /**
     * Clicks a button of the newest dialog. The runUntil with an already-true condition and a zero
     * timeout returns at once; it passes control through Host so work the click queued can be
     * handled before the caller checks the screen or the server.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.runUntil(() -> true, 0);
    }

    /**
     * True when any recorded request was a DELETE on /api/admin/; the order and count of the other
     * requests don't matter.
     */
    private static boolean deleteRequested(AppServerStandIn server) {
        return server.requests().stream().anyMatch(r -> r.method.equals("DELETE") && r.path.equals("/api/admin/"));
    }

    /**
     * Signs in with the PC online. Checks that the withdrawal route can be backed out of, and that
     * sign-out deletes the account on the server, sends the logout command to the PC, ends the app
     * and leaves the next start as a new install.
     */
    @Test
    public void a_logOutDeletesOnServerEndsAppAndNextStartIsSignedOut() {
        AppServerStandIn server = Host.start();
        Activity caller = signIn(server, true);
        shadowOf(caller).getNextStartedActivity(); // the remote screen, which the settings open from
        // signIn only waits for a screen to start, not for the account manager, so this waits
        // separately; the later assertFalse on isMiLoggedIn only proves something if this was true
        // first.
        assertTrue(Host.runUntil(() -> MiJiaAccountManager.getInstance().isMiLoggedIn(), 5000));
        PrivacyActivity privacy = openPrivacy(caller).get();

        // Withdrawing consent asks twice; backing out at the second question leaves the account alone.
        privacy.findViewById(R.id.tvPrivacyCancel).performClick();
        // Accepting the first question is what brings up the second; the screen-text check proves
        // the dialog now shown is the confirm-withdrawal one before backing out of it.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.screen(privacy).contains("Confirm withdrawal"));
        press(DialogInterface.BUTTON_NEGATIVE);
        // No DELETE yet shows that backing out stopped the withdrawal before any server call.
        assertFalse(deleteRequested(server));

        privacy.findViewById(R.id.logOut).performClick();
        assertTrue(Host.screen(privacy).contains("Sign out"));
        // appEnds runs the press and waits up to 10 000 ms for the app to end; the server, PC and
        // account checks come after it so the whole sign-out has had time to reach all three.
        assertTrue(Host.appEnds(() -> press(DialogInterface.BUTTON_POSITIVE), 10_000));
        assertTrue(deleteRequested(server));
        assertFalse(server.hasAccount(USER));
        // Matches any control message containing the quoted logoutCmd key, not a whole message, so
        // its other fields may vary.
        assertTrue(PcPeerStandIn.get().sentControl().stream().anyMatch(c -> c.contains("\"logoutCmd\"")));
        assertFalse(MiJiaAccountManager.getInstance().isMiLoggedIn());

        // The next start reads the cleared settings and begins as a new install.
        ApplicationConfig.getInstance().loadConfig(RuntimeEnvironment.getApplication());
        // The config was reloaded from the Application, so an empty token shows sign-out cleared
        // the stored settings, not only the values in memory.
        assertEquals("", ApplicationConfig.getInstance().getToken());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000));
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Signs in directly through AccountStore and the config, with no login handler steps. Opens
     * the remote screen for a bound, RDP-enabled PC marked offline, then checks that removing the
     * account ends the session and the app.
     */
    @Test
    public void b_accountRemovedWhileRemoteScreenRunsEndsApp() {
        AppServerStandIn server = Host.start();
        Application app = RuntimeEnvironment.getApplication();
        AccountStore.get(app).addAccount(new AccountInfo.Builder().userId(USER).build());
        // Set by hand because this test skips the login handler command that fetches the random
        // code.
        ApplicationConfig.getInstance().setRandomCode("4711");
        PcPeerStandIn.get().setOnline(false);
        DeviceBoundInfo info = new DeviceBoundInfo();
        info.pcBound = true;
        info.pcRdpEnabled = true;
        info.padBound = DeviceBoundInfo.PAD_BOUND_CURRENT;
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RemoteControlActivity.startRemoteControlActivity(from, info);
        ActivityController<RemoteControlActivity> remote = Robolectric.buildActivity(RemoteControlActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        mOpened.add(remote);
        RemoteControlActivity screen = remote.get();
        assertTrue(Host.runUntil(() -> PcPeerStandIn.get().isRelayConnected(), 5000));
        // A 500 ms check that the app doesn't end by itself, so the later appEnds can be put down
        // to the account removal.
        assertFalse(Host.appEnds(() -> { }, 500));

        AccountStore.get(app).removeAccount();
        assertTrue(Host.runUntil(() -> Host.screen(screen).contains("Remote control has ended"), 5000));
        // The closing notice must appear first; then the app must end within 10 000 ms, and the
        // server DELETE and PC message are checked only after that.
        assertTrue(Host.appEnds(() -> { }, 10_000));
        assertTrue(deleteRequested(server));
        // Unlike the log-out test, this compares one whole control message exactly, so its field
        // order and spacing must match.
        assertTrue(PcPeerStandIn.get().sentControl().contains("{\"oper\":31,\"dev\":0}"));
    }

    /**
     * Sets app-op modes for the app's uid before opening privacy, so the two status rows can be
     * checked against them. It then swaps both modes and resumes the screen to see the rows
     * follow. Last, the privacy row must open the policy page in WebViewActivity.
     */
    @Test
    public void c_permissionRowsShowStatusAndOpenEditorPrivacyPageInWebView() {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        int uid = app.getApplicationInfo().uid;
        // Op 10017 is set to allowed and manage-external-storage to ignored, so the two rows must
        // show opposite labels.
        shadowOf(ops).setMode(10017, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // A bare Activity is enough as the caller because this test doesn't sign in.
        ActivityController<PrivacyActivity> controller = openPrivacy(Robolectric.buildActivity(Activity.class).setup().get());
        PrivacyActivity privacy = controller.get();
        TextView shortcut = privacy.findViewById(R.id.tvShortCutStatus);
        TextView files = privacy.findViewById(R.id.tvFilesStatus);
        assertEquals("Allowed", shortcut.getText().toString());
        assertEquals("Turn on", files.getText().toString());

        // The shortcut row opens the system permission editor; coming back shows what the user changed there.
        privacy.findViewById(R.id.llyShortCut).performClick();
        Intent editor = shadowOf(privacy).getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", editor.getAction());
        assertEquals(app.getPackageName(), editor.getStringExtra("extra_pkgname"));
        // Both modes are swapped while the editor is notionally open, so only a re-read on return
        // can change the labels.
        shadowOf(ops).setMode(10017, uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Walks the controller through pause, stop, restart, start and resume as if returning from
        // the editor. The same TextView objects are checked again, so the rows must be updated in
        // place.
        controller.pause().stop().restart().start().resume();
        assertEquals("Turn on", shortcut.getText().toString());
        assertEquals("Allowed", files.getText().toString());

        privacy.findViewById(R.id.lly_privacy).performClick();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(privacy).getNextStartedActivity()).setup().get();
        assertEquals("Privacy policy", ((TextView) web.findViewById(R.id.text_title)).getText().toString());
        // Built from MiApp.getBaseUrl() plus the path, so the check holds whatever base URL Host
        // sets.
        assertEquals(MiApp.getBaseUrl() + "/privacy/",
                shadowOf((WebView) web.findViewById(R.id.webview_wechat)).getLastLoadedUrl());
    }
}
