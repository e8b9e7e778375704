/* Stand-in for the maker's passport SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.passport;

import android.app.Application;
import android.content.Context;

import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.accountsdk.utils.AccountLogger;

public final class PassportSDK {

    private static final String TAG = "PassportSDK";

    private PassportSDK() {
    }

    /**
     * The app passes (true, true). The stand-in logs the first; the second switches the
     * account SDK's logcat output.
     */
    public static final class SDKInitParams {
        public final boolean useSystemAccountFirst;
        public final boolean loggable;

        public SDKInitParams(boolean useSystemAccountFirst, boolean loggable) {
            this.useSystemAccountFirst = useSystemAccountFirst;
            this.loggable = loggable;
        }
    }

    /**
     * Hands the application to the account SDK settings and applies the params. Safe to call
     * more than once; the last params win.
     */
    public static void init(Context context, SDKInitParams params) {
        if (context == null || params == null) {
            throw new IllegalArgumentException("context or params is null");
        }
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            XMPassportSettings.ensureApplicationContext((Application) appContext);
        }
        AccountLogger.setLoggable(params.loggable);
        AccountLogger.log(TAG, "init useSystemAccountFirst=" + params.useSystemAccountFirst
                + ", loggable=" + params.loggable);
    }
}
