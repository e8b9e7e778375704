package com.xiaomi.smarthome.core.server.internal.bluetooth;

/**
 * Entry of the Bluetooth core to what it needs from the app (IBleCoreProvider). No provider is
 * installed in this app, so the DefaultBleCoreProvider answers.
 */
public class BluetoothService {

    private static final IBleCoreProvider sDefaultProvider = new DefaultBleCoreProvider();

    public static IBleCoreProvider getBleCoreProvider() {
        return sDefaultProvider;
    }
}
