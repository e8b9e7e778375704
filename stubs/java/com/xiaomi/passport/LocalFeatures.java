/* Stand-in for the maker's passport SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.passport;

import android.accounts.Account;
import android.content.Context;

import com.xiaomi.passport.standin.AccountStore;

/**
 * The account features this app has on its own, without a system account app: here the local
 * account store.
 */
public final class LocalFeatures {

    private LocalFeatures() {
    }

    public interface MiLocalFeaturesManager {
        /** The account kept in this app's own store, or null. */
        Account getXiaomiAccount();
    }

    public static final class LocalFeaturesImpl implements MiLocalFeaturesManager {

        private final AccountStore mStore;

        private LocalFeaturesImpl(Context context) {
            mStore = AccountStore.get(context);
        }

        public static MiLocalFeaturesManager get(Context context) {
            return new LocalFeaturesImpl(context);
        }

        @Override
        public Account getXiaomiAccount() {
            return mStore.getAccount();
        }
    }
}
