/* Stand-in for the maker's passport SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OnAccountsUpdateListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.SecondaryDeviceInfo;
import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.account.exception.RequestSecondaryDeviceLoginDataException;
import com.xiaomi.passport.servicetoken.ServiceTokenFuture;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.servicetoken.data.XmAccountVisibility;

import java.util.Map;
import java.util.Set;

/**
 * The Xiaomi account operations. XiaomiAccountManager is the facade the app uses; it forwards
 * every call to one adapter implementing this interface. Callbacks go to the given handler, or
 * to the main thread when the handler is null.
 */
public interface IXiaomiAccountManager {

    void sendAccountUpdateBroadcast(Account account, UpdateType updateType);

    void updateAccountInfo(Account account, AccountInfo accountInfo);

    boolean addAccountOrUpdatePassToken(AccountInfo accountInfo);

    void handleAccountAuthenticatorResponse(Parcelable accountAuthenticatorResponse, Bundle resultBundle);

    XiaomiAccountManagerFuture<XiaomiUserCoreInfo> getUserInfo(
            XiaomiAccountManagerCallback<XiaomiUserCoreInfo> accountManagerCallback, Handler handler);

    Intent getConfirmCredentialActivityIntent(Bundle options, Parcelable response);

    Intent getAccountLoginActivityIntent(String deprecated, Bundle options, Parcelable response);

    Intent getAccountNotificationActivityIntent(String deprecated, String url, Bundle options, Parcelable response);

    Intent getQRCodeAuthActivityIntent(String qrCode);

    Intent getAccountHomeActivityIntent();

    String requestSecondaryDeviceLoginData(SecondaryDeviceInfo secondaryDeviceInfo)
            throws RequestSecondaryDeviceLoginDataException;

    void clearPassword(Account account);

    AccountManagerFuture<Bundle> confirmCredentials(Account account, Bundle options,
                                                    AccountManagerCallback<Bundle> callback, Handler handler);

    String getUserData(Account account, String key);

    Map<String, String> getUserData(Account account, Set<String> keys);

    void setUserData(Account account, String extraKey, String extraValue);

    void setUserData(Account account, Map<String, String> extras);

    int getAccountVisibility(Account account, String packageName);

    boolean setAccountVisibility(Account account, String packageName, int newVisibility);

    void addOnAccountsUpdatedListener(OnAccountsUpdateListener listener, Handler handler, boolean updateImmediately);

    void removeOnAccountsUpdatedListener(OnAccountsUpdateListener listener);

    Account getXiaomiAccount();

    void addXiaomiAccount(String accountType, Bundle extras, AccountManagerCallback<Bundle> callback, Handler handler);

    XiaomiAccountManagerFuture<Bundle> removeXiaomiAccount(
            XiaomiAccountManagerCallback<Bundle> accountManagerCallback, Handler handler);

    void setServiceToken(Account account, String serviceId, ServiceTokenResult serviceTokenResult);

    ServiceTokenFuture getServiceToken(Account account, String serviceId, Bundle options);

    ServiceTokenFuture invalidateServiceToken(ServiceTokenResult serviceTokenResult);

    ServiceTokenResult peekServiceToken(Account account, String serviceId, Bundle serviceTokenBundle);

    ServiceTokenFuture refreshServiceToken(Account account, String serviceId,
                                           ServiceTokenResult oldServiceTokenResult, Bundle refreshContext);

    String getPassToken(Account account);

    void updatePassToken(Account account, AccountInfo info);

    boolean hasSetPassword(Account account, String packageName);

    XiaomiAccountManagerFuture<XmAccountVisibility> makeAccountVisible(
            XiaomiAccountManagerCallback<XmAccountVisibility> callback, Handler handler);

    String getPassword(Account account);

    boolean addAccountExplicitly(AccountInfo accountInfo, Bundle extraData);

    void setPassword(Account account, String password);
}
