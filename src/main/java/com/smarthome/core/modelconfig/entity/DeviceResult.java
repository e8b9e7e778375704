/*
 * Turns one device-model JSON object from the server into a flat DeviceResult and can also write a
 * PluginDeviceInfo back out as a JSON string under the same key names. parseFromJsonObj reads
 * every key with the lenient opt* accessors, normalises icon paths through parseLink and folds
 * several gateway flags into the single mGateway bit set through mergeGateway. The key constants
 * are the only link between the parse and stringify paths, so renaming one changes both the parsed
 * input and the written output.
 */
package com.smarthome.core.modelconfig.entity;

import android.text.TextUtils;

import com.smarthome.core.modelconfig.PluginDeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备配置信息
 */
public class DeviceResult {
    public String mName;

    public String mModel;

    public String mDesc;

    public String mIconOn;

    public String mIconOff;

    public String mIconOffline;

    public String mIconBluetoothPair;

    public String mIconReal;

    public String mIcon336;

    /**
     * Filled from "pd_id", which is a separate key from the "pid" that fills mPid; both stay 0
     * when their key is absent.
     */
    public int mProductId;

    public int mPid;

    /**
     * Remains null unless the input carries a "model_regex" JSON object; every other
     * reference-typed field is set to a non-null value by parseFromJsonObj.
     */
    public ModelRegex mModelRegex;

    public int mMinAppVersion;

    public int mStatus;

    public int mBindConfirm;

    /**
     * 品牌名称
     */
    public String mBrandName;

    /**
     * 分类名称
     */
    public String mCategoryName;

    /**
     * After parsing this is never null: it is an empty list when "relations" is missing, and each
     * element passes through optString, so non-string array entries arrive as their string form.
     */
    public List<String> mRelations;

    /**
     * 分类ID
     */
    public int mSubCategoryId;

    /**
     * 品牌ID
     */
    public int brandId;

    /**
     * Read with optLong, so a missing or non-numeric "verified_time" gives 0.
     */
    public long verifiedTime;

    public int mBluetoothBindStyle;

    public int mOfflineEnter;

    public int mSupportPermissionControl;

    public int mSupportWexinShare;

    public int mBluetoothMatch;

    public int mBluetoothRssi;

    public int mSupportVoiceCtrl;

    public int mSupportBeingVoiceCtrlED;

    public int mSupportOpHistory;

    public int mIsBluetoothSecurityChip;

    public int mIsBluetoothGateway;

    public int mIsMeshGateway;

    /**
     * Stored as the raw int from "fiveG_wifi", while stringfyPluginDeviceInfo writes 1 or 0 from
     * the boolean isSupport5G() getter.
     */
    public int isSupport5G;

    public int mRank;

    public int mInheritId;

    /**
     * Parsing casts the int to byte, which keeps only the low 8 bits, so a "member_cnt" of 300 is
     * stored as 44.
     */
    public byte mMemberCnt;

    public int mSupportUwb;

    /**
     * 网关能力位
     */
    public int mGateway;

    public String mPrivacyVer;

    public int mEthType;

    public String mLocalizations;


    /**
     * Holds the two strings of the "model_regex" object; a missing "ssid" or "passwd" key becomes
     * an empty string, not null.
     */
    public static class ModelRegex {
        public String ssid;
        public String passwd;

        public static ModelRegex parseFromJsonObj(JSONObject object) {
            ModelRegex modelRegex = new ModelRegex();
            modelRegex.ssid = object.optString("ssid");
            modelRegex.passwd = object.optString("passwd");
            return modelRegex;
        }
    }

    public DeviceResult() {
    }

    /**
     * 添加配网方式
     */
    public int mScType;

    /**
     * 添加配网方式状态
     */
    public int mScStatus;

    /**
     * Read from "sc_failed" and written back under the same key by stringfyPluginDeviceInfo.
     */
    public int mSCFailed;

    /**
     * 支持配网方式
     */
    public List<Integer> mScTypeMore;

    /**
     * Filled from "sc_type_more_v2" in the same way mScTypeMore is filled from "sc_type_more"; it
     * is always non-null after parsing, and empty when the key is absent.
     */
    public List<Integer> mWifiSendWays;



    private static final String KEY_MODEL = "model";

    private static final String KEY_PD_ID = "pd_id";

    private static final String KEY_MIN_APP_VERSION = "min_app_version";

