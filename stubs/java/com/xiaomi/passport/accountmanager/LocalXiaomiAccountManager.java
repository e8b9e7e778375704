/* Stand-in for the maker's passport SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.SecondaryDeviceInfo;
import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.account.exception.RequestSecondaryDeviceLoginDataException;
import com.xiaomi.accountsdk.utils.AccountLogger;
import com.xiaomi.passport.servicetoken.ServiceTokenFuture;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.servicetoken.data.XmAccountVisibility;
import com.xiaomi.passport.standin.AccountStore;
import com.xiaomi.passport.standin.LoginStandInActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The work behind every adapter XiaomiAccountManager can choose: no sign-in service is reached,
 * the account lives in this app's {@link AccountStore} and logins go through
 * {@link LoginStandInActivity}. The adapters differ only in the mode name they log.
 */
abstract class LocalXiaomiAccountManager implements IXiaomiAccountManager {

    private final String mTag;
    protected final Context mContext;
    protected final AccountStore mStore;

    LocalXiaomiAccountManager(Context context, String tag) {
        mContext = context.getApplicationContext();
        mStore = AccountStore.get(mContext);
        mTag = tag;
    }

    /** Broadcast inside this app: action LOGIN_ACCOUNTS_CHANGED_ACTION, extras "account" and "update_type". */
    @Override
    public void sendAccountUpdateBroadcast(Account account, UpdateType updateType) {
        Intent intent = new Intent(XiaomiAccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION)
                .setPackage(mContext.getPackageName())
                .putExtra("account", account)
                .putExtra("update_type", updateType.name());
        mContext.sendBroadcast(intent);
    }

    @Override
    public void updateAccountInfo(Account account, AccountInfo accountInfo) {
        mStore.updateAccount(account, accountInfo);
    }

    /** Adds the account when none is signed in, otherwise updates the signed-in one if it is the same user. */
    @Override
    public boolean addAccountOrUpdatePassToken(AccountInfo accountInfo) {
        return mStore.addAccount(accountInfo);
    }

    /** Tells the response the result: an error when the bundle is null or carries errorCode. */
    @Override
    public void handleAccountAuthenticatorResponse(Parcelable accountAuthenticatorResponse, Bundle resultBundle) {
        if (!(accountAuthenticatorResponse instanceof AccountAuthenticatorResponse)) {
            return;
        }
        AccountAuthenticatorResponse response = (AccountAuthenticatorResponse) accountAuthenticatorResponse;
        if (resultBundle == null) {
            response.onError(XiaomiAccountManager.ERROR_CODE_CANCELED, "canceled");
        } else if (resultBundle.containsKey(XiaomiAccountManager.KEY_ERROR_CODE)) {
            response.onError(resultBundle.getInt(XiaomiAccountManager.KEY_ERROR_CODE),
                    resultBundle.getString(XiaomiAccountManager.KEY_ERROR_MESSAGE));
        } else {
            response.onResult(resultBundle);
        }
    }

    @Override
    public XiaomiAccountManagerFuture<XiaomiUserCoreInfo> getUserInfo(
            XiaomiAccountManagerCallback<XiaomiUserCoreInfo> accountManagerCallback, Handler handler) {
        Account account = mStore.getAccount();
        CompletedFuture<XiaomiUserCoreInfo> future = account == null
                ? CompletedFuture.failed(new IllegalStateException("no xiaomi account"))
                : CompletedFuture.of(new XiaomiUserCoreInfo(account.name,
                        mStore.getUserData(account, AccountStore.USER_DATA_USER_NAME)));
        return future.deliver(accountManagerCallback, handler);
    }

    @Override
    public Intent getConfirmCredentialActivityIntent(Bundle options, Parcelable response) {
        Account account = mStore.getAccount();
        return LoginStandInActivity.newIntent(mContext, null, account == null ? null : account.name, options, response);
    }

    @Override
    public Intent getAccountLoginActivityIntent(String deprecated, Bundle options, Parcelable response) {
        return LoginStandInActivity.newIntent(mContext, null, null, options, response);
    }

