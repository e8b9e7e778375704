/*
 * Defines the region codes a ServerBean carries as pairs of a country code and a machine code, and
 * answers region questions by comparing a bean's fields with them. Region tests (isX) go through
 * isInRegion on the country code, and server tests (isXServer) go through isInServer on the
 * machine code; both are null-tolerant and ignore case. isEurope is the exception: it matches the
 * machine code exactly. Several regions share machine code "sg", so a machine code alone does not
 * identify a country. Template beans live in private static fields and are handed out only through
 * factory methods that return clone().
 */
package com.xiaomi.smarthome.frame.server_compact;

import android.text.TextUtils;

public final class ServerConstants {
    public static final String NEW_CN_COUNTRY_CODE = "CN";
    public static final String NEW_CN_MACHINE_CODE = "cn";

    /**
     * The TK, KR, TW, HK, IN, US and SG machine codes all hold the same value "sg". Only the
     * country code tells these beans apart.
     */
    public static final String NEW_TK_COUNTRY_CODE = "TK";
    public static final String NEW_TK_MACHINE_CODE = "sg";

    public static final String NEW_DE_COUNTRY_CODE = "DE";
    public static final String NEW_DE_MACHINE_CODE = "de";

    public static final String NEW_KR_COUNTRY_CODE = "KR";
    public static final String NEW_KR_MACHINE_CODE = "sg";

    public static final String NEW_TW_COUNTRY_CODE = "TW";
    public static final String NEW_TW_MACHINE_CODE = "sg";

    public static final String NEW_HK_COUNTRY_CODE = "HK";
    public static final String NEW_HK_MACHINE_CODE = "sg";

    public static final String NEW_IN_COUNTRY_CODE = "IN";
    public static final String NEW_IN_MACHINE_CODE = "sg";

    // 真正的印度的数据
    public static final String NEW_IN_TRUE_COUNTRY_CODE = "IN";
    public static final String NEW_IN_TRUE_MACHINE_CODE = "i2";

    /**
     * The plain US pair uses country code "US_SG", which isAmerica (country "US") does not match.
     * Only the true pair US/us counts as America, and isSingaporeServer matches the plain pair's
     * machine code "sg".
     */
    public static final String NEW_US_COUNTRY_CODE = "US_SG";
    public static final String NEW_US_MACHINE_CODE = "sg";

    public static final String NEW_US_TRUE_COUNTRY_CODE = "US";
    public static final String NEW_US_TRUE_MACHINE_CODE = "us";

    public static final String NEW_SG_COUNTRY_CODE = "SG";
    public static final String NEW_SG_MACHINE_CODE = "sg";

    public static final String NEW_RU_COUNTRY_CODE = "RU";
    public static final String NEW_RU_MACHINE_CODE = "ru";

    /**
     * Staging is lower case "st" in both fields. Comparisons ignore case, so "ST" also counts as
     * staging.
     */
    public static final String NEW_ST_COUNTRY_CODE = "st";
    public static final String NEW_ST_MACHINE_CODE = "st";

    /**
     * Country codes with no machine code of their own here. Of these, only GB has a dedicated
     * test, isUK.
     */
    public static final String GB_COUNTRY_CODE = "GB";
    public static final String FR_COUNTRY_CODE = "FR";
    public static final String ID_COUNTRY_CODE = "ID";
    public static final String IT_COUNTRY_CODE = "IT";
    public static final String ES_COUNTRY_CODE = "ES";


    /**
     * 老地区
     */
    public static final String OLD_CN_COUNTRY_CODE = "cn";
    /**
     * The OLD_* codes are all lower case but are not always the lower-cased new code. For example,
     * OLD_TK is "tr" while NEW_TK is "TK", and the true-US old code is "us_true".
     */
    public static final String OLD_TK_COUNTRY_CODE = "tr";
    public static final String OLD_DE_COUNTRY_CODE = "de";
    public static final String OLD_KR_COUNTRY_CODE = "kr";
    public static final String OLD_TW_COUNTRY_CODE = "tw";
    public static final String OLD_HK_COUNTRY_CODE = "hk";
    public static final String OLD_IN_COUNTRY_CODE = "in";
    public static final String OLD_IN_TRUE_COUNTRY_CODE = "i2";

    public static final String OLD_US_COUNTRY_CODE = "us";
    public static final String OLD_US_TRUE_COUNTRY_CODE = "us_true";
    public static final String OLD_SG_COUNTRY_CODE = "sg";
    public static final String OLD_RU_COUNTRY_CODE = "ru";
    public static final String OLD_ST_COUNTRY_CODE = "st";


    /**
     * True only for a non-null bean whose country code is neither CN nor st, case ignored. A
     * non-null bean with a null country code therefore counts as international.
     */
    public static boolean isInternationalServer(ServerBean serverBean) {
        return serverBean != null && !isChinaMainLand(serverBean) && !isStaging(serverBean);
    }

    public static boolean isChinaMainLand(ServerBean serverBean) {
        return isInRegion(serverBean, NEW_CN_COUNTRY_CODE);
    }

    /**
     * Unlike the other region tests, this one reads the machine code, not the country code, and
     * compares it case-sensitively via TextUtils.equals. A bean with country "FR" and machine "de"
     * is Europe; one with machine "DE" is not.
     */
    public static boolean isEurope(ServerBean serverBean) {
        return serverBean != null && TextUtils.equals(serverBean.machineCode, NEW_DE_MACHINE_CODE);
    }

    public static boolean isEuropeServer(ServerBean serverBean) {
        return isInServer(serverBean, NEW_DE_MACHINE_CODE);
    }

