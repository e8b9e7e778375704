package com.xiaomi.smarthome.library.bluetooth;

import android.content.Context;

/**
 * Context and build flag for the Bluetooth library, set once by SmartHomeSDK.init.
 */
public class BluetoothContextManager {

    private static Context sContext;
    private static boolean sIsReleaseBuild;

    /**
     * Keeps the application context when there is one.
     */
    public static void setContext(Context context, boolean isReleaseBuild) {
        Context app = context == null ? null : context.getApplicationContext();
        sContext = app != null ? app : context;
        sIsReleaseBuild = isReleaseBuild;
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isReleaseBuild() {
        return sIsReleaseBuild;
    }
}
