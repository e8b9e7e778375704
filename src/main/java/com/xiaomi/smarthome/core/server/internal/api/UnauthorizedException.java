package com.xiaomi.smarthome.core.server.internal.api;

/**
 * A 401 the SDK could not recover from (mainland or staging server); posted to the host as a caught exception.
 */
public class UnauthorizedException extends Exception {

    public UnauthorizedException(String message) {
        super(message);
    }
}
