package com.smarthome.core.modelconfig;

import android.content.Context;

import com.xiaomi.smarthome.library.MiJiaEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Look-ups in the model configurations loaded for the signed-in account: the deviceInfoMap of
 * PluginApi's current PluginDeviceState (keyed by model). Loading them is PluginApi's job
 * (getPluginConfigNew / getLanguageConfig); until something loads them every look-up finds
 * nothing.
 */
public class PluginDeviceManager {

    private static final PluginDeviceManager sInstance = new PluginDeviceManager();

    public static PluginDeviceManager getInstance() {
        return sInstance;
    }

    /**
     * The configuration of model, or null.
     */
    public PluginDeviceInfo getPluginInfo(String model) {
        if (model == null) {
            return null;
        }
        return devices().get(model);
    }

    /**
     * The model with this product id; "" when none.
     */
    public String getModelByProductId(int productId) {
        Map<String, PluginDeviceInfo> devices = devices();
        synchronized (devices) {
            return ModelConfigUtils.getModelByProductId(productId, devices);
        }
    }

    /**
     * The product id of model; 0 when unknown.
     */
    public int getProductIdByModel(String model) {
        Map<String, PluginDeviceInfo> devices = devices();
        synchronized (devices) {
            return ModelConfigUtils.getProductIdByModel(model, devices);
        }
    }

    private static Map<String, PluginDeviceInfo> devices() {
        Context context = MiJiaEnvironment.getAppContext();
        if (context == null) {
            return Collections.synchronizedMap(new HashMap<>());
        }
        return PluginApi.getInstance(context).getStateWithAccount(false).getDeviceInfoMap();
    }
}
