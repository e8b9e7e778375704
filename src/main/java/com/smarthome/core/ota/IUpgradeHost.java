/*
 * Callbacks through which a firmware upgrade flow reports logs, check results, progress, the
 * installing and upgrading stages, and success or failure codes, and through which it obtains a
 * Context.
 */
package com.smarthome.core.ota;

import android.content.Context;

import com.xiaomi.smarthome.device.api.BleMeshFirmwareUpdateInfo;

public interface IUpgradeHost {

    void showLog(String msg);

    void checkBleUpdateInfo(String modelDevice, BleMeshFirmwareUpdateInfo mDeviceUpdateInfo);

    void onCheckFail(int retCode);

    void onSuccess();

    void showProgress(int percent);

    void onUpgradeFail(int retCode);

    Context getContext();

    void onInstalling();

    void onUpgrading();

}
