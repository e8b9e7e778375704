/*
 * Connects to a BLE device securely, then pushes Wi-Fi provisioning data to it as a chain of
 * tagged writes on one characteristic. connect starts BleSecureConnectManager.secureConnect. Its
 * last response goes to mBleConnectResponse, which saves the session token and starts the chain.
 * Each write's callback starts the next one only on code 0. The order is user id, SSID, time zone
 * offset, zone code, time area, config type, bind key, an optional bind key index and timestamp,
 * country code, and finally password. Any nonzero code stops the chain and is reported through the
 * caller's onLastResponse together with the saved bundle.
 */
package com.xiaomi.smarthome.domain.process.ble.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.smarthome.core.server.bluetooth.IBleResponse;
import com.xiaomi.smarthome.core.server.internal.bluetooth.security.BleSecureConnectManager;
import com.xiaomi.smarthome.core.server.internal.bluetooth.security.SecureConnectOptions;
import com.xiaomi.smarthome.domain.process.ble.BleComboConfiguration;
import com.xiaomi.smarthome.frame.log.BluetoothMyLogger;
import com.xiaomi.smarthome.infrastruction.ble.BLEBytesWriter;
import com.xiaomi.smarthome.infrastruction.utils.ByteUtils;
import com.xiaomi.smarthome.library.bluetooth.BleConnectOptions;
import com.xiaomi.smarthome.library.bluetooth.BluetoothConstants;
import com.xiaomi.smarthome.library.bluetooth.IBleSecureConnectResponse;
import com.xiaomi.smarthome.library.bluetooth.connect.response.BleConnectResponse;
import com.xiaomi.smarthome.library.bluetooth.utils.BluetoothLog;
import com.xiaomi.smarthome.library.bluetooth.utils.BluetoothUtils;

import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

class BleRc4FastConnector implements IBleFastConnector {
    /**
     * Type tags passed to BLEBytesWriter.write so the device can tell which field each payload
     * carries; values 11 and 12 are not used in this class.
     */
    private static final int TYPE_MIID = 0;
    private static final int TYPE_SSID = 1;
    private static final int TYPE_PWD = 2;
    private static final int TYPE_RETRY = 3;
    private static final int TYPE_RESTORE = 4;
    private static final int TYPE_TIME_ZONE = 5;
    private static final int TYPE_ZONE_CODE = 6;
    private static final int TYPE_TIME_AREA = 7;
    private static final int TYPE_CONFIG_TYPE = 8;
    private static final int TYPE_BIND_KEY = 9;
    private static final int TYPE_COUNTRY_CODE = 10;
    private static final int TYPE_BINDKEY_INDEX_CODE = 13;
    private static final int TYPE_BINDKEY_TIMESTAMP_CODE = 14;

    /**
     * Fixed payloads for the retry and restore commands, encoded with the platform default
     * charset.
     */
    private static final byte[] RESTORE_COMMAND = "restore".getBytes();
    private static final byte[] RETRY_COMMAND = "retry".getBytes();

    /**
     * Read again during the chain for the user id, country domain, time zone and country code; the
     * other fields are copied in the constructor.
     */
    BleComboConfiguration mComboConfig;

    private byte[] mPwdBytes;
    private byte[] mSSIDBytes;
    private byte[] mConfigTypeBytes;
    /**
     * Set from the connect result and passed to every write, including retry and restore; it stays
     * null until a secure connect succeeds.
     */
    private byte[] mToken;
    private byte[] mBindKeyBytes;

    private String mMac;

    /**
     * Caller's listener, set in connect; every report checks it for null first, so a null listener
     * just drops results.
     */
    private IBleSecureConnectResponse mResponse;
    private Bundle mBundle;

    /**
     * The optional bind key index and timestamp; both writes are sent only when the index is
     * non-empty and the timestamp is positive.
     */
    private String mRelativeDidKeyIndex;
    private long mRelativeDidKeyTS;

    /**
     * Receives the final secure-connect result. Code 0 starts the write chain; any other code is
     * reported to the caller at once.
     */
    private final BleConnectResponse mBleConnectResponse = new BleConnectResponse() {
        @Override
        public void onResponse(int code, Bundle data) {
            BluetoothMyLogger.v(String.format("BleFastConnector onResponse, code = %d", code));
            // Saved before the branch so that later success or failure reports can hand the same
            // bundle back to the caller.
            mBundle= data;
            if (code == 0) {

                // If the bundle has no "token" entry, mToken is null and every later write gets a
                // null token.
                mToken = data.getByteArray("token");
                sendUserId();
            } else {
                onFastConnectFailed(code);
            }

        }
    };

