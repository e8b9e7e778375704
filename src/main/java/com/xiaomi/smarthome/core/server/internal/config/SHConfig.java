/*
 * Stores int, long and String settings in SharedPreferences. It uses one file per logged-in
 * account and a shared "SHConfig" file when no one is logged in. The lazily built singleton
 * chooses the file at construction and moves the shared file's entries into the account file;
 * changeNewUser later repoints it. Getters return -1 or "" for missing keys, and setters write
 * through apply, either inline or on a thread pool.
 */
package com.xiaomi.smarthome.core.server.internal.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.smarthome.account.AccountDepApi;
import com.xiaomi.smarthome.library.MiJiaEnvironment;
import com.xiaomi.smarthome.library.common.threadpool.ThreadPoolManager;

import java.util.Map;

public class SHConfig {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance. The
     * login state at the first call decides which file the constructor migrates to.
     */
    private static volatile SHConfig sInstance;

    public static SHConfig getInstance() {
        if (sInstance == null) {
            synchronized (SHConfig.class) {
                if (sInstance == null) {
                    sInstance = new SHConfig();
                }
            }
        }
        return sInstance;
    }

    /**
     * Field initialisers run before the constructor body, so the context is ready for the
     * migration.
     */
    private Context mAppContext = MiJiaEnvironment.getAppContext();
    private SharedPreferences prefences;

    private SHConfig() {
        if (AccountDepApi.getInstance().isMiLoggedIn()) {
            // Move settings from the shared file into the per-user file, then clear the shared one
            SharedPreferences oldSp = mAppContext.getSharedPreferences("SHConfig", Context.MODE_PRIVATE);
            prefences = mAppContext.getSharedPreferences("SHConfig_" + AccountDepApi.getInstance().getMiId(), Context.MODE_PRIVATE);
            // Only Integer, Long and String values are carried over. They are written in one
            // editor that is committed synchronously, so they are on disk before the shared file
            // is cleared.
            Map<String, ?> all = oldSp.getAll();
            if (all != null) {
                SharedPreferences.Editor edit = prefences.edit();
                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    Object o = entry.getValue();
                    if (o instanceof Integer) {
                        edit.putInt(entry.getKey(), (Integer) entry.getValue());
                    } else if (o instanceof Long) {
                        edit.putLong(entry.getKey(), (Long) entry.getValue());
                    } else if (o instanceof String) {
                        edit.putString(entry.getKey(), (String) entry.getValue());
                    }
                }
                edit.commit();
            }
            // The shared file is cleared even when getAll returned nothing to copy.
            SharedPreferences.Editor editor = oldSp.edit();
            editor.clear();
            editor.commit();
        } else {
            prefences = mAppContext.getSharedPreferences("SHConfig", Context.MODE_PRIVATE);
        }
    }

    /**
     * Only switches the target file and copies nothing, so values written before the switch stay
     * in the previous file.
     */
    public void changeNewUser() {
        if (AccountDepApi.getInstance().isMiLoggedIn()) {
            prefences = MiJiaEnvironment.getAppContext().getSharedPreferences("SHConfig_" + AccountDepApi.getInstance().getMiId(), Context.MODE_PRIVATE);
        } else {
            prefences = MiJiaEnvironment.getAppContext().getSharedPreferences("SHConfig", Context.MODE_PRIVATE);
        }
    }

    public int getSettingInt(String key) {
        // A stored -1 cannot be told apart from a missing key.
        return prefences.getInt(key, -1);
    }

    public void setSetting(final int value, final String key) {
        SharedPreferences.Editor editor = prefences.edit();
        editor.remove(key);
        editor.putInt(key, value);
        // apply updates the in-memory map at once and writes to disk in the background.
        editor.apply();
    }

    public void setSettingAsync(final int value, final String key) {
        ThreadPoolManager.executeTask(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread, so a getSettingInt right after this call may still see
                // the old value.
                setSetting(value, key);
            }
        });
    }

    public long getSettingLong(String key) {
        return prefences.getLong(key, -1);
    }

    public void setSetting(final String key, final long lValue) {
        SharedPreferences.Editor editor = prefences.edit();
        editor.remove(key);
        editor.putLong(key, lValue);
        editor.apply();
    }

    public String getSettingString(String key) {
        return prefences.getString(key, "");
    }


    public void setSetting(final String key, final String lValue) {
        SharedPreferences.Editor editor = prefences.edit();
        editor.remove(key);
        editor.putString(key, lValue);
        editor.apply();
    }
}
