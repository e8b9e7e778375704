/*
 * Supports SMS uplink phone verification. It builds the outgoing activation text and a short
 * random code, fetches the SMS gateway configuration from the account service, caches that
 * configuration in shared preferences, and verifies the returned ticket with timed retries.
 * querySmsGateway lets only one network query run at a time; concurrent callers block until it
 * finishes and then read the cached configuration instead of querying again. verifyWithRetry uses
 * none of that shared state and retries only on credential failures.
 */
package com.xiaomi.uplink;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidParameterException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.utils.AccountLogger;
import com.xiaomi.accountsdk.utils.SharedPreferencesUtil;
import com.xiaomi.uplink.data.UpLinkVerifyResult;
import com.xiaomi.uplink.data.UplinkRemoteConfigInfo;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class PassportUplink {

    /**
     * Sleep in milliseconds before each retry in verifyWithRetry. Seven entries allow seven
     * retries, so there are eight attempts in all and at most 2+5+10+4*20 = 97 seconds of waiting.
     */
    private static final int[] SERVER_RETRY_INTERVALS = new int[] { 2000, 5000, 10000, 20000, 20000, 20000, 20000 };
    /**
     * Shared Preference Name for referenced Sms Gateway states
     */
    public static final String GW_SP_FILE = "gateway_sp_name";

    public static final String SEND_SMS_ACTION = "com.xiaomi.account.service.SMS_SENT";
    private static final String TAG = "PassportUplink";

    private static final Object sQueryGatewayLock = new Object();
    /**
     * True while a gateway query is in flight. getAndSet decides which caller performs the query,
     * and sQueryGatewayLock is used to park and wake the others.
     */
    private static AtomicBoolean sIsQueryingGateway = new AtomicBoolean(false);

    /**
     * Example: regionCode "CN" and md5verify "abc" give "MO#CN#abc".
     */
    public static String makeActivateSms(String regionCode, String md5verify) {
        StringBuilder sb = new StringBuilder();
        sb.append("MO#").append(regionCode).append("#").append(md5verify);
        return sb.toString();
    }

    public static UplinkRemoteConfigInfo querySmsGateway(Context context, String account, String string, String secureToken)
            throws IllegalArgumentException, InvalidResponseException, AccessDeniedException, AuthenticationFailureException, IOException, InterruptedException {
        if (context == null || TextUtils.isEmpty(account) || TextUtils.isEmpty(string) || TextUtils.isEmpty(secureToken)) {
            throw new IllegalArgumentException(" query gateways invalid params ");
        }
        SharedPreferencesUtil sp = new SharedPreferencesUtil(context, GW_SP_FILE);

        UplinkRemoteConfigInfo remoteConfigInfo = null;

        // getAndSet atomically claims the query; a caller that finds the flag already true does
        // not query but waits instead.
        if (sIsQueryingGateway.getAndSet(true)) {
            synchronized (sQueryGatewayLock) {
                AccountLogger.log(TAG, "Waiting for an existing querySmsGateway to finish");
                // The loop, rather than a single wait, guards against spurious wakeups.
                while (sIsQueryingGateway.get()) {
                    sQueryGatewayLock.wait();
                }
                AccountLogger.log(TAG, "The existing querySmsGateway finished");
                // Waiters receive whatever the finished query cached. If that query failed before
                // saving, they get an earlier cached value, or null if nothing was ever saved.
                if (!TextUtils.isEmpty(sp.getString("sms_gw_config_v2"))) {
                    remoteConfigInfo = UplinkRemoteConfigInfo.fromString(sp.getString("sms_gw_config_v2"));
                }
                return remoteConfigInfo;
            }
        }

        try {
            remoteConfigInfo = XMPassport.querySmsGateway(account, "PH", SmsUplinkConfig.UplinkScene.LOGIN.getSceneId(), secureToken, string);
            String strConten = remoteConfigInfo.getContent();
            AccountLogger.log(TAG, "QuerySmsGwTask: Fetched sms gateways, writing into system settings.");
            // Stores the content string that waiting callers later parse with
            // UplinkRemoteConfigInfo.fromString.
            sp.saveString("sms_gw_config_v2", strConten);
        } finally {
            // Runs on success or failure, so waiting callers are not left blocked. The flag is
            // cleared before notifyAll, so their loop condition is already false when they wake.
            sIsQueryingGateway.set(false);
            synchronized (sQueryGatewayLock) {
                sQueryGatewayLock.notifyAll();
            }
        }
        return remoteConfigInfo;
    }

    public static String createVerifyCode() {
        // A random UUID string starts with hex digits, so this yields six lowercase hex
        // characters.
        return UUID.randomUUID().toString().substring(0, 6);
    }

    public UpLinkVerifyResult verifyWithRetry(String phoneNumber, String countryId, String userId, String serviceToken, String MO_Ticket)
            throws AccessDeniedException, InvalidResponseException, AuthenticationFailureException, IllegalArgumentException, InvalidParameterException, IOException,
            InterruptedException {
        if (TextUtils.isEmpty(MO_Ticket)) {
            throw new IllegalArgumentException("verify param ticket is null ");
        }
        int retryCount = 0;
        while (true) {
            try {
                // Only InvalidCredentialException triggers a retry; any other exception from the
                // call propagates immediately.
                return XMPassport.verifyMobileOrignal(phoneNumber, countryId, userId, serviceToken, MO_Ticket);
            } catch (InvalidCredentialException ice) {
                AccountLogger.log(TAG, " verify ticket faild and retry again !");
                // retryCount indexes the interval table. After retries at 2, 5 and 10 seconds and
                // then four at 20 seconds, the eighth failure returns null instead of throwing.
                if (retryCount < SERVER_RETRY_INTERVALS.length) {
                    AccountLogger.log(TAG, "Wait " + SERVER_RETRY_INTERVALS[retryCount] + " ms for retry[#" + retryCount + "]");
                    // An interrupt during the sleep throws InterruptedException, which ends the
                    // retry loop and propagates to the caller.
                    Thread.sleep(SERVER_RETRY_INTERVALS[retryCount]);
                    retryCount++;
                } else {
                    return null;
                }
            }
        }
    }
}
