/* Stand-in for the maker's passport SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.passport.accountmanager;

import java.util.concurrent.Future;

/**
 * Result of an account request. get throws ExecutionException when the request failed.
 */
public interface XiaomiAccountManagerFuture<T> extends Future<T> {
}
