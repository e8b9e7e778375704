package com.xiaomi.smarthome.core.server.internal.bluetooth.security.pskauth;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.smarthome.core.server.bluetooth.IBleResponse;
import com.xiaomi.smarthome.core.server.internal.bluetooth.BluetoothService;
import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleAsyncCallback;
import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleNetError;
import com.xiaomi.smarthome.core.server.internal.bluetooth.model.BluetoothCache;
import com.xiaomi.smarthome.core.server.internal.bluetooth.security.DeviceApi;
import com.xiaomi.smarthome.core.server.internal.bluetooth.security.IBleDeviceLauncher;
import com.xiaomi.smarthome.core.server.internal.bluetooth.security.securitychipauth.utils.Hkdf;
import com.xiaomi.smarthome.core.server.internal.bluetooth.security.securitychipauth.utils.SecurityChipUtil;
import com.xiaomi.smarthome.frame.log.BluetoothMyLogger;
import com.xiaomi.smarthome.library.bluetooth.BluetoothConstants;
import com.xiaomi.smarthome.library.bluetooth.connect.BleConnectManager;
import com.xiaomi.smarthome.library.bluetooth.connect.Code;
import com.xiaomi.smarthome.library.bluetooth.connect.response.BleNotifyResponse;
import com.xiaomi.smarthome.library.bluetooth.connect.response.BleReadResponse;
import com.xiaomi.smarthome.library.bluetooth.connect.response.BleWriteResponse;
import com.xiaomi.smarthome.library.common.util.ByteUtils;
import com.xiaomi.smarthome.library.crypto.Base64Coder;
import com.xiaomi.smarthome.library.crypto.HexUtil;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Handshake state lives in instance fields that one step writes and later steps read. Apart from
 * bindDidToServerV2 clearing mCloudCert and mEncryptData, nothing here resets them, so each step
 * depends on the ones before it having run.
 */
public class BlePSKAuthRegisterConnector extends BlePSKAuthConnector {
    private static final String TAG = "BlePSKAuthRegisterConnector";
    /**
     * Command that requestDeviceInfo writes to CHARACTER_AUTH. The device answers on channel 0,
     * which onChannelRead hands to recvDeviceInfo.
     */
    private static final byte[] REQ_DEV_INFO = {(byte) 0xA2, 0, 0, 0};
    /**
     * Four-byte codes the device sends on CHARACTER_AUTH. receiveDeviceResult compares whole
     * arrays with ByteUtils.equals, so a value that differs in any byte matches none of these and
     * is ignored.
     */
    private static final byte[] REG_SUCCESS = {0x11, 0, 0, 0};
    private static final byte[] REG_FAILED = {0x12, 0, 0, 0};
    /**
     * Codes the app writes back through writeBindResultToDevice: the success form after a cloud
     * step succeeds, the failed form just before an error result is dispatched.
     */
    private static final byte[] REG_VERIFY_SUCCESS = {0x13, 0, 0, 0};
    private static final byte[] REG_VERIFY_FAILED = {0x14, 0, 0, 0};
    private static final byte[] ERR_REGISTERED = {(byte) 0xE1, 0, 0, 0};
    /**
     * The only handler message used here, a watchdog. Each place that arms it removes any pending
     * copy first, so at most one is queued from these call sites; the delay is 1000 * 15 ms.
     */
    private static final int MSG_NOTIFY_TIMEOUT = 4102;
    /**
     * QR-code OOB string from the caller. It may be empty, but verifyDeviceParams rejects it with
     * -50 when the device reports output capability 8.
     */
    private String mQrcodeOob;
    /**
     * Low and high nibble of value[2] from device info. verifyDeviceParams accepts only input 0
     * and output 0 or 8.
     */
    private int mInputCapability;
    private int mOutputCapability;
    /**
     * Device id taken from device info, later replaced by the DID the cloud returns in
     * mApplyDidResponse. getDidText turns it into the DID string sent with each cloud call.
     */
    private byte[] mTempDeviceId;
    /**
     * Key pair created in sendAppPublicKey. Its private half, combined with mDevicePubKey, gives
     * eShareKey in verifyDeviceParams.
     */
    private KeyPair mRegisterAppKeyPair;
    /**
     * Shared secret from key agreement. Its encoded bytes key both confirmation HMACs and are the
     * first input of deriveKeyFromOOB.
     */
    private SecretKey eShareKey;
    /**
     * Slices of the 64-byte HKDF output cut in startBindAfterAuthSuccess: a 12-byte token, a
     * 16-byte beacon key and a 16-byte AES key used for encrypted writes to the device.
     */
    private byte[] mToken;
    private byte[] mBeaconKey;
    private byte[] mDeviceKey;
    /**
     * 16-byte OOB value. With output capability 8 it holds the QR bytes, cut or zero-padded to 16.
     * With capability 0 it is a fresh zero-filled array. It is mixed into both confirmations and
     * passed to HKDF.
     */
    private byte[] mOOB;
    /**
     * Raw capability bytes value[2] and value[3] from device info. They are reused in the register
     * start command and sent as hex to blePskAuth.
     */
    private byte[] oldIOData;
    /**
     * 16 bytes from SecureRandom. They go into mAppConfirmation first and are only written to the
     * device on channel 11, after the device's confirmation has arrived.
     */
    private byte[] mAppRandom;
    /**
     * Device confirmation from channel 12. It is checked in recvDevRandom against
     * HMAC-SHA256(eShareKey, device random followed by OOB).
     */
    private byte[] mDevConfirmation;
    private byte[] mAppConfirmation;
    /**
     * Unparsed device key payload from channel 3, forwarded to the cloud as URL-safe, unwrapped
     * Base64.
     */
    private byte[] mDevicePubInfo;
    private PublicKey mDevicePubKey;

    //兼容V2初始化参数
    private int mCurrentStandardAuthVersion;
    /**
     * Versions compared with mCurrentStandardAuthVersion. V2 routes the DID step to
     * bindDidToServerV2 and the encrypted-data and certificate writes. V3 changes how device info
     * is parsed. recvDeviceInfo refuses anything above V3.
     */
    private static final int SUPPORT_STANDARD_AUTH_VERSION_V2 = 2;
    /**
     * Set only when a V2 cloud bind reports success. writeCloudCert2Device writes it on channel 7,
     * and unbindDeviceIfNeed acts only when it is non-empty.
     */
    private String mCloudCert;
    /**
     * Encrypted 88-byte record from buildEncryptData, written on channel 0 by writeEncryptData
     * before the certificate.
     */
    private byte[] mEncryptData;
    private static final int SUPPORT_STANDARD_AUTH_VERSION = 0x01;
    private static final int SUPPORT_STANDARD_AUTH_VERSION_V3 = 0x03;

    /**
     * qrCodeOOB is only read when the device reports output capability 8; otherwise its value does
     * not matter.
     */
    public BlePSKAuthRegisterConnector(IBleDeviceLauncher launcher, String qrCodeOOB) {
        super(launcher);
        mQrcodeOob = qrCodeOOB;
    }

    /**
     * A canceled run answers -2 instead of handling the payload. Channel 0 carries device info, 3
     * the device key, 4 the device signature, and 12 and 13 the device confirmation and random of
     * the OOB exchange. Payloads on any other channel are only logged and do not move the
     * handshake.
     */
    @Override
    protected void onChannelRead(final byte[] value, final int channel) {
        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }

