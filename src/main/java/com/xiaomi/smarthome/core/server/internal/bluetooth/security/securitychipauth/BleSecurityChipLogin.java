/*
 * Runs a security-chip login for a BLE device on top of the shared launcher flow, supplying a
 * login connector built from the launcher and the session key bytes. After connecting, a zero code
 * with reporting not disabled first reports the lock version for the cached device id, and the
 * result is finalized only once that report answers. Finalizing stores the session key from the
 * result bundle, resets the encrypt counter, notifies bind progress and dispatches the code.
 */
package com.xiaomi.smarthome.core.server.internal.bluetooth.security.securitychipauth;

import android.os.Bundle;

import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleAsyncCallback;
import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleNetError;
import com.xiaomi.smarthome.core.server.internal.bluetooth.model.BluetoothCache;
import com.xiaomi.smarthome.core.server.internal.bluetooth.security.BleSecurityConnector;
import com.xiaomi.smarthome.core.server.internal.bluetooth.security.BleSecurityLauncher;
import com.xiaomi.smarthome.library.bluetooth.BleConnectOptions;

public class BleSecurityChipLogin extends BleSecurityLauncher {


    private BleSecurityChipLoginConnector mLoginConnector;

    public BleSecurityChipLogin(String deviceMac, int deviceType, byte[] sessionKeyBytes, BleConnectOptions options) {
        super(deviceMac, deviceType,sessionKeyBytes, options);
        mLoginConnector = new BleSecurityChipLoginConnector(mLauncher, sessionKeyBytes);
    }

    @Override
    protected BleSecurityConnector getSecurityConnector() {
        return mLoginConnector;
    }

    @Override
    protected void onPostConnect(final int code, final Bundle data) {
        // Only code 0 triggers the report; null options count as reporting enabled.
        if (code == 0 && (mConnectOptions == null || !mConnectOptions.isNoReportBleInfo())) {
            String propDid = BluetoothCache.getPropDid(mDeviceMac);
            mLoginConnector.reportBleLockVersion(mDeviceMac, propDid, new BleAsyncCallback<Void, BleNetError>() {
                @Override
                public void onFailure(BleNetError error) {
                    // A failed report is ignored, so the login result still goes out unchanged.
                    doPostResult(code, data);
                }

                @Override
                public void onSuccess(Void result) {
                    doPostResult(code, data);
                }
            });
        } else {
            doPostResult(code, data);
        }
    }

    private void doPostResult(int code, Bundle data) {
        // This runs for every code, including failures, so the stored key is whatever the bundle
        // holds.
        byte[] sessionKeyBytes = data.getByteArray("session_key");
       //store session key.
        BluetoothCache.setPropSessionKeyBytes(mDeviceMac, sessionKeyBytes);
        //reset encrypt counter
        BleSecurityChipEncrypt.resetEncryptCounter(mDeviceMac);
        notifyBindProcess("action.ble.bind", code);
        dispatchResult(code);
    }
}
