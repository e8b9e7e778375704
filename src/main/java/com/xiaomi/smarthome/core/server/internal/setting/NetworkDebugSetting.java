package com.xiaomi.smarthome.core.server.internal.setting;

/**
 * Switches for trying out network failure handling in debug, SDK and dev builds.
 */
public class NetworkDebugSetting {

    /**
     * When true, a 401 logs the user out at once instead of refreshing the service token.
     */
    public static volatile boolean sFail401WithNoRefreshToken = false;
}