    public static boolean isKorea(ServerBean serverBean) {
        return isInRegion(serverBean, NEW_KR_COUNTRY_CODE);
    }

    public static boolean isTW(ServerBean serverBean) {
        return isInRegion(serverBean, NEW_TW_COUNTRY_CODE);
    }

    public static boolean isIndia(ServerBean serverBean) {
        return isInRegion(serverBean, NEW_IN_COUNTRY_CODE);
    }

    public static boolean isIndiaServer(ServerBean serverBean) {
        return isInServer(serverBean, NEW_IN_TRUE_MACHINE_CODE);
    }

    public static boolean isUK(ServerBean serverBean) {
        return isInRegion(serverBean, GB_COUNTRY_CODE);
    }

    public static boolean isAmerica(ServerBean serverBean) {
        return isInRegion(serverBean, NEW_US_TRUE_COUNTRY_CODE);
    }

    public static boolean isAmericaServer(ServerBean serverBean) {
        return isInServer(serverBean, NEW_US_TRUE_MACHINE_CODE);
    }

    public static boolean isRussia(ServerBean serverBean) {
        return isInRegion(serverBean, NEW_RU_COUNTRY_CODE);
    }

    public static boolean isRussiaServer(ServerBean serverBean) {
        return isInServer(serverBean, NEW_RU_MACHINE_CODE);
    }

    /**
     * Country-code test, so only "SG" beans pass. By contrast, isSingaporeServer is true for every
     * template built with machine code "sg", including TW, HK and KR.
     */
    public static boolean isSingapore(ServerBean serverBean) {
        return isInRegion(serverBean, NEW_SG_COUNTRY_CODE);
    }

    public static boolean isSingaporeServer(ServerBean serverBean) {
        return isInServer(serverBean, NEW_SG_MACHINE_CODE);
    }

    public static boolean isStaging(ServerBean serverBean) {
        return isInRegion(serverBean, NEW_ST_COUNTRY_CODE);
    }

    /**
     * Returns false for a null bean or a null code. A null bean.countryCode also gives false,
     * because equalsIgnoreCase(null) is false. The method is public, so any country code can be
     * tested, e.g. isInRegion(bean, FR_COUNTRY_CODE).
     */
    public static boolean isInRegion(ServerBean serverBean, String countryCode) {
        return serverBean != null && countryCode != null && countryCode.equalsIgnoreCase(serverBean.countryCode);
    }

    private static boolean isInServer(ServerBean serverBean, String machineCode) {
        return serverBean != null && machineCode != null && machineCode.equalsIgnoreCase(serverBean.machineCode);
    }

    /**
     * Templates built from a machine code, a country code and an empty string, in that argument
     * order. TW, HK and SG all pass NEW_SG_MACHINE_CODE. IN_SERVER and US_SERVER use the true
     * pairs i2/IN and us/US rather than sg.
     */
    private static final ServerBean CN_SERVER = new ServerBean(NEW_CN_MACHINE_CODE, NEW_CN_COUNTRY_CODE, "");
    private static final ServerBean TW_SERVER = new ServerBean(NEW_SG_MACHINE_CODE, NEW_TW_COUNTRY_CODE, "");
    private static final ServerBean HK_SERVER = new ServerBean(NEW_SG_MACHINE_CODE, NEW_HK_COUNTRY_CODE, "");
    private static final ServerBean SG_SERVER = new ServerBean(NEW_SG_MACHINE_CODE, NEW_SG_COUNTRY_CODE, "");
    private static final ServerBean IN_SERVER = new ServerBean(NEW_IN_TRUE_MACHINE_CODE, NEW_IN_TRUE_COUNTRY_CODE, "");
    private static final ServerBean US_SERVER = new ServerBean(NEW_US_TRUE_MACHINE_CODE, NEW_US_TRUE_COUNTRY_CODE, "");
    private static final ServerBean DE_SERVER = new ServerBean(NEW_DE_MACHINE_CODE, NEW_DE_COUNTRY_CODE, "");
    private static final ServerBean KR_SERVER = new ServerBean(NEW_KR_MACHINE_CODE, NEW_KR_COUNTRY_CODE, "");
    private static final ServerBean RU_SERVER = new ServerBean(NEW_RU_MACHINE_CODE, NEW_RU_COUNTRY_CODE, "");
    private static final ServerBean ST_SERVER = new ServerBean(NEW_ST_MACHINE_CODE, NEW_ST_COUNTRY_CODE, "");

    /**
     * Each factory returns the result of clone() on its template, cast to ServerBean, so the
     * static fields are never returned directly.
     */
    public static ServerBean CN_SERVER() {
        return (ServerBean) CN_SERVER.clone();
    }

    public static ServerBean TW_SERVER() {
        return (ServerBean) TW_SERVER.clone();
    }

    public static ServerBean HK_SERVER() {
        return (ServerBean) HK_SERVER.clone();
    }

    public static ServerBean SG_SERVER() {
        return (ServerBean) SG_SERVER.clone();
    }

    public static ServerBean IN_SERVER() {
        return (ServerBean) IN_SERVER.clone();
    }

    public static ServerBean US_SERVER() {
        return (ServerBean) US_SERVER.clone();
    }

    public static ServerBean DE_SERVER() {
        return (ServerBean) DE_SERVER.clone();
    }

    public static ServerBean KR_SERVER() {
        return (ServerBean) KR_SERVER.clone();
    }

    public static ServerBean RU_SERVER() {
        return (ServerBean) RU_SERVER.clone();
    }

    public static ServerBean ST_SERVER() {
        return (ServerBean) ST_SERVER.clone();
    }

}
