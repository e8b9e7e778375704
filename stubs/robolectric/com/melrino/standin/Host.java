/*
 * Stand-in for the Android device that hosts the app: Robolectric runs the program (MiApp and the manifest's
 * screens); this class starts what the device and the network would give it (the androidx.startup provider
 * that the manifest merger would add, the app server on this machine), runs the main looper until the
 * program's background work settles, and prints what the screen shows.
 */
package com.melrino.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.melrino.standin.appserver.AppServerStandIn;
import com.melrino.standin.cloud.SmartHomeCloudStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.function.BooleanSupplier;

public final class Host {
    private static AppServerStandIn sAppServer;

    private Host() {
    }

    /** Starts the stand-in servers (once per JVM) and the providers that the manifest merger would have added. */
    public static AppServerStandIn start() {
        if (sAppServer == null) {
            sAppServer = new AppServerStandIn();
            sAppServer.start();
            SmartHomeCloudStandIn.get();
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.melrino.mipad.androidx-startup");
        // The device is on a network that the system has validated.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        return sAppServer;
    }

    /** Runs the main looper, letting background threads post back, until {@code done} holds or the time is up. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = SystemClock.uptimeMillis() + timeoutMs;
        long wallEnd = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > wallEnd) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            // Delayed main-thread work (the app's postDelayed steps) comes due as time passes.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** Stands in for the end of the process: the app's System.exit throws this instead. */
    public static final class AppEnded extends SecurityException {
        AppEnded(int status) {
            super("the app ended its process with " + status);
        }
    }

    /**
     * Runs {@code step}, then the main looper, until the app ends its process (true) or the time is up.
     * From the first call on, for the rest of the JVM, any System.exit with the app's code on the stack
     * throws {@link AppEnded}, so an exit the app posted for later can't end the test JVM either.
     */
    @SuppressWarnings("removal")
    public static boolean appEnds(Runnable step, long timeoutMs) {
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                        if (frame.getClassName().startsWith("com.xiaomi.")
                                || frame.getClassName().startsWith("com.melrino.mipad.")) {
                            throw new AppEnded(status);
                        }
                    }
                }
            });
        }
        try {
            step.run();
            runUntil(() -> false, timeoutMs);
            return false;
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                // By name: the trap may come from another test sandbox's class loader.
                if (t.getClass().getName().equals(AppEnded.class.getName())) {
                    return true;
                }
            }
            throw e;
        }
    }

    /** What the screen shows: the activity's visible texts, then the dialog on top, if any. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "]\n");
        describe(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog]\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                String kind = view instanceof CompoundButton ? "check" : view instanceof Button ? "button" : "text";
                out.append("  ").append(kind).append(": ").append(text.toString().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
