/* Stand-in for the maker's account SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.accountsdk.account.data;

/**
 * The signed-in user's id and display name, as the local account store holds them.
 */
public class XiaomiUserCoreInfo {

    public final String userId;
    public final String userName;

    public XiaomiUserCoreInfo(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    @Override
    public String toString() {
        return "XiaomiUserCoreInfo{userId=" + userId + ", userName=" + userName + "}";
    }
}
