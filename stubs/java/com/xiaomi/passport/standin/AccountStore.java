/* Stand-in for the maker's passport SDK (sign-in service, not served): the local account store behind every account adapter and the stand-in login screen. */
package com.xiaomi.passport.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.utils.AccountLogger;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The one Xiaomi account of this app, kept in the app's own SharedPreferences ("passport_standin").
 * The account is an android.accounts.Account of type "com.xiaomi" named after the user id, with
 * user data "acc_user_name" and "encrypted_user_id", a pass token, an optional password, a
 * service token and security per service id, and a visibility per package.
 * <p>
 * Service tokens are minted here on first request for a (user, service id) and kept, so repeated
 * requests give the same token until it is invalidated or refreshed. Account listeners hear of
 * every account added or removed (an empty array after removal). Listeners are kept per
 * application, like the system account manager keeps them per process.
 */
public final class AccountStore {

    private static final String TAG = "AccountStore";

    public static final String PREFS_NAME = "passport_standin";
    public static final String ACCOUNT_TYPE = "com.xiaomi";
    public static final String USER_DATA_USER_NAME = "acc_user_name";
    public static final String USER_DATA_ENCRYPTED_USER_ID = "encrypted_user_id";

    private static final String KEY_ACCOUNT_NAME = "account_name";
    private static final String KEY_PASS_TOKEN = "pass_token";
    private static final String KEY_PASSWORD = "password";
    private static final String PREFIX_USER_DATA = "user_data.";
    private static final String PREFIX_SERVICE_TOKEN = "service_token.";
    private static final String PREFIX_SECURITY = "security.";
    private static final String PREFIX_VISIBILITY = "visibility.";