    /**
     * String fields are turned into bytes once, with the default charset. The SSID, password, bind
     * key and config type getters must not return null, or this throws NullPointerException.
     */
    public BleRc4FastConnector(String mac, BleComboConfiguration comboConfiguration) {
        mComboConfig = comboConfiguration;
        mMac = mac;
        mSSIDBytes = comboConfiguration.getSsid().getBytes();
        mPwdBytes = comboConfiguration.getPwd4ssid().getBytes();
        mBindKeyBytes = comboConfiguration.getBindKey().getBytes();
        mConfigTypeBytes = comboConfiguration.getConfigType().getBytes();
        mRelativeDidKeyTS = comboConfiguration.getBindKeyTimeStamp();
        mRelativeDidKeyIndex = comboConfiguration.getBindKeyIndex();
    }

    @Override
    public void connect(BleConnectOptions options, IBleSecureConnectResponse response) {
        mResponse = response;
        SecureConnectOptions secureConnectOptions = new SecureConnectOptions.Builder().setConnectOptions(options).build();
        BleSecureConnectManager.secureConnect(mMac, secureConnectOptions, new IBleSecureConnectResponse() {
            @Override
            public void onAuthResponse(int code, Bundle data) {

            }

            @Override
            public void onBindResponse(int code, Bundle data) {

            }

            @Override
            public void onConnectResponse(int code, Bundle data) {
                // Intermediate connect results go straight to the caller; only the last response
                // drives the write chain.
                BleRc4FastConnector.this.onConnectResponse(code, data);
            }

            @Override
            public void onLastResponse(int code, Bundle data) {
                if (code == 0) {
                    // On success, the online-status broadcast for this mac goes out before the
                    // writes begin, with extra_online_status set to 80.
                    Intent ifIntent = new Intent("action.online.status.changed");
                    ifIntent.putExtra("extra_mac", mMac);
                    ifIntent.putExtra("extra_online_status", 80);
                    BluetoothUtils.sendBroadcast(ifIntent);
                }
                mBleConnectResponse.onResponse(code, data);
            }
        });
    }


    /**
     * First write of the chain. A null, non-numeric or non-positive user id ends the chain with
     * code -1 and no write. Parse errors are caught as Throwable, so "abc" becomes 0 and then
     * fails. "123" is sent as the bytes of the long 123.
     */
    private void sendUserId() {
        String userId = mComboConfig.getUserId();
        long userIdInLong = 0;
        try {
            userIdInLong = Long.parseLong(userId);
        } catch (Throwable throwable) {
            BluetoothLog.e(throwable);
        }
        if (userIdInLong <= 0) {
            onFastConnectFailed(-1);
            return;
        }

        BluetoothLog.v(String.format("sendUserId %s", userId));
        byte[] userData = ByteUtils.fromLong(userIdInLong);

        BLEBytesWriter.write(mMac, BluetoothConstants.CHARACTER_WIFIAPSSID, TYPE_MIID, userData, mToken, new BLEBytesWriter.BLEBytesWriteResponse() {
            @Override
            public void onResponse(int code, Void data) {
                if (code == 0) {
                    sendAPSSID();
                } else {
                    onFastConnectFailed(code);
                }
            }
        });
    }

    /**
     * Sends the default zone's raw offset in seconds, which leaves out daylight saving. For UTC+8
     * the offset is 28,800,000 ms, sent as 28800; for UTC-5 it is sent as -18000.
     */
    private void sendTimeZone() {

        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        TimeZone timeZone = gregorianCalendar.getTimeZone();
        int offset = timeZone.getRawOffset();
        int offsetInSect = (int) TimeUnit.SECONDS.convert(offset, TimeUnit.MILLISECONDS);

        BluetoothLog.v(String.format("sendTimeZone %ds", offsetInSect));

        byte[] offsetData = ByteUtils.fromInt(offsetInSect);
        BLEBytesWriter.write(mMac, BluetoothConstants.CHARACTER_WIFIAPSSID, TYPE_TIME_ZONE, offsetData, mToken, new BLEBytesWriter.BLEBytesWriteResponse() {
            @Override
            public void onResponse(int code, Void data) {
                if (code == 0) {
                    sendZoneCode();
                } else {
                    onFastConnectFailed(code);
                }
            }
        });
    }

