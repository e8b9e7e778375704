/*
 * Builds the app's user agent once, caches it, and rebuilds it after clear. getUserAgent joins
 * device, OS, app, region and account fields with "-" while holding sLock. It then passes the
 * result through sanitizeUA so that it holds only printable ASCII, as checked by checkValid.
 */
package com.xiaomi.smarthome.core.server.internal.util;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.smarthome.core.server.internal.statistic.api.CombinedCidGenerator;
import com.xiaomi.smarthome.account.AccountDepApi;
import com.xiaomi.smarthome.frame.server_compact.ServerBean;
import com.xiaomi.smarthome.frame.server_compact.ServerCompact;
import com.xiaomi.smarthome.library.MiJiaEnvironment;
import com.xiaomi.smarthome.library.common.util.StringUtil;
import com.xiaomi.smarthome.library.commonapi.SystemApi;
import com.xiaomi.smarthome.library.crypto.SHA1Util;

import java.net.URLEncoder;

public class UserAgentUtil {
    /**
     * Cached user agent. It is null until the first getUserAgent call and again after clear, and
     * it is read and written under sLock.
     */
    private static volatile String sUserAgent;
    private static final String APP_KEY_WORD = "SmartHome";
    private static final Object sLock = new Object();
    private static final String APP_VERSION_PREFIX = "";

    public static void clear() {
        synchronized (sLock) {
            sUserAgent = null;
        }
    }

    public static String getUserAgent(Context context) {
        synchronized (sLock) {
            if (sUserAgent == null) {
                // The region decides which digest hides the IMEI: getSHA2Digest for Europe and MD5
                // elsewhere. The region is also passed to getDeviceId.
                boolean isEurope = ServerCompact.isEurope(context);
                String md5Imei;
                String imei = SystemApi.getInstance().getImei(context);
                ServerBean currentServer = ServerCompact.getCurrentServer(context);
                // An empty country code is used when no current server is set.
                String countryCode = currentServer != null ? currentServer.countryCode : "";
                if (isEurope) {
                    md5Imei = SHA1Util.getSHA2Digest(imei);
                } else {
                    md5Imei = StringUtil.getMd5Digest(imei);
                }

                //格式定义：OS name + OS version + APP version + brand + model + OS incremental + device ID
                // + region + hash(IMEI) + md5(mid) + "SmartHome" + channel + cid + CPU arch
                final String userAgent = SystemApi.getInstance().getOsName().replace("-", "")
                        + "-" + SystemApi.getInstance().getOsVersion().replace("-", "")
                        + "-" + SystemApi.getInstance().getAppVersion(context).replace("-", "")
                        + "-" + SystemApi.getInstance().getDeviceBrand().replace("-", "")
                        + "-" + SystemApi.getInstance().getDeviceModel().replace("-", "")
                        + "-" + SystemApi.getInstance().getOsIncremental().replace("-", "")
                        + "-" + SystemApi.getInstance().getDeviceId(context, isEurope).replace("-", "")
                        + "-" + countryCode.replace("-", "")
                        + "-" + md5Imei.replace("-", "")
                        + "-" + StringUtil.getMd5Digest(AccountDepApi.getInstance().getMiId())
                        + "-" + APP_KEY_WORD
                        + "-" + MiJiaEnvironment.getChannel()
                        + "-" + CombinedCidGenerator.getCombinedCid(context)
                        + "-" + getCPUArcDesc();
                // Sanitizing before caching means later calls reuse the already encoded string.
                sUserAgent = sanitizeUA(userAgent);
            }
            return sUserAgent;
        }
    }

    // CPU arc type: -1 unknown, 0 32 and 64, 1 32, 2 64
    public static String getCPUArcDesc() {
        // Each branch reads getCPUArcType again. Unknown (-1) and any value outside 0..2 both give
        // "0".
        if (MiJiaEnvironment.getCPUArcType() == -1) {
            return "0";
        } else if(MiJiaEnvironment.getCPUArcType() == 0) {
            return "32And64";
        } else if(MiJiaEnvironment.getCPUArcType() == 1) {
            return "32";
        } else if(MiJiaEnvironment.getCPUArcType() == 2) {
            return "64";
        }
        return "0";
    }

    /**
     * Null or empty input gives "". A string whose every char is printable ASCII is returned
     * unchanged. Otherwise each char outside that range is replaced by its UTF-8 percent encoding,
     * so "é" becomes "%C3%A9" and a tab becomes "%09". If encoding throws, the original string is
     * returned.
     */
    public static String sanitizeUA(String ua) {
        if (TextUtils.isEmpty(ua)) {
            return "";
        }
        if (checkValid(ua)) {
            return ua;
        }
        try {
            StringBuilder builder = new StringBuilder(ua.length());
            for (int i = 0, length = ua.length(); i < length; i++) {
                char c = ua.charAt(i);
                if (!isValidOkHttpHeaderValue(c)) {
                    builder.append(URLEncoder.encode("" + c, "UTF-8"));
                } else {
                    builder.append(c);
                }
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return ua;
        }
    }

    /**
     * Null or empty counts as valid; otherwise a single char outside the printable range makes the
     * whole string invalid.
     */
    public static boolean checkValid(String value) {
        if (TextUtils.isEmpty(value)) {
            return true;
        }
        for (int i = 0, length = value.length(); i < length; i++) {
            if (!isValidOkHttpHeaderValue(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidOkHttpHeaderValue(char c) {
        // Accepts 0x20 (space) through 0x7E; control characters, including tab, and DEL (0x7F) are
        // rejected.
        return (c > '\u001f' && c < '\u007f');
    }
}
