/*
 * Starts the app process. The static block loads a native library at class load, and
 * attachBaseContext initializes the smart-home SDK. onCreate then loads ApplicationConfig, sets
 * the log level and device name, initializes login, measures the screen, starts account services
 * and finally tells native code which environment is active. Staging is chosen by whether a marker
 * file exists, and that one flag picks the base URL, the SDK test flag and the native socket
 * environment. A process lifecycle observer keeps the foreground flag read by isAppInForeground.
 */
package com.xiaomi.remotecontrol;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.smarthome.core.SmartConfig;
import com.smarthome.core.SmartHomeSDK;
import com.xiaomi.mijia.LocalHostApi;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.remotecontrol.state.LoginHandler;
import com.xiaomi.remotecontrol.util.DeviceUtil;
import com.xiaomi.remotecontrol.util.GLog;
import com.xiaomi.remotecontrol.util.OneTrackUtil;
import com.xiaomi.smarthome.account.AccountDepApi;
import com.xiaomi.smarthome.account.impl.AccountDepApiImpl;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.library.log.MiJiaLogAdapter;

import java.io.File;

public class MiApp extends Application {
    private static final String TAG = "MiApp";
    public static int mScreenWidth;
    public static int mScreenHeight;
    public static int mWindowWidth;
    public static int mWindowHeight;
    private static Application sInstance;

    private static Context sAppContext;
    private static final String FLAG_STAGING_FILE = "/data/system/remotecontrol_staging";
    /**
     * Checked once when the class loads, so creating or deleting the marker file only takes effect
     * after the process restarts.
     */
    private static boolean sIsStaging = new File(FLAG_STAGING_FILE).exists();

    /**
     * Returns the plain HTTP staging host when the marker file exists, otherwise the HTTPS host.
     */
    public static String getBaseUrl() {
        if (sIsStaging) {
            return "http://staging.api.remote.example";
        }
        return "https://remotecontrol.example";
    }

    /**
     * Resolved from the native library loaded in the static block; if that load failed, calling
     * this throws UnsatisfiedLinkError.
     */
    public native void setSocketEnvInNativeCode(boolean isStaging);

    public static Application getInstance() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sAppContext = getApplicationContext();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(mApplicationObserver);

        // Must precede setLogLevel below, which persists through the context that loadConfig
        // captures.
        ApplicationConfig.getInstance().loadConfig(this);
        // The level is set on every start: verbose when wifi verbose logging is on and error
        // otherwise. The level loaded from preferences is therefore always replaced.
        if (GLog.wifiVerboseEnabled(this)) {
            ApplicationConfig.getInstance().setLogLevel(android.util.Log.VERBOSE);
            GLog.setLogLevel(android.util.Log.VERBOSE);
        } else {
            ApplicationConfig.getInstance().setLogLevel(android.util.Log.ERROR);
            GLog.setLogLevel(android.util.Log.ERROR);
        }
        ApplicationConfig.getInstance().setDeviceName(DeviceUtil.getDeviceName(this));

        LoginHandler.init(this);

        GLog.v(TAG, "Version 5.3.1 531");

        initWindowDensity();

        // Runs after loadConfig, so the stored account id, or 0 when none was saved, is passed.
        OneTrackUtil.getInstance(getApplicationContext()).openRemoteControl(ApplicationConfig.getInstance().getAccountId());
        AccountDepApi.sInstance = new AccountDepApiImpl();
        XiaomiAccountManager.setup(this, false);

        setSocketEnvInNativeCode(sIsStaging);
    }

    /**
     * Android calls this before onCreate, so the SDK is initialized before any onCreate step runs;
     * sAppContext and sInstance are still null at this point.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        initSmartHomeSDK();
    }
    private void initSmartHomeSDK() {
        // The staging build reaches the smart-home cloud at the SDK's test host.
        SmartConfig smartConfig = new SmartConfig().setIsPv(true).setIsST(sIsStaging);
        SmartHomeSDK.INSTANCE.init(this, new LocalHostApi(), smartConfig);

        // writeLog and flushLog are empty, so the SDK's log output goes nowhere. isDebugBuildType
        // is true in staging or when wifi verbose logging is on, and every other flag is false.
        MiJiaLog.setAdapter(new MiJiaLogAdapter() {
            @Override
            public void writeLog(int priority, String tag, String msg, String callingClass) {

            }

            @Override
            public boolean isDebugBuildType() {
                return sIsStaging || GLog.wifiVerboseEnabled(getAppContext());
            }

            @Override
            public boolean isSdkBuildType() {
                return false;
            }

            @Override
            public boolean isDevChannel() {
                return false;
            }

            @Override
            public boolean isGreyPublish() {
                return false;
            }

            @Override
            public boolean isGreyDeveloperOpen() {
                return false;
            }

            @Override
            public void flushLog() {

            }
        });
    }

    /**
     * The window height is the screen height minus the platform navigation bar dimension, e.g.
     * 2400 - 120 = 2280. If the lookup throws, navHeight stays 0 and the window matches the
     * screen.
     */
    private void initWindowDensity() {
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        int navHeight = 0;
        try {
            int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            navHeight = getResources().getDimensionPixelSize(id);
        } catch (Exception e) {
        }
        mWindowWidth = mScreenWidth;
        mWindowHeight = mScreenHeight - navHeight;
    }

    /**
     * True between process resume and pause. ProcessLifecycleOwner reports pause with a short
     * delay after the last activity pauses, so the flag can lag briefly.
     */
    private static boolean sAppInForeground;

    private final LifecycleObserver mApplicationObserver = new DefaultLifecycleObserver() {
        @Override
        public void onCreate(@NonNull LifecycleOwner owner) {
            GLog.d(TAG, "onCreate");
        }

        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            GLog.d(TAG, "onStart");
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            GLog.d(TAG, "onResume");
            sAppInForeground = true;
        }

        @Override
        public void onPause(@NonNull LifecycleOwner owner) {
            GLog.d(TAG, "onPause");
            sAppInForeground = false;
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            GLog.d(TAG, "onStop");
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            GLog.d(TAG, "onDestroy");
        }
    };

    public static boolean isAppInForeground() {
        return sAppInForeground;
    }

    static {
        // Runs when the class loads, before attachBaseContext; a load failure is only logged, so
        // startup continues without the native code.
        try {
            System.loadLibrary("mirdp");
        } catch (Throwable t) {
            GLog.w(TAG, "Failed to load library staging!");
        }
    }
}