    /**
     * Always sends exactly 3 bytes. The buffer starts zeroed, and the country domain's bytes are
     * copied to its front with ByteUtils.copy. An empty or null domain sends three zero bytes.
     */
    private void sendZoneCode() {
        String zoneCode = mComboConfig.getCountryDomain();
        byte[] toSend = new byte[3];
        toSend[0] = 0;
        toSend[1] = 0;
        toSend[2] = 0;
        if (!TextUtils.isEmpty(zoneCode)) {
            ByteUtils.copy(toSend, zoneCode.getBytes(), 0, 0);
        }

        BluetoothLog.v(String.format("sendZoneCode %s", zoneCode));

        BLEBytesWriter.write(mMac, BluetoothConstants.CHARACTER_WIFIAPSSID, TYPE_ZONE_CODE, toSend, mToken, new BLEBytesWriter.BLEBytesWriteResponse() {
            @Override
            public void onResponse(int code, Void data) {
                if (code == 0) {
                    sendTimeArea();
                } else {
                    onFastConnectFailed(code);
                }
            }
        });
    }

    private void sendTimeArea() {

        // getTimeZone must not return null, since its bytes are taken without a check.
        String timeArea = mComboConfig.getTimeZone();
        BluetoothLog.v(String.format("timeArea %s", timeArea));
        BLEBytesWriter.write(mMac, BluetoothConstants.CHARACTER_WIFIAPSSID, TYPE_TIME_AREA, timeArea.getBytes(), mToken, new BLEBytesWriter.BLEBytesWriteResponse() {
            @Override
            public void onResponse(int code, Void data) {
                if (code == 0) {
                    sendConfigType();
                } else {
                    onFastConnectFailed(code);
                }
            }
        });
    }

    /**
     * Second write, after the user id. The chain order does not follow the numeric order of the
     * type tags.
     */
    private void sendAPSSID() {
        BluetoothLog.v(String.format("sendAPSSID %s", new String(mSSIDBytes)));
        BLEBytesWriter.write(mMac, BluetoothConstants.CHARACTER_WIFIAPSSID, TYPE_SSID, mSSIDBytes, mToken, new BLEBytesWriter.BLEBytesWriteResponse() {
            @Override
            public void onResponse(int code, Void data) {
                if (code == 0) {
                    sendTimeZone();
                } else {
                    onFastConnectFailed(code);
                }
            }
        });
    }

    private void sendConfigType() {

        BluetoothLog.v("sendConfigType " + new String(mConfigTypeBytes));

        BLEBytesWriter.write(mMac, BluetoothConstants.CHARACTER_WIFIAPSSID, TYPE_CONFIG_TYPE, mConfigTypeBytes, mToken, new BLEBytesWriter.BLEBytesWriteResponse() {
            @Override
            public void onResponse(int code, Void data) {
                if (code == 0) {
                    sendBindKey();
                } else {
                    onFastConnectFailed(code);
                }
            }
        });
    }

    /**
     * After the bind key succeeds, the chain branches. With both a bind key index and a positive
     * timestamp it sends those two fields; otherwise it goes straight to the country code.
     */
    private void sendBindKey() {

        BluetoothLog.v("sendBindKey");

        BLEBytesWriter.write(mMac, BluetoothConstants.CHARACTER_WIFIAPSSID, TYPE_BIND_KEY, mBindKeyBytes, mToken, new BLEBytesWriter.BLEBytesWriteResponse() {
            @Override
            public void onResponse(int code, Void data) {
                if (code == 0) {
                    if (!TextUtils.isEmpty(mRelativeDidKeyIndex) && mRelativeDidKeyTS > 0) {
                        sendBindkeyIndex();
                    } else {
                        String countryCode = mComboConfig.getCountryCode();
                        sendCountryCode(countryCode);
                    }
                } else {
                    onFastConnectFailed(code);
                }
            }
        });
    }

    /**
     * The index string is sent as its raw bytes, with no fixed length.
     */
    private void sendBindkeyIndex() {

        BluetoothLog.v("sendBindkeyIndex, bindkeyIndex = " + mRelativeDidKeyIndex);

        final byte[] data = mRelativeDidKeyIndex.getBytes();
        BLEBytesWriter.write(mMac, BluetoothConstants.CHARACTER_WIFIAPSSID, TYPE_BINDKEY_INDEX_CODE, data, mToken, new BLEBytesWriter.BLEBytesWriteResponse() {
            @Override
            public void onResponse(int code, Void data) {
                if (code == 0) {
                    sendBindkeyTimeStamp();
                } else {
                    onFastConnectFailed(code);
                }
            }
        });
    }

