/* Stand-in for the maker's passport SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.passport.servicetoken;

/**
 * The answer to a service token request. The local store answers at once, so the future is
 * complete when it is handed out and get never blocks.
 */
public class ServiceTokenFuture {

    private final ServiceTokenResult mResult;

    public ServiceTokenFuture(ServiceTokenResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result is null");
        }
        mResult = result;
    }

    public ServiceTokenResult get() {
        return mResult;
    }
}
