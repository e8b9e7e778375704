package com.xiaomi.smarthome.library.log;

/**
 * Subject of an SDK log line; written in front of the tag so the host's log sink can sort lines.
 */
public enum LogType {
    BLUETOOTH,
    CARD,
    DEVICE_CONTROL,
    DEVICE_LIST,
    GENERAL,
    KUAILIAN,
    LOCAL_CONTROL,
    LOGIN,
    LOG_INTERNAL,
    MIJIA_WIDGET,
    NETWORK
}
