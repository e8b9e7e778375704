/*
 * Fetches plugin model configuration. A caller first gets a PluginDeviceState for the current
 * account, then passes it with an app version and platform to request either the full config or
 * localized device text. Results arrive through asynchronous CoreAsyncCallback instances.
 */
package com.smarthome.core.modelconfig;

import com.smarthome.core.modelconfig.entity.DeviceResult;
import com.smarthome.core.modelconfig.entity.PluginConfigInfoNewResult;
import com.xiaomi.smarthome.core.server.internal.CoreAsyncCallback;
import com.xiaomi.smarthome.core.server.internal.CoreError;

import java.util.HashMap;

public interface IModelConfigApi {
    public static final String KEY = "IModelConfigApi";

    PluginDeviceState getStateWithAccount(boolean z);

    void getPluginConfigNew(PluginDeviceState pluginDeviceState, int i, String str, CoreAsyncCallback<PluginConfigInfoNewResult, CoreError> coreAsyncCallback);

    void getLanguageConfig(PluginDeviceState pluginDeviceState, int i, String str, CoreAsyncCallback<HashMap<String, DeviceResult>, CoreError> coreAsyncCallback);
}
