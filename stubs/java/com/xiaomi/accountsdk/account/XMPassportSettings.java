/* Stand-in for the maker's account SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.accountsdk.account;

import android.app.Application;

/**
 * Holds the application the account SDK works in. XiaomiAccountManager hands it over when an
 * adapter is built, and MiAccountApi reads it back to reach the account manager.
 */
public final class XMPassportSettings {

    private static volatile Application sApplication;
    private static volatile boolean sNonNullApplicationContextContract;

    private XMPassportSettings() {
    }

    /**
     * Keeps the given application. A later call replaces the kept one, so a rebuilt account
     * manager (reget) always points at the current application.
     */
    public static void ensureApplicationContext(Application application) {
        if (application == null) {
            throw new IllegalArgumentException("application is null");
        }
        sApplication = application;
    }

    /**
     * With the contract on, getApplicationContext throws instead of returning null.
     */
    public static void setNonNullApplicationContextContract(boolean nonNull) {
        sNonNullApplicationContextContract = nonNull;
    }

    public static Application getApplicationContext() {
        Application application = sApplication;
        if (application == null && sNonNullApplicationContextContract) {
            throw new IllegalStateException("application context is not set, build XiaomiAccountManager first");
        }
        return application;
    }
}
