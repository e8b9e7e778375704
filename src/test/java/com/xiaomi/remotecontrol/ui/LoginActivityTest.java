package com.xiaomi.remotecontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.melrino.mipad.R;
import com.melrino.standin.Host;
import com.melrino.standin.appserver.AppServerStandIn;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.passport.standin.AccountStore;
import com.xiaomi.remotecontrol.ApplicationConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void privacyCheckboxGatesLoginWhichNeedsAnAccountAndThenReachesRemoteScreen() {
        AppServerStandIn server = Host.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = login.findViewById(R.id.btn_login);
        CheckBox privacy = login.findViewById(R.id.cb_privacy_policy);
        assertFalse(button.isEnabled());
        privacy.setChecked(true);
        assertTrue(button.isEnabled());
        privacy.setChecked(false);
        assertFalse(button.isEnabled());
        privacy.setChecked(true);

        // No account on the tablet: the login answers "needs login" and gives the button back.
        button.performClick();
        assertFalse(button.isEnabled());
        assertTrue(Host.runUntil(button::isEnabled, 10000));

        AccountStore.get(RuntimeEnvironment.getApplication()).addAccount(new AccountInfo.Builder().userId("3003").build());
        button.performClick();
        assertTrue(Host.runUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RemoteControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.deviceCodeOf("3003").code, ApplicationConfig.getInstance().getRandomCode());
    }
}