    private static final Object LOCK = new Object();
    private static final Map<Context, List<ListenerEntry>> sListeners = new WeakHashMap<>();
    private static final SecureRandom sRandom = new SecureRandom();

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private AccountStore(Context appContext) {
        mContext = appContext;
        mPrefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AccountStore get(Context context) {
        return new AccountStore(context.getApplicationContext());
    }

    // ---- account ----

    /** The signed-in account, or null. */
    public Account getAccount() {
        synchronized (LOCK) {
            String name = mPrefs.getString(KEY_ACCOUNT_NAME, null);
            return name == null ? null : new Account(name, ACCOUNT_TYPE);
        }
    }

    /** True when the account is the signed-in one. */
    public boolean isCurrent(Account account) {
        Account current = getAccount();
        return current != null && current.equals(account);
    }

    /**
     * Signs the user in. Missing fields are filled: the user name defaults to the user id, the
     * encrypted id is derived from the user id and a pass token is minted. Adding the account that
     * is already signed in updates its given fields. Fails when the user id is empty or another
     * account is signed in.
     */
    public boolean addAccount(AccountInfo info) {
        if (info == null || TextUtils.isEmpty(info.userId)) {
            return false;
        }
        Account added;
        synchronized (LOCK) {
            String current = mPrefs.getString(KEY_ACCOUNT_NAME, null);
            if (current != null) {
                if (!current.equals(info.userId)) {
                    AccountLogger.log(TAG, "another account is signed in: " + current);
                    return false;
                }
                writeInfo(info);
                return true;
            }
            mPrefs.edit()
                    .putString(KEY_ACCOUNT_NAME, info.userId)
                    .putString(PREFIX_USER_DATA + USER_DATA_USER_NAME,
                            info.userName != null ? info.userName : info.userId)
                    .putString(PREFIX_USER_DATA + USER_DATA_ENCRYPTED_USER_ID,
                            info.encryptedUserId != null ? info.encryptedUserId : encryptUserId(info.userId))
                    .putString(KEY_PASS_TOKEN, info.passToken != null ? info.passToken : randomToken(24))
                    .putInt(PREFIX_VISIBILITY + mContext.getPackageName(), AccountManager.VISIBILITY_VISIBLE)
                    .commit();
            added = new Account(info.userId, ACCOUNT_TYPE);
        }
        AccountLogger.log(TAG, "account added: " + added.name);
        notifyListeners(new Account[]{added});
        return true;
    }

    /** Writes the info's non-null fields to the signed-in account, if the account is it. */
    public boolean updateAccount(Account account, AccountInfo info) {
        if (info == null) {
            return false;
        }
        synchronized (LOCK) {
            if (!isCurrent(account)) {
                return false;
            }
            writeInfo(info);
            return true;
        }
    }

    private void writeInfo(AccountInfo info) {
        SharedPreferences.Editor editor = mPrefs.edit();
        if (info.userName != null) {
            editor.putString(PREFIX_USER_DATA + USER_DATA_USER_NAME, info.userName);
        }
        if (info.encryptedUserId != null) {
            editor.putString(PREFIX_USER_DATA + USER_DATA_ENCRYPTED_USER_ID, info.encryptedUserId);
        }
        if (info.passToken != null) {
            editor.putString(KEY_PASS_TOKEN, info.passToken);
        }
        editor.commit();
    }

    /** Signs out: drops the account with its data and tokens. False when none was signed in. */
    public boolean removeAccount() {
        synchronized (LOCK) {
            if (mPrefs.getString(KEY_ACCOUNT_NAME, null) == null) {
                return false;
            }
            mPrefs.edit().clear().commit();
        }
        AccountLogger.log(TAG, "account removed");
        notifyListeners(new Account[0]);
        return true;
    }

    // ---- user data, pass token, password ----

    public String getUserData(Account account, String key) {
        synchronized (LOCK) {
            return isCurrent(account) ? mPrefs.getString(PREFIX_USER_DATA + key, null) : null;
        }
    }

    /** A null value removes the key. */
    public boolean setUserData(Account account, String key, String value) {
        synchronized (LOCK) {
            if (!isCurrent(account) || key == null) {
                return false;
            }
            SharedPreferences.Editor editor = mPrefs.edit();
            if (value == null) {
                editor.remove(PREFIX_USER_DATA + key);
            } else {
                editor.putString(PREFIX_USER_DATA + key, value);
            }
            return editor.commit();
        }
    }

    public String getPassToken(Account account) {
        synchronized (LOCK) {
            return isCurrent(account) ? mPrefs.getString(KEY_PASS_TOKEN, null) : null;
        }
    }

    public String getPassword(Account account) {
        synchronized (LOCK) {
            return isCurrent(account) ? mPrefs.getString(KEY_PASSWORD, null) : null;
        }
    }

    /** A null password clears it. */
    public boolean setPassword(Account account, String password) {
        synchronized (LOCK) {
            if (!isCurrent(account)) {
                return false;
            }
            SharedPreferences.Editor editor = mPrefs.edit();
            if (password == null) {
                editor.remove(KEY_PASSWORD);
            } else {
                editor.putString(KEY_PASSWORD, password);
            }
            return editor.commit();
        }
    }

    // ---- visibility ----

    /** AccountManager.VISIBILITY_* for the package; VISIBILITY_UNDEFINED when never set. */
    public int getVisibility(Account account, String packageName) {
        synchronized (LOCK) {
            if (!isCurrent(account)) {
                return AccountManager.VISIBILITY_UNDEFINED;
            }
            return mPrefs.getInt(PREFIX_VISIBILITY + packageName, AccountManager.VISIBILITY_UNDEFINED);
        }
    }

    public boolean setVisibility(Account account, String packageName, int visibility) {
        synchronized (LOCK) {
            if (!isCurrent(account) || TextUtils.isEmpty(packageName)) {
                return false;
            }
            return mPrefs.edit().putInt(PREFIX_VISIBILITY + packageName, visibility).commit();
        }
    }

    // ---- service tokens ----

    /** The kept token for the service, minted and kept on first request. */
    public ServiceTokenResult getServiceToken(Account account, String sid) {
        synchronized (LOCK) {
            ServiceTokenResult error = checkTokenRequest(account, sid);
            if (error != null) {
                return error;
            }
            String token = mPrefs.getString(PREFIX_SERVICE_TOKEN + sid, null);
            String security = mPrefs.getString(PREFIX_SECURITY + sid, null);
            if (token == null || security == null) {
                return mintServiceToken(account, sid);
            }
            return tokenResult(account, sid, token, security, false);
        }
    }

    /** A new token for the service, replacing the kept one. */
    public ServiceTokenResult refreshServiceToken(Account account, String sid) {
        synchronized (LOCK) {
            ServiceTokenResult error = checkTokenRequest(account, sid);
            return error != null ? error : mintServiceToken(account, sid);
        }
    }

    /** The kept token marked as peeked, or null when none is kept for the service. */
    public ServiceTokenResult peekServiceToken(Account account, String sid) {
        synchronized (LOCK) {
            if (checkTokenRequest(account, sid) != null) {
                return null;
            }
            String token = mPrefs.getString(PREFIX_SERVICE_TOKEN + sid, null);
            String security = mPrefs.getString(PREFIX_SECURITY + sid, null);
            return token == null || security == null ? null
                    : tokenResult(account, sid, token, security, true);
        }
    }

    /**
     * The passport's check of a service token that a service was handed: the signed-in account's
     * kept token for the service if it is the given one, else null (not minted here, or
     * invalidated since).
     */
    public ServiceTokenResult verifyServiceToken(String sid, String serviceToken) {
        synchronized (LOCK) {
            Account account = getAccount();
            ServiceTokenResult kept = account == null ? null : peekServiceToken(account, sid);
            return kept != null && kept.serviceToken.equals(serviceToken) ? kept : null;
        }
    }

    /** Keeps a token obtained elsewhere for the service. */
    public boolean setServiceToken(Account account, String sid, String token, String security) {
        synchronized (LOCK) {
            if (checkTokenRequest(account, sid) != null || token == null || security == null) {
                return false;
            }
            return mPrefs.edit()
                    .putString(PREFIX_SERVICE_TOKEN + sid, token)
                    .putString(PREFIX_SECURITY + sid, security)
                    .commit();
        }
    }

    /** Drops the kept token for the service if it is the given one. */
    public boolean invalidateServiceToken(String sid, String token) {
        synchronized (LOCK) {
            if (sid == null || token == null
                    || !token.equals(mPrefs.getString(PREFIX_SERVICE_TOKEN + sid, null))) {
                return false;
            }
            return mPrefs.edit()
                    .remove(PREFIX_SERVICE_TOKEN + sid)
                    .remove(PREFIX_SECURITY + sid)
                    .commit();
        }
    }

    /**
     * The passport no longer takes the account's pass token, as when its password was changed on
     * another device: the kept service tokens are invalidated, and no new one is given until the
     * account signs in again or its pass token is updated.
     */
    public boolean expirePassToken(Account account) {
        synchronized (LOCK) {
            if (!isCurrent(account)) {
                return false;
            }
            SharedPreferences.Editor editor = mPrefs.edit().remove(KEY_PASS_TOKEN);
            for (String key : mPrefs.getAll().keySet()) {
                if (key.startsWith(PREFIX_SERVICE_TOKEN) || key.startsWith(PREFIX_SECURITY)) {
                    editor.remove(key);
                }
            }
            return editor.commit();
        }
    }

    private ServiceTokenResult checkTokenRequest(Account account, String sid) {
        if (TextUtils.isEmpty(sid)) {
            return ServiceTokenResult.error(sid, ServiceTokenResult.ErrorCode.ERROR_BAD_ARGUMENT, "empty service id");
        }
        if (!isCurrent(account)) {
            return ServiceTokenResult.error(sid, ServiceTokenResult.ErrorCode.ERROR_NO_ACCOUNT,
                    "not signed in as " + (account == null ? null : account.name));
        }
        if (mPrefs.getString(KEY_PASS_TOKEN, null) == null) {
            return ServiceTokenResult.error(sid, ServiceTokenResult.ErrorCode.ERROR_AUTH_FAILED, "pass token expired");
        }
        return null;
    }

    private ServiceTokenResult mintServiceToken(Account account, String sid) {
        String token = randomToken(32);
        String security = Base64.encodeToString(randomBytes(16), Base64.NO_WRAP);
        mPrefs.edit()
                .putString(PREFIX_SERVICE_TOKEN + sid, token)
                .putString(PREFIX_SECURITY + sid, security)
                .commit();
        AccountLogger.log(TAG, "minted service token for " + sid);
        return tokenResult(account, sid, token, security, false);
    }

    private ServiceTokenResult tokenResult(Account account, String sid, String token, String security, boolean peeked) {
        String cUserId = mPrefs.getString(PREFIX_USER_DATA + USER_DATA_ENCRYPTED_USER_ID, null);
        return ServiceTokenResult.success(sid, token, security, account.name, cUserId, peeked);
    }

    // ---- listeners ----

    public void addListener(OnAccountsUpdateListener listener, Handler handler, boolean updateImmediately) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        ListenerEntry entry = new ListenerEntry(listener, handler);
        synchronized (LOCK) {
            List<ListenerEntry> entries = sListeners.get(mContext);
            if (entries == null) {
                entries = new ArrayList<>();
                sListeners.put(mContext, entries);
            }
            for (ListenerEntry e : entries) {
                if (e.listener == listener) {
                    // Unlike the system account manager this does not throw: a second activity
                    // instance may add the same static listener before the first one removes it.
                    AccountLogger.log(TAG, "listener already added, kept once");
                    return;
                }
            }
            entries.add(entry);
        }
        if (updateImmediately) {
            Account account = getAccount();
            entry.post(account == null ? new Account[0] : new Account[]{account});
        }
    }

