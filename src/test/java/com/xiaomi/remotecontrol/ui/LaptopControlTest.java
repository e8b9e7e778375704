package com.xiaomi.remotecontrol.ui;

import static com.melrino.standin.cloud.SmartHomeCloudStandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melrino.mipad.R;
import com.melrino.standin.Host;
import com.melrino.standin.appserver.AppServerStandIn;
import com.melrino.standin.cloud.SmartHomeCloudStandIn;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.passport.standin.AccountStore;
import com.xiaomi.remotecontrol.state.LoginHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import miuix.springback.view.SpringBackLayout;

@RunWith(RobolectricTestRunner.class)
public class LaptopControlTest {
    private final SmartHomeCloudStandIn cloud = SmartHomeCloudStandIn.get();

    /**
     * A returning user whose PC is the laptop in their smart-home account: signed in and past the
     * privacy policy, the app starts at the splash screen and the login chain ends at
     * laptop_match -> 4104, which starts the laptop screen; that screen is built from its Intent.
     */
    private LaptopControlActivity openCard(String userId, String did) {
        AppServerStandIn server = Host.start();
        Application app = RuntimeEnvironment.getApplication();
        // Each test has a new application; the account manager singleton would keep the first one.
        XiaomiAccountManager.reget(app);
        AccountStore.get(app).addAccount(new AccountInfo.Builder().userId(userId).userName("Alice").build());
        server.bindPc(userId, "pc-" + userId, did, "SN-" + did, "ALICE-PC", true, true);
        cloud.addLaptop(userId, did, "Laptop Pro", "HomeNet");
        LoginHandler.setStartState();
        LoginHandler.getInstance().sendEmptyMessage(LoginHandler.CMD_UPDATE_PRIVACY_POLICY);
        LoginHandler.getInstance().sendEmptyMessage(LoginHandler.CMD_AUTH_MI_ACCOUNT);
        assertTrue(Host.runUntil(() -> LoginHandler.getLoginState() == LoginHandler.LoginState.ACCOUNT_AUTHED, 10000));
        LoginHandler.setStartState();

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(Host.runUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null, 15000));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        assertEquals(LaptopControlActivity.class.getName(), next.getComponent().getClassName());
        LaptopControlActivity card = Robolectric.buildActivity(LaptopControlActivity.class, next).setup().get();
        assertTrue(Host.runUntil(() -> text(card, R.id.tv_laptop_status).length() > 0, 10000));
        return card;
    }

    private static String text(LaptopControlActivity card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** A finger pulls the card down past the refresh distance and lets go. */
    private static void pull(SpringBackLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = 100;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 1200; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        // The spinner settles with a view animation whose end (View.onAnimationEnd, called while
        // drawing) starts the refresh; Robolectric does not draw, so the end is called here.
        try {
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                    end.invoke(layout.getChildAt(i));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void cardShowsTheCloudValuesAndPullRereadsThem() {
        LaptopControlActivity card = openCard("3002", "did-3002");
        SpringBackLayout layout = card.findViewById(R.id.springBackLayout);
        // Name and Wi-Fi are the smart-home device's (the app server calls the PC "ALICE-PC").
        assertEquals("Alice's Laptop Pro", text(card, R.id.tv_laptop_name));
        assertEquals("HomeNet", text(card, R.id.tv_laptop_wifi));
        assertEquals("Running", text(card, R.id.tv_laptop_status));
        assertEquals("Battery 100%", text(card, R.id.tv_laptop_battery));
        assertEquals("CPU 45 °C", text(card, R.id.tv_laptop_cpu));

        cloud.setProp("did-3002", SIID_BATTERY, PIID_BATTERY_LEVEL, 37);
        cloud.setProp("did-3002", SIID_CPU, PIID_CPU_TEMPERATURE, 61);
        pull(layout);
        assertTrue(layout.isRefreshing());
        assertTrue(Host.runUntil(() -> !layout.isRefreshing(), 5000));
        assertEquals("Battery 37%", text(card, R.id.tv_laptop_battery));
        assertEquals("CPU 61 °C", text(card, R.id.tv_laptop_cpu));

        // A failed read stops the spinner and leaves the card as it was.
        cloud.failPropReads(true);
        cloud.setProp("did-3002", SIID_BATTERY, PIID_BATTERY_LEVEL, 20);
        try {
            pull(layout);
            assertTrue(Host.runUntil(() -> !layout.isRefreshing(), 5000));
        } finally {
            cloud.failPropReads(false);
        }
        assertEquals("Battery 37%", text(card, R.id.tv_laptop_battery));

        // While the laptop changes state, a pull only says so.
        cloud.setProp("did-3002", SIID_LAPTOP, PIID_STATUS, STATUS_SHUTTING_DOWN);
        pull(layout);
        assertTrue(Host.runUntil(() -> text(card, R.id.tv_laptop_status).equals("Shutting down…"), 5000));
        pull(layout);
        Host.runUntil(() -> false, 500);
        assertFalse(layout.isRefreshing());
        assertEquals("The laptop is shutting down. Please wait.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sleepWakeAndPowerChangeTheLaptopAndTheCardFollows() {
        cloud.setSettleMillis(300);
        LaptopControlActivity card = openCard("3003", "did-3003");
        TextView power = card.findViewById(R.id.btn_turn_on_off);
        TextView sleep = card.findViewById(R.id.btn_hibernate_awaken);

        sleep.performClick();
        assertTrue(Host.runUntil(() -> text(card, R.id.tv_laptop_status).equals("Going to sleep…"), 5000));
        assertTrue(Host.runUntil(() -> text(card, R.id.tv_laptop_status).equals("Asleep"), 20000));
        assertEquals(STATUS_SLEEP, (int) cloud.prop("did-3003", SIID_LAPTOP, PIID_STATUS));
        assertEquals("Wake", sleep.getText().toString());

        // Waking and turning on both pass through WAKING_UP; the card keeps the button's text.
        wakeUntilRunning(card, sleep, "Waking up…");
        assertEquals("Awake", ShadowToast.getTextOfLatestToast());

        power.performClick();
        assertTrue(Host.runUntil(() -> text(card, R.id.tv_laptop_status).equals("Powered off"), 20000));
        assertEquals(STATUS_POWER_OFF, (int) cloud.prop("did-3003", SIID_LAPTOP, PIID_STATUS));
        assertEquals("Turn on", power.getText().toString());

        wakeUntilRunning(card, power, "Turning on…");
        assertEquals("Running", ShadowToast.getTextOfLatestToast());
    }

    /** Clicks, lets two polls find the laptop still waking up, then lets it finish. */
    private void wakeUntilRunning(LaptopControlActivity card, TextView button, String waking) {
        cloud.setSettleMillis(60000);
        int reads = propReads();
        button.performClick();
        // The click's own status read, then two polls.
        assertTrue(Host.runUntil(() -> propReads() >= reads + 3, 30000));
        assertEquals(waking, text(card, R.id.tv_laptop_status));
        cloud.setProp("did-3003", SIID_LAPTOP, PIID_STATUS, STATUS_RUNNING);
        cloud.setSettleMillis(300);
        assertTrue(Host.runUntil(() -> text(card, R.id.tv_laptop_status).equals("Running"), 20000));
    }

    private int propReads() {
        return (int) cloud.requests().stream().filter(r -> r.startsWith("/miotspec/prop/get")).count();
    }

    @Test
    public void enterOpensTheRemoteScreen() {
        LaptopControlActivity card = openCard("3004", "did-3004");

        card.findViewById(R.id.btn_enter_main).performClick();

        assertTrue(Host.runUntil(() -> shadowOf(card).peekNextStartedActivity() != null, 10000));
        assertEquals(RemoteControlActivity.class.getName(),
                shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }
}
