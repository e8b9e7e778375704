/*
 * Shared constants for plugin updating. They cover a check delay, a preference file name, plugin
 * type strings, handler message codes, RN directory, config and signature settings, and RN SDK
 * state codes and keys. The class also holds a comparator that orders strings by their digits and
 * two id range checks.
 */
package com.xiaomi.smarthome.plugin.update;

import com.xiaomi.smarthome.newui.utils.NumberUtils;

import java.io.File;
import java.util.Comparator;

public class PluginPackageConstant {
    /**
     * Two minutes, that is 120000 ms.
     */
    public static final long CHECK_ALL_PLUGIN_DELAY = 60000 * 2;
    public static final String PLUGIN_RECORD_LIST_PREF = "plugin_record_list.parcel2";
    /**
     * Orders strings in ascending order of the integer formed from all their digits: "1.2.10"
     * becomes 1210 and sorts after "1.3.9", which becomes 139. Text with no digits, or digits
     * beyond the int range, parses to 0 and logs a warning. The stripped numbers are never
     * negative, so w1 - w2 cannot overflow.
     */
    public static final Comparator<? super String> COM_S2B = (Comparator<String>) (o1, o2) -> {
        int w1 = NumberUtils.valueOf(o1.replaceAll("\\D+", ""), 0);
        int w2 = NumberUtils.valueOf(o2.replaceAll("\\D+", ""), 0);
        return w1 - w2;
    };

    public static final String PLUGIN_TYPE_H5 = "h5";
    public static final String PLUGIN_TYPE_APK = "apk";
    public static final String PLUGIN_TYPE_RN = "rn";
    public static final String PLUGIN_TYPE_RN_SDK = "rnsdk";
    public static final String PLUGIN_TYPE_MPK = "mpk";
    public static final int MSG_ON_SERVER_CHANGED = 4;
    public static final int MSG_DOWNLOAD_DEBUG_PLUGIN = 18;

    //rn plugin
    public static final String RN_DIR_A = "android";
    public static final String RN_DIR_B = "_android";
    public static final String RN_PROJECT_JSON = "project.json";
    public static final String RN_CONF_A = "conf.json";
    public static final String RN_CONF_B = "_conf.json";

    public static final String RN_DOWNLOAD_DIR_KEY = "download";
    public static final String RN_INSTALL_DIR_KEY = "install";
    public static final String RN_SDK_DIR_KEY = "rnsdk";

    //rn sign
    public static final String RN_BUNDLE_HASH_ALGORITHM = "SHA-256";
    public static final String RN_BUNDLE_SIGNATURE_ALGORITHM = "SHA256withECDSA";
    public static final int RN_SIGNATURE_LEN_MIN = 1024;
    public static final String RN_CERT_FLAG = "-----BEGIN ";

    public static final String ACTION_RN_PLUGIN_SWITCH_CHANGED = "rn_plugin_darkmode_switch_changed";

    /**
     * action and msg for RN SDK
     */
    public static final int MSG_PROCESS_RN_SDK = 24;
    public static final int MSG_PROCESS_AFTER_RN_INSTALLED = 25;
    public static final int MSG_DELETE_PLUGIN = 26;
    public static final int MSG_DELETE_OLD_PLUGIN = 27;

    public static final String ACTION_DOWNRNSDK = "downrnsdk_action";
    public static final String KEY_RN_SDK_MAX_API_LEVEL = "max_rn_sdk";
    public static final String KEY_RNSDK_API_LEVEL = "sdk_api_level";
    public static final String KEY_RNSDK_TIMESTAMP = "timestamp";
    public static final String KEY_RNSDK_PATH = "path";
    /**
     * RN SDK state codes, running from unknown through installed, with FORBIDDEN kept apart at 10.
     */
    public static final int RN_SDK_UNKNOWN = 0;
    public static final int RN_SDK_FAILURE = 1;
    public static final int RN_SDK_UPDATING = 2;
    public static final int RN_SDK_UPDATED = 3;
    public static final int RN_SDK_DOWNLOADING = 4;
    public static final int RN_SDK_DOWNLOADED = 5;
    public static final int RN_SDK_INSTALLING = 6;
    public static final int RN_SDK_INSTALLED = 7;
    public static final int RN_SDK_FORBIDDEN = 10;
    public static final String KEY_RN_SDK_IS_FORBIDDEN = "rn_sdk_is_forbidden";
    /**
     * With "/" as the separator this is "/plugin/rnsdk", and the config suffix below becomes
     * "/plugin/rnsdk_config".
     */
    public static final String RN_SDK_INSTALL_PATH_SUFFIX = File.separator + "plugin" + File.separator + RN_SDK_DIR_KEY;
    public static final String RN_SDK_CONFIG_FILE_PATH_SUFFIX = RN_SDK_INSTALL_PATH_SUFFIX + "_config";
    public static final String RN_SDK_TIMESTAMP_PREFIX = "#";
    public static final String RN_SDK_TIMESTAMP_FORBIDDEN = "!";
    public static final String ACTION_DEVICE_DELETED = "device_was_deleted";



    /**
     * 判断是否为合法的 RNPackageId
     *
     * @param rnPackageId RN bundle 升级包 id
     * @return 若 rnPackageId >= 1000000 返回 true, 否则 false
     */
    public static final boolean IS_VALID_RN_PACKAGE_ID(long rnPackageId) {
        // The bound is inclusive: 1000000 is valid and 999999 is not.
        return rnPackageId >= 1000000L;
    }

    /**
     * 判断是否为合法的 RNPluginId
     *
     * @param rnPluginId RN 插件 id
     * @return 若 rnPluginId >= 1000000 返回 true, 否则 false
     */
    public static final boolean IS_VALID_RN_PLUGIN_ID(long rnPluginId) {
        // Same inclusive bound as the package id check.
        return rnPluginId >= 1000000L;
    }
}