    private static final String KEY_NAME = "name";

    private static final String KEY_MODEL_REGEX = "model_regex";

    private static final String KEY_DESC = "desc";

    private static final String KEY_PID = "pid";

    private static final String KEY_STATUS = "status";

    private static final String KEY_BRAND_NAME = "brand_name";

    private static final String KEY_CATG_NAME = "cate_name";

    private static final String KEY_SC_TYPE = "sc_type";

    private static final String KEY_SC_FAILED = "sc_failed";

    private static final String KEY_SC_STATUS = "sc_status";

    private static final String KEY_SC_TYPE_MORE = "sc_type_more";

    private static final String KEY_BT_IS_SECURE = "bt_is_secure";

    private static final String KEY_BT_GATEWAY = "bt_gateway";

    private static final String KEY_SC_TYPE_MORE_V2 = "sc_type_more_v2";

    private static final String KEY_ICON_ON = "icon_on";

    private static final String KEY_ICON_OFF = "icon_off";

    private static final String KEY_ICON_OFFLINE = "icon_offline";

    private static final String KEY_ICON_336 = "icon_336";

    private static final String KEY_ICON_BLUETOOTH_PAIR = "icon_bluetooth_pairing";

    private static final String KEY_ICON_REAL = "icon_real";

    private static final String KEY_OPERATION_HISTORY = "op_history";

    private static final String KEY_VOICE_CONTROL = "voice_control";

    private static final String KEY_VOICE_CTRL_ED = "voice_ctrl_ed";

    private static final String KEY_WEXIN_SHARE = "wexin_share";

    private static final String KEY_BT_BIND_STYLE = "bt_bind_style";

    private static final String KEY_CT_OFFLINE_ENTER = "ct_offline_enter";

    private static final String KEY_BT_MATCH = "bt_match";

    private static final String KEY_BT_RSSI = "bt_rssi";

    private static final String KEY_CENTRE = "centre";

    private static final String KEY_PRIVATY_VER = "privacy_ver";

    private static final String KEY_PERMISSION_CONTROL = "permission_control";

    private static final String KEY_SUPPORT_5G_WIFI = "fiveG_wifi";

    private static final String KEY_BIND_CONFIRM = "bind_confirm";

    private static final String KEY_SUBCATEGORY_ID = "subcategory_id";

    private static final String KEY_BRAND_ID = "brand_id";

    private static final String KEY_VERIFIED_TIME = "verified_time";

    private static final String KEY_RELATIONS = "relations";

    private static final String KEY_RANK = "rank";

    private static final String KEY_INFRARED_GATEWAY = "infrared_gateway";

    private static final String KEY_MEMBER_CNT = "member_cnt";

    private static final String KEY_INHERIT_ID = "inherit_id";

    /**
     * Prepended by parseLink to icon values that are neither empty nor already start with "http".
     */
    private static final String DEFAULT_ICON_URL_PREFIX = "https://cdn.fds.example";

    private static final String KEY_DISPLAY_TYPE_LIST = "display_type_list";
    /**
     * The only two "zigbee_gateway" values that mergeGateway recognises: 2 adds bit 4 and 4 adds
     * bit 8, and any other value adds nothing.
     */
    public static final int GATEWAY_ZIGBEE12 = 2;
    public static final int GATEWAY_ZIGBEE30 = 4;

    private static final String KEY_IS_MESH_GATEWAY = "mesh_gateway";

    private static final String KEY_SUPPORT_UWB = "support_uwb";

    private static final String KEY_ETH_TYPE = "eth_type";

    private static final String KEY_SSID_TYPE = "ssid_type";

    private static final String KEY_LOCALIZATIONS = "localizations";

    public int mIsCentre;

    /**
     * Always non-null after parsing, and an empty list when "display_type_list" is missing.
     */
    public List<Integer> displayTypeList;

