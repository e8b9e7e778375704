/*
 * Declares the services the Bluetooth core layer needs from its host: looking up devices and their
 * plugin, share, gateway, mesh and security-chip traits, mapping between model names and product
 * ids, reporting which server region is in use, producing one-time passwords, and issuing device
 * RPC and HTTP-style requests. It also covers deleting devices in batches and writing logs and
 * statistics. Operations that finish later hand their result to a callback parameter instead of
 * returning it.
 */
package com.xiaomi.smarthome.core.server.internal.bluetooth;

import android.util.Pair;

import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleDeleteDeviceCallback;
import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleNetCallback;
import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleNetRequest;
import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleRpcCallback;
import com.xiaomi.smarthome.device.Device;
import com.xiaomi.smarthome.frame.AsyncCallback;
import com.xiaomi.smarthome.homeroom.model.Home;

import java.util.List;
import java.util.UUID;

public interface IBleCoreProvider {
    Device getDeviceByDid(String did);

    List<Device> getDeviceList();

    String getPluginNameByModel(String model);

    Home getCurrentHome();

    void generateOneTimePwdBySelf(String did, AsyncCallback<String, com.xiaomi.smarthome.frame.Error> callback);

    /**
     * The generated string reaches the caller through the controller callback, not through a
     * return value.
     */
    void initOneTimeContextBySelf(String did, int bindKeyIndex, int appVersion,
                                  AsyncCallback<String, com.xiaomi.smarthome.frame.Error> controller);

    boolean isPluginDevice(String did);

    boolean isShareDevice(String did);

    boolean isLockCanShare(String did);

    boolean isEuropeServer();

    boolean isInternationalServer();

    boolean isKuailianUseA4();

    void rpcAsync(String did, String method, String params, BleRpcCallback bleRpcCallback);

    boolean isBluetoothGatewayDevice(String did);

    void writeLogOnGrey(String tag, String msg);

    void writeLogOnDebug(String tag, String msg);

    void writeLogOnAll(String tag, String msg);

    /**
     * Pairs with getModelByProductId to map between a model name and its numeric product id in
     * either direction.
     */
    int getProductIdByModel(String model);

    String getModelByProductId(int productId);

    boolean isXiaoaiSupportA4(String mac);

    int getBluetoothBindStyle(final String did);

    boolean isBluetoothSecurityChipDevice(final String did);

    int getDeviceBluetoothSecurityChip(final String did);

    void onBleCharacterChanged(String did, UUID serviceId, UUID characterId, byte[] value);

    /**
     * The first element carries the yes/no answer; the second is a string passed along with it.
     */
    Pair<Boolean,String> isMeshDevice(final String did);

    void reportStat(String statName, String data);

    String getMachineCode();

    String getMiId();

    /**
     * Takes a request assembled with BleNetRequest.Builder; the response arrives through the
     * callback.
     */
    void sendSmartHomeRequest(BleNetRequest httpRequestParams, BleNetCallback callback);

    void delDeviceBatch(List<String> dids, BleDeleteDeviceCallback callback);
}
