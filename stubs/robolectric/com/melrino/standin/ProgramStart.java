/*
 * The start command (README): the host creates MiApp and the manifest's launcher activity, SplashActivity,
 * under Robolectric with the stand-ins running, and prints what the screen shows as the program moves on.
 * Run with: mvn test -Dtest=ProgramStart
 */
package com.melrino.standin;

import android.app.Activity;
import android.content.Intent;

import com.xiaomi.remotecontrol.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ProgramStart {
    @Test
    public void start() {
        Host.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity current = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        System.out.println(Host.screen(current));
        // Follow the screens the program opens, printing each one once it has settled.
        for (int step = 0; step < 5; step++) {
            Activity from = current;
            Host.runUntil(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null, 3000);
            Intent next = Shadows.shadowOf(from).getNextStartedActivity();
            if (next == null) {
                break;
            }
            current = Robolectric.buildActivity(activityClass(next), next).setup().get();
            Host.runUntil(() -> false, 500);
            System.out.println(Host.screen(current));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
