/* Stand-in for the maker's account SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.accountsdk.account.exception;

/**
 * Thrown when login data for a secondary device cannot be produced.
 */
public class RequestSecondaryDeviceLoginDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public RequestSecondaryDeviceLoginDataException(String message) {
        super(message);
    }
}
