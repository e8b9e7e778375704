/*
 * Static entry points for asking which server region a bean or the current app context belongs to,
 * and for picking a per-region download URL out of a JSON object. Every overload that takes a
 * ServerBean hands straight to ServerConstants. Every overload that takes a Context hands to the
 * ServerApi singleton, and getCompatOldCountryCode goes to the ServerChooseCacheManager singleton,
 * so nothing is computed or cached in this class. The URL helpers hold the only logic here:
 * getDownUrl maps the bean's region to a JSON key, and getDownUrlDefaultCN falls back to the "cn"
 * key when that gives nothing.
 */
package com.xiaomi.smarthome.frame.server_compact;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.smarthome.core.server.ServerApi;
import com.xiaomi.smarthome.core.server.internal.globaldynamicsetting.ServerChooseCacheManager;

import org.json.JSONObject;

public class ServerCompact {
    private static final String TAG = "ServerCompact";
    /**
     * Keys looked up in the download-URL JSON by getDownUrl. They are lower-case two-letter keys
     * matched exactly by optString, so a JSON object keyed "US" would not be found.
     */
    public static final String AmericaAbbreviate = "us";
    public static final String RussiaAbbreviate = "ru";
    public static final String EuropeAbbreviate = "de";
    public static final String ChinaMainLandAbbreviate = "cn";
    public static final String SingaporeAbbreviate = "sg";
    public static final String IndiaAbbreviate = "in";

    public static String getCompatOldCountryCode(ServerBean serverBean) {
        return ServerChooseCacheManager.getInstance().getCompatOldCountryCode(serverBean);
    }

    public static ServerBean getCurrentServer(Context context) {
        return ServerApi.getInstance().getCurrentServer(context);
    }

    public static boolean isInternationalServer(Context context) {
        return ServerApi.getInstance().isInternationalServer(context);
    }

    /**
     * ServerBean overloads take the bean as given and accept null, for which the ServerConstants
     * tests return false.
     */
    public static boolean isInternationalServer(ServerBean serverBean) {
        return ServerConstants.isInternationalServer(serverBean);
    }

    public static boolean isChinaMainLand(ServerBean serverBean) {
        return ServerConstants.isChinaMainLand(serverBean);
    }

    public static boolean isChinaMainLand(Context context) {
        return ServerApi.getInstance().isChinaMainLand(context);
    }

    public static boolean isEurope(Context context) {
        return ServerApi.getInstance().isEurope(context);
    }

    public static boolean isEurope(ServerBean serverBean) {
        return ServerConstants.isEurope(serverBean);
    }

    /**
     * isEurope and isEuropeServer both test the machine code against "de", but isEurope compares
     * case-sensitively and isEuropeServer ignores case. A bean with machine code "DE" is therefore
     * a Europe server but not Europe.
     */
    public static boolean isEuropeServer(ServerBean serverBean) {
        return ServerConstants.isEuropeServer(serverBean);
    }

    public static boolean isKorea(Context context) {
        return ServerApi.getInstance().isKorea(context);
    }

    public static boolean isKorea(ServerBean serverBean) {
        return ServerConstants.isKorea(serverBean);
    }

    public static boolean isTW(ServerBean serverBean) {
        return ServerConstants.isTW(serverBean);
    }

    public static boolean isTW(Context context) {
        return ServerApi.getInstance().isTW(context);
    }

    public static boolean isIndia(ServerBean serverBean) {
        return ServerConstants.isIndia(serverBean);
    }

    /**
     * Unlike isIndia, which matches any bean whose country code is "IN", this requires machine
     * code "i2". A bean with country "IN" and machine "sg" is India but not an India server.
     */
    public static boolean isIndiaServer(ServerBean serverBean) {
        return ServerConstants.isIndiaServer(serverBean);
    }

    public static boolean isIndia(Context context) {
        return ServerApi.getInstance().isIndia(context);
    }

    public static boolean isUK(ServerBean serverBean) {
        return ServerConstants.isUK(serverBean);
    }

    public static boolean isUK(Context context) {
        return ServerApi.getInstance().isUK(context);
    }

    public static boolean isAmerica(ServerBean serverBean) {
        return ServerConstants.isAmerica(serverBean);
    }

