/* Stand-in for XXPermissions (com.hjq.permissions, not served): runtime and all-files permission requests, only the members this app calls. */
package com.hjq.permissions;

import java.util.List;

/**
 * Answer to XXPermissions.request(), on the main thread. When only some permissions are granted,
 * onGranted(granted, false) comes first, then onDenied(denied, never).
 */
public interface OnPermissionCallback {

    /**
     * @param permissions the granted permissions
     * @param all         true when every requested permission is granted
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * @param permissions the denied permissions
     * @param never       true when the system will no longer ask for one of them (the user chose
     *                    "don't ask again"), so only the settings page can grant it
     */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
