package com.xiaomi.smarthome.domain.process.ble.connector;

/**
 * Callback that restore() receives to report one integer result.
 */
public interface ComboRestoreResponse {
    void onResponse(int result);
}
