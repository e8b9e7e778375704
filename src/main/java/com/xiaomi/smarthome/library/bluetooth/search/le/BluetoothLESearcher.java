/*
 * Runs Bluetooth Low Energy scans for the shared searcher base class through the adapter's legacy
 * LE scan API. One lazily created instance owns a single final scan callback. Each advertisement
 * it receives becomes a search result flagged as BLE and is passed to the base class's
 * device-found notification. Start, stop and cancel each ask the permission helper first. On an
 * app targeting API 31+ without scan and connect permission, the adapter call is skipped and only
 * a log line is written.
 */
package com.xiaomi.smarthome.library.bluetooth.search.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.xiaomi.smarthome.frame.log.BluetoothMyLogger;
import com.xiaomi.smarthome.library.bluetooth.search.BluetoothSearchResponse;
import com.xiaomi.smarthome.library.bluetooth.search.BluetoothSearchResult;
import com.xiaomi.smarthome.library.bluetooth.search.BluetoothSearcher;
import com.xiaomi.smarthome.library.bluetooth.utils.BluetoothLog;
import com.xiaomi.smarthome.library.bluetooth.utils.BluetoothPermissionUtil;
import com.xiaomi.smarthome.library.bluetooth.utils.BluetoothUtils;

import java.util.UUID;

/**
 * 蓝牙低功耗搜索器
 */
public class BluetoothLESearcher extends BluetoothSearcher {
    private BluetoothLESearcher() {
        mBluetoothAdapter = BluetoothUtils.getBluetoothAdapter();
    }

    public static BluetoothLESearcher getInstance() {
        // The holder class loads on the first call here, so the instance and its adapter lookup
        // are created once, lazily.
        return BluetoothLESearcherHolder.instance;
    }

    private static class BluetoothLESearcherHolder {
        private static BluetoothLESearcher instance = new BluetoothLESearcher();
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             byte[] scanRecord) {
            // The raw scan record stays with the device and signal strength, and the result is
            // marked as BLE before the base class is notified.
            BluetoothSearchResult result = new BluetoothSearchResult(device, rssi, scanRecord);
            result.setBleDevice();
            notifyDeviceFounded(result);
        }
    };

    @Override
    public void startScanBluetooth(UUID[] uuids, BluetoothSearchResponse response) {
        // The base class is told first, even when the permission check below then skips the real
        // scan.
        super.startScanBluetooth(uuids, response);
        try {
            // 注意适配 android 12 以上蓝牙权限
            if (BluetoothPermissionUtil.checkBluetoothPermission(BluetoothUtils.getContext())) {
                Log.i("startScan", "BLS startLeScan");
                // The same final callback instance goes to stopLeScan, which lets the adapter
                // match the stop request to this scan.
                mBluetoothAdapter.startLeScan(uuids, mLeScanCallback);
            } else {
                BluetoothMyLogger.d("BluetoothLESearcher startScanBluetooth fail, Android 12+ no bluetooth permission!!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopScanBluetooth() {
        // The adapter scan is stopped before the base class's own stop handling. stopLeScan
        // catches and logs every failure, so the base call still runs.
        stopLeScan();
        super.stopScanBluetooth();
    }

    @Override
    protected void cancelScanBluetooth() {
        stopLeScan();
        super.cancelScanBluetooth();
    }

    private void stopLeScan() {
        try {
            if (mBluetoothAdapter != null) {
                Log.i("stopScan", "BLS stopLeScan");
                // 注意适配 android 12 以上蓝牙权限
                if (BluetoothPermissionUtil.checkBluetoothPermission(BluetoothUtils.getContext())) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                } else {
                    BluetoothMyLogger.d("BluetoothLESearcher stopLeScan fail, Android 12+ no bluetooth permission!!!");
                }
            }
        } catch (Throwable e) {
            BluetoothLog.e(e);
        }
    }
}