    /**
     * Keeps true unless parseFromJsonObj finds "ssid_type" equal to exactly 1.
     */
    public boolean isNeedSSID = true;
    /**
     * Each read uses opt* accessors, so missing keys never throw: ints default to 0, strings to
     * "", and the list fields to empty lists. The call to mergeGateway must stay after
     * mIsBluetoothGateway, mIsMeshGateway and mSupportUwb are assigned, because it reads those
     * fields.
     */
    public static DeviceResult parseFromJsonObj(JSONObject modelObj) {
        DeviceResult modelResult = new DeviceResult();
        modelResult.mModel = modelObj.optString(KEY_MODEL);
        modelResult.mProductId = modelObj.optInt(KEY_PD_ID);
        modelResult.mMinAppVersion = modelObj.optInt(KEY_MIN_APP_VERSION);
        modelResult.mName = modelObj.optString(KEY_NAME);
        modelResult.mBindConfirm = modelObj.optInt(KEY_BIND_CONFIRM);

        JSONObject regex = modelObj.optJSONObject(KEY_MODEL_REGEX);
        if (regex != null) {
            modelResult.mModelRegex = ModelRegex.parseFromJsonObj(regex);
        }

        modelResult.mDesc = modelObj.optString(KEY_DESC);
        modelResult.mPid = modelObj.optInt(KEY_PID);
        modelResult.mStatus = modelObj.optInt(KEY_STATUS);
        modelResult.mBrandName = modelObj.optString(KEY_BRAND_NAME);
        modelResult.mCategoryName = modelObj.optString(KEY_CATG_NAME);
        modelResult.mBluetoothBindStyle = modelObj.optInt(KEY_BT_BIND_STYLE);
        modelResult.mOfflineEnter = modelObj.optInt(KEY_CT_OFFLINE_ENTER);
        modelResult.mSupportPermissionControl = modelObj.optInt(KEY_PERMISSION_CONTROL);
        modelResult.mSupportWexinShare = modelObj.optInt(KEY_WEXIN_SHARE);
        modelResult.mBluetoothMatch = modelObj.optInt(KEY_BT_MATCH);
        modelResult.mBluetoothRssi = modelObj.optInt(KEY_BT_RSSI);
        modelResult.mSCFailed = modelObj.optInt(KEY_SC_FAILED);
        modelResult.mSupportVoiceCtrl = modelObj.optInt(KEY_VOICE_CONTROL);
        modelResult.mSupportBeingVoiceCtrlED = modelObj.optInt(KEY_VOICE_CTRL_ED);
        modelResult.mSupportOpHistory = modelObj.optInt(KEY_OPERATION_HISTORY);
        modelResult.mScType = modelObj.optInt(KEY_SC_TYPE);
        modelResult.mScStatus = modelObj.optInt(KEY_SC_STATUS);
        JSONArray scTypeMore = modelObj.optJSONArray(KEY_SC_TYPE_MORE);
        // The list is created before the null check so that callers get an empty list rather than
        // null when "sc_type_more" is absent.
        modelResult.mScTypeMore = new ArrayList<>();
        if (scTypeMore != null) {
            for (int i=0;i<scTypeMore.length();i++) {
                modelResult.mScTypeMore.add(scTypeMore.optInt(i));
            }
        }
        modelResult.mIsBluetoothSecurityChip = modelObj.optInt(KEY_BT_IS_SECURE);
        modelResult.mIsBluetoothGateway = modelObj.optInt(KEY_BT_GATEWAY);

        // The six icon fields all go through parseLink, so relative paths gain the shared prefix
        // and absolute URLs are kept unchanged.
        modelResult.mIconOn = parseLink(modelObj, KEY_ICON_ON, DEFAULT_ICON_URL_PREFIX);
        modelResult.mIconOff = parseLink(modelObj, KEY_ICON_OFF, DEFAULT_ICON_URL_PREFIX);
        modelResult.mIconOffline = parseLink(modelObj, KEY_ICON_OFFLINE,
                DEFAULT_ICON_URL_PREFIX);
        modelResult.mIconBluetoothPair = parseLink(modelObj, KEY_ICON_BLUETOOTH_PAIR,
                DEFAULT_ICON_URL_PREFIX);
        modelResult.mIconReal = parseLink(modelObj, KEY_ICON_REAL, DEFAULT_ICON_URL_PREFIX);
        modelResult.mIcon336 = parseLink(modelObj, KEY_ICON_336, DEFAULT_ICON_URL_PREFIX);
        JSONArray scNewTypeMore = modelObj.optJSONArray(KEY_SC_TYPE_MORE_V2);
        modelResult.mWifiSendWays = new ArrayList<>();
        if (scNewTypeMore != null) {
            for (int i=0;i<scNewTypeMore.length();i++) {
                modelResult.mWifiSendWays.add(scNewTypeMore.optInt(i));
            }
        }

        modelResult.isSupport5G = modelObj.optInt(KEY_SUPPORT_5G_WIFI);
        modelResult.mSubCategoryId = modelObj.optInt(KEY_SUBCATEGORY_ID);
        JSONArray relationArray = modelObj.optJSONArray(KEY_RELATIONS);
        // The list is created before the null check for the same reason as mScTypeMore.
        modelResult.mRelations = new ArrayList<>();

        if (relationArray != null) {
            for (int i=0;i<relationArray.length();i++) {
                modelResult.mRelations.add(relationArray.optString(i));
            }
        }
        modelResult.brandId = modelObj.optInt(KEY_BRAND_ID);
        modelResult.verifiedTime = modelObj.optLong(KEY_VERIFIED_TIME);
        // display type list
        JSONArray displayTypeArray = modelObj.optJSONArray(KEY_DISPLAY_TYPE_LIST);
        modelResult.displayTypeList = new ArrayList<>();

        if (displayTypeArray != null) {
            for (int i = 0; i < displayTypeArray.length(); i++) {
                modelResult.displayTypeList.add(displayTypeArray.optInt(i));
            }
        }

        modelResult.mRank = modelObj.optInt(KEY_RANK);
        modelResult.mInheritId = modelObj.optInt(KEY_INHERIT_ID);
        modelResult.mIsMeshGateway = modelObj.optInt(KEY_IS_MESH_GATEWAY);
        // For example, a value of 200 becomes -56 after the byte cast.
        modelResult.mMemberCnt = (byte) modelObj.optInt(KEY_MEMBER_CNT);
        modelResult.mSupportUwb = modelObj.optInt(KEY_SUPPORT_UWB);
        // The infrared and zigbee values are read only here and are stored nowhere else, so
        // mGateway is their only trace on the parsed object.
        modelResult.mGateway = mergeGateway(modelResult.mIsBluetoothGateway, modelResult.mIsMeshGateway,
                modelObj.optInt(KEY_INFRARED_GATEWAY), modelObj.optInt(KEY_ZIGBEE_GATEWAY), modelResult.mSupportUwb);
        modelResult.mPrivacyVer = modelObj.optString(KEY_PRIVATY_VER);
        modelResult.mEthType = modelObj.optInt(KEY_ETH_TYPE);
        modelResult.mIsCentre = modelObj.optInt(KEY_CENTRE);
        // For example, "ssid_type" 1 gives false, while a value of 0, 2 or a missing key gives
        // true.
        modelResult.isNeedSSID = modelObj.optInt(KEY_SSID_TYPE) != 1;
        modelResult.mLocalizations = modelObj.optString(KEY_LOCALIZATIONS);
        return modelResult;
    }

