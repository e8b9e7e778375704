package com.xiaomi.smarthome.core.server.bluetooth;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Result of a Bluetooth operation: a code (0 = success) and optional data. May come from another
 * process, hence the RemoteException.
 */
public interface IBleResponse {

    void onResponse(int code, Bundle data) throws RemoteException;
}
