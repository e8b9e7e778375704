/*
 * Copies server device-config records into PluginDeviceInfo objects and looks entries up in a map
 * of them by SSID pattern, product id or model. transResultToDevice takes a bitmask, so base
 * fields and language-dependent fields can be applied in separate passes. Each lookup scans the
 * map in iteration order and returns the first hit. When nothing matches, it returns a neutral
 * value: null, an empty string or 0.
 */
package com.smarthome.core.modelconfig;

import android.text.TextUtils;

import com.smarthome.core.modelconfig.entity.DeviceResult;

import java.util.Map;
import java.util.regex.Pattern;

public class ModelConfigUtils {
    /**
     * Bitmask values for transResultToDevice: 1 copies the non-localized fields, 2 copies the
     * localized text, and 3 copies both.
     */
    public static final int TRANSLATE_ALL = 3;
    public static final int TRANSLATE_BASE = 1;
    public static final int TRANSLATE_LANGUAGE = 2;

    public static void transResultToDevice(DeviceResult deviceResult, int type, PluginDeviceInfo deviceInfo) {
        // Runs for types 1 and 3 and copies every non-localized field; deviceResult is only read.
        if ((type & 1) == 1) {
            deviceInfo.setModel(deviceResult.mModel);
            deviceInfo.setProductId(deviceResult.mProductId);
            deviceInfo.setMinAppVersion(deviceResult.mMinAppVersion);
            deviceInfo.setIconOn(deviceResult.mIconOn);
            deviceInfo.setIconOff(deviceResult.mIconOff);
            deviceInfo.setIconOffline(deviceResult.mIconOffline);
            deviceInfo.setIconReal(deviceResult.mIconReal);
            deviceInfo.setPid(deviceResult.mPid);
            // When the regex holder is absent, the model regex already on deviceInfo is left as it
            // is rather than cleared.
            if (deviceResult.mModelRegex != null) {
                deviceInfo.setModelRegex(deviceResult.mModelRegex.ssid);
            }
            deviceInfo.setStatus(deviceResult.mStatus);
            deviceInfo.setBluetoothBindStyle(deviceResult.mBluetoothBindStyle);
            deviceInfo.setOfflineEnter(deviceResult.mOfflineEnter);
            deviceInfo.setSupportPermissionControl(deviceResult.mSupportPermissionControl);
            deviceInfo.setBluetoothMatch(deviceResult.mBluetoothMatch);
            deviceInfo.setBluetoothRssi(deviceResult.mBluetoothRssi);
            deviceInfo.setSCFailed(deviceResult.mSCFailed);
            deviceInfo.setSupportVoiceCtrl(deviceResult.mSupportVoiceCtrl);
            deviceInfo.setSupportOpHistory(deviceResult.mSupportOpHistory);
            deviceInfo.setScType(deviceResult.mScType);
            deviceInfo.setScStatus(deviceResult.mScStatus);
            deviceInfo.setScTypeMore(deviceResult.mScTypeMore);
            deviceInfo.setBluetoothSecurityChip(deviceResult.mIsBluetoothSecurityChip);
            deviceInfo.setBluetoothGateway(deviceResult.mIsBluetoothGateway);
            deviceInfo.setWifiSendWays(deviceResult.mWifiSendWays);
            // The result stores 5G support as an int; any nonzero value counts as supported.
            deviceInfo.setSupport5G(deviceResult.isSupport5G != 0);
            deviceInfo.setmSubCategoryId(deviceResult.mSubCategoryId);
            deviceInfo.setRelations(deviceResult.mRelations);
            deviceInfo.setmRank(deviceResult.mRank);
            deviceInfo.setmInheritId(deviceResult.mInheritId);
            deviceInfo.setMeshGateway(deviceResult.mIsMeshGateway);
            deviceInfo.setMemberCnt(deviceResult.mMemberCnt);
            deviceInfo.setGateWay(deviceResult.mGateway);
            deviceInfo.setVerifiedTime(deviceResult.verifiedTime);
            deviceInfo.setDisplayTypeList(deviceResult.displayTypeList);
            deviceInfo.setBrandId(deviceResult.brandId);
            deviceInfo.setPrivacyVer(deviceResult.mPrivacyVer);
            deviceInfo.setEthType(deviceResult.mEthType);
            deviceInfo.setCentre(deviceResult.mIsCentre);
            deviceInfo.setNeedSSID(deviceResult.isNeedSSID);
            deviceInfo.setLocalizations(deviceResult.mLocalizations);
        }
        // Runs for types 2 and 3 and copies only the four fields that getLanguageConfig in
        // PluginApi requests: name, desc, cate_name and icon_bluetooth_pairing.
        if ((type & 2) == 2) {
            deviceInfo.setName(deviceResult.mName);
            deviceInfo.setDesc(deviceResult.mDesc);
            deviceInfo.setCategoryName(deviceResult.mCategoryName);
            deviceInfo.setIconBluetoothPair(deviceResult.mIconBluetoothPair);
        }
    }

    /**
     * Each entry's model regex must match the whole SSID (matches, not find), and the map key of
     * the first hit is returned. Entries with no regex are skipped, and null means no match. When
     * several patterns match, the map's iteration order picks the winner.
     */
    public static String getModelBySSID(String ssid, Map<String, PluginDeviceInfo> devices) {
        for (Map.Entry<String, PluginDeviceInfo> item : devices.entrySet()) {
            String modelRegex = item.getValue().getModelRegex();
            // The pattern is compiled again on every check, and nothing here catches
            // PatternSyntaxException.
            if (!TextUtils.isEmpty(modelRegex) && Pattern.compile(modelRegex).matcher(ssid).matches()) {
                return item.getKey();
            }
        }
        return null;
    }

    public static String getModelByProductId(int productId, Map<String, PluginDeviceInfo> devices) {
        // Ids of zero or below return an empty string without scanning.
        if (productId <= 0) {
            return "";
        }
        try {
            for (Map.Entry<String, PluginDeviceInfo> item : devices.entrySet()) {
                PluginDeviceInfo deviceInfo = item.getValue();
                if (deviceInfo.getProductId() == productId) {
                    return deviceInfo.getModel();
                }
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The reverse of getModelByProductId. Models are compared case-insensitively, so "ABC" matches
     * "abc". It returns 0 for an empty model, no match, or an exception such as an entry with a
     * null model.
     */
    public static int getProductIdByModel(String model, Map<String, PluginDeviceInfo> devices) {
        if (TextUtils.isEmpty(model)) {
            return 0;
        }
        try {
            for (Map.Entry<String, PluginDeviceInfo> item : devices.entrySet()) {
                PluginDeviceInfo deviceInfo = item.getValue();
                if (deviceInfo.getModel().equalsIgnoreCase(model)) {
                    return deviceInfo.getProductId();
                }
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
