/* Stand-in for the maker's passport SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.passport.accountmanager;

import android.content.Context;

/**
 * Chosen by XiaomiAccountManager when the app's own account (system account not preferred, or no system account app). The stand-in keeps the account in this app's
 * local store in every mode.
 */
class OwnAppXiaomiAccountManager extends LocalXiaomiAccountManager {

    OwnAppXiaomiAccountManager(Context context) {
        super(context, "OwnAppXiaomiAccountManager");
    }
}