    /** A view intent for the notice's url; null without a url. */
    @Override
    public Intent getAccountNotificationActivityIntent(String deprecated, String url, Bundle options, Parcelable response) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (options != null) {
            intent.putExtras(options);
        }
        return intent;
    }

    /** The stand-in has no QR code login page. */
    @Override
    public Intent getQRCodeAuthActivityIntent(String qrCode) {
        return null;
    }

    /** The stand-in has no account home page. */
    @Override
    public Intent getAccountHomeActivityIntent() {
        return null;
    }

    @Override
    public String requestSecondaryDeviceLoginData(SecondaryDeviceInfo secondaryDeviceInfo)
            throws RequestSecondaryDeviceLoginDataException {
        throw new RequestSecondaryDeviceLoginDataException(
                "secondary device login is not offered by the local account store: " + secondaryDeviceInfo);
    }

    @Override
    public void clearPassword(Account account) {
        mStore.setPassword(account, null);
    }

    /** Answers with the login page for the signed-in user under "intent", as AccountManager does without an activity. */
    @Override
    public AccountManagerFuture<Bundle> confirmCredentials(Account account, Bundle options,
                                                           AccountManagerCallback<Bundle> callback, Handler handler) {
        CompletedFuture<Bundle> future;
        if (!mStore.isCurrent(account)) {
            future = CompletedFuture.failed(new IllegalArgumentException("not the signed-in account: " + account));
        } else {
            Bundle result = new Bundle();
            result.putParcelable(XiaomiAccountManager.KEY_INTENT,
                    LoginStandInActivity.newIntent(mContext, null, account.name, options, null));
            future = CompletedFuture.of(result);
        }
        return future.deliverAndroid(callback, handler);
    }

    @Override
    public String getUserData(Account account, String key) {
        return mStore.getUserData(account, key);
    }

    @Override
    public Map<String, String> getUserData(Account account, Set<String> keys) {
        Map<String, String> values = new HashMap<>();
        if (keys != null) {
            for (String key : keys) {
                values.put(key, mStore.getUserData(account, key));
            }
        }
        return values;
    }

    @Override
    public void setUserData(Account account, String extraKey, String extraValue) {
        mStore.setUserData(account, extraKey, extraValue);
    }

    @Override
    public void setUserData(Account account, Map<String, String> extras) {
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                mStore.setUserData(account, entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public int getAccountVisibility(Account account, String packageName) {
        return mStore.getVisibility(account, packageName);
    }

    @Override
    public boolean setAccountVisibility(Account account, String packageName, int newVisibility) {
        return mStore.setVisibility(account, packageName, newVisibility);
    }

    @Override
    public void addOnAccountsUpdatedListener(OnAccountsUpdateListener listener, Handler handler, boolean updateImmediately) {
        mStore.addListener(listener, handler, updateImmediately);
    }

    @Override
    public void removeOnAccountsUpdatedListener(OnAccountsUpdateListener listener) {
        mStore.removeListener(listener);
    }

    @Override
    public Account getXiaomiAccount() {
        return mStore.getAccount();
    }

    /**
     * accountType is the service id asking. With no account signed in the bundle carries the
     * login page under "intent"; with one it carries the account's name and type.
     */
    @Override
    public void addXiaomiAccount(String accountType, Bundle extras, AccountManagerCallback<Bundle> callback, Handler handler) {
        Bundle result = new Bundle();
        Account account = mStore.getAccount();
        if (account == null) {
            result.putParcelable(XiaomiAccountManager.KEY_INTENT,
                    LoginStandInActivity.newIntent(mContext, accountType, null, extras, null));
        } else {
            result.putString(XiaomiAccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(XiaomiAccountManager.KEY_ACCOUNT_TYPE, account.type);
        }
        AccountLogger.log(mTag, "add account for " + accountType + ", signed in=" + (account != null));
        CompletedFuture.of(result).deliverAndroid(callback, handler);
    }

    /** Signs out; the bundle's booleanResult says whether an account was removed. */
    @Override
    public XiaomiAccountManagerFuture<Bundle> removeXiaomiAccount(
            XiaomiAccountManagerCallback<Bundle> accountManagerCallback, Handler handler) {
        Bundle result = new Bundle();
        result.putBoolean(XiaomiAccountManager.KEY_BOOLEAN_RESULT, mStore.removeAccount());
        return CompletedFuture.of(result).deliver(accountManagerCallback, handler);
    }

    @Override
    public void setServiceToken(Account account, String serviceId, ServiceTokenResult serviceTokenResult) {
        if (serviceTokenResult != null && serviceTokenResult.errorCode == ServiceTokenResult.ErrorCode.ERROR_NONE) {
            mStore.setServiceToken(account, serviceId, serviceTokenResult.serviceToken, serviceTokenResult.security);
        }
    }

    @Override
    public ServiceTokenFuture getServiceToken(Account account, String serviceId, Bundle options) {
        return new ServiceTokenFuture(mStore.getServiceToken(account, serviceId));
    }

    /** Drops the token if it is the kept one; answers with the service's id and no token. */
    @Override
    public ServiceTokenFuture invalidateServiceToken(ServiceTokenResult serviceTokenResult) {
        if (serviceTokenResult == null) {
            return new ServiceTokenFuture(ServiceTokenResult.error(null,
                    ServiceTokenResult.ErrorCode.ERROR_BAD_ARGUMENT, "no token to invalidate"));
        }
        boolean dropped = mStore.invalidateServiceToken(serviceTokenResult.sid, serviceTokenResult.serviceToken);
        AccountLogger.log(mTag, "invalidated " + serviceTokenResult.sid + ": " + dropped);
        return new ServiceTokenFuture(ServiceTokenResult.success(serviceTokenResult.sid, null, null,
                serviceTokenResult.userId, serviceTokenResult.cUserId, false));
    }

    @Override
    public ServiceTokenResult peekServiceToken(Account account, String serviceId, Bundle serviceTokenBundle) {
        return mStore.peekServiceToken(account, serviceId);
    }

    @Override
    public ServiceTokenFuture refreshServiceToken(Account account, String serviceId,
                                                  ServiceTokenResult oldServiceTokenResult, Bundle refreshContext) {
        return new ServiceTokenFuture(mStore.refreshServiceToken(account, serviceId));
    }

    @Override
    public String getPassToken(Account account) {
        return mStore.getPassToken(account);
    }

    @Override
    public void updatePassToken(Account account, AccountInfo info) {
        if (info != null && info.passToken != null) {
            mStore.updateAccount(account, new AccountInfo.Builder().passToken(info.passToken).build());
        }
    }

    @Override
    public boolean hasSetPassword(Account account, String packageName) {
        return !TextUtils.isEmpty(mStore.getPassword(account));
    }

    /** Makes the signed-in account visible to this app and answers with it (null when signed out). */
    @Override
    public XiaomiAccountManagerFuture<XmAccountVisibility> makeAccountVisible(
            XiaomiAccountManagerCallback<XmAccountVisibility> callback, Handler handler) {
        Account account = mStore.getAccount();
        if (account != null) {
            mStore.setVisibility(account, mContext.getPackageName(), AccountManager.VISIBILITY_VISIBLE);
        }
        return CompletedFuture.of(new XmAccountVisibility(account)).deliver(callback, handler);
    }

    @Override
    public String getPassword(Account account) {
        return mStore.getPassword(account);
    }

    /** Adds the account, then stores the extra data's string values as user data. */
    @Override
    public boolean addAccountExplicitly(AccountInfo accountInfo, Bundle extraData) {
        if (!mStore.addAccount(accountInfo)) {
            return false;
        }
        if (extraData != null) {
            Account account = mStore.getAccount();
            for (String key : extraData.keySet()) {
                String value = extraData.getString(key);
                if (value != null) {
                    mStore.setUserData(account, key, value);
                }
            }
        }
        return true;
    }

    @Override
    public void setPassword(Account account, String password) {
        mStore.setPassword(account, password);
    }

    @Override
    public String toString() {
        return mTag;
    }
}
