/*
 * Implements IBleCoreProvider without any backing service, so every member answers at once with a
 * fixed result. Request-style calls with a callback either report failure straight away with a
 * fixed message or never call back at all. Query methods return empty lists, empty strings, zero,
 * false or null, so callers see "unknown" or "not supported" for every device, model and server
 * check.
 */
package com.xiaomi.smarthome.core.server.internal.bluetooth;

import android.os.Bundle;
import android.util.Pair;

import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleDeleteDeviceCallback;
import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleNetCallback;
import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleNetRequest;
import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleRpcCallback;
import com.xiaomi.smarthome.device.Device;
import com.xiaomi.smarthome.frame.AsyncCallback;
import com.xiaomi.smarthome.homeroom.model.Home;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DefaultBleCoreProvider implements IBleCoreProvider {
    @Override
    public void sendSmartHomeRequest(BleNetRequest request, BleNetCallback callback) {
        if (callback != null) {
            callback.onFailed(-1, "BleCoreProvider need implement");
        }
    }

    @Override
    public void delDeviceBatch(List<String> arrayListMac, BleDeleteDeviceCallback callback) {
        if (callback != null) {
            callback.onFailure(new Bundle());
        }
    }

    @Override
    public List<Device> getDeviceList() {
        return new ArrayList<>();
    }

    @Override
    public void rpcAsync(String did, String method, String jsonString, BleRpcCallback callback) {
        if (callback != null) {
            callback.onFailure(-1, "BleCoreProvider need implement");
        }
    }

    @Override
    public String getMachineCode() {
        // The same "cn" is returned for every caller.
        return "cn";
    }

    @Override
    public String getMiId() {
        return "";
    }

    @Override
    public void onBleCharacterChanged(String mac, UUID service, UUID characteristic,
                                      byte[] value) {

    }

    @Override
    public void reportStat(String key, String str) {

    }

    @Override
    public String getModelByProductId(int tmpProductId) {
        return "";
    }

    @Override
    public String getPluginNameByModel(String mModel) {
        return "";
    }

    @Override
    public int getBluetoothBindStyle(String did) {
        return 0;
    }

    @Override
    public Pair<Boolean, String> isMeshDevice(String mModel) {
        return null;
    }

    @Override
    public boolean isShareDevice(String mModel) {
        return false;
    }

    @Override
    public boolean isPluginDevice(String mModel) {
        return false;
    }

    @Override
    public int getProductIdByModel(String mModel) {
        return 0;
    }

    @Override
    public void writeLogOnGrey(String tag, String logContent) {

    }

    @Override
    public void writeLogOnDebug(String tag, String logContent) {

    }

    @Override
    public void writeLogOnAll(String tag, String logContent) {

    }

    @Override
    public boolean isEuropeServer() {
        return false;
    }

    @Override
    public boolean isInternationalServer() {
        return false;
    }

    @Override
    public boolean isLockCanShare(String mModel) {
        return false;
    }

    @Override
    public boolean isXiaoaiSupportA4(String mModel) {
        return false;
    }

    /**
     * The callback is never invoked, so a caller waiting on it for a password gets no success or
     * error.
     */
    @Override
    public void generateOneTimePwdBySelf(String mDid, AsyncCallback<String, com.xiaomi.smarthome.frame.Error> callback) {
    }

    @Override
    public boolean isBluetoothGatewayDevice(String mModel) {
        return false;
    }

    @Override
    public Home getCurrentHome() {
        return null;
    }

    @Override
    public int getDeviceBluetoothSecurityChip(String did) {
        return 0;
    }

    @Override
    public boolean isBluetoothSecurityChipDevice(String mModel) {
        return false;
    }

    @Override
    public void initOneTimeContextBySelf(String mDid, int mContext, int countNeed, AsyncCallback<String, com.xiaomi.smarthome.frame.Error> callback) {
    }

    @Override
    public Device getDeviceByDid(String did) {
        return null;
    }

    @Override
    public boolean isKuailianUseA4() {
        return false;
    }
}
