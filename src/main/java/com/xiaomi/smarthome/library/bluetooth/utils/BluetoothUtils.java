package com.xiaomi.smarthome.library.bluetooth.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.xiaomi.smarthome.library.bluetooth.BluetoothContextManager;

/**
 * Receivers for the Bluetooth library's own broadcasts, on the context BluetoothContextManager
 * holds. They are sent inside the app only, so the receivers are not exported.
 */
public class BluetoothUtils {

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Context context = BluetoothContextManager.getContext();
        if (context == null || receiver == null || filter == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        Context context = BluetoothContextManager.getContext();
        if (context == null || receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // was not registered
        }
    }
}
