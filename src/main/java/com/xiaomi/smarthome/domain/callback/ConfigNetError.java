package com.xiaomi.smarthome.domain.callback;

import com.xiaomi.smarthome.core.entity.Error;

/**
 * Error of the device set-up (kuailian) callbacks.
 */
public class ConfigNetError extends Error {

    public ConfigNetError(int code, String detail) {
        super(code, detail);
    }

    /**
     * "code:detail", short form for set-up logs and step messages.
     */
    public String toSimpleString() {
        return getCode() + ":" + getDetail();
    }
}
