package com.xiaomi.smarthome.frame.cancel;

/**
 * Something running that can be stopped; calling cancel more than once is harmless.
 */
public interface Cancelable {
    void cancel();
}
