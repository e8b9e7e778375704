package com.xiaomi.smarthome.core.server.internal.api;

/**
 * A request still refused with 401 after the token refresh, on an international server.
 */
public class InternationalUnauthorizedException extends Exception {

    public InternationalUnauthorizedException(String message) {
        super(message);
    }
}
