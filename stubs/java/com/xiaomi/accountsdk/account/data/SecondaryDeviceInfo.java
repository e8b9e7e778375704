/* Stand-in for the maker's account SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.accountsdk.account.data;

/**
 * A device that asks to be signed in through this one. The stand-in has no such login and nothing
 * creates one, so the class only names the parameter type of requestSecondaryDeviceLoginData.
 */
public class SecondaryDeviceInfo {
}
