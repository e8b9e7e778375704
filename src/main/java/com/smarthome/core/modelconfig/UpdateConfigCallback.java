package com.smarthome.core.modelconfig;

import com.xiaomi.smarthome.core.server.internal.CoreError;

public interface UpdateConfigCallback {
    /**
     * 升级完成
     * @param isDeviceUpdate 设备信息是否从服务端更新
     * @param isDeveloperUpdate 开发者信息是否从服务端更新
     */
    public void onSuccess(boolean isDeviceUpdate, boolean isDeveloperUpdate);
    /**
     * Called instead of onSuccess when the config update cannot complete.
     */
    public void onFailure(CoreError error);
}
