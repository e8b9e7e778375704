/*
 * Picks one account back end when the singleton is built and forwards every interface call to it,
 * adding log lines on the way. `setup` records whether the system account app should be preferred,
 * and must run before `get` or `reget`. Construction checks four cases in turn: the caller opted
 * out of the system account, the caller is itself the system account app, a system account app is
 * installed, or none is installed. The installed case splits on whether the two apps' signature
 * hashes match. The chosen adapter never changes for the life of an instance.
 */
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OnAccountsUpdateListener;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.SecondaryDeviceInfo;
import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.account.exception.RequestSecondaryDeviceLoginDataException;
import com.xiaomi.accountsdk.account.utils.AppSignatureHash;
import com.xiaomi.accountsdk.account.utils.AppSignatureUtil;
import com.xiaomi.accountsdk.utils.AccountLogger;
import com.xiaomi.accountsdk.utils.SystemXiaomiAccountPackageName;
import com.xiaomi.passport.LocalFeatures.LocalFeaturesImpl;
import com.xiaomi.passport.LocalFeatures.MiLocalFeaturesManager;
import com.xiaomi.passport.servicetoken.ServiceTokenFuture;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.servicetoken.data.XmAccountVisibility;

import java.util.Map;
import java.util.Set;

public class XiaomiAccountManager implements IXiaomiAccountManager {

    public static final String TAG = "XiaomiAccountManager";

    public static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";


    public static final String LOGIN_ACCOUNTS_CHANGED_ACTION = "account-authenticator";

    public static final String EXTRA_NEED_RETRY_ON_AUTHENTICATOR_RESPONSE_RESULT = "need_retry_on_authenticator_response_result";


    public static final int ERROR_CODE_REMOTE_EXCEPTION = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 3;
    public static final int ERROR_CODE_CANCELED = 4;

    public static final int ERROR_CODE_INVALID_RESPONSE = 5;
    public static final int ERROR_CODE_UNSUPPORTED_OPERATION = 6;
    public static final int ERROR_CODE_BAD_ARGUMENTS = 7;
    public static final int ERROR_CODE_BAD_REQUEST = 8;

    public static final String KEY_ACCOUNTS = "accounts";
    public static final String KEY_ACCOUNT_NAME = "authAccount";
    public static final String KEY_ACCOUNT_TYPE = "accountType";
    public static final String KEY_ACCOUNT_AUTHENTICATOR_RESPONSE = "accountAuthenticatorResponse";
    public static final String KEY_ACCOUNT_MANAGER_RESPONSE = "accountManagerResponse";
    public static final String KEY_AUTHENTICATOR_TYPES = "authenticator_types";
    public static final String KEY_AUTHTOKEN = "authtoken";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_USERDATA = "userdata";
    public static final String KEY_INTENT = "intent";
    public static final String KEY_ERROR_CODE = "errorCode";
    public static final String KEY_ERROR_MESSAGE = "errorMessage";
    public static final String KEY_BOOLEAN_RESULT = "booleanResult";
    public static final String KEY_AUTH_FAILED_MESSAGE = "authFailedMessage";

    public static final String KEY_STS_URL = "sts_url";

    public static final String KEY_AUTH_TOKEN_LABEL = "authTokenLabelKey";

    public static final String ACTION_AUTHENTICATOR_INTENT = "android.accounts.AccountAuthenticator";
    public static final String AUTHENTICATOR_META_DATA_NAME = "android.accounts.AccountAuthenticator";
    public static final String AUTHENTICATOR_ATTRIBUTES_NAME = "account-authenticator";


    /**
     * Null until `setup` runs, and `get` uses that null to reject early calls. It is boxed so "not
     * set" can differ from false, and volatile because it is written under the class lock.
     */
    private static volatile Boolean sUseSystemXiaomiAccountFirst;

    /**
     * Only written inside the synchronized static methods. Setting it to null makes the next `get`
     * build a fresh instance under the current preference.
     */
    private static volatile XiaomiAccountManager sInstance = null;

