package com.xiaomi.smarthome.utils;

/**
 * Receives the values an UpdateWatcher dispatches.
 */
public interface Watcher<T> {
    void accept(T t);
}