    public void removeListener(OnAccountsUpdateListener listener) {
        synchronized (LOCK) {
            List<ListenerEntry> entries = sListeners.get(mContext);
            if (entries == null) {
                return;
            }
            for (Iterator<ListenerEntry> it = entries.iterator(); it.hasNext(); ) {
                if (it.next().listener == listener) {
                    it.remove();
                }
            }
        }
    }

    private void notifyListeners(Account[] accounts) {
        List<ListenerEntry> copy;
        synchronized (LOCK) {
            List<ListenerEntry> entries = sListeners.get(mContext);
            copy = entries == null ? new ArrayList<>() : new ArrayList<>(entries);
        }
        for (ListenerEntry entry : copy) {
            entry.post(accounts.clone());
        }
    }

    private static final class ListenerEntry {
        final OnAccountsUpdateListener listener;
        final Handler handler;

        ListenerEntry(OnAccountsUpdateListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }

        void post(Account[] accounts) {
            Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
            target.post(() -> listener.onAccountsUpdated(accounts));
        }
    }

    // ---- helpers ----

    /** Stable per user id, so every service sees the same encrypted id. */
    private static String encryptUserId(String userId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("passport_standin:" + userId).getBytes(StandardCharsets.UTF_8));
            byte[] head = new byte[18];
            System.arraycopy(digest, 0, head, 0, head.length);
            return Base64.encodeToString(head, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomToken(int bytes) {
        return Base64.encodeToString(randomBytes(bytes), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        sRandom.nextBytes(bytes);
        return bytes;
    }
}
