/*
 * Drives the app's start-up screens under Robolectric one activity at a time. Each test opens a
 * screen, waits with Host.runUntil for the Intent it starts, and then builds the next screen from
 * that Intent, so the chain is joined by hand. Every screen opened is kept in mScreens, so
 * finished ones can be destroyed as the system would and all of them can be closed between tests.
 * The server from Host.start() is given accounts and bindings before the chain runs, and is read
 * afterwards for pushes, bindings, device codes and privacy logs. LoginHandler.setStartState()
 * comes before each new splash.
 */
package com.xiaomi.remotecontrol.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.melrino.mipad.R;
import com.melrino.standin.Host;
import com.melrino.standin.appserver.AppServerStandIn;
import com.melrino.standin.cloud.SmartHomeCloudStandIn;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.market.sdk.UpdateResponse;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.passport.standin.AccountStore;
import com.xiaomi.passport.standin.LoginStandInActivity;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.ui.GuideActivity;
import com.xiaomi.remotecontrol.ui.LaptopControlActivity;
import com.xiaomi.remotecontrol.ui.PrivacyPolicyActivity;
import com.xiaomi.remotecontrol.ui.RemoteControlActivity;
import com.xiaomi.remotecontrol.ui.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The login chain as a user meets it: Splash, privacy consent, update check, guide and sign-in,
 * binding and device code, ending at the remote control screen's Intent.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginChainTest {
    /**
     * Holds every controller built by open or consent, in build order. The list is never cleared,
     * so closeAll and destroyFinished skip entries that are already destroyed.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    private AppServerStandIn mServer;

    @Before
    public void setUp() {
        mServer = Host.start();
        // Each test is a new process; the handler singleton outlives the previous test here.
        LoginHandler.setStartState();
    }

    @After
    public void tearDown() {
        // Destroys every screen still alive so that none carries over into the next test.
        closeAll();
        // Clears any update offer so the next test's splash finds no update.
        XiaomiUpdateAgent.offerUpdateForTest(null);
        // Restores version 1.0 with code 1 in case a test raised the privacy version.
        mServer.setPrivacyVersion("privacy_policy", "1.0", 1);
    }

    @Test
    public void newUserReachesRemoteScreenAndSecondStartGoesStraightThere() {
        // The user's PC is bound to the account but offline: the device code step wakes it.
        mServer.bindPc("1001", "pc-1001", "did-1001", "SN1001", "Study PC", false, true);
        // consent() returns the splash resumed with the agree result delivered, so its next start
        // is the guide for a user who is not signed in.
        SplashActivity splash = consent();
        Intent guideIntent = next(splash);
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());

        GuideActivity guide = open(GuideActivity.class, guideIntent);
        // The guide has three pages, counted through the pager's adapter.
        assertEquals(3, ((ViewPager2) guide.findViewById(R.id.vp_guide)).getAdapter().getItemCount());
        guide.findViewById(R.id.btn_enter).performClick();
        // Enter starts sign-in for a result, and the guide carries on from that result.
        ShadowActivity.IntentForResult signInRequest = nextForResult(guide);
        assertEquals(LoginStandInActivity.class.getName(), signInRequest.intent.getComponent().getClassName());
        LoginStandInActivity signIn = open(LoginStandInActivity.class, signInRequest.intent);
        ((EditText) signIn.getWindow().getDecorView().findViewWithTag(LoginStandInActivity.TAG_USER_ID)).setText("1001");
        signIn.getWindow().getDecorView().findViewWithTag(LoginStandInActivity.TAG_SIGN_IN).performClick();
        // Robolectric does not route a finished screen's result to its caller. The sign-in
        // screen's result code and Intent are therefore handed to the guide here, which lets the
        // chain go on to binding.
        shadowOf(guide).receiveResult(signInRequest.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        // The remote screen's Intent carries the binding state; the checks below compare it with
        // the server's records of this run.
        DeviceBoundInfo bound = remoteScreenInfo(next(guide));
        assertEquals(DeviceBoundInfo.PAD_BOUND_CURRENT, bound.padBound);
        // These values follow the bindPc call above: the PC is bound and offline, with remote
        // desktop on.
        assertTrue(bound.pcBound && !bound.pcOnline && bound.pcRdpEnabled);
        assertEquals("did-1001", bound.did);
        // User 1001's PC got exactly one push during the chain.
        assertEquals(1, mServer.pushCount("1001"));
        String uniqid = ApplicationConfig.getInstance().getDeviceUniqueId();
        assertEquals(uniqid, mServer.bindingOf("1001").padUniqid);
        // The code stored on the tablet must equal the one the server issued for this user.
        assertEquals(mServer.deviceCodeOf("1001").code, ApplicationConfig.getInstance().getRandomCode());
        // The consent given before sign-in reaches the server once the user is known.
        assertEquals(1, mServer.privacyLogOf("1001").size());

        // Second start of the app (a new process): signed in, agreed and bound, it goes straight to the
        // remote screen. The first start's screens are gone, so none of them answers the bus.
        closeAll();
        // Resets the handler as a new process would, so the splash does not see the first start's
        // state.
        LoginHandler.setStartState();
        SplashActivity again = open(SplashActivity.class, null);
        // This time there is no privacy screen or guide, because the splash's first start is the
        // remote screen.
        remoteScreenInfo(next(again));
        assertEquals(mServer.deviceCodeOf("1001").code, ApplicationConfig.getInstance().getRandomCode());
    }

    @Test
    public void rejectingConsentEndsTheApp() {
        // On a new install no version has been agreed yet, so the splash starts the privacy screen
        // for a result.
        SplashActivity splash = open(SplashActivity.class, null);
        ShadowActivity.IntentForResult request = nextForResult(splash);
        PrivacyPolicyActivity privacy = open(PrivacyPolicyActivity.class, request.intent);
        // Reject must end the app within 3000 ms, as Host.appEnds reports.
        assertTrue(Host.appEnds(() -> privacy.findViewById(R.id.btn_reject).performClick(), 3000));
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void agreedVersionIsNotAskedAgainButANewerOneIs() {
        consent();
        // With version 1.0 agreed, a second splash skips the privacy screen and goes to the guide.
        LoginHandler.setStartState();
        SplashActivity second = open(SplashActivity.class, null);
        assertEquals(GuideActivity.class.getName(), next(second).getComponent().getClassName());

        // Raising the server's version to 2.0 with code 2 makes the stored agreement out of date.
        mServer.setPrivacyVersion("privacy_policy", "2.0", 2);
        LoginHandler.setStartState();
        SplashActivity third = open(SplashActivity.class, null);
        // The splash first shows a dialog about the newer policy. Its positive button leads to the
        // privacy screen.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), nextForResult(third).intent.getComponent().getClassName());
    }

    @Test
    public void offeredUpdateShowsDialogWhoseButtonOpensTheMarket() {
        UpdateResponse offer = new UpdateResponse();
        // Offers version 5.3.2 at 30 × 1024 × 1024 = 31457280 bytes. The dialog shows the name
        // with a V in front.
        offer.versionCode = 532;
        offer.versionName = "5.3.2";
        offer.apkSize = 30L * 1024 * 1024;
        XiaomiUpdateAgent.offerUpdateForTest(offer);
        SplashActivity splash = consent();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_new_version)).getText().toString().contains("V5.3.2"));

        // The app ends after opening the market.
        assertTrue(Host.appEnds(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(), 3000));
        // The splash still recorded the market Intent it started before the app ended.
        Intent market = next(splash);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().startsWith("market://details?id=com.melrino.mipad"));
    }

    @Test
    public void bindingHeldByAnotherTabletAsksToRebind() {
        // Another tablet already holds user 2002's binding, so binding this one needs the user to
        // confirm.
        mServer.bindPad("2002", "other-tablet", "Tablet of the study");
        // The user is already signed in on this tablet: the guide's enter goes straight to binding.
        AccountStore.get(RuntimeEnvironment.getApplication()).addAccount(new AccountInfo.Builder().userId("2002").build());
        SplashActivity splash = consent();
        GuideActivity guide = open(GuideActivity.class, next(splash));
        guide.findViewById(R.id.btn_enter).performClick();

        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation message names the other tablet.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .contains("Tablet of the study"));
        // Confirming moves the binding to this tablet, and the chain then goes on to the remote
        // screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        remoteScreenInfo(next(guide));
        assertEquals(ApplicationConfig.getInstance().getDeviceUniqueId(), mServer.bindingOf("2002").padUniqid);
    }

    @Test
    public void laptopInTheSmartHomeDeviceListOpensTheLaptopScreen() {
        mServer.bindPc("4004", "pc-4004", "did-4004", "SN4004", "Laptop", true, true);
        // The same did also appears in the smart-home device list as a laptop, so the chain ends
        // at the laptop screen rather than the remote screen.
        SmartHomeCloudStandIn.get().addLaptop("4004", "did-4004", "Book Pro", "HomeWifi");
        AccountStore.get(RuntimeEnvironment.getApplication()).addAccount(new AccountInfo.Builder().userId("4004").build());
        SplashActivity splash = consent();
        GuideActivity guide = open(GuideActivity.class, next(splash));
        guide.findViewById(R.id.btn_enter).performClick();

        Intent laptop = next(guide);
        assertEquals(LaptopControlActivity.class.getName(), laptop.getComponent().getClassName());
        DeviceBoundInfo info = laptop.getParcelableExtra("extra_device_info");
        // The name comes from the smart-home entry and not from the server's PC name.
        assertEquals("Book Pro", info.boundPcName);
        // Finding the laptop also turns on smart-home support in the config.
        assertTrue(ApplicationConfig.getInstance().isSupportMiIOT());
    }

    /** Splash on a new install, its privacy screen agreed; the splash is back in front with the answer. */
    private SplashActivity consent() {
        // Built here rather than through open() because the controller is needed to pause, stop,
        // restart and resume the splash around the privacy screen.
        ActivityController<SplashActivity> splashScreen = Robolectric.buildActivity(SplashActivity.class).setup();
        mScreens.add(splashScreen);
        SplashActivity splash = splashScreen.get();
        ShadowActivity.IntentForResult request = nextForResult(splash);
        assertEquals(PrivacyPolicyActivity.class.getName(), request.intent.getComponent().getClassName());
        // Moves the splash to the background while the privacy screen is in front.
        splashScreen.pause().stop();
        PrivacyPolicyActivity privacy = open(PrivacyPolicyActivity.class, request.intent);
        privacy.findViewById(R.id.btn_agree).performClick();
        // Agree finishes the privacy screen asynchronously, so this waits up to 5000 ms.
        assertTrue(Host.runUntil(privacy::isFinishing, 5000));
        assertEquals(PrivacyPolicyActivity.RESULT_CODE_AGREE, shadowOf(privacy).getResultCode());
        // Brings the splash back in three steps: restart, then deliver the result, then resume.
        // The splash therefore handles the agreement while started but not yet resumed.
        splashScreen.restart();
        shadowOf(splash).receiveResult(request.intent, shadowOf(privacy).getResultCode(), null);
        splashScreen.resume();
        return splash;
    }

    /**
     * Builds a screen and runs it to resumed with the given Intent, where null is a plain launch,
     * and records its controller for cleanup.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mScreens.add(controller);
        return controller.get();
    }

    /**
     * Fails unless the Intent targets the remote screen and carries a DeviceBoundInfo under
     * connection_status.
     */
    private static DeviceBoundInfo remoteScreenInfo(Intent intent) {
        assertEquals(RemoteControlActivity.class.getName(), intent.getComponent().getClassName());
        DeviceBoundInfo info = intent.getParcelableExtra("connection_status");
        assertNotNull(info);
        return info;
    }

    /**
     * Waits up to 10000 ms for a start from the given screen, then destroys finished screens as
     * happens when the next screen shows. It takes the Intent off the queue, so each call returns
     * the following start.
     */
    private Intent next(Activity from) {
        assertTrue(Host.runUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
        destroyFinished();
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Works like next, but for starts made for a result, whose request the caller later passes to
     * receiveResult.
     */
    private ShadowActivity.IntentForResult nextForResult(Activity from) {
        assertTrue(Host.runUntil(() -> shadowOf(from).peekNextStartedActivityForResult() != null, 10000));
        destroyFinished();
        // The start is also in the list of plain starts; take it from there too.
        shadowOf(from).getNextStartedActivity();
        return shadowOf(from).getNextStartedActivityForResult();
    }

    private void closeAll() {
        for (ActivityController<?> screen : mScreens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** What the system does with a finished screen once the next one shows. */
    private void destroyFinished() {
        for (ActivityController<?> screen : mScreens) {
            // Only screens that are finishing are destroyed. A screen that is just stopped, such
            // as the splash during consent, stays alive.
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }
}
