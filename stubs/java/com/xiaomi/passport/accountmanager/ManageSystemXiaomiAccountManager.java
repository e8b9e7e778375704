/* Stand-in for the maker's passport SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.passport.accountmanager;

import android.content.Context;

/**
 * Chosen by XiaomiAccountManager when the system account app is installed with this app's signature. The stand-in keeps the account in this app's
 * local store in every mode.
 */
class ManageSystemXiaomiAccountManager extends LocalXiaomiAccountManager {

    ManageSystemXiaomiAccountManager(Context context) {
        super(context, "ManageSystemXiaomiAccountManager");
    }
}
