/* Stand-in for the maker's passport SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.passport.accountmanager;

/**
 * Called once the future is complete, on the handler given with the request (main thread if
 * none).
 */
public interface XiaomiAccountManagerCallback<T> {
    void run(XiaomiAccountManagerFuture<T> future);
}
