/* Stand-in for the maker's account SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.accountsdk.utils;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Finds the package that provides the system-wide Xiaomi account: the installed package that
 * registers the account authenticator for type "com.xiaomi".
 */
public final class SystemXiaomiAccountPackageName {

    private static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";

    private SystemXiaomiAccountPackageName() {
    }

    /**
     * The authenticator's package name, or null when no installed package provides one.
     */
    public static String getValid(Context context) {
        AuthenticatorDescription[] types = AccountManager.get(context).getAuthenticatorTypes();
        if (types == null) {
            return null;
        }
        for (AuthenticatorDescription type : types) {
            if (type != null && XIAOMI_ACCOUNT_TYPE.equals(type.type) && isInstalled(context, type.packageName)) {
                return type.packageName;
            }
        }
        return null;
    }

    private static boolean isInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