    public static boolean isAmericaServer(ServerBean serverBean) {
        return ServerConstants.isAmericaServer(serverBean);
    }

    public static boolean isAmerica(Context context) {
        return ServerApi.getInstance().isAmerica(context);
    }

    public static boolean isRussia(ServerBean serverBean) {
        return ServerConstants.isRussia(serverBean);
    }

    public static boolean isRussiaServer(ServerBean serverBean) {
        return ServerConstants.isRussiaServer(serverBean);
    }

    public static boolean isRussia(Context context) {
        return ServerApi.getInstance().isRussia(context);
    }

    public static boolean isSingapore(ServerBean serverBean) {
        return ServerConstants.isSingapore(serverBean);
    }

    public static boolean isSingaporeServer(ServerBean serverBean) {
        return ServerConstants.isSingaporeServer(serverBean);
    }

    public static boolean isSingapore(Context context) {
        return ServerApi.getInstance().isSingapore(context);
    }

    public static boolean isStaging(ServerBean serverBean) {
        return ServerConstants.isStaging(serverBean);
    }

    public static boolean isStaging(Context context) {
        return ServerApi.getInstance().isStaging(context);
    }

    /**
     * These factories return whatever ServerConstants' clone-based factories produce, never the
     * static template objects themselves.
     */
    public static ServerBean CN_SERVER() {
        return ServerConstants.CN_SERVER();
    }

    public static ServerBean TW_SERVER() {
        return ServerConstants.TW_SERVER();
    }

    public static ServerBean HK_SERVER() {
        return ServerConstants.HK_SERVER();
    }

    public static ServerBean SG_SERVER() {
        return ServerConstants.SG_SERVER();
    }

    public static ServerBean IN_SERVER() {
        return ServerConstants.IN_SERVER();
    }

    public static ServerBean US_SERVER() {
        return ServerConstants.US_SERVER();
    }

    public static ServerBean DE_SERVER() {
        return ServerConstants.DE_SERVER();
    }

    public static ServerBean KR_SERVER() {
        return ServerConstants.KR_SERVER();
    }

    public static ServerBean RU_SERVER() {
        return ServerConstants.RU_SERVER();
    }

    public static ServerBean ST_SERVER() {
        return ServerConstants.ST_SERVER();
    }

    /**
     * Example: a TW bean (country "TW", machine "sg") matches none of getDownUrl's branches and
     * yields "". This method then returns urlJson's "cn" value, or "" if urlJson is null. The
     * final null check keeps the result non-null for callers.
     */
    public static String getDownUrlDefaultCN(ServerBean server, JSONObject urlJson) {
        String downUrl = getDownUrl(server, urlJson);
        if (TextUtils.isEmpty(downUrl) && urlJson != null) {
            downUrl = urlJson.optString(ChinaMainLandAbbreviate);
        }
        return downUrl == null ? "" : downUrl;
    }

    /**
     * Returns "" for a null urlJson, for a null server, or for a region with no branch here, such
     * as the KR, TW and HK templates from ServerConstants. Branch order matters. CN and staging
     * share the "cn" key and are tested first. Europe is tested by machine code, so a bean with
     * country "RU" and machine "de" takes the "de" key before the Russia branch is reached. A
     * matched region whose key is absent gets optString's empty default.
     */
    public static String getDownUrl(ServerBean server, JSONObject urlJson) {
        if (urlJson == null) {
            return "";
        }
        String targetUrl = "";
        if (ServerCompact.isChinaMainLand(server) || ServerCompact.isStaging(server)) {
            targetUrl = urlJson.optString(ChinaMainLandAbbreviate);
        } else if (ServerCompact.isSingapore(server)) {
            targetUrl = urlJson.optString(SingaporeAbbreviate);
        } else if (ServerCompact.isAmerica(server)) {
            targetUrl = urlJson.optString(AmericaAbbreviate);
        } else if (ServerCompact.isEurope(server)) {
            targetUrl = urlJson.optString(EuropeAbbreviate);
        } else if (ServerCompact.isRussia(server)) {
            targetUrl = urlJson.optString(RussiaAbbreviate);
        } else if (ServerCompact.isIndia(server)) {
            targetUrl = urlJson.optString(IndiaAbbreviate);
        }
        return targetUrl;
    }
}
