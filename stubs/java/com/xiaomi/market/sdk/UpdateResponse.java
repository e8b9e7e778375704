/* Stand-in for the maker's app-store update SDK (com.xiaomi.market.sdk, not served): answers "no update" with the installed version unless a test offers one, only the members this app calls. */
package com.xiaomi.market.sdk;

/**
 * A version of this app as the store describes it: code, name, download path, size in bytes
 * and release notes.
 */
public class UpdateResponse {

    public int versionCode;
    public String versionName;
    public String path;
    public long apkSize;
    public String updateLog;

    @Override
    public String toString() {
        return "UpdateResponse{versionCode=" + versionCode + ", versionName=" + versionName
                + ", path=" + path + ", apkSize=" + apkSize + ", updateLog=" + updateLog + "}";
    }
}
