/* Stand-in for XXPermissions (com.hjq.permissions, not served): runtime and all-files permission requests, only the members this app calls. */
package com.hjq.permissions;

/**
 * Permission names.
 */
public final class Permission {

    /** All-files access (Android 11+); on older releases it stands for READ and WRITE_EXTERNAL_STORAGE. */
    public static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";

    private Permission() {
    }
}
