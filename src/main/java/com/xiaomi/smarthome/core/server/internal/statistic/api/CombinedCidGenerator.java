package com.xiaomi.smarthome.core.server.internal.statistic.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The client id of this installation: a random id made on first use and kept in the app's
 * preferences, so it stays the same until the app data is cleared.
 */
public class CombinedCidGenerator {

    private static final String PREFS = "com.xiaomi.smarthome.statistic";
    private static final String KEY_CID = "combined_cid";
    private static volatile String sCid;

    public static String getCombinedCid(Context context) {
        String cid = sCid;
        if (cid != null) {
            return cid;
        }
        synchronized (CombinedCidGenerator.class) {
            if (sCid != null) {
                return sCid;
            }
            if (context == null) {
                return "";
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            cid = prefs.getString(KEY_CID, null);
            if (TextUtils.isEmpty(cid)) {
                cid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_CID, cid).apply();
            }
            sCid = cid;
            return cid;
        }
    }
}
