/* Stand-in for the maker's passport SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.passport.accountmanager;

/**
 * What happened to an account, carried by the account update broadcast. Nothing in the app sends
 * that broadcast with a value, so the stand-in names no kinds.
 */
public enum UpdateType {
}
