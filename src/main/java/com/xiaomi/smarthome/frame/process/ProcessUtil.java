package com.xiaomi.smarthome.frame.process;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import android.app.ActivityManager;
import android.os.Process;

import java.util.List;

/**
 * Which of the app's processes the code runs in. The main process is the one named after the
 * package; the others carry a ":suffix".
 */
public class ProcessUtil {

    private static volatile String sProcessName;

    /**
     * Name of this process (Application.getProcessName, else the running-process entry of this
     * pid); "" when neither tells.
     */
    public static String getCurrentProcessName(Context context) {
        String name = sProcessName;
        if (name != null) {
            return name;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        }
        if (TextUtils.isEmpty(name)) {
            name = findByPid(context);
        }
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        sProcessName = name;
        return name;
    }

    /**
     * True in the process named after the package. When the process name cannot be read (it is
     * then no named ":suffix" process either), the process counts as the main one.
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return true;
        }
        String name = getCurrentProcessName(context);
        return TextUtils.isEmpty(name) || TextUtils.equals(name, context.getPackageName());
    }

    private static String findByPid(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> infos = manager == null ? null : manager.getRunningAppProcesses();
            if (infos != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : infos) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        } catch (RuntimeException e) {
            // no answer from the system: name unknown
        }
        return null;
    }
}
