/* Stand-in for the maker's account SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.accountsdk.account.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.text.TextUtils;

import com.xiaomi.accountsdk.utils.AccountLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AppSignatureUtil {

    private static final String TAG = "AppSignatureUtil";

    private AppSignatureUtil() {
    }

    /**
     * Hash of the first signing certificate of the installed package, or null when the package
     * is not installed or its signature cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static AppSignatureHash getValidSignatureHash(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return null;
        }
        Signature[] signatures;
        try {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = info.signingInfo;
                signatures = signingInfo == null ? null
                        : signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners()
                        : signingInfo.getSigningCertificateHistory();
            } else {
                signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AccountLogger.log(TAG, "package not installed: " + packageName);
            return null;
        }
        if (signatures == null || signatures.length == 0 || signatures[0] == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return new AppSignatureHash(hex.toString());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