    private final Context mContext;
    /**
     * Chosen once in the constructor. Every interface method below forwards to it, so the back end
     * can only change by building a new instance through `setup` or `reget`.
     */
    private final IXiaomiAccountManager mXiaomiAccountAdapter;

    public static synchronized XiaomiAccountManager setup(Context context, boolean useSystemXiaomiAccountFirst) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        AccountLogger.log(TAG, "setup " + useSystemXiaomiAccountFirst);

        // The null check comes first because `!=` here unboxes the stored Boolean. For example,
        // setup(ctx, true) called twice keeps the same instance, while a later setup(ctx, false)
        // clears it so an own-app adapter is built. Callers still holding the old instance keep
        // its old adapter.
        if (sUseSystemXiaomiAccountFirst == null || sUseSystemXiaomiAccountFirst != useSystemXiaomiAccountFirst) {
            sUseSystemXiaomiAccountFirst = useSystemXiaomiAccountFirst;
            sInstance = null; // regenerate sInstance
        }

        return get(context);
    }

    /**
     * Drops the cached instance and builds a new one with the flag from the last `setup`. Through
     * `get`, it throws IllegalStateException if `setup` was never called, and
     * IllegalArgumentException for a null context.
     */
    public static synchronized XiaomiAccountManager reget(Context context) {
        AccountLogger.log(TAG, "reget");
        sInstance = null;
        return get(context);
    }

    /**
     * The context is only used when no instance is cached. Later calls return the existing
     * instance and ignore the context they pass in.
     */
    public static synchronized XiaomiAccountManager get(Context context) {
        if (sUseSystemXiaomiAccountFirst == null) {
            throw new IllegalStateException("call setup first");
        }

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        XiaomiAccountManager instance = sInstance;
        if (instance == null) {
            instance = new XiaomiAccountManager(context, sUseSystemXiaomiAccountFirst);
            sInstance = instance;
        }

        return instance;
    }

    private XiaomiAccountManager(Context context, boolean useSystemXiaomiAccountFirst) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to an activity. The next line casts it to Application, which throws
        // ClassCastException if the application context is not one.
        mContext = context.getApplicationContext();

        XMPassportSettings.ensureApplicationContext((Application) mContext);
        XMPassportSettings.setNonNullApplicationContextContract(true);

        // 不优先使用系统账号时，使用 APP 自己的账号
        if (!useSystemXiaomiAccountFirst) {
            mXiaomiAccountAdapter = new OwnAppXiaomiAccountManager(mContext);
            AccountLogger.log(TAG, "not use system xiaomi account first, use app xiaomi account");
            return;
        }

        // 当前 APP 就是网关 APP
        if (isSystemXiaomiAccountApp(mContext)) {
            mXiaomiAccountAdapter = new OwnSystemXiaomiAccountManager(mContext);
            AccountLogger.log(TAG, "is in system account app");
            return;
        }

        // 当前是其它 APP

        // 系统中装了网关 APP
        if (isSystemAccountInstalled(mContext)) {
            final String callingPackageName = mContext.getPackageName();  // 当前的 APP
            final String systemPackageName = SystemXiaomiAccountPackageName.getValid(mContext);  // 网关的 APP

            // 当前的 APP 和网关的 APP 签名一致
            final AppSignatureHash callingPackageSignatureHash =
                    AppSignatureUtil.getValidSignatureHash(context, callingPackageName);
            final AppSignatureHash systemPackageSignatureHash =
                    AppSignatureUtil.getValidSignatureHash(context, systemPackageName);
            AccountLogger.log(TAG, "caller signature = " + callingPackageSignatureHash);
            AccountLogger.log(TAG, "sys account signature = " + systemPackageSignatureHash);
            // Matching signatures select the managing adapter, and any mismatch or missing hash
            // selects the visibility-based one. Both branches return, so the own-app fallback at
            // the end is reached only when no system account app is found.
            if (callingPackageSignatureHash != null
                    && systemPackageSignatureHash != null
                    && callingPackageSignatureHash.equals(systemPackageSignatureHash)) {
                mXiaomiAccountAdapter = new ManageSystemXiaomiAccountManager(mContext);
                AccountLogger.log(TAG, "has system account app and current " + callingPackageName + " has same signature");
                return;
            }

            // 签名不一致
            mXiaomiAccountAdapter = new VisibleSystemXiaomiAccountManager(mContext);
            AccountLogger.log(TAG, "has system account app and current " + callingPackageName + " has different signature");
            return;
        }

        // 没有网关 APP
        mXiaomiAccountAdapter = new OwnAppXiaomiAccountManager(mContext);
        AccountLogger.log(TAG, "has no system account app");
    }

    @Override
    public void sendAccountUpdateBroadcast(Account account, UpdateType updateType) {
        // Calling `updateType.name()` throws NullPointerException for a null update type before
        // anything is forwarded.
        AccountLogger.log(TAG, "send update broadcast " + updateType.name());
        mXiaomiAccountAdapter.sendAccountUpdateBroadcast(account, updateType);
    }

    @Override
    public void updateAccountInfo(Account account, AccountInfo accountInfo) {
        // The account info is written to the log through its string form, both here and in the
        // add/update method below.
        AccountLogger.log(TAG, "update info " + accountInfo);
        mXiaomiAccountAdapter.updateAccountInfo(account, accountInfo);
    }

    @Override
    public boolean addAccountOrUpdatePassToken(AccountInfo accountInfo) {
        AccountLogger.log(TAG, "add/update info " + accountInfo);
        return mXiaomiAccountAdapter.addAccountOrUpdatePassToken(accountInfo);
    }

    @Override
    public void handleAccountAuthenticatorResponse(Parcelable accountAuthenticatorResponse, Bundle resultBundle) {
        mXiaomiAccountAdapter.handleAccountAuthenticatorResponse(accountAuthenticatorResponse, resultBundle);
    }

    /**
     * Asynchronous. The returned future and the optional callback on the given handler come
     * straight from the adapter.
     */
    @Override
    public XiaomiAccountManagerFuture<XiaomiUserCoreInfo> getUserInfo(
            XiaomiAccountManagerCallback<XiaomiUserCoreInfo> accountManagerCallback, Handler handler) {
        return mXiaomiAccountAdapter.getUserInfo(accountManagerCallback, handler);
    }

    @Override
    public Intent getConfirmCredentialActivityIntent(Bundle options, Parcelable response) {
        return mXiaomiAccountAdapter.getConfirmCredentialActivityIntent(options, response);
    }

    /**
     * The `deprecated` argument is passed through unchanged. This method does not read it.
     */
    @Override
    public Intent getAccountLoginActivityIntent(String deprecated, Bundle options, Parcelable response) {
        return mXiaomiAccountAdapter.getAccountLoginActivityIntent(deprecated, options, response);
    }

    @Override
    public Intent getAccountNotificationActivityIntent(String deprecated, String url, Bundle options, Parcelable response) {
        return mXiaomiAccountAdapter.getAccountNotificationActivityIntent(deprecated, url, options, response);
    }

    @Override
    public Intent getQRCodeAuthActivityIntent(String qrCode) {
        return mXiaomiAccountAdapter.getQRCodeAuthActivityIntent(qrCode);
    }

    @Override
    public Intent getAccountHomeActivityIntent() {
        return mXiaomiAccountAdapter.getAccountHomeActivityIntent();
    }

    /**
     * Any RequestSecondaryDeviceLoginDataException from the adapter reaches the caller unchanged.
     */
    @Override
    public String requestSecondaryDeviceLoginData(SecondaryDeviceInfo secondaryDeviceInfo) throws RequestSecondaryDeviceLoginDataException {
        return mXiaomiAccountAdapter.requestSecondaryDeviceLoginData(secondaryDeviceInfo);
    }

    @Override
    public void clearPassword(Account account) {
        AccountLogger.log(TAG, "clear password");
        mXiaomiAccountAdapter.clearPassword(account);
    }

    @Override
    public AccountManagerFuture<Bundle> confirmCredentials(Account account, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler) {
        return mXiaomiAccountAdapter.confirmCredentials(account, options, callback, handler);
    }

    @Override
    public String getUserData(Account account, String key) {
        return mXiaomiAccountAdapter.getUserData(account, key);
    }

    @Override
    public Map<String, String> getUserData(Account account, Set<String> keys) {
        return mXiaomiAccountAdapter.getUserData(account, keys);
    }

    /**
     * The key and the raw value both go into the log. Only the password setter below masks its
     * value.
     */
    @Override
    public void setUserData(Account account, String extraKey, String extraValue) {
        AccountLogger.log(TAG, "set user data k=" + extraKey + ", v=" + extraValue);
        mXiaomiAccountAdapter.setUserData(account, extraKey, extraValue);
    }

    @Override
    public void setUserData(Account account, Map<String, String> extras) {
        mXiaomiAccountAdapter.setUserData(account, extras);
    }

    @Override
    public int getAccountVisibility(Account account, String packageName) {
        return mXiaomiAccountAdapter.getAccountVisibility(account, packageName);
    }

    /**
     * Logs the new visibility and target package, then returns the adapter's success flag as is.
     */
    @Override
    public boolean setAccountVisibility(Account account, String packageName, int newVisibility) {
        AccountLogger.log(TAG, "set visibility " + newVisibility + " from " + packageName);
        return mXiaomiAccountAdapter.setAccountVisibility(account, packageName, newVisibility);
    }

    /**
     * With `updateImmediately` set, the adapter decides whether the listener runs at once. Pass
     * the same listener object to the removal method to unregister it.
     */
    @Override
    public void addOnAccountsUpdatedListener(OnAccountsUpdateListener listener, Handler handler, boolean updateImmediately) {
        AccountLogger.log(TAG, "add listener=" + listener + ", immediately=" + updateImmediately);
        mXiaomiAccountAdapter.addOnAccountsUpdatedListener(listener, handler, updateImmediately);
    }

    @Override
    public void removeOnAccountsUpdatedListener(OnAccountsUpdateListener listener) {
        AccountLogger.log(TAG, "remove listener=" + listener);
        mXiaomiAccountAdapter.removeOnAccountsUpdatedListener(listener);
    }

    /**
     * Returns whatever account the chosen back end reports. A null result is passed through
     * unchanged.
     */
    @Override
    public Account getXiaomiAccount() {
        return mXiaomiAccountAdapter.getXiaomiAccount();
    }

    @Override
    public void addXiaomiAccount(String accountType, Bundle extras, AccountManagerCallback<Bundle> callback, Handler handler) {
        mXiaomiAccountAdapter.addXiaomiAccount(accountType, extras, callback, handler);
    }

    /**
     * Asynchronous removal. The result bundle reaches the caller through the returned future or
     * through the callback on the handler.
     */
    @Override
    public XiaomiAccountManagerFuture<Bundle> removeXiaomiAccount(
            XiaomiAccountManagerCallback<Bundle> accountManagerCallback, Handler handler) {
        return mXiaomiAccountAdapter.removeXiaomiAccount(accountManagerCallback, handler);
    }

    @Override
    public void setServiceToken(Account account, String serviceId, ServiceTokenResult serviceTokenResult) {
        // The service id and the token result's string form are logged before the token is stored.
        AccountLogger.log(TAG, "set service token for " + serviceId + ", token=" + serviceTokenResult);
        mXiaomiAccountAdapter.setServiceToken(account, serviceId, serviceTokenResult);
    }

    /**
     * Returns a future and does not block. The same holds for invalidate and refresh below.
     */
    @Override
    public ServiceTokenFuture getServiceToken(Account account, String serviceId, Bundle options) {
        AccountLogger.log(TAG, "get service token for " + serviceId);
        return mXiaomiAccountAdapter.getServiceToken(account, serviceId, options);
    }

    @Override
    public ServiceTokenFuture invalidateServiceToken(ServiceTokenResult serviceTokenResult) {
        AccountLogger.log(TAG, "invalidate service token " + serviceTokenResult);
        return mXiaomiAccountAdapter.invalidateServiceToken(serviceTokenResult);
    }

    @Override
    public ServiceTokenResult peekServiceToken(Account account, String serviceId, Bundle serviceTokenBundle) {
        // Unlike the neighbouring token methods, this logs after the call, so the log shows the
        // token actually found, including null.
        ServiceTokenResult serviceTokenResult = mXiaomiAccountAdapter.peekServiceToken(account, serviceId, serviceTokenBundle);
        AccountLogger.log(TAG, "peek service token " + serviceTokenResult);
        return serviceTokenResult;
    }

    @Override
    public ServiceTokenFuture refreshServiceToken(Account account, String serviceId, ServiceTokenResult oldServiceTokenResult, Bundle refreshContext) {
        // The old token result is logged together with the service id before the refresh request
        // is forwarded.
        AccountLogger.log(TAG, "refresh service token for " + serviceId + ", token=" + oldServiceTokenResult);
        return mXiaomiAccountAdapter.refreshServiceToken(account, serviceId, oldServiceTokenResult, refreshContext);
    }

    /**
     * Returned unchanged from the adapter, so what `getPassToken` yields for an unknown account
     * depends on the back end.
     */
    @Override
    public String getPassToken(Account account) {
        return mXiaomiAccountAdapter.getPassToken(account);
    }

    @Override
    public void updatePassToken(Account account, AccountInfo info) {
        // Logs the info object before the adapter updates the pass token.
        AccountLogger.log(TAG, "update pass token " + info);
        mXiaomiAccountAdapter.updatePassToken(account, info);
    }

    @Override
    public boolean hasSetPassword(Account account, String packageName) {
        return mXiaomiAccountAdapter.hasSetPassword(account, packageName);
    }

    @Override
    public XiaomiAccountManagerFuture<XmAccountVisibility> makeAccountVisible(XiaomiAccountManagerCallback<XmAccountVisibility> callback, Handler handler) {
        AccountLogger.log(TAG, "make account visible");
        return mXiaomiAccountAdapter.makeAccountVisible(callback, handler);
    }

    @Override
    public String getPassword(Account account) {
        return mXiaomiAccountAdapter.getPassword(account);
    }

    @Override
    public boolean addAccountExplicitly(AccountInfo accountInfo, Bundle extraData) {
        // Reads `accountInfo.userId` while building the log line, so a null accountInfo throws
        // NullPointerException before the adapter is called.
        AccountLogger.log(TAG, "add explicit account=" + accountInfo + ", data=" + extraData + ", id=" + accountInfo.userId);
        return mXiaomiAccountAdapter.addAccountExplicitly(accountInfo, extraData);
    }

    @Override
    public void setPassword(Account account, String password) {
        // The password goes through `AccountLogger.getMaskedPrivacyData` before logging. Reading
        // `account.name` throws NullPointerException for a null account.
        AccountLogger.log(TAG, "set password=" + AccountLogger.getMaskedPrivacyData(password) + " for " + account.name);
        mXiaomiAccountAdapter.setPassword(account, password);
    }

    /**
     * Not part of the forwarding interface. It skips the adapter and returns the same
     * local-features manager for the application context whichever back end was chosen.
     */
    public MiLocalFeaturesManager getLocalFeatures() {
        return LocalFeaturesImpl.get(mContext);
    }

    /**
     * `TextUtils.equals` tolerates null, so this is false when `getValid` reports no package,
     * rather than throwing.
     */
    public static boolean isSystemXiaomiAccountApp(Context context) {
        return TextUtils.equals(context.getPackageName(), SystemXiaomiAccountPackageName.getValid(context));
    }

    /**
     * True when `getValid` returns any non-empty package name. Both null and an empty string count
     * as not installed.
     */
    public static boolean isSystemAccountInstalled(Context context) {
        return !TextUtils.isEmpty(SystemXiaomiAccountPackageName.getValid(context));
    }
}
