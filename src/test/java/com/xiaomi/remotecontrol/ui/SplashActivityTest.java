/*
 * Checks that SplashActivity, started fresh after Host.start(), shows the version label and then
 * opens PrivacyPolicyActivity.
 */
package com.xiaomi.remotecontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.melrino.mipad.R;
import com.melrino.standin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void newInstallShowsVersionThenPrivacyPolicy() {
        Host.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals("V5.3.1", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        // The next screen is waited for, not expected during setup(): runUntil polls for up to
        // 5000 ms, and peek leaves the intent queued for getNextStartedActivity below.
        assertTrue(Host.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
    }
}
