/* Stand-in for the maker's app-store update SDK (com.xiaomi.market.sdk, not served): answers "no update" with the installed version unless a test offers one, only the members this app calls. */
package com.xiaomi.market.sdk;

/**
 * Status passed to XiaomiUpdateListener.onUpdateReturned.
 */
public final class UpdateStatus {

    /** The store has a newer version; the response describes it. */
    public static final int STATUS_UPDATE = 0;
    /** No newer version; the response describes the installed one. */
    public static final int STATUS_NO_UPDATE = 1;

    private UpdateStatus() {
    }
}
