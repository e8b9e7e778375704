/*
 * Extends BleStandardAuthFastConnecter with a connect step that sends two extra Wugan values,
 * captured from the BleComboConfiguration at construction, along with the inherited Wi-Fi,
 * account, region and bind-key fields. When the provider flags the current device model, it also
 * packs the nearby access points stored in SmartConfigDataProvider into a byte record list. It
 * then starts a secure combo session through BleSecureConnectManager and keeps the returned
 * handler in mSecureHandler. Connect results go to the inherited onConnectResponse and the final
 * result goes to mBleConnectResponse. Auth and bind callbacks are dropped.
 */
package com.xiaomi.smarthome.domain.process.ble.register;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.smarthome.core.server.internal.bluetooth.security.BleSecureConnectManager;
import com.xiaomi.smarthome.core.server.internal.bluetooth.security.SecureConnectOptions;
import com.xiaomi.smarthome.core.server.internal.bluetooth.security.combo.BleComboWifiConfig;
import com.xiaomi.smarthome.domain.process.ble.BleComboConfiguration;
import com.xiaomi.smarthome.infrastruction.wifi.BaseWifiSettingUtils;
import com.xiaomi.smarthome.kuailian.QuickConnectManager;
import com.xiaomi.smarthome.library.bluetooth.BleConnectOptions;
import com.xiaomi.smarthome.library.bluetooth.IBleSecureConnectResponse;
import com.xiaomi.smarthome.library.common.util.ByteUtils;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.smartconfig.SmartConfigDataProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class WuganBleStandardAuthFastConnector extends BleStandardAuthFastConnecter {

    /**
     * Copied from the configuration once, in the constructor; connect reads this field, not the
     * configuration.
     */
    private String mWuganConfirmMessage;

    private String mWuganRandomKey;

    public WuganBleStandardAuthFastConnector(String bleMac, BleComboConfiguration bleComboConfiguration) {
        super(bleMac, bleComboConfiguration);
        mWuganRandomKey = bleComboConfiguration.getWuganRandomKey();
        mWuganConfirmMessage = bleComboConfiguration.getWuganConfirmMessage();

    }

    @Override
    public void connect(BleConnectOptions options, IBleSecureConnectResponse response) {
        // A new config object is built on every call, so each attempt sees the current values of
        // the inherited fields.
        BleComboWifiConfig bleComboWifiConfig = new BleComboWifiConfig();
        bleComboWifiConfig.uid = getUserId();
        bleComboWifiConfig.ssid = mSsid;
        bleComboWifiConfig.password = mPwd;
        bleComboWifiConfig.gmtOffset = getGmtOffset();
        bleComboWifiConfig.countryDomain = getCountryDomain();
        bleComboWifiConfig.timezone = getTimeZone();
        bleComboWifiConfig.configType = mConfigType;
        bleComboWifiConfig.bindKey = mBindKey;
        bleComboWifiConfig.countryCode = getCountryCode();
        bleComboWifiConfig.passportUrl = mPassportUrl;
        bleComboWifiConfig.bindTimestamp = mBindkeyTimestamp;
        bleComboWifiConfig.bindIndex = mBindkeyIndex;
        bleComboWifiConfig.lnType = lnType;
        bleComboWifiConfig.wuganRandomKey = mWuganRandomKey;
        bleComboWifiConfig.wuganConfirmMessage = mWuganConfirmMessage;

        // If no model is stored, the empty default will simply not match in the provider check
        // below.
        String deviceModel = (String) SmartConfigDataProvider.getInstance().get("device_model", "");
        if (QuickConnectManager.getQuickConnectProvider().needSendConfigWithRouterMoreInfo(deviceModel)) {

            try {
                // Defaults to an empty list, which yields zero accepted records and leaves
                // router_extras unset.
                List<ScanResult> scanResults = (List<ScanResult>) SmartConfigDataProvider.getInstance().get("router_extra_selections", new ArrayList<ScanResult>());
                int pos = 0;
                // A fixed 1024-byte buffer; a put past its end throws BufferOverflowException,
                // which the catch below turns into a log line with no router extras sent.
                int defaultSize = 1024;
                // The minimum number of written bytes needed before router_extras is set; fewer
                // bytes, such as 0 when no access point was accepted, leave the field untouched.
                int dataLen = 13;
                ByteBuffer routerExtraDataBuffer = ByteBuffer.allocate(defaultSize).order(ByteOrder.LITTLE_ENDIAN);
                for (ScanResult scanResult : scanResults) {
                    // Colons are stripped first, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"
                    // before it is turned into bytes.
                    byte[] bssidBytes = ByteUtils.stringToBytes(scanResult.BSSID.replace(":", ""));
                    int security = BaseWifiSettingUtils.getSecurity(scanResult.capabilities);
                    int frequency = scanResult.frequency;
                    int channel = BaseWifiSettingUtils.getChannelByFrequency(frequency);
                    // Access points with an empty BSSID, or a frequency that gives no positive
                    // channel, are skipped and write nothing.
                    if (!TextUtils.isEmpty(scanResult.BSSID) && channel > 0) {
                        routerExtraDataBuffer.put(bssidBytes);
                        routerExtraDataBuffer.put((byte) security);
                        routerExtraDataBuffer.put(ByteUtils.fromInt(channel));
                        routerExtraDataBuffer.put((byte) BaseWifiSettingUtils.getBandByFrequency(frequency));
                        // The cast keeps only the low 8 bits, so an RSSI of -60 is stored as the
                        // byte 0xC4.
                        routerExtraDataBuffer.put((byte) scanResult.level);
                        MiJiaLog.writeLogOnDebug(LogType.KUAILIAN, "ConfigStep", "router extra bssid:" + scanResult.BSSID + ", bytes:" + ByteUtils.byteToString(bssidBytes) + ", rssi:" + scanResult.level + ", rssibyte:" + ByteUtils.byteToStringLittleEndian(new byte[]{(byte) scanResult.level}) + ", ssid:" + scanResult.SSID);
                        // Records the end of the last accepted record; it moves only after a full
                        // record is written.
                        pos = routerExtraDataBuffer.position();
                    }
                }
                // Copies just the written prefix of the backing array, not the whole 1024 bytes.
                byte[] routerExtraData = new byte[pos];
                System.arraycopy(routerExtraDataBuffer.array(), 0, routerExtraData, 0, pos);
                if (pos >= dataLen) {
                    bleComboWifiConfig.router_extras = ByteUtils.byteToString(routerExtraData);
                }
            } catch (Exception e) {
                MiJiaLog.writeLogOnAll(LogType.KUAILIAN, "configstep", "router extra set error:" + e.getMessage());
            }
        }

        // Stored before the session starts so that responses can reach it.
        mResponse = response;

        // The caller's BLE options are wrapped unchanged in a secure-connect options object.
        SecureConnectOptions secureConnectOptions = new SecureConnectOptions.Builder().setConnectOptions(options).build();
        mSecureHandler = BleSecureConnectManager.bleComboWuganStandardAuth(mMac, bleComboWifiConfig, secureConnectOptions, new IBleSecureConnectResponse() {
            @Override
            public void onConnectResponse(int i, Bundle bundle) {
                // Hands the result to the outer class's onConnectResponse rather than handling it
                // here.
                WuganBleStandardAuthFastConnector.this.onConnectResponse(i, bundle);
            }

            @Override
            public void onAuthResponse(int i, Bundle bundle) {

            }

            @Override
            public void onBindResponse(int i, Bundle bundle) {

            }

            @Override
            public void onLastResponse(int code, Bundle data) {
                // Skipped when no listener was registered, so the final code is then lost.
                if (mBleConnectResponse != null) {
                    mBleConnectResponse.onResponse(code, data);
                }
            }
        });
    }
}
