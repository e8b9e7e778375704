/* Stand-in for the maker's OneTrack analytics SDK (not served): events go to logcat and nothing is kept or sent, only the members this app calls. */
package com.xiaomi.onetrack;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Event tracker. Each event is written to logcat (tag "OneTrack") with the app id, channel and
 * properties. With the exception catcher on, an uncaught exception is logged as an
 * "APP_CRASH" event before the previous handler runs.
 */
public class OneTrack {

    private static final String TAG = "OneTrack";
    private static boolean sCatcherInstalled;

    public enum Mode {
        APP
    }

    private final Configuration mConfiguration;

    private OneTrack(Configuration configuration) {
        mConfiguration = configuration;
    }

    public static OneTrack createInstance(Context context, Configuration configuration) {
        if (context == null || configuration == null) {
            throw new IllegalArgumentException("context or configuration is null");
        }
        OneTrack oneTrack = new OneTrack(configuration);
        Log.i(TAG, "createInstance " + context.getPackageName() + " " + configuration);
        if (configuration.isExceptionCatcherEnable()) {
            installExceptionCatcher(oneTrack);
        }
        return oneTrack;
    }

    public void track(String eventName, Map<String, Object> properties) {
        Log.i(TAG, "track [" + mConfiguration.getAppId() + "/" + mConfiguration.getChannel() + "] "
                + eventName + " " + properties);
    }

    private static synchronized void installExceptionCatcher(OneTrack oneTrack) {
        if (sCatcherInstalled) {
            return;
        }
        sCatcherInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.e(TAG, "track [" + oneTrack.mConfiguration.getAppId() + "] APP_CRASH on " + thread.getName(), throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
