package com.xiaomi.smarthome.core.server.internal.api;

/**
 * A 401 that ended in log-out on an international server.
 */
public class InternationalUnknownUnauthorizedException extends Exception {

    public InternationalUnknownUnauthorizedException(String message) {
        super(message);
    }
}
