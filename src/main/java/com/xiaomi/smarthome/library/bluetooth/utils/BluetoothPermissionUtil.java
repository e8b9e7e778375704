/*
 * Decides whether Bluetooth scan and connect calls may go ahead under the Android 12 permission
 * model. checkBluetoothPermission passes at once when the context is null or the app targets an
 * SDK below 31. Otherwise it requires every entry of BLUETOOTH to be granted, checking them one at
 * a time and stopping at the first denial.
 */
package com.xiaomi.smarthome.library.bluetooth.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;

import androidx.core.content.PermissionChecker;

/**
 * 蓝牙权限相关工具类, Android 12 变动
 */
public class BluetoothPermissionUtil {

    // 蓝牙权限 相关
    public static final String[] BLUETOOTH = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};

    /**
     * 判断是否拥有蓝牙权限 备注: Android 12+ 变动
     */
    public static boolean checkBluetoothPermission(Context context) {
        return !canUseNewBluetoothPermission(context) || checkBluetoothPermissionGranted(context);
    }

    /**
     * 是否有蓝牙扫描和连接权限
     */
    public static boolean checkBluetoothPermissionGranted(Context context) {
        return checkPermissionGroupGranted(context, BLUETOOTH);
    }

    /**
     * 适配 Android 12 以上蓝牙权限：是否可以新的申请 BLS 权限，根据 targetSdkVersion 变动
     */
    public static boolean canUseNewBluetoothPermission(Context context) {
        // API level 31 is Android 12, where BLUETOOTH_SCAN and BLUETOOTH_CONNECT became runtime
        // permissions.
        return context != null && context.getApplicationInfo() != null && context.getApplicationInfo().targetSdkVersion >= 31;
    }

    /**
     * 判断是否拥有权限
     */
    private static boolean checkPermissionGroupGranted(Context context, String... permissions) {
        // A null list counts as granted.
        if (permissions != null) {
            for (String permission : permissions) {
                if (!checkPermissions(context, permission)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断是否拥有权限
     */
    private static boolean checkPermissions(Context context, String permission) {
        // Apps targeting below 23 have no runtime permission model, so PermissionChecker checks
        // the calling process and uid. Otherwise the context's own grant is read.
        if (context.getApplicationInfo().targetSdkVersion < 23) {
            return PermissionChecker.checkPermission(context, permission, Binder.getCallingPid(), Binder.getCallingUid(),
                    context.getPackageName()) == PermissionChecker.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
