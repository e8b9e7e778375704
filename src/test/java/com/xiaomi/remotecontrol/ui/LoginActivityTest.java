/*
 * Walks a returning user through the splash, guide and login screens and checks that the login
 * button follows the consent box and ends in the expired-account dialog. The account is first
 * authorised once through LoginHandler. The handler is then reset and the account's pass token
 * expired, so the next pass meets a refused account.
 */
package com.xiaomi.remotecontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrino.mipad.R;
import com.melrino.standin.Host;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.passport.standin.AccountStore;
import com.xiaomi.remotecontrol.state.LoginHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * A returning user (agreed and signed in before) whose account the passport no longer takes:
     * the app server refuses the service token (401), so the splash opens the guide, the guide's
     * enter opens the login screen, and its login button, once the consent box is checked, shows
     * the expiry notice.
     */
    @Test
    public void refusedAccountReachesTheLoginScreenWhichShowsTheExpiry() {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        AccountStore store = AccountStore.get(app);
        store.addAccount(new AccountInfo.Builder().userId("3003").build());
        // Authorising once, with the privacy step sent before the auth command, leaves a signed-in
        // account in the store. The wait fails the test if ACCOUNT_AUTHED is not reached within
        // the 10000 limit.
        LoginHandler.setStartState();
        LoginHandler.getInstance().sendEmptyMessage(LoginHandler.CMD_UPDATE_PRIVACY_POLICY);
        LoginHandler.getInstance().sendEmptyMessage(LoginHandler.CMD_AUTH_MI_ACCOUNT);
        assertTrue(Host.runUntil(() -> LoginHandler.getLoginState() == LoginHandler.LoginState.ACCOUNT_AUTHED, 10000));
        // Resetting to the start state lets the splash screen drive the chain from the beginning.
        // The token is expired only after this, so the first authorisation is not refused.
        LoginHandler.setStartState();
        store.expirePassToken(store.getAccount());

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each screen is built from the intent the previous one started, so next() also checks the
        // order splash, guide, login.
        Activity guide = Robolectric.buildActivity(GuideActivity.class, next(splash, GuideActivity.class)).setup().get();
        guide.findViewById(R.id.btn_enter).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(guide, LoginActivity.class)).setup().get();

        View button = login.findViewById(R.id.btn_login);
        CheckBox privacy = login.findViewById(R.id.cb_privacy_policy);
        // The button is enabled only while the box is checked; unchecking it disables the button
        // again.
        assertFalse(button.isEnabled());
        privacy.setChecked(true);
        assertTrue(button.isEnabled());
        privacy.setChecked(false);
        assertFalse(button.isEnabled());
        privacy.setChecked(true);

        button.performClick();
        // The button stays disabled right after the click, while the refused login is still under
        // way.
        assertFalse(button.isEnabled());
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.system_millimetre_account_cert_expired), message.getText().toString());
    }

    /**
     * Waits until from has queued a start request, then removes it with getNextStartedActivity
     * (peeking leaves it queued). It checks the target class and returns the intent for building
     * the next screen.
     */
    private static Intent next(Activity from, Class<? extends Activity> expected) {
        assertTrue(Host.runUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 15000));
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }
}
