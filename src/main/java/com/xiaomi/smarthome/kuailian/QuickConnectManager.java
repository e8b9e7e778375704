/*
 * Holds the one IQuickConnectProvider that all callers share; it starts as
 * DefaultQuickConnectProvider until setQuickConnectProvider replaces it.
 */
package com.xiaomi.smarthome.kuailian;

public class QuickConnectManager {

    private static IQuickConnectProvider sQuickConnectProvider = new DefaultQuickConnectProvider();

    public static void setQuickConnectProvider(IQuickConnectProvider provider) {
        sQuickConnectProvider = provider;
    }

    public static IQuickConnectProvider getQuickConnectProvider() {
        return sQuickConnectProvider;
    }
}