    /**
     * Copies a PluginDeviceInfo's getters into a JSONObject keyed by the same constants that the
     * parser reads. The gateway bit set goes out under "gateway", not under the separate flag
     * keys. Booleans become ints: isSupport5G true gives 1, and isNeedSSID true gives "ssid_type"
     * 0, the inverse of the parser's rule.
     */
    public static String stringfyPluginDeviceInfo(PluginDeviceInfo modelObj) {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put(KEY_ICON_ON, modelObj.getIconOn())
                    .put(KEY_ICON_OFF, modelObj.getIconOff())
                    .put(KEY_ICON_OFFLINE, modelObj.getIconOffline())
                    .put(KEY_ICON_BLUETOOTH_PAIR, modelObj.getIconBluetoothPair())
                    .put(KEY_ICON_REAL, modelObj.getIconReal())
                    .put(KEY_MODEL, modelObj.getModel())
                    .put(KEY_PD_ID, modelObj.getProductId())
                    .put(KEY_MIN_APP_VERSION, modelObj.getMinAppVersion())
                    .put(KEY_NAME, modelObj.getName())
                    .put(KEY_PID, modelObj.getPid())
                    .put(KEY_MODEL_REGEX, modelObj.getModelRegex())
                    .put(KEY_STATUS, modelObj.getStatus())
                    .put(KEY_BT_BIND_STYLE, modelObj.getBluetoothBindStyle())
                    .put(KEY_CT_OFFLINE_ENTER, modelObj.getOfflineEnter())
                    .put(KEY_PERMISSION_CONTROL, modelObj.getSupportPermissionControl())
                    .put(KEY_BT_MATCH, modelObj.getBluetoothMatch())
                    .put(KEY_BT_RSSI, modelObj.getBluetoothRssi())
                    .put(KEY_SC_FAILED, modelObj.getSCFailed())
                    .put(KEY_VOICE_CONTROL, modelObj.getSupportVoiceCtrl())
                    .put(KEY_OPERATION_HISTORY, modelObj.getSupportOpHistory())
                    .put(KEY_SC_TYPE, modelObj.getScType())
                    .put(KEY_SC_STATUS, modelObj.getScStatus())
                    .put(KEY_SC_TYPE_MORE, modelObj.getScTypeMore())
                    .put(KEY_BT_IS_SECURE, modelObj.getBluetoothSecurityChip())
                    .put(KEY_BT_GATEWAY, modelObj.getBluetoothGateway())
                    .put(KEY_SC_TYPE_MORE_V2, modelObj.getWifiSendWays())
                    .put(KEY_SUPPORT_5G_WIFI, modelObj.isSupport5G() ? 1 : 0)
                    .put(KEY_SUBCATEGORY_ID, modelObj.getmSubCategoryId())
                    .put(KEY_RELATIONS, modelObj.getRelations())
                    .put(KEY_RANK, modelObj.getmRank())
                    .put(KEY_INHERIT_ID, modelObj.getmInheritId())
                    .put(KEY_IS_MESH_GATEWAY, modelObj.getMeshGateway())
                    .put(KEY_MEMBER_CNT, modelObj.getMemberCnt())
                    .put(KEY_GATEWAY, modelObj.mGateway)
                    .put(KEY_VERIFIED_TIME, modelObj.getVerifiedTime())
                    .put(KEY_DISPLAY_TYPE_LIST, modelObj.getDisplayTypeList())
                    .put(KEY_BRAND_ID, modelObj.getBrandId())
                    .put(KEY_PRIVATY_VER, modelObj.getPrivacyVer())
                    .put(KEY_ETH_TYPE, modelObj.getEthType())
                    .put(KEY_CENTRE, modelObj.getCentre())
                    .put(KEY_SSID_TYPE, modelObj.isNeedSSID() ? 0 : 1);

        } catch (JSONException e) {
            // Every put that ran before a failing one stays in deviceInfo, so the caller receives
            // a partial JSON string and not an exception.
            e.printStackTrace();
        }
        return deviceInfo.toString();
    }

    /**
     * Returns an empty string when the key is absent, because optString yields "". A value such as
     * "img/a.png" becomes baseUrl + "img/a.png", while a value starting with "http" is returned
     * untouched.
     */
    private static String parseLink(JSONObject obj, String key, String baseUrl) {
        String t = obj.optString(key);
        if (TextUtils.isEmpty(t) || t.startsWith("http") || t.startsWith("https")) {
            return t;
        }
        return baseUrl + t;
    }
    private static final String KEY_GATEWAY = "gateway";

    private static final String KEY_ZIGBEE_GATEWAY = "zigbee_gateway";

    // 将各类网关支持情况合并为能力位
    public static int mergeGateway(int bluetoothGateway, int meshGateway, int infraredGateway, int zigbeeGateway, int uwbSupport) {
        // Builds a bit set: bluetooth adds 1, mesh adds 2, zigbee 2 adds 4 or zigbee 4 adds 8,
        // infrared adds 0x10, and uwb adds 0x100 or 0x10000. For example, bluetooth 1, mesh 0,
        // infrared 1, zigbee 4 and uwb 2 give 1|8|0x10|0x10000 = 65561.
        int result = 0;
        if (1 == bluetoothGateway) {
            result |= 1;
        }
        if (1 == meshGateway) {
            result |= 2;
        }
        if (1 == infraredGateway) {
            result |= 0x10;
        }
        // The two zigbee bits are exclusive, since one int cannot equal both 2 and 4.
        if (GATEWAY_ZIGBEE12 == zigbeeGateway) {
            result |= 4;
        } else if (GATEWAY_ZIGBEE30 == zigbeeGateway) {
            result |= 8;
        }

        // A uwb value of exactly 1 sets 0x100, any value of 2 or more sets 0x10000, and 0 or a
        // negative value adds no bit.
        if (uwbSupport >= 1) {
            if (uwbSupport == 1) {
                result |= 0x100;
            } else {
                result |= 0x10000;
            }
        }
        return result;
    }
}