    /**
     * The timestamp uses the same ByteUtils.fromLong encoding as the user id. After it succeeds,
     * the chain rejoins at the country code.
     */
    private void sendBindkeyTimeStamp() {

        BluetoothLog.v("sendBindkeyTimeStamp, bindkeyTimestamp = " + mRelativeDidKeyTS);

        final byte[] data = ByteUtils.fromLong(mRelativeDidKeyTS);
        BLEBytesWriter.write(mMac, BluetoothConstants.CHARACTER_WIFIAPSSID, TYPE_BINDKEY_TIMESTAMP_CODE, data, mToken, new BLEBytesWriter.BLEBytesWriteResponse() {
            @Override
            public void onResponse(int code, Void data) {
                if (code == 0) {
                    String countryCode = mComboConfig.getCountryCode();
                    sendCountryCode(countryCode);
                } else {
                    onFastConnectFailed(code);
                }
            }
        });
    }

    /**
     * "IL" in any letter case is replaced by "CN" before sending. A null or empty code skips this
     * write and goes straight to the password. Otherwise it uses the same zero-padded 3-byte
     * layout as sendZoneCode.
     */
    private void sendCountryCode(String countryCode) {

        if("IL".equalsIgnoreCase(countryCode)) {
            countryCode = "CN";
        }

        BluetoothLog.v("sendCountryCode, countryCode = " + countryCode);

        if(TextUtils.isEmpty(countryCode)) {
            sendAPPWD();
            return;
        }

        byte[] toSend = new byte[3];
        toSend[0] = 0;
        toSend[1] = 0;
        toSend[2] = 0;
        ByteUtils.copy(toSend, countryCode.getBytes(), 0, 0);
        BLEBytesWriter.write(mMac, BluetoothConstants.CHARACTER_WIFIAPSSID, TYPE_COUNTRY_CODE, toSend, mToken, new BLEBytesWriter.BLEBytesWriteResponse() {
            @Override
            public void onResponse(int code, Void data) {
                if (code == 0) {
                    sendAPPWD();
                } else {
                    onFastConnectFailed(code);
                }
            }
        });
    }

    /**
     * Last write of the chain; only its success reports code 0 to the caller.
     */
    private void sendAPPWD() {

        BluetoothLog.v("sendAPPWD");

        BLEBytesWriter.write(mMac, BluetoothConstants.CHARACTER_WIFIAPSSID, TYPE_PWD, mPwdBytes, mToken, new BLEBytesWriter.BLEBytesWriteResponse() {
            @Override
            public void onResponse(int code, Void data) {
                if (code == 0) {
                    onFastConnectSuccess();
                } else {
                    onFastConnectFailed(code);
                }
            }

        });

    }

    private void onConnectResponse(int code, Bundle data) {
        if (mResponse != null) {
            mResponse.onConnectResponse(code, data);
        }
    }

    /**
     * Reports success with the bundle saved from the secure connect, not with any data from the
     * writes.
     */
    private void onFastConnectSuccess() {
        if (mResponse != null) {
            mResponse.onLastResponse(0, mBundle);
        }
    }

    /**
     * Receives either a nonzero write code or -1 from sendUserId, and passes it on with the saved
     * bundle.
     */
    private void onFastConnectFailed(int code) {
        if (mResponse != null) {
            mResponse.onLastResponse(code, mBundle);
        }
    }

    @Override
    public void sendCommand(int command, Bundle data, IBleResponse iBleResponse) {

    }

    @Override
    public void sendRetryCommand(BLEBytesWriter.BLEBytesWriteResponse bleBytesWriteResponse) {
        BluetoothLog.v(String.format("sendRetryCommand %s", ByteUtils.byteToString(RETRY_COMMAND)));
        BLEBytesWriter.write(mMac, BluetoothConstants.CHARACTER_WIFIAPSSID, TYPE_RETRY, RETRY_COMMAND, mToken, bleBytesWriteResponse);
    }

    @Override
    public void sendRestoreCommand(BLEBytesWriter.BLEBytesWriteResponse bleBytesWriteResponse) {
        BluetoothLog.v(String.format("sendRestoreCommand %s", ByteUtils.byteToString(RESTORE_COMMAND)));
        BLEBytesWriter.write(mMac, BluetoothConstants.CHARACTER_WIFIAPSSID, TYPE_RESTORE, RESTORE_COMMAND, mToken, bleBytesWriteResponse);
    }

}
