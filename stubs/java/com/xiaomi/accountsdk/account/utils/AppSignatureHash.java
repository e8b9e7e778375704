/* Stand-in for the maker's account SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.accountsdk.account.utils;

/**
 * SHA-256 of a package's signing certificate, as lower-case hex. Two hashes are equal when the
 * packages were signed with the same certificate.
 */
public final class AppSignatureHash {

    private final String mHex;

    AppSignatureHash(String hex) {
        mHex = hex;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppSignatureHash && mHex.equals(((AppSignatureHash) o).mHex);
    }

    @Override
    public int hashCode() {
        return mHex.hashCode();
    }

    @Override
    public String toString() {
        return mHex;
    }
}
