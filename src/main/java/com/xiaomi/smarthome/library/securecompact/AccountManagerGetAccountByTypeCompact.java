/*
 * Limits how often AccountManager.getAccountsByType is called. It asks the system again when more
 * than 1100 ms have passed since the last recorded fetch, on the first call in this process, or
 * when the type differs from the cached one. Any other call gets the array held in a static field.
 * The timestamp lives in the shared MMKV store through FrequencySecureLimitHelper, while the
 * accounts are cached only in memory.
 */
package com.xiaomi.smarthome.library.securecompact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;
import android.util.Log;

/**
 *
 * AccountManager.getAccountsByType函数存在频繁调用的可能，需要限制调用频率。访问规则：
 * 两次访问间隔必须大于1.1s
 * 间隔小于1.1s丢弃之前的请求，直接返回上一次缓存的结果
 *
 **/
public class AccountManagerGetAccountByTypeCompact {
    /**
     * Starts empty; the first call in this process, or a call for another type, fetches
     * regardless of the shared timestamp.
     */
    private static Account[] accountsByType = new Account[0];
    /**
     * The type the cached array belongs to, compared with TextUtils.equals, so a null type matches
     * the initial null.
     */
    private static String accountsType;
    private static boolean fetched;

    public synchronized static Account[] getAccountsByType(AccountManager accountManager,String type){
        Log.d("SecureCompact", "getAccountsByType:" + FrequencySecureLimitHelper.canInvoke(getCacheTimeKey()));
        // If the system call throws, fetched stays as it was but the timestamp is still written. A
        // type that was already fetched then keeps its old array for another 1.1 s.
        if(FrequencySecureLimitHelper.canInvoke(getCacheTimeKey()) || !fetched || !TextUtils.equals(type, accountsType)){
            try {
                accountsByType = accountManager.getAccountsByType(type);
                accountsType = type;
                fetched = true;
            }catch (Throwable throwable){
                //do nothing
            }
            // 更新缓存时间戳
            FrequencySecureLimitHelper.cacheInvokeTime(getCacheTimeKey());
        }
        return accountsByType;
    }

    private static String getCacheTimeKey() {
        return "account.manager.get.by.type.time.key";
    }
}
