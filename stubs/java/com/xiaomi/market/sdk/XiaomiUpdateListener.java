/* Stand-in for the maker's app-store update SDK (com.xiaomi.market.sdk, not served): answers "no update" with the installed version unless a test offers one, only the members this app calls. */
package com.xiaomi.market.sdk;

public interface XiaomiUpdateListener {
    /**
     * Called on the main thread with an UpdateStatus value and the matching response.
     */
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
