/* Stand-in for the maker's passport SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.passport.servicetoken.data;

import android.accounts.Account;

/**
 * Answer to makeAccountVisible: the account this app can now see, or null when no account is
 * signed in.
 */
public class XmAccountVisibility {

    public final Account account;

    public XmAccountVisibility(Account account) {
        this.account = account;
    }

    @Override
    public String toString() {
        return "XmAccountVisibility{account=" + account + "}";
    }
}
