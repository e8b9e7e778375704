package com.xiaomi.mijia;

import android.accounts.Account;
import android.content.Context;

import com.smarthome.core.HostApi;
import com.smarthome.core.SmartCallBack;
import com.smarthome.core.network.SmartTokenInfo;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.util.GLog;

/**
 * HostApi whose unauthorized hook logs; a token refresh asks the account for a new token.
 */
public class LocalHostApi implements HostApi {
    private static final  String TAG = "MiJia_LocalHostApi";

    @Override
    public void onUnAuthorized() {
        GLog.i(TAG, "onUnAuthorized");
    }

    /**
     * Replaces the refused token of sid with a new one from the account and hands it to the SDK
     * as at sign-in (MijiaHelper.checkServiceToken). Blocks; the SDK calls it off the main thread.
     */
    @Override
    public void refreshServiceToken(String sid, String userId,
                                    SmartCallBack<SmartTokenInfo> callback) {
        GLog.d(TAG, "refreshServiceToken start");
        Context context = MiApp.getAppContext();
        XiaomiAccountManager manager = XiaomiAccountManager.get(context);
        Account account = manager.getXiaomiAccount();
        if (account != null) {
            manager.refreshServiceToken(account, sid, manager.getServiceToken(account, sid, null).get(), null).get();
        }
        SmartTokenInfo info = MijiaHelper.checkServiceToken(context, true);
        if (info != null) {
            callback.onSuccess(info);
        } else {
            callback.onFailure(-1, "refreshServiceToken failed");
        }
    }
}
