package com.xiaomi.smarthome.core.server.internal.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.xiaomi.smarthome.library.MiJiaEnvironment;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.youpin.login.entity.account.LoginMiAccount;
import com.xiaomi.youpin.login.entity.account.MiServiceTokenInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the signed-in maker account of the SDK (user id, pass token, service tokens) and, per sid,
 * when its service token was last set. saveAccount writes both to the preferences file
 * "com.xiaomi.smarthome.account"; they are read back on first use after a restart.
 */
public class MiJiaAccountManager {

    private static final String TAG = "MiJiaAccountManager";
    private static final String PREFS = "com.xiaomi.smarthome.account";
    private static final String KEY_ACCOUNT = "mi_account";

    private static volatile MiJiaAccountManager sInstance;

    private LoginMiAccount mMiAccount;
    private final Map<String, Long> mTokenTimes = new HashMap<>();
    private boolean mLoaded;

    public static MiJiaAccountManager getInstance() {
        if (sInstance == null) {
            synchronized (MiJiaAccountManager.class) {
                if (sInstance == null) {
                    sInstance = new MiJiaAccountManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The account, or null when nobody is signed in.
     */
    public synchronized LoginMiAccount getMiAccount() {
        load();
        return mMiAccount;
    }

    /**
     * User id of the account; "" when nobody is signed in.
     */
    public synchronized String getMiId() {
        load();
        String userId = mMiAccount == null ? null : mMiAccount.getUserId();
        return userId == null ? "" : userId;
    }

    /**
     * True when an account with a user id is held.
     */
    public synchronized boolean isMiLoggedIn() {
        return !TextUtils.isEmpty(getMiId());
    }

    /**
     * Replaces the account in memory; saveAccount stores it.
     */
    public synchronized void setMiAccount(LoginMiAccount account) {
        load();
        mMiAccount = account;
    }

    /**
     * Sets the service token of its sid on the held account (an empty account is made when none
     * is held) and records the time.
     */
    public synchronized void setServiceToken(MiServiceTokenInfo info) {
        load();
        if (info == null) {
            return;
        }
        if (mMiAccount == null) {
            mMiAccount = new LoginMiAccount();
        }
        mMiAccount.setServiceToken(info);
        mTokenTimes.put(info.sid, System.currentTimeMillis());
    }

    /**
     * When the token of sid was last set through setServiceToken (ms); 0 when never.
     */
    public synchronized long getTokenTime(String sid) {
        load();
        Long time = mTokenTimes.get(sid);
        return time == null ? 0 : time;
    }

    /**
     * Drops all service tokens of the held account, keeping user id and pass token.
     */
    public synchronized void clearServiceTokens() {
        load();
        if (mMiAccount != null) {
            for (MiServiceTokenInfo info : mMiAccount.getAllServiceToken()) {
                mMiAccount.removeServiceToken(info.sid);
            }
        }
        mTokenTimes.clear();
    }

    /**
     * Forgets the account and its tokens, in memory and in storage.
     */
    public synchronized void clearAllAccount() {
        load();
        mMiAccount = null;
        mTokenTimes.clear();
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().remove(KEY_ACCOUNT).commit();
        }
    }

    /**
     * Writes the held account (or its absence) to storage.
     */
    public synchronized void saveAccount() {
        load();
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            MiJiaLog.writeLogOnAll(LogType.LOGIN, TAG, "saveAccount: no context, not stored");
            return;
        }
        if (mMiAccount == null) {
            prefs.edit().remove(KEY_ACCOUNT).commit();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("userId", mMiAccount.getUserId());
            json.put("passToken", mMiAccount.getPassToken());
            json.put("isSystem", mMiAccount.isSystemAccount());
            JSONArray tokens = new JSONArray();
            for (MiServiceTokenInfo info : mMiAccount.getAllServiceToken()) {
                JSONObject token = new JSONObject();
                token.put("sid", info.sid);
                token.put("cUserId", info.cUserId);
                token.put("serviceToken", info.serviceToken);
                token.put("ssecurity", info.ssecurity);
                token.put("domain", info.domain);
                token.put("timeDiff", info.timeDiff);
                token.put("time", getTokenTime(info.sid));
                tokens.put(token);
            }
            json.put("tokens", tokens);
            prefs.edit().putString(KEY_ACCOUNT, json.toString()).commit();
        } catch (JSONException e) {
            MiJiaLog.writeLogOnAll(LogType.LOGIN, TAG, "saveAccount failed " + e);
        }
    }

    private void load() {
        if (mLoaded) {
            return;
        }
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        mLoaded = true;
        String text = prefs.getString(KEY_ACCOUNT, null);
        if (TextUtils.isEmpty(text) || mMiAccount != null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(text);
            LoginMiAccount account = new LoginMiAccount();
            JSONArray tokens = json.optJSONArray("tokens");
            List<MiServiceTokenInfo> infos = new java.util.ArrayList<>();
            for (int i = 0; tokens != null && i < tokens.length(); i++) {
                JSONObject token = tokens.getJSONObject(i);
                MiServiceTokenInfo info = new MiServiceTokenInfo(optString(token, "sid"),
                        optString(token, "cUserId"), optString(token, "serviceToken"),
                        optString(token, "ssecurity"), optString(token, "domain"), token.optLong("timeDiff"));
                infos.add(info);
                long time = token.optLong("time");
                if (time > 0) {
                    mTokenTimes.put(info.sid, time);
                }
            }
            account.setAuthenInfo(optString(json, "userId"), optString(json, "passToken"),
                    json.optBoolean("isSystem"), infos);
            mMiAccount = account;
        } catch (JSONException e) {
            MiJiaLog.writeLogOnAll(LogType.LOGIN, TAG, "stored account unreadable, dropped: " + e);
        }
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    private static SharedPreferences prefs() {
        Context context = MiJiaEnvironment.getAppContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
