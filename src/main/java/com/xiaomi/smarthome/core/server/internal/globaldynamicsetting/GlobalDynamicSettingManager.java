package com.xiaomi.smarthome.core.server.internal.globaldynamicsetting;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.smarthome.frame.server_compact.ServerBean;
import com.xiaomi.smarthome.library.MiJiaEnvironment;

/**
 * The chosen cloud region (a ServerBean) and server environment ("release", "preview" or "at"),
 * which HostApiIO turns into the API host. Both are stored and survive a restart: the server
 * through ServerChooseCacheManager, the environment in the preferences file
 * "com.xiaomi.smarthome.globaldynamicsetting".
 */
public class GlobalDynamicSettingManager {

    private static final String PREFS = "com.xiaomi.smarthome.globaldynamicsetting";
    private static final String KEY_SERVER_ENV = "server_env";

    private static volatile GlobalDynamicSettingManager sInstance;

    private ServerBean mServer;
    private boolean mServerLoaded;
    private String mServerEnv;

    public static GlobalDynamicSettingManager getInstance() {
        if (sInstance == null) {
            synchronized (GlobalDynamicSettingManager.class) {
                if (sInstance == null) {
                    sInstance = new GlobalDynamicSettingManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The chosen server, or null when none was ever chosen.
     */
    public synchronized ServerBean getServer() {
        if (!mServerLoaded) {
            Context context = MiJiaEnvironment.getAppContext();
            if (context != null) {
                mServer = ServerChooseCacheManager.getInstance().parseCurrentServerFromMMKV(context);
                mServerLoaded = true;
            }
        }
        return mServer;
    }

    public synchronized void setServer(ServerBean server) {
        mServer = server;
        mServerLoaded = true;
        Context context = MiJiaEnvironment.getAppContext();
        if (context != null) {
            ServerChooseCacheManager.getInstance().saveServer(context, server);
        }
    }

    /**
     * "release", "preview", "at", or "" when none was ever set (HostApiIO treats "" as release).
     */
    public synchronized String getServerEnv() {
        if (mServerEnv == null) {
            SharedPreferences prefs = prefs();
            if (prefs == null) {
                return "";
            }
            mServerEnv = prefs.getString(KEY_SERVER_ENV, "");
        }
        return mServerEnv;
    }

    public synchronized void setServerEnv(String serverEnv) {
        mServerEnv = serverEnv == null ? "" : serverEnv;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(KEY_SERVER_ENV, mServerEnv).apply();
        }
    }

    private static SharedPreferences prefs() {
        Context context = MiJiaEnvironment.getAppContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
