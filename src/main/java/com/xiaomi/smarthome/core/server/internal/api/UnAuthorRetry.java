/*
 * Recovers from HTTP 401 responses for one service id. processUnAuthorized reads the error body,
 * then under a write lock either hands back a token that has already changed or queues the
 * caller's callback, so only the first waiter starts recovery. Recovery recomputes the clock
 * offset from the response Date header or a server time query, or refreshes the service token
 * through the network layer, or clears the account when a refresh happened within ten seconds.
 * Each outcome ends in dispatchCallback, which answers all queued callbacks with the stored token
 * or one error and empties the queue.
 */
package com.xiaomi.smarthome.core.server.internal.api;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.smarthome.account.AccountDepApi;
import com.xiaomi.smarthome.core.entity.Error;
import com.xiaomi.smarthome.core.entity.account.RefreshServiceTokenResult;
import com.xiaomi.smarthome.core.server.internal.NetCallback;
import com.xiaomi.smarthome.core.server.internal.globaldynamicsetting.GlobalDynamicSettingManager;
import com.xiaomi.smarthome.core.server.internal.setting.NetworkDebugSetting;
import com.xiaomi.smarthome.core.server.internal.util.UserAgentUtil;
import com.xiaomi.smarthome.frame.server_compact.ServerBean;
import com.xiaomi.smarthome.frame.server_compact.ServerCompact;
import com.xiaomi.smarthome.framework.redpoint.ServerTimerManager;
import com.xiaomi.smarthome.library.MiJiaEnvironment;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.library.util.GlobalHandlerManager;
import com.xiaomi.smarthome.network.NetworkDepApi;
import com.xiaomi.youpin.login.entity.account.MiServiceTokenInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class UnAuthorRetry {
    private static final String TAG = "UnAuthorRetry";
    /**
     * Shared instance, kept across calls and replaced by getInstance when the requested service id
     * differs.
     */
    private static UnAuthorRetry instance;
    /**
     * Token this retrier works for. Its sid keys every lookup in the account layer, and
     * refreshTimeDiff writes its timeDiff in place.
     */
    private MiServiceTokenInfo mServiceTokenInfo;
    /**
     * Callbacks waiting for the recovery in flight. They are added and drained under mLock, and a
     * size of exactly one after adding marks the caller that must start recovery.
     */
    private final ArrayList<NetCallback<MiServiceTokenInfo, Error>> mRefreshingLogin = new ArrayList<>();
    /**
     * Only the write lock is ever taken, so it acts as a reentrant mutex over mRefreshingLogin and
     * the token store updates.
     */
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    private static final String LINE_BREAK = "\r\n";

    public UnAuthorRetry(MiServiceTokenInfo serviceTokenInfo) {
        mServiceTokenInfo = serviceTokenInfo;
    }

    /**
     * The unlocked check compares whole tokens, and the locked one compares only sids. A token
     * with the same sid but new contents updates the existing instance and keeps its queue, while
     * a different sid gets a fresh instance with an empty queue. serviceTokenInfo must be non-null
     * once an instance exists.
     */
    public static UnAuthorRetry getInstance(MiServiceTokenInfo serviceTokenInfo) {
        if (instance == null || !instance.mServiceTokenInfo.equals(serviceTokenInfo)) {
            synchronized (UnAuthorRetry.class) {
                if (instance == null || !TextUtils.equals(instance.mServiceTokenInfo.sid, serviceTokenInfo.sid)) {
                    instance = new UnAuthorRetry(serviceTokenInfo);
                } else {
                    instance.mServiceTokenInfo = serviceTokenInfo;
                }
            }
        }
        return instance;
    }

    /**
     * Called both with and without the write lock held. ReentrantReadWriteLock lets the thread
     * holding the write lock take it again, so the locked callers do not deadlock here.
     * Callbacks run from newest to oldest, and all of them get the same token read once before the
     * loop.
     */
    private void dispatchCallback(Error error) {
        // Read before the lock is taken, so each callback receives whatever the account layer
        // holds at that moment. After a successful refresh this is the token just stored.
        MiServiceTokenInfo serviceTokenInfo = AccountDepApi.getInstance().getMiServiceToken(mServiceTokenInfo.sid);
        mLock.writeLock().lock();
        try {
            for (int i = mRefreshingLogin.size() - 1; i >= 0; --i) {
                NetCallback<MiServiceTokenInfo, Error> cb = mRefreshingLogin.get(i);
                if (cb == null) {
                    continue;
                }
                if (error == null) {
                    cb.onSuccess(serviceTokenInfo);
                } else {
                    cb.onFailure(error);
                }
            }
            // Emptying the queue lets the next 401 become the first waiter again and start a new
            // recovery.
            mRefreshingLogin.clear();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Whether the next clock-offset recovery may still use the response Date header. After one
     * successful use it stays false for this instance, so later attempts go to the server time
     * query.
     */
    private boolean dateHeader = true;

    /**
     * The response body must still be unread, because it is consumed and closed here. cb is
     * answered either at once or later from dispatchCallback, possibly on another thread.
     */
    public void processUnAuthorized(String url, Response response, NetCallback<MiServiceTokenInfo, Error> cb) {
        ResponseBody body = response.body();
        if (body == null) {
            cb.onFailure(new Error(-2, "responseBody is null"));
            return;
        }

        // If the body cannot be read or parsed, text stays null and code stays -1, and JSON
        // without a code field gives 0. Either way the response skips the clock branch below.
        String text = null;
        int code = -1;
        try {
            text = body.string();
            code = new JSONObject(text).optInt("code");
            // A body code of 2 only adds a diagnostic entry with url, body, user id and which
            // service ids hold tokens. Errors while building it are swallowed so they cannot stop
            // recovery.
            if (code == 2) {
                try {
                    Map<String, String> map = new HashMap<>();
                    map.put("url", url);
                    map.put("response", text);
                    map.put("uid", AccountDepApi.getInstance().getMiId());
                    String serviceToken = mServiceTokenInfo == null ? "" : mServiceTokenInfo.serviceToken;
                    // 令牌只记录是否存在，不记录内容
                    String maskedToken = TextUtils.isEmpty(serviceToken) ? "" : "***";
                    map.put("serviceToken", maskedToken);
                    List<MiServiceTokenInfo> infoList = new ArrayList<>();
                    if (AccountDepApi.getInstance().getMiAccount() != null) {
                        infoList = AccountDepApi.getInstance().getMiAccount().getAllServiceToken();
                    }
                    StringBuilder builder = new StringBuilder();
                    builder.append(url).append(";").append(text).append(";").append(AccountDepApi.getInstance().getMiId()).append(";")
                            .append(maskedToken).append(";");
                    for (MiServiceTokenInfo tokenInfo : infoList) {
                        builder.append(tokenInfo.sid).append(":").append(TextUtils.isEmpty(tokenInfo.serviceToken) ? "" : "***").append(";");
                    }
                    map.put("all", builder.toString());
                    MiJiaLog.writeLogOnAll(LogType.NETWORK, "UnAuthorRetry", "app_401_errorcode2 " + map);
                } catch (Throwable e) {
                    // ignore
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // Runs even when reading or parsing throws, so the body is always released.
            body.close();
        }
        mLock.writeLock().lock();
        try {
            // A stored token for this sid that differs from the one that got the 401 means another
            // request already refreshed it. The caller retries with that token and nothing is
            // queued.
            MiServiceTokenInfo latestTokenInfo = AccountDepApi.getInstance().getMiServiceToken(mServiceTokenInfo.sid);
            // 令牌已被更新，直接回调成功
            if (latestTokenInfo != null && !mServiceTokenInfo.equals(latestTokenInfo)) {
                cb.onSuccess(latestTokenInfo);
                MiJiaLog.writeLogOnAll(LogType.NETWORK, "UnAuthorRetry", "processUnAuthorized.onSuccess " + mServiceTokenInfo);
                return;
            }
            // Only the caller that brings the queue size to 1 continues past the lock. Later
            // callers just wait and are answered by the same dispatchCallback.
            mRefreshingLogin.add(cb);
            if (mRefreshingLogin.size() != 1) {
                MiJiaLog.writeLogOnAll(LogType.NETWORK, "UnAuthorRetry", "rmRefreshingLogin.size " + mRefreshingLogin.size());
                return;
            }
            MiJiaLog.writeLogOnAll(LogType.NETWORK, "UnAuthorRetry", "processUnAuthorized.refreshToken json:" + text);
        } finally {
            mLock.writeLock().unlock();
        }

        long refreshTime = AccountDepApi.getInstance().getTokenTime(mServiceTokenInfo.sid);
        if (code == 4) {
            refreshTimeDiff(url, response.header("date"), text);
        } else if (refreshTime == 0 || System.currentTimeMillis() - refreshTime > 10 * 1000) {
            refreshToken(url, text);
        } else {
            // token刚刷新过仍然401，按未授权处理
            MiJiaLog.writeLogOnAll(LogType.NETWORK, TAG,
                    "refreshToken need to doUnAuthorized, refreshTime=" + refreshTime + ",url=" + url + ",content" + text);
            // Passes from tag 4, then fails every waiter, including this caller.
            doUnAuthorized(4, url + ":" + text, AccountDepApi.getInstance().getMiId());
            dispatchCallback(new Error(-1, "refreshToken once 0"));
        }
    }

    /**
     * Recomputes the client-server clock offset, stores the token with it and answers all waiters
     * with success. When neither source yields a time, it clears the account instead.
     */
    private void refreshTimeDiff(String url, String dateStr, String text) {
        long serverTime = 0;
        // Example: a Date header parsing to 1000005000 ms against a local clock of 1000000000 ms
        // gives timeDiff 5000, with the server five seconds ahead. Because the assignment is part
        // of the condition, a parsed 0 also falls through to the server time query.
        if (dateHeader && !TextUtils.isEmpty(dateStr) && (serverTime = Date.parse(dateStr)) != 0) {
            mServiceTokenInfo.timeDiff = serverTime - System.currentTimeMillis();
            dateHeader = false;
            MiJiaLog.writeLogOnAll(LogType.NETWORK, "UnAuthorRetry", "refre;hTimeDiff server " + serverTime + " " + mServiceTokenInfo.timeDiff);
        } else {
            // pair.second tells whether the sync succeeded, and only then is pair.first used as
            // the offset.
            Pair<Long, Boolean> pair = ServerTimerManager.getServerTimeSync();
            if (pair != null && pair.second) {
                MiJiaLog.writeLogOnAll(LogType.NETWORK, "UnAuthorRetry", "refreshTimeDiff start");
                mServiceTokenInfo.timeDiff = pair.first;
            } else {
                MiJiaLog.writeLogOnAll(LogType.NETWORK, "UnAuthorRetry", "refreshTimeDiff fail " + (pair != null ? pair.second : null));
                if (MiJiaEnvironment.isDebugBuildType() || MiJiaEnvironment.isSdkBuildType()) {
                    MiJiaLog.onlyLogcat(Log.ERROR, "MIIO", "refreshTimeDiff onFailure");
                }
                doUnAuthorized(3, url + ":" + text, AccountDepApi.getInstance().getMiId());
                logUnauthorized(url, AccountDepApi.getInstance().getMiId());
                dispatchCallback(new Error(-1, "refreshTimeDiff fail with 401"));
                return;
            }
        }
        // Writes back the same token fields with the new offset, saves, and resets SmartHomeRc4Api
        // before waking the waiters, so their retries begin after the store holds the new offset.
        mLock.writeLock().lock();
        try {
            AccountDepApi.getInstance().setMiServiceToken(mServiceTokenInfo.sid, mServiceTokenInfo.serviceToken,
                    mServiceTokenInfo.cUserId, mServiceTokenInfo.ssecurity, mServiceTokenInfo.domain, mServiceTokenInfo.timeDiff);
            AccountDepApi.getInstance().saveAccount();
            SmartHomeRc4Api.getInstance().setInitialized(false);
            dispatchCallback(null);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /* 刷新token */
    private void refreshToken(String url, String content) {
        // Captured before the request, so the asynchronous failure path logs and reports the user
        // as it was when the refresh started.
        final String userId = AccountDepApi.getInstance().getMiId();
        final boolean isMiSystemAccount = AccountDepApi.getInstance().isMiSystemAccount();
        final String passToken = AccountDepApi.getInstance().getMiPassToken();

        try {
            // In debug, SDK or dev builds, the NetworkDebugSetting flag skips the refresh and
            // clears the account directly with from tag 10.
            if (!((MiJiaEnvironment.isDebugBuildType() || MiJiaEnvironment.isSdkBuildType() || MiJiaEnvironment.isDevChannel()) &&
                    NetworkDebugSetting.sFail401WithNoRefreshToken)) {
                if (isMiSystemAccount) {
                    AccountDepApi.getInstance().clearAllMiServiceTokenInSystem();
                }
                MiJiaLog.writeLogOnAll(LogType.NETWORK, "UnAuthorRetry", "refreshToken start");
                NetworkDepApi.getInstance().refreshServiceToken(mServiceTokenInfo.sid, userId, isMiSystemAccount,
                        passToken, new NetCallback<Bundle, Error>() {
                            @Override
                            public void onSuccess(final Bundle result) {
                                // The refresh result is handled on the global worker handler
                                // rather than on the thread that delivered it.
                                GlobalHandlerManager.getInstance().getGlobalWorkerHandler().post(() -> {
                                    MiJiaLog.writeLogOnAll(LogType.NETWORK, "UnAuthorRetry", "refreshServiceToken onSuccess");
                                    if (MiJiaEnvironment.isDebugBuildType() || MiJiaEnvironment.isSdkBuildType()) {
                                        MiJiaLog.onlyLogcat(Log.ERROR, "MIIO", "refreshServiceToken onSuccess");
                                    }
                                    // The class loader must be set before getParcelable so the
                                    // Bundle can rebuild RefreshServiceTokenResult.
                                    result.setClassLoader(RefreshServiceTokenResult.class.getClassLoader());
                                    RefreshServiceTokenResult refreshResult = result.getParcelable("result");
                                    mLock.writeLock().lock();
                                    try {
                                        // domain is kept from the old token, while the other
                                        // fields and the offset come from the refresh result.
                                        AccountDepApi.getInstance().setMiServiceToken(mServiceTokenInfo.sid, refreshResult.serviceToken,
                                                refreshResult.cUserId, refreshResult.ssecurity, mServiceTokenInfo.domain, refreshResult.timeDiff);
                                        AccountDepApi.getInstance().saveAccount();
                                        SmartHomeRc4Api.getInstance().setInitialized(false);
                                        dispatchCallback(null);
                                    } finally {
                                        mLock.writeLock().unlock();
                                    }
                                });
                            }

                            @Override
                            public void onCache(Bundle result) {
                            }

                            @Override
                            public void onFailure(Error error) {
                                MiJiaLog.writeLogOnAll(LogType.NETWORK, "UnAuthorRetry", "refreshServiceToken onFailure " + error);
                                if (MiJiaEnvironment.isDebugBuildType() || MiJiaEnvironment.isSdkBuildType()) {
                                    MiJiaLog.onlyLogcat(Log.ERROR, "MIIO", "refreshServiceToken onFailure");
                                }
                                doUnAuthorized(1, url + ":" + content, userId);
                                logUnauthorized(url, userId);
                                dispatchCallback(new Error(-1, error + ""));
                            }
                        });
            } else {
                doUnAuthorized(10, url + ":" + content, userId);
                logUnauthorized(url, userId);
                dispatchCallback(new Error(-1, "GlobalSetting.sFail401WithNoRefreshToken true"));
            }
        } catch (Exception e) {
            MiJiaLog.writeLogOnAll(LogType.NETWORK, "UnAuthorRetry", "refreshServiceToken Exception " + Log.getStackTraceString(e));
            if (isMiSystemAccount) {
                AccountDepApi.getInstance().clearAllMiServiceTokenInSystem();
            }
            doUnAuthorized(2, url + ":" + content, userId);
            dispatchCallback(new Error(-1, Log.getStackTraceString(e)));
        }
    }

    /**
     * Clears all account data and the network layer's auth state, then reports the event. from
     * names the calling branch: 1 refresh failure, 2 refresh exception, 3 no server time, 4 recent
     * refresh, 10 debug flag.
     */
    private void doUnAuthorized(int from, String extra, String userId) {
        AccountDepApi.getInstance().clearAllAccount();
        SmartHomeRc4Api.getInstance().setInitialized(false);
        NetworkDepApi.getInstance().doUnAuthorized();
        try {
            ServerBean serverBean = GlobalDynamicSettingManager.getInstance().getServer();
            MiJiaLog.writeLogOnAll(LogType.NETWORK, TAG, "app_401_errorcode3 doUnAuthorized from=" + from + ",extra=" + extra +
                    ",srv=" + (serverBean == null ? null : (serverBean.countryCode + ":" + serverBean.machineCode)));
            StringBuilder exceptionMsg = new StringBuilder();
            exceptionMsg.append("from:" + from + LINE_BREAK);
            exceptionMsg.append("extra:" + extra + LINE_BREAK);
            exceptionMsg.append("server:" + (serverBean == null ? null : (serverBean.countryCode + ":" + serverBean.machineCode)));

            // When reporting is not allowed, log401Exp gets the message without the user id and no
            // exception is posted.
            if (!ifLogCanReport()) {
                NetworkDepApi.getInstance().log401Exp(exceptionMsg.toString());
                return;
            }
            exceptionMsg.append("uid:" + userId + LINE_BREAK);
            NetworkDepApi.getInstance().log401Exp(exceptionMsg.toString());
            // The server type selects the exception class, so international and other servers are
            // reported separately.
            Exception e = ServerCompact.isInternationalServer(serverBean) ? new InternationalUnknownUnauthorizedException(exceptionMsg.toString()) : new UnauthorizedException(exceptionMsg.toString());
            NetworkDepApi.getInstance().postCatchedException(e);
            MiJiaLog.writeLogOnGrey(LogType.LOGIN, "rc4", exceptionMsg.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only outside grey publishing and only for a server that is neither international nor
     * European.
     */
    private boolean ifLogCanReport() {
        ServerBean serverBean = GlobalDynamicSettingManager.getInstance().getServer();
        boolean ifLogCanReport = !MiJiaEnvironment.isInGreyPublish() && !ServerCompact.isInternationalServer(serverBean);
        if (ServerCompact.isEurope(serverBean)) {
            ifLogCanReport = false;
        }
        return ifLogCanReport;
    }

    /**
     * Reports a 401 that ended in clearing after a refresh or time sync. If ifLogCanReport is
     * false, only the url reaches log401AfterRefreshToken; otherwise user id, user agent and
     * server are added and an exception is posted.
     */
    private void logUnauthorized(String url, String userId) {
        try {
            StringBuilder exceptionMsg = new StringBuilder();
            exceptionMsg.append("url:" + url + LINE_BREAK);
            if (!ifLogCanReport()) {
                NetworkDepApi.getInstance().log401AfterRefreshToken(exceptionMsg.toString());
                return;
            }
            exceptionMsg.append("userId:" + userId + LINE_BREAK);
            exceptionMsg.append("UA:" + UserAgentUtil.getUserAgent(MiJiaEnvironment.getAppContext()) + LINE_BREAK);
            ServerBean serverBean = GlobalDynamicSettingManager.getInstance().getServer();
            exceptionMsg.append("server:" + (serverBean == null ? null : (serverBean.countryCode + ":" + serverBean.machineCode)));

            NetworkDepApi.getInstance().log401AfterRefreshToken(exceptionMsg.toString());
            Exception e = ServerCompact.isInternationalServer(serverBean) ? new InternationalUnauthorizedException(exceptionMsg.toString()) : new UnauthorizedException(exceptionMsg.toString());
            NetworkDepApi.getInstance().postCatchedException(e);
            MiJiaLog.writeLogOnGrey(LogType.LOGIN, "rc4", exceptionMsg.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