        switch (channel) {
            case 0:
                recvDeviceInfo(value);
                break;

            case 3:
                recvDevicePubKey(value);
                break;

            case 4:
                recvDeviceSignature(value);
                break;

            case 12:
                recvDevConfirmation(value);
                break;

            case 13:
                recvDevRandom(value);
                break;

            default:
                BluetoothMyLogger.e(TAG + " recv unknown package: "
                        + channel + " value="
                        + HexUtil.bytesToHexString(value));
                break;
        }
    }

    /**
     * Empties the cached session key for this MAC first, so no key from an earlier connection
     * stays cached while this run proceeds. Only a 0 code from opening the standard-auth notify
     * continues to processStep1Plus; any other code ends the run with -27.
     */
    @Override
    protected void processStep1() {
        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }

        BluetoothMyLogger.v(TAG + " Process Step 1 ...");
        BluetoothCache.setPropSessionKeyBytes(getMac(), "".getBytes());
        openStandardAuthNotify(new BleNotifyResponse() {
            @Override
            public void onResponse(int code, Void value) {
                BluetoothMyLogger.v(TAG + " Step 1 onResponse: " + Code.toString(code));
                if (code == 0) {
                    processStep1Plus();
                } else {
                    dispatchResult(-27);
                }
            }
        });
    }

    /**
     * Opens the second notify, whose CHARACTER_AUTH results reach receiveDeviceResult through
     * processNotify. The device info request is sent only after both notifies are open, so the
     * replies to it can be received.
     */
    private void processStep1Plus() {
        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }

        BluetoothMyLogger.v(TAG + " Process Step 1 plus ...");
        openAuthNotify(new BleNotifyResponse() {
            @Override
            public void onResponse(int code, Void value) {
                BluetoothMyLogger.v(TAG + " Step 1 plus onResponse: "
                        + Code.toString(code));
                if (code == 0) {
                    requestDeviceInfo();
                } else {
                    dispatchResult(-27);
                }
            }
        });
    }

    /**
     * Action 15 covers the request write and action 38 the wait for the reply, which
     * recvDeviceInfo closes. A successful write does not continue by itself. It arms the watchdog,
     * and the flow resumes when channel 0 data arrives. A failed write records its code and ends
     * the run with -28.
     */
    private void requestDeviceInfo() {
        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }
        BluetoothService.getReportCoreProvider().startAction(15);
        BluetoothMyLogger.v(TAG + " requestDeviceInfo ...");
        BleConnectManager.getInstance().writeNoRsp(getMac(), BluetoothConstants.MISERVICE, BluetoothConstants.CHARACTER_AUTH,
                REQ_DEV_INFO, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code, Void value) {
                        BluetoothMyLogger.v(TAG
                                + " requestDeviceInfo onResponse: "
                                + Code.toString(code));
                        if (code == 0) {
                            BluetoothService.getReportCoreProvider().finishAction(15);
                            BluetoothService.getReportCoreProvider().startAction(38);
                            mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_TIMEOUT, 1000 * 15);
                        } else {
                            BluetoothService.getReportCoreProvider().addContextByActionCode(15,
                                    "error_code", String.valueOf(code));
                            BluetoothService.getReportCoreProvider().finishAction(15, 2);
                            dispatchResult(-28);
                        }
                    }
                });
    }

    /**
     * Builds the register start command: 0x15, the two capability bytes, and a trailing 0. For
     * example, capability bytes 80 00 give 15 80 00 00. No watchdog is armed here. The one from
     * requestDeviceInfo is still pending and must last until recvDevicePubKey clears it. ioData
     * needs at least two bytes.
     */
    private void sendRegStart(byte[] ioData) {
        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }
        byte[] regStart = new byte[4];
        regStart[0] = (byte) 0x15;
        regStart[1] = ioData[0];
        regStart[2] = ioData[1];

        BluetoothService.getReportCoreProvider().startAction(4);
        String dataStr = ByteUtils.byteToString(regStart);
        BluetoothMyLogger.v(TAG + " sendRegStart ... =" + dataStr);
        BluetoothService.getReportCoreProvider().addContextByActionCode(4, "data", dataStr);
        BleConnectManager.getInstance().writeNoRsp(getMac(), BluetoothConstants.MISERVICE, BluetoothConstants.CHARACTER_AUTH,
                regStart, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code, Void value) {
                        BluetoothMyLogger.v(TAG + " sendRegStart onResponse: "
                                + Code.toString(code));
                        if (code == 0) {
                            BluetoothService.getReportCoreProvider().finishAction(4);
                        } else {
                            BluetoothService.getReportCoreProvider().addContextByActionCode(4,
                                    "error_code", String.valueOf(code));
                            BluetoothService.getReportCoreProvider().finishAction(4);
                            dispatchResult(-28);
                        }
                    }
                });
    }

    /**
     * Creates a new ECC-256 key pair through SecurityChipUtil, keeps it for the key agreement in
     * verifyDeviceParams, and writes the raw public key on channel 3. A false return from
     * writeChannel means the write was not started and is treated like a failed write, with -28.
     */
    private void sendAppPublicKey() {
        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }
        BluetoothMyLogger.v(TAG + " sendAppPublicKey ...");
        mRegisterAppKeyPair = SecurityChipUtil.generateEcc256KeyPair();
        byte[] key = SecurityChipUtil.getRawPublicKey(mRegisterAppKeyPair.getPublic());

        BluetoothService.getReportCoreProvider().startAction(16);
        if (!writeChannel(key, 3,
                new IBleResponse() {
                    @Override
                    public void onResponse(int code, Bundle data) throws RemoteException {
                        BluetoothMyLogger.v(TAG + " sendAppPublicKey onResponse: "
                                + Code.toString(code));
                        if (code == 0) {
                            BluetoothService.getReportCoreProvider().finishAction(16);
                            BluetoothService.getReportCoreProvider().startAction(17);
                            mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_TIMEOUT, 1000 * 15);
                        } else {
                            BluetoothService.getReportCoreProvider().addContextByActionCode(16,
                                    "error_code", String.valueOf(code));
                            BluetoothService.getReportCoreProvider().finishAction(16, 2);
                            dispatchResult(-28);
                        }
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                })) {
            BluetoothService.getReportCoreProvider().finishAction(16, 2);
            dispatchResult(-28);
        }
    }

    /**
     * Device info layout: bytes 0-1 hold the protocol version, byte 2 the capability nibbles, byte
     * 3 a second capability byte, and any further bytes the device id. A payload under four bytes
     * ends with -47. This method does not clear the watchdog armed by requestDeviceInfo.
     */
    private void recvDeviceInfo(byte[] value) {
        BluetoothMyLogger.v(TAG + " recvDeviceInfo ..."
                + HexUtil.bytesToHexString(value));
        if (value.length < 4) {
            BluetoothService.getReportCoreProvider().addContextByActionCode(15,
                    "msg", "receive data wrong format");
            BluetoothService.getReportCoreProvider().finishAction(38, 105);
            BluetoothMyLogger.e(TAG + " recvDeviceInfo data format error");
            dispatchResult(-47);
            return;
        }
        // Example: bytes 02 00 give version 2, so the V2 branches are taken later in the DID and
        // bind steps.
        mCurrentStandardAuthVersion = value[0] + (value[1] << 8); //协议规定小端对齐
        // A version above 3 is reported as unsupported with -37 and nothing more is sent.
        if (mCurrentStandardAuthVersion > SUPPORT_STANDARD_AUTH_VERSION_V3) {
            BluetoothService.getReportCoreProvider().addContextByActionCode(15,
                    "msg", "version not support");
            BluetoothService.getReportCoreProvider().finishAction(38, 104);
            dispatchResult(-37);
        } else {
            BluetoothService.getReportCoreProvider().finishAction(38);
            byte[] capability = new byte[]{value[2], value[3]};
            // Example: value[2] = 0x80 gives input capability 0 and output capability 8, the
            // combination that selects the QR-code OOB path in verifyDeviceParams.
            mInputCapability = getInt(capability[0], 0, 3);
            mOutputCapability = getInt(capability[0], 4, 7);
            // Below V3, everything after byte 3 is passed to ByteUtils.cutBeforeBytes with 0x00 to
            // form the id. V3 instead reads a fixed 20-byte id field at bytes 4-23 and a 2-byte
            // feature field at bytes 24-25.
            if (value.length > 4) {
                if (mCurrentStandardAuthVersion < SUPPORT_STANDARD_AUTH_VERSION_V3) {
                    byte[] bytesPart = Arrays.copyOfRange(value, 4, value.length);
                    mTempDeviceId = ByteUtils.cutBeforeBytes(bytesPart, (byte) 0x00);
                } else {
                    // deviceId 20个字节，ext_feature 2个字节
                    final byte[] deviceId = Arrays.copyOfRange(value, 4, 4 + 20);
                    mTempDeviceId = ByteUtils.cutBeforeBytes(deviceId, (byte) 0x00);
                    mTempDeviceId = ByteUtils.cutAfterBytes(deviceId, (byte) 0x00);

                    final byte[] ext_feature = Arrays.copyOfRange(value, 4 + 20, 4 + 22);
                    byte[] devInfoFeatures = ByteUtils.parseDevInfoFeature(ext_feature);
                    // ext_feature 的bit0为 1时支持上报设备日志
                    if (devInfoFeatures[0] == 1) {
                        BluetoothCache.setSupportReportDeviceLog(getMac(), true);
                    }
                }
            }

            // Kept because blePskAuth sends these two bytes to the cloud as hex, after
            // sendRegStart has also used them.
            oldIOData = new byte[2];
            oldIOData[0] = value[2];
            oldIOData[1] = value[3];
            sendRegStart(oldIOData);
        }
    }

    /**
     * The device key on channel 3 stops the watchdog still pending from requestDeviceInfo. The key
     * is sent to the cloud with the DID text and the hex capability bytes. The cloud reply must be
     * JSON holding server_pub and server_sign.
     */
    private void recvDevicePubKey(byte[] value) {
        BluetoothMyLogger.v(TAG + " recvDevicePubKey ... ="
                + HexUtil.bytesToHexString(value));
        mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);
        BluetoothService.getReportCoreProvider().finishAction(17);
        mDevicePubInfo = value;
        DeviceApi.blePskAuth(getDidText(), new String(Base64.encode(mDevicePubInfo, Base64.NO_WRAP | Base64.URL_SAFE)),
                HexUtil.bytesToHexString(oldIOData), "", new BleAsyncCallback<String, BleNetError>() {
            @Override
            public void onSuccess(String s) {
                BluetoothMyLogger.v(TAG + " blePskAuth onSuccess: " + s);
                // writeServerPub runs inside this try block. So besides missing keys or bad JSON,
                // an exception from decoding server_pub also ends the run here with -103.
                try {
                    final JSONObject jsonObj = new JSONObject(s);
                    String server_pub = jsonObj.getString("server_pub");
                    String server_sign = jsonObj.getString("server_sign");
                    writeServerPub(server_pub, server_sign);
                } catch (Exception e) {
                    BluetoothMyLogger.e(TAG + " blePskAuth onSuccess exception: " + e);
                    BluetoothService.getReportCoreProvider().addContextByActionCode(10,
                            "msg", e.toString());
                    BluetoothService.getReportCoreProvider().finishAction(10, 11);
                    dispatchResult(-103);
                }
            }

            @Override
            public void onFailure(BleNetError bleNetError) {
                if (bleNetError != null) {
                    BluetoothService.getReportCoreProvider().addContextByActionCode(12,
                            "msg", bleNetError.toString());
                }
                BluetoothService.getReportCoreProvider().finishAction(12, 11);
                BluetoothMyLogger.v(TAG + " blePskAuth onFailure: " + bleNetError);
                // A network error with code -1 stores the DID in mBundle under key_device_did and
                // ends with -14. A null error or any other code ends with -103.
                if (bleNetError != null && bleNetError.getCode() == -1) {
                    if (mBundle != null) {
                        mBundle.putString("key_device_did", getDidText());
                    }
                    dispatchResult(-14);
                } else {
                    dispatchResult(-103);
                }
            }
        });
    }

    /**
     * Writes the decoded server key on channel 3. writeServerSign is called only from the
     * acknowledgement, so the key always reaches the device before the signature. server_sign is
     * final so the callback can use it.
     */
    private void writeServerPub(String server_pub, final String server_sign) {
        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }
        byte[] pub = Base64.decode(server_pub, Base64.NO_WRAP | Base64.URL_SAFE);
        BluetoothMyLogger.v(TAG + " writeServerPub ..." + server_pub);

        BluetoothService.getReportCoreProvider().startAction(16);
        if (!writeChannel(pub, 3,
                new IBleResponse() {
                    @Override
                    public void onResponse(int code, Bundle data) throws RemoteException {
                        BluetoothMyLogger.v(TAG + " writeServerPub onResponse: "
                                + Code.toString(code));
                        if (code == 0) {
                            BluetoothService.getReportCoreProvider().finishAction(16);
                            BluetoothService.getReportCoreProvider().startAction(17);
                            writeServerSign(server_sign);
                        } else {
                            BluetoothService.getReportCoreProvider().addContextByActionCode(16,
                                    "error_code", String.valueOf(code));
                            BluetoothService.getReportCoreProvider().finishAction(16, 2);
                            dispatchResult(-28);
                        }
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                })) {
            BluetoothService.getReportCoreProvider().finishAction(16, 2);
            dispatchResult(-28);
        }
    }

    /**
     * Writes the decoded server signature on channel 8. On acknowledgement it arms the watchdog
     * and waits for the device signature on channel 4.
     */
    private void writeServerSign(String server_sign) {
        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }
        byte[] sign = Base64.decode(server_sign, Base64.NO_WRAP | Base64.URL_SAFE);
        BluetoothMyLogger.v(TAG + " writeServerSign ..." + server_sign);
        BluetoothService.getReportCoreProvider().startAction(16);
        if (!writeChannel(sign, 8,
                new IBleResponse() {
                    @Override
                    public void onResponse(int code, Bundle data) throws RemoteException {
                        BluetoothMyLogger.v(TAG + " writeServerSign onResponse: "
                                + Code.toString(code));
                        if (code == 0) {
                            BluetoothService.getReportCoreProvider().finishAction(16);
                            BluetoothService.getReportCoreProvider().startAction(17);
                            mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_TIMEOUT, 1000 * 15);
                        } else {
                            BluetoothService.getReportCoreProvider().addContextByActionCode(16,
                                    "error_code", String.valueOf(code));
                            BluetoothService.getReportCoreProvider().finishAction(16, 2);
                            dispatchResult(-28);
                        }
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                })) {
            BluetoothService.getReportCoreProvider().finishAction(16, 2);
            dispatchResult(-28);
        }
    }

    /**
     * The device signature from channel 4 is Base64-encoded (URL-safe, no wrap) and sent to
     * blePskBind. On success, ble_config is read before anything is written, so a reply without it
     * ends with -104 and nothing is sent to the device.
     */
    private void recvDeviceSignature(byte[] value) {
        String signature = new String(Base64.encode(value, Base64.NO_WRAP | Base64.URL_SAFE));
        BluetoothMyLogger.v(TAG + " recvDeviceSignature ..." + signature);
        mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);
        BluetoothService.getReportCoreProvider().finishAction(29);
        DeviceApi.blePskBind(getDidText(), signature, new BleAsyncCallback<String, BleNetError>() {
            @Override
            public void onSuccess(String s) {
                BluetoothMyLogger.v(TAG + " blePskBind onSuccess: " + s);
                try {
                    final String bleConfig = new JSONObject(s).getString("ble_config");
                    // The callback ignores the write code, so writeBleConfig runs even if the
                    // REG_VERIFY_SUCCESS write failed.
                    writeBindResultToDevice(true, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code, Void result) {
                            BluetoothMyLogger.v(TAG + "writeBindResultToDevice SUCCESS");
                            writeBleConfig(bleConfig);
                        }
                    });
                } catch (Exception e) {
                    BluetoothMyLogger.v(TAG + " blePskBind Exception: " + e);
                    BluetoothService.getReportCoreProvider().addContextByActionCode(10,
                            "msg", e.toString());
                    BluetoothService.getReportCoreProvider().finishAction(10, 11);
                    dispatchResult(-104);
                }
            }

            @Override
            public void onFailure(BleNetError bleNetError) {
                if (bleNetError != null) {
                    BluetoothService.getReportCoreProvider().addContextByActionCode(10,
                            "msg", bleNetError.toString());
                }
                BluetoothService.getReportCoreProvider().finishAction(10, 11);
                BluetoothMyLogger.v(TAG + " blePskBind onFailure: " + bleNetError);
                // As in recvDevicePubKey: code -1 records the DID in mBundle and ends with -14;
                // other failures, including a null error, end with -104.
                if (bleNetError != null && bleNetError.getCode() == -1) {
                    if (mBundle != null) {
                        mBundle.putString("key_device_did", getDidText());
                    }
                    dispatchResult(-14);
                } else {
                    dispatchResult(-104);
                }
            }
        });
    }

    /**
     * Writes the decoded cloud config on channel 0. On acknowledgement it starts action 14 and
     * arms the watchdog for the final REG_SUCCESS, REG_FAILED or ERR_REGISTERED on CHARACTER_AUTH.
     */
    private void writeBleConfig(String bleConfig) {
        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }
        byte[] config = Base64.decode(bleConfig, Base64.NO_WRAP | Base64.URL_SAFE);
        BluetoothMyLogger.v(TAG + " writeBleConfig ..." + bleConfig);
        BluetoothService.getReportCoreProvider().startAction(16);
        if (!writeChannel(config, 0,
                new IBleResponse() {
                    @Override
                    public void onResponse(int code, Bundle data) throws RemoteException {
                        BluetoothMyLogger.v(TAG + " writeBleConfig onResponse: "
                                + Code.toString(code));
                        if (code == 0) {
                            BluetoothService.getReportCoreProvider().finishAction(16);
                            BluetoothService.getReportCoreProvider().startAction(14);
                            mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_TIMEOUT, 1000 * 15);
                        } else {
                            BluetoothService.getReportCoreProvider().addContextByActionCode(16,
                                    "error_code", String.valueOf(code));
                            BluetoothService.getReportCoreProvider().finishAction(16, 2);
                            dispatchResult(-28);
                        }
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                })) {
            BluetoothService.getReportCoreProvider().finishAction(16, 2);
            dispatchResult(-28);
        }
    }

    /**
     * Prepares the OOB exchange. It needs mDevicePubKey, a successful key agreement, input
     * capability 0, and output capability 0 or 8. Each failed check closes action 22 with 10 and
     * ends with -51 or -37. Output 8 computes the app confirmation and waits for channel 12.
     * Output 0 skips the confirmations and derives keys at once.
     */
    private void verifyDeviceParams() {
        BluetoothMyLogger.v(TAG + " verifyDeviceParams ...");
        BluetoothService.getReportCoreProvider().startAction(22);
        if (mDevicePubKey == null) {
            BluetoothMyLogger.v(TAG + " mDevicePubKey is null ...");
            BluetoothService.getReportCoreProvider().addContextByActionCode(22,
                    "msg", " dev pub key is empty");
            BluetoothService.getReportCoreProvider().finishAction(22, 10);
            dispatchResult(-51);
            return;
        }

        // Needs mRegisterAppKeyPair to be set already, since its private key is read directly.
        eShareKey = SecurityChipUtil.getSecret(mDevicePubKey, mRegisterAppKeyPair.getPrivate());
        if (eShareKey == null) {
            BluetoothMyLogger.v(TAG + " eShareKey is null ...");
            BluetoothService.getReportCoreProvider().addContextByActionCode(22,
                    "msg", " eShare key is empty");
            BluetoothService.getReportCoreProvider().finishAction(22, 10);
            dispatchResult(-51);
            return;
        }
        if (mInputCapability != 0) {
            BluetoothService.getReportCoreProvider().addContextByActionCode(22,
                    "msg", "not support input capability");
            BluetoothService.getReportCoreProvider().finishAction(22, 10);
            BluetoothMyLogger.v(TAG + "don't support this input capability: "
                    + mInputCapability);
            dispatchResult(-37);
            return;
        }
        switch (mOutputCapability) {
            case 8:
                if (TextUtils.isEmpty(mQrcodeOob)) {
                    BluetoothService.getReportCoreProvider().addContextByActionCode(22,
                            "msg", "QrCodeOOB is empty");
                    BluetoothService.getReportCoreProvider().finishAction(22, 10);
                    BluetoothMyLogger.v(TAG + "  get qrcode oob failed");
                    dispatchResult(-50);
                    return;
                } else {
                    BluetoothService.getReportCoreProvider().finishAction(22);
                    BluetoothService.getReportCoreProvider().startAction(21);
                    // Example: a 10-byte result from ByteUtils.stringToBytes fills OOB bytes 0-9
                    // and leaves bytes 10-15 zero. A result longer than 16 bytes is cut to 16 by
                    // Math.min.
                    mOOB = new byte[16];
                    byte[] byteQrcode = ByteUtils.stringToBytes(mQrcodeOob);
                    System.arraycopy(byteQrcode, 0, mOOB, 0, Math.min(byteQrcode.length, mOOB.length));

                    mAppRandom = generateAppRandom();
                    // The confirmation input is the app random (bytes 0-15) followed by the OOB
                    // (bytes 16-31). recvDevRandom rebuilds the same layout with the device random
                    // to check the device side.
                    byte[] confirmation = new byte[32];
                    System.arraycopy(mAppRandom, 0, confirmation, 0, 16);
                    System.arraycopy(mOOB, 0, confirmation, 16, 16);
                    mAppConfirmation = SecurityChipUtil.sha256HMAC(eShareKey.getEncoded(), confirmation);
                    // The watchdog now waits for the device confirmation on channel 12, handled by
                    // recvDevConfirmation.
                    mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_TIMEOUT, 1000 * 15);
                }
                return;
            case 0:
                // With no output capability there is no confirmation exchange. The OOB is a new
                // zero-filled 16-byte array, and key derivation starts right away.
                mOOB = new byte[16];
                startBindAfterAuthSuccess();
                break;
            default:
                BluetoothService.getReportCoreProvider().addContextByActionCode(22,
                        "msg", "not support output capability");
                BluetoothService.getReportCoreProvider().finishAction(22, 10);
                BluetoothMyLogger.v(TAG + " don't support this output capability: "
                        + mOutputCapability);
                dispatchResult(-37);
                break;
        }
    }

    /**
     * Derives 64 bytes from the shared secret and OOB and slices them: bytes 0-11 are the token,
     * 12-27 the beacon key, and 28-43 the device key. Bytes 44-63 are not copied. The cloud DID
     * request follows and needs the token, so this order must hold. mApplyDidResponse handles the
     * reply.
     */
    private void startBindAfterAuthSuccess() {
        BluetoothMyLogger.v(TAG + " startBindAfterAuthSuccess");
        byte[] setupInfo = deriveKeyFromOOB(eShareKey.getEncoded(), mOOB);
        mToken = new byte[12];
        System.arraycopy(setupInfo, 0, mToken, 0, 12);

        mBeaconKey = new byte[16];
        System.arraycopy(setupInfo, 12, mBeaconKey, 0, 16);

        mDeviceKey = new byte[16];
        System.arraycopy(setupInfo, 28, mDeviceKey, 0, 16);
        applyDid(mApplyDidResponse);
    }

    /**
     * Writes REG_VERIFY_SUCCESS or REG_VERIFY_FAILED without a response. When given, the caller's
     * response always runs with the write code, so each caller decides what a failed write means.
     * A canceled run ends with -2 and the response is not called.
     */
    private void writeBindResultToDevice(final boolean isSuccess, final BleWriteResponse response) {
        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }
        final byte[] bindResult = (isSuccess ? REG_VERIFY_SUCCESS : REG_VERIFY_FAILED);
        BluetoothMyLogger.w(String.format(
                TAG + " writeBindResultToDevice : %s",
                ByteUtils.byteToString(bindResult)));
        BluetoothService.getReportCoreProvider().startAction(13);
        BleConnectManager.getInstance().writeNoRsp(getMac(),
                BluetoothConstants.MISERVICE, BluetoothConstants.CHARACTER_AUTH,
                bindResult, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code, Void value) {
                        if (code == 0) {
                            BluetoothService.getReportCoreProvider().finishAction(13);
                            BluetoothService.getReportCoreProvider().startAction(14);
                        } else {
                            BluetoothService.getReportCoreProvider().addContextByActionCode(13,
                                    "error_code", String.valueOf(code));
                            BluetoothService.getReportCoreProvider().finishAction(13);
                        }
                        if (response != null) {
                            response.onResponse(code, value);
                        }
                    }
                });
    }

    /**
     * Handles a raw four-byte result on CHARACTER_AUTH. REG_SUCCESS stops the watchdog and tells
     * the cloud provisioning is done; the run ends with 0 only if that call succeeds. REG_FAILED
     * undoes a V2 cloud bind if one was made and ends with -51. ERR_REGISTERED ends with -17. Any
     * other value is ignored and leaves the watchdog running.
     */
    private void receiveDeviceResult(byte[] value) {
        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }

        BluetoothMyLogger.v(TAG + " receiveDeviceResult ..., value = "
                + ByteUtils.byteToString(value));
        if (ByteUtils.equals(value, REG_SUCCESS)) {
            mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);
            BluetoothService.getReportCoreProvider().finishAction(14, 0);
            DeviceApi.blePskProvDone(getDidText(), getMac(), getProductId(),
                    new BleAsyncCallback<String, BleNetError>() {
                        @Override
                        public void onSuccess(String s) {
                            BluetoothMyLogger.v(TAG + " blePskProvDone onSuccess: " + s);
                            dispatchResult(0);
                        }

                        @Override
                        public void onFailure(BleNetError bleNetError) {
                            BluetoothMyLogger.v(TAG + " blePskProvDone onFailure: " + bleNetError);
                            // Same -1 handling as the other cloud calls: the DID goes into mBundle
                            // and the run ends with -14. Other failures end with -105.
                            if (bleNetError != null && bleNetError.getCode() == -1) {
                                if (mBundle != null) {
                                    mBundle.putString("key_device_did", getDidText());
                                }
                                dispatchResult(-14);
                            } else {
                                dispatchResult(-105);
                            }
                        }
                    });
        } else if (ByteUtils.equals(value, REG_FAILED)) {
            BluetoothService.getReportCoreProvider().addContextByActionCode(14,
                    "msg", "reg fail");
            BluetoothService.getReportCoreProvider().finishAction(14, 13);
            mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);
            unbindDeviceIfNeed();
            dispatchResult(-51);
        } else if (ByteUtils.equals(value, ERR_REGISTERED)) {
            BluetoothService.getReportCoreProvider().addContextByActionCode(14,
                    "msg", "registered error");
            BluetoothService.getReportCoreProvider().finishAction(14, 13);
            mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);
            dispatchResult(-17);
        }
    }

    /**
     * Notifications on other services or characteristics are dropped. The superclass receives only
     * CHARACTER_STANDARD_AUTH traffic.
     */
    @Override
    protected void processNotify(UUID serviceId, UUID characteristicId, byte[] data) {
        if (serviceId.equals(BluetoothConstants.MISERVICE) && characteristicId.equals(BluetoothConstants.CHARACTER_AUTH)) {
            receiveDeviceResult(data);
        } else if (serviceId.equals(BluetoothConstants.MISERVICE) && characteristicId.equals(BluetoothConstants.CHARACTER_STANDARD_AUTH)) {
            super.processNotify(serviceId, characteristicId, data);
        }
    }

    /**
     * 获取下发到蓝牙设备的DeviceID bytes数组
     */
    public byte[] getDeviceDIDBytes() {
        // Returns the 20-byte DID field for buildEncryptData. It is built by
        // ByteUtils.fillBeforeBytes with length 20 and 0x00, or is 20 zero bytes when no id is
        // known yet.
        byte[] deviceDID;
        if (mTempDeviceId != null) {
            deviceDID = ByteUtils.fillBeforeBytes(mTempDeviceId, 20, (byte) 0x00);
        } else {
            deviceDID = new byte[20];
        }

        return deviceDID;
    }

    /**
     * Requests the device's DID with the id text, the launcher MAC, the model for the product id,
     * and the token text, so mToken must already be derived. A non-empty reply goes to the
     * listener as its bytes with code 0. An empty reply or a network failure gives -29 with no
     * data.
     */
    private void applyDid(final BleReadResponse responseListener) {
        BluetoothMyLogger.v(TAG + " applyDid");
        String pricduct_name = BluetoothService.getBleCoreProvider().getModelByProductId(getProductId());
        BluetoothService.getReportCoreProvider().startAction(10);
        DeviceApi.getDeviceSN(getDidText(), mLauncher.getDeviceMac(), pricduct_name, getTokenText(), new BleAsyncCallback<String, BleNetError>() {
            @Override
            public void onSuccess(String s) {
                BluetoothMyLogger.v("BleStandardAuthRegisterConnector applyDid >>> onSuccess " + s);
                if (!TextUtils.isEmpty(s)) {
                    BluetoothService.getReportCoreProvider().finishAction(10);
                    responseListener.onResponse(0, s.getBytes());
                } else {
                    BluetoothService.getReportCoreProvider().addContextByActionCode(10,
                            "msg", "result is empty");
                    BluetoothService.getReportCoreProvider().finishAction(10, 11);
                    responseListener.onResponse(-29, null);
                }
            }

            @Override
            public void onFailure(BleNetError bleNetError) {
                if (bleNetError != null) {
                    BluetoothService.getReportCoreProvider().addContextByActionCode(10,
                            "msg", bleNetError.toString());
                }
                BluetoothService.getReportCoreProvider().finishAction(10, 11);
                BluetoothMyLogger.v("BleStandardAuthRegisterConnector applyDid >>> onFailure " + bleNetError);
                responseListener.onResponse(-29, null);
            }
        });
    }

    /**
     * Encrypts the DID with AES keyed by mDeviceKey, a fixed 12-byte nonce, and the bytes of devID
     * as associated data, then writes the total output on channel 0. An exception leaves the data
     * null and ends with -51. A write that cannot start ends with -28. Otherwise the listener gets
     * the write code.
     */
    private void writeDidToDevice(byte[] did, final BleWriteResponse responseListener) {
        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }
        BluetoothService.getReportCoreProvider().startAction(11);
        byte[] nonce = new byte[]{0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B};
        SecretKeySpec aesKey = new SecretKeySpec(mDeviceKey, "AES");

        byte[] encryptedData = null;
        try {
            encryptedData = SecurityChipUtil.AESEncryptWithAuth(aesKey, nonce, did, "devID".getBytes()).getTotalData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (encryptedData == null) {
            BluetoothService.getReportCoreProvider().addContextByActionCode(11,
                    "msg", "encrypt did is empty");
            BluetoothService.getReportCoreProvider().finishAction(11, 2);
            BluetoothMyLogger.e("BlePSKAuthRegisterConnector" + " encrypt did failed");
            dispatchResult(-51);
            return;
        }

        BluetoothMyLogger.v(TAG + " start writeDidToDevice");

        if (!writeChannel(encryptedData, 0,
                new IBleResponse() {
                    @Override
                    public void onResponse(int code, Bundle data)
                            throws RemoteException {
                        BluetoothMyLogger.v(TAG + " writeDidToDevice onResponse: "
                                + Code.toString(code));
                        if (code == 0) {
                            BluetoothService.getReportCoreProvider().finishAction(11);
                        } else {
                            BluetoothService.getReportCoreProvider().addContextByActionCode(11,
                                    "error_code", String.valueOf(code));
                            BluetoothService.getReportCoreProvider().finishAction(11, 2);
                        }
                        if (responseListener != null) {
                            responseListener.onResponse(code, null);
                        }
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                })) {
            BluetoothService.getReportCoreProvider().finishAction(11, 2);
            dispatchResult(-28);
        }
    }

    /**
     * DID text for cloud calls: the id bytes decoded with the platform default charset, or an
     * empty string while no id is known.
     */
    protected String getDidText() {
        if (ByteUtils.isEmpty(mTempDeviceId)) {
            return "";
        }
        return new String(mTempDeviceId);
    }

    /**
     * Text forms built with ByteUtils.byteToString for getDeviceSN and the bind calls. Both stay
     * empty until startBindAfterAuthSuccess has run.
     */
    private String getTokenText() {
        if (ByteUtils.isEmpty(mToken)) {
            return "";
        }
        return ByteUtils.byteToString(mToken);
    }

    private String getBeaconKeyText() {
        if (ByteUtils.isEmpty(mBeaconKey)) {
            return "";
        }
        return ByteUtils.byteToString(mBeaconKey);
    }

    /**
     * Gives the superclass the derived 12-byte token, which is null until key derivation has run.
     */
    @Override
    protected byte[] getGeneratedToken() {
        return mToken;
    }

    /**
     * Result of the encrypted DID write: 0 continues to the cloud bind; any other code ends the
     * run with that write code.
     */
    private final BleWriteResponse mWriteDidResponse = new BleWriteResponse() {
        @Override
        public void onResponse(int code, Void value) {
            if (code == 0) {
                bindDidToServer(mBindDidResponse);
            } else {
                dispatchResult(code);
            }
        }
    };

    /**
     * Shared by both bind versions. On success, the cached bound status becomes 2 and
     * REG_VERIFY_SUCCESS is written. After that, V2 writes the encrypted record and the
     * certificate, while other versions arm the watchdog for the device's final result. On
     * failure, REG_VERIFY_FAILED is written first and the run then ends with the bind code, such
     * as -30 or -14.
     */
    private final BleWriteResponse mBindDidResponse = new BleWriteResponse() {
        @Override
        public void onResponse(final int code, Void value) {
            if (code == 0) {
                BluetoothCache.setPropBoundStatus(getMac(), 2); //已配网并且成功在云端绑定
                writeBindResultToDevice(true, new BleWriteResponse() {
                    @Override
                    public void onResponse(int writeCode, Void writeValue) {
                        // The code of the verify-success write is not checked; the next step runs
                        // either way.
                        if (mCurrentStandardAuthVersion == SUPPORT_STANDARD_AUTH_VERSION_V2) {
                            writeEncryptData();
                        } else {
                            mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_TIMEOUT, 1000 * 15);
                        }
                    }
                });
            } else {
                writeBindResultToDevice(false, new BleWriteResponse() {
                    @Override
                    public void onResponse(int writeCode, Void writeValue) {
                        dispatchResult(code);
                    }
                });
            }
        }
    };

    /**
     * Binds the DID on the cloud with the beacon key, token and the cached MAC. A true result maps
     * to 0; false or null maps to -30. On a network error with code -1, an empty detail or one
     * containing Unable to resolve gives -30. Any other detail stores the DID in mBundle and gives
     * -14. Other errors give -30.
     */
    private void bindDidToServer(final BleWriteResponse responseListener) {

        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }

        BluetoothMyLogger.v("BleStandardAuthRegisterConnector bindDidToServer start");

        final String mac = BluetoothCache.getPropSMac(getMac());
        BluetoothService.getReportCoreProvider().startAction(12);
        DeviceApi.bindDeviceSN(getDidText(), getBeaconKeyText(), getTokenText(), mac,
                new BleAsyncCallback<Boolean, BleNetError>() {
                    @Override
                    public void onSuccess(Boolean value) {
                        if (value != null && value) {
                            BluetoothService.getReportCoreProvider().finishAction(12);
                        } else {
                            BluetoothService.getReportCoreProvider().finishAction(12, 11);
                        }
                        BluetoothMyLogger.v("BleStandardAuthRegisterConnector bindDidToServer return " + value);
                        responseListener.onResponse((value != null && value) ? 0 : -30, null);
                    }

                    @Override
                    public void onFailure(BleNetError bleNetError) {
                        if (bleNetError != null) {
                            BluetoothService.getReportCoreProvider().addContextByActionCode(12,
                                    "msg", bleNetError.toString());
                        }
                        BluetoothService.getReportCoreProvider().finishAction(12, 11);
                        BluetoothMyLogger.v("BleStandardAuthRegisterConnector bindDidToServer return failed: " + bleNetError);
                        // 网络异常时，连接成功提示网络不可用
                        if (bleNetError != null && bleNetError.getCode() == -1) {
                            if (TextUtils.isEmpty(bleNetError.getDetail())
                                    || bleNetError.getDetail().contains("Unable to resolve")) {
                                responseListener.onResponse(-30, null);
                            } else {
                                if (mBundle != null) {
                                    mBundle.putString("key_device_did", getDidText());
                                }
                                responseListener.onResponse(-14, null);
                            }
                        } else {
                            responseListener.onResponse(-30, null);
                        }
                    }
                });
    }

    /**
     * Clears mCloudCert and mEncryptData first, so a failed call leaves no certificate for
     * unbindDeviceIfNeed to act on. The opt getters read missing keys as false, empty or 0. When
     * success is true, the certificate is kept and the encrypted record is built before 0 is
     * reported. Failures map to codes the same way as in bindDidToServer.
     */
    private void bindDidToServerV2(final BleWriteResponse responseListener) {

        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }

        BluetoothMyLogger.v("BleStandardAuthRegisterConnector bindDidToServerV2 start");

        final String mac = BluetoothCache.getPropSMac(getMac());
        BluetoothService.getReportCoreProvider().startAction(12);
        mCloudCert = null;
        mEncryptData = null;
        DeviceApi.bindDeviceSnV2(getDidText(), getBeaconKeyText(), getTokenText(), mac,
                new BleAsyncCallback<JSONObject, BleNetError>() {

                    @Override
                    public void onSuccess(JSONObject resJsonObject) {
                        boolean success = resJsonObject.optBoolean("success");
                        String cloudCert = resJsonObject.optString("cloud_cert");
                        String cloudSign = resJsonObject.optString("cloud_sign");
                        int utc = resJsonObject.optInt("utc");
                        BluetoothMyLogger.v(">>> standard auth register:bindDidToServerV2 onSuccess " + resJsonObject);
                        if (success) {
                            mCloudCert = cloudCert;
                            mEncryptData = buildEncryptData(cloudSign, utc);
                            responseListener.onResponse(0, null);
                        } else {
                            responseListener.onResponse(-30, null);
                        }

                    }

                    @Override
                    public void onFailure(BleNetError bleNetError) {
                        if (bleNetError != null) {
                            BluetoothService.getReportCoreProvider().addContextByActionCode(12,
                                    "msg", bleNetError.toString());
                        }
                        BluetoothService.getReportCoreProvider().finishAction(12, 11);
                        BluetoothMyLogger.v("BleStandardAuthRegisterConnector bindDidToServerV2 return failed: " + bleNetError);
                        // 网络异常时，连接成功提示网络不可用
                        if (bleNetError != null && bleNetError.getCode() == -1) {
                            if (TextUtils.isEmpty(bleNetError.getDetail())
                                    || bleNetError.getDetail().contains("Unable to resolve")) {
                                responseListener.onResponse(-30, null);
                            } else {
                                if (mBundle != null) {
                                    mBundle.putString("key_device_did", getDidText());
                                }
                                responseListener.onResponse(-14, null);
                            }
                        } else {
                            responseListener.onResponse(-30, null);
                        }
                    }
                });
    }

    //拼装写入设备端的加密数据
    private byte[] buildEncryptData(String cloudSign, int utc) {
        // Plaintext layout: DID in bytes 0-19, decoded cloud signature in 20-83, utc in 84-87
        // little-endian. For example, utc 0x01020304 is stored as 04 03 02 01. arraycopy throws if
        // the DID has fewer than 20 bytes or the decoded signature fewer than 64.
        byte[] param = new byte[88];
        byte[] didBytes = getDeviceDIDBytes();
        byte[] certBytes = Base64Coder.decode(cloudSign, 24);
        writeLog("utc =%d", utc);
        System.arraycopy(didBytes, 0, param, 0, 20);
        System.arraycopy(certBytes, 0, param, 20, 64);
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(utc);
        System.arraycopy(buffer.array(), 0, param, 84, 4);
        byte[] nonce = new byte[]{0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B};
        // Uses the same key, nonce and associated data as writeDidToDevice, so the device can
        // decrypt both with its derived key.
        return SecurityChipUtil.AESEncrypt(mDeviceKey, nonce, param, "devID".getBytes());
    }

    /**
     * First V2 device write: the encrypted record on channel 0, followed by the certificate once
     * it is acknowledged. Each failure first calls unbindDeviceIfNeed to remove the cloud binding
     * made by bindDidToServerV2, then ends the run with -28.
     */
    void writeEncryptData() {
        if (!writeChannel(mEncryptData, 0,
                new IBleResponse() {
                    @Override
                    public void onResponse(int code, Bundle data) throws RemoteException {
                        if (code != 0) {
                            writeLog("write EncryptData Fail ,code=" + code);
                            unbindDeviceIfNeed();
                            dispatchResult(-28);
                        } else {
                            writeCloudCert2Device();
                        }
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                })) {
            writeLog("writeEncryptData fail");
            unbindDeviceIfNeed();
            dispatchResult(-28);
        }
    }


    /**
     * Writes the decoded cloud certificate on channel 7. On success it starts action 14 and arms
     * the watchdog for the device's final result. On failure it unbinds and ends with -28.
     */
    void writeCloudCert2Device() {
        byte[] certBytes = Base64Coder.decode(mCloudCert, 24);
        writeLog("writeCloudCert2Device cloud cert=%s", ByteUtils.byteToString(certBytes));
        if (!writeChannel(certBytes, 7,
                new IBleResponse() {

                    @Override
                    public void onResponse(int code, Bundle data) throws RemoteException {
                        if (code != 0) {
                            writeLog("writeCloudCert fail ,code=" + code);
                            unbindDeviceIfNeed();
                            dispatchResult(-28);
                        } else {
                            BluetoothService.getReportCoreProvider().startAction(14);
                            mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_TIMEOUT, 1000 * 15);
                        }
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                })) {
            writeLog("writeCloudCert fail");
            unbindDeviceIfNeed();
            dispatchResult(-28);
        }

    }

    /**
     * Acts only for V2 runs that received a cloud certificate, which means after a successful
     * bindDidToServerV2. The unbind request is not awaited and its result is ignored. The cached
     * name and bound status for this MAC are cleared straight away.
     */
    void unbindDeviceIfNeed() {
        if (mCurrentStandardAuthVersion != SUPPORT_STANDARD_AUTH_VERSION_V2 || TextUtils.isEmpty(mCloudCert))
            return;
        final int productId = BluetoothCache.getPropProductId(getMac());
        DeviceApi.unbindDevice(getDidText(), productId, new BleAsyncCallback<Boolean, BleNetError>() {

            @Override
            public void onSuccess(Boolean value) {

            }

            @Override
            public void onFailure(BleNetError bleNetError) {

            }
        });
        BluetoothCache.setPropName(getMac(), "");
        BluetoothCache.setPropBoundStatus(getMac(), 0);
    }

    /**
     * Calls String.format only when arguments are given, so messages built by concatenation are
     * logged as they are even if they contain %. TAG is prefixed with no separator.
     */
    void writeLog(String formatStr, Object... args) {
        String format = TAG + formatStr;
        if (args == null || args.length <= 0) {
            MiJiaLog.writeLogOnAll(LogType.BLUETOOTH, "core-bluetooth", format);
        } else {
            format = String.format(format, args);
            MiJiaLog.writeLogOnAll(LogType.BLUETOOTH, "core-bluetooth", format);
        }
    }

    /**
     * Device confirmation on channel 12, stored for the check in recvDevRandom. The app
     * confirmation must already exist, or the run ends with -48. The app then sends its own
     * confirmation before either side reveals its random.
     */
    private void recvDevConfirmation(byte[] devConfirmation) {
        BluetoothMyLogger.v(TAG + " recvDevConfirmation ..."
                + HexUtil.bytesToHexString(devConfirmation));
        mDevConfirmation = devConfirmation;
        mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);

        if (ByteUtils.isEmpty(mAppConfirmation)) {
            BluetoothService.getReportCoreProvider().addContextByActionCode(21,
                    "msg", "app confirm is empty");
            BluetoothService.getReportCoreProvider().finishAction(21, 105);
            dispatchResult(-48);
        } else {
            BluetoothService.getReportCoreProvider().finishAction(21);
            sendAppConfirmation();
        }
    }

    /**
     * Writes the app confirmation on channel 10. On acknowledgement it arms the watchdog for the
     * device random on channel 13.
     */
    private void sendAppConfirmation() {
        BluetoothMyLogger.v(TAG + " sendAppConfirmation ...");

        if (isCanceled()) {
            dispatchResult(-2);
            return;
        }

        BluetoothService.getReportCoreProvider().startAction(18);

        if (ByteUtils.isEmpty(mAppConfirmation)) {
            BluetoothService.getReportCoreProvider().addContextByActionCode(18,
                    "msg", "app confirm is empty");
            BluetoothService.getReportCoreProvider().finishAction(18);
            BluetoothMyLogger.v(TAG + " mAppConfirmation is null ...");
            dispatchResult(-51);
            return;
        }
        if (!writeChannel(mAppConfirmation, 10,
                new IBleResponse() {
                    @Override
                    public void onResponse(int code, Bundle data) throws RemoteException {
                        BluetoothMyLogger.v(TAG + " sendAppConfirmation onResponse: "
                                + Code.toString(code));
                        if (code == 0) {
                            BluetoothService.getReportCoreProvider().finishAction(18);
                            BluetoothService.getReportCoreProvider().startAction(19);
                            mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_TIMEOUT, 1000 * 15);
                        } else {
                            BluetoothService.getReportCoreProvider().addContextByActionCode(18,
                                    "error_code", String.valueOf(code));
                            BluetoothService.getReportCoreProvider().finishAction(18);
                            dispatchResult(-28);
                        }
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                })) {
            BluetoothService.getReportCoreProvider().finishAction(18, 2);
            dispatchResult(-28);
        }
    }

    /**
     * Device random on channel 13. The app first reveals its own random on channel 11. Only after
     * that write is acknowledged does it recompute the device confirmation and compare. A match
     * leads to key derivation. An empty OOB or a mismatch writes REG_VERIFY_FAILED and ends with
     * -49, whatever that write returns.
     */
    private void recvDevRandom(final byte[] devRandom) {
        BluetoothMyLogger.v(TAG + " recvDevRandom ..."
                + HexUtil.bytesToHexString(devRandom));

        mHandler.removeMessages(MSG_NOTIFY_TIMEOUT);

        BluetoothService.getReportCoreProvider().finishAction(19);
        BluetoothService.getReportCoreProvider().startAction(20);
        if (!writeChannel(mAppRandom, 11,
                new IBleResponse() {
                    @Override
                    public void onResponse(int code, Bundle data) throws RemoteException {
                        BluetoothMyLogger.v(TAG + " recvDevRandom onResponse: "
                                + Code.toString(code));
                        if (code == 0) {
                            if (ByteUtils.isEmpty(mOOB)) {
                                BluetoothService.getReportCoreProvider().addContextByActionCode(20,
                                        "msg", "oob is empty");
                                BluetoothService.getReportCoreProvider().finishAction(20, 2);
                                BluetoothMyLogger.v(TAG + " recvDevRandom mOOB is empty");
                                writeBindResultToDevice(false, new BleWriteResponse() {
                                    @Override
                                    public void onResponse(int code, Void value) {
                                        dispatchResult(-49);
                                    }
                                });
                            } else {
                                byte[] confirmation = new byte[32];
                                // devRandom must hold at least 16 bytes, since exactly 16 are
                                // copied into the confirmation input.
                                System.arraycopy(devRandom, 0, confirmation, 0, 16);
                                System.arraycopy(mOOB, 0, confirmation, 16, 16);
                                byte[] confirmValue = SecurityChipUtil
                                        .sha256HMAC(eShareKey.getEncoded(),
                                                confirmation);

                                if (ByteUtils.byteEquals(mDevConfirmation,
                                        confirmValue)) {
                                    BluetoothService.getReportCoreProvider().finishAction(20);
                                    startBindAfterAuthSuccess();
                                } else {
                                    BluetoothService.getReportCoreProvider().addContextByActionCode(20,
                                            "msg", "dev confirm not match");
                                    BluetoothService.getReportCoreProvider().finishAction(20, 2);
                                    writeBindResultToDevice(false, new BleWriteResponse() {
                                        @Override
                                        public void onResponse(int code, Void value) {
                                            dispatchResult(-49);
                                        }
                                    });
                                }
                            }
                        } else {
                            BluetoothService.getReportCoreProvider().finishAction(20, 2);
                            dispatchResult(-28);
                        }
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                })) {
            BluetoothService.getReportCoreProvider().finishAction(20, 2);
            dispatchResult(-28);
        }
    }

    /**
     * When the watchdog fires, the run ends with -55 and the current report action is closed with
     * result 8.
     */
    @Override
    protected void processHandlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_NOTIFY_TIMEOUT:
                BluetoothMyLogger.w(TAG + " notify timeout");
                dispatchResult(-55);
                BluetoothService.getReportCoreProvider().finishCurrentActionWithResult(8);
                break;
            default:
                break;
        }
    }

    /**
     * Cloud DID reply. Code 0 with empty data throws IllegalStateException. Otherwise the cloud
     * DID replaces the device-reported id, even when the two differ (a mismatch is only logged),
     * so later cloud calls use it. V2 goes straight to the cloud bind. Other versions first write
     * the DID to the device. A non-zero code writes REG_VERIFY_FAILED and then ends with that
     * code, such as -29.
     */
    private final BleReadResponse mApplyDidResponse = new BleReadResponse() {
        @Override
        public void onResponse(final int code, byte[] data) {
            if (code == 0) {
                if (ByteUtils.isEmpty(data)) {
                    throw new IllegalStateException("strange exception");
                } else {
                    if (!ByteUtils.isEmpty(mTempDeviceId) && !ByteUtils.byteEquals(mTempDeviceId, data)) {
                        BluetoothMyLogger.e(TAG + " device did don't match server did, device did = " + ByteUtils.byteToString(mTempDeviceId) + ", server did = " + ByteUtils.byteToString(data));
                    }
                    mTempDeviceId = data;
                }
                // deviceDID is used only by writeDidToDevice; the V2 branch ignores it.
                byte[] deviceDID = ByteUtils.fillBeforeBytes(data, 20, (byte) 0x00);
                BluetoothMyLogger.w(TAG + " write Did to Device: " + ByteUtils.byteToString(deviceDID));
                if (mCurrentStandardAuthVersion == SUPPORT_STANDARD_AUTH_VERSION_V2) {
                    bindDidToServerV2(mBindDidResponse);
                } else {
                    writeDidToDevice(deviceDID, mWriteDidResponse);
                }
            } else {
                writeBindResultToDevice(false, new BleWriteResponse() {
                    @Override
                    public void onResponse(int writeCode, Void value) {
                        dispatchResult(code);
                    }
                });
            }
        }
    };

    /**
     * HKDF over HmacSHA256: init receives the shared secret and the OOB, and 64 bytes are derived
     * with mible-setup-info as context. Returns null if the algorithm is unavailable.
     */
    private byte[] deriveKeyFromOOB(byte[] info, byte[] random) {
        Hkdf kdf;
        try {
            kdf = Hkdf.getInstance("HmacSHA256");
            kdf.init(info, random);

            return kdf.deriveKey("mible-setup-info".getBytes(), 64);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses a new SecureRandom on each call to produce 16 random bytes.
     */
    private byte[] generateAppRandom() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] randomBytes = new byte[16];
        secureRandom.nextBytes(randomBytes);
        return randomBytes;
    }

    /**
     * Extracts bits startPos to endPos of b; the mask has endPos - startPos + 1 low bits set.
     * Example: byte 0x80 arrives as -128. Bits 4-7 give (-128 >> 4) & 0xF = 8 and bits 0-3 give 0;
     * the mask removes the sign-extension bits.
     */
    public int getInt(int b, int startPos, int endPos) {
        int mask = ((1 << ((endPos - startPos) + 1)) - 1); //0000..1111
        return (b >> startPos) & mask;
    }
}
