/*
 * Answers questions about the app's processes by naming them after the package and comparing those
 * names with ActivityManager's list of running app processes. Both checks read the list at call
 * time, so their answers reflect only that moment.
 */
package com.xiaomi.smarthome.core.server.internal.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

public class ProcUtil {

    /**
     * Process name suffixes, each beginning with ":" as it follows the package name in a process
     * name.
     */
    public static final String PROCESS_SUFFIX_CORE = ":core";

    public static final String PROCESS_SUFFIX_PLUGIN_0 = ":plugin0";

    public static final String PROCESS_SUFFIX_PLUGIN_1 = ":plugin1";

    public static final String PROCESS_SUFFIX_PLUGIN_2 = ":plugin2";

    public static final String PROCESS_SUFFIX_PLUGIN_3 = ":plugin3";

    public static final String PROCESS_SUFFIX_FRAME_1 = ":frame1";
    public static final String PROCESS_SUFFIX_FRAME_2 = ":frame2";

    public static final String PROCESS_SUFFIX_CAMERA = ":camera";

    public static final String KEY_PROCESS_NAME = "process_name";

    public static final String ACTION_PROCESS_DEAD = "action.coremanager.process_dead";

    public static String getSmartHomeMainProcessName(Context pContext) {
        return pContext.getPackageName();
    }

    public static String getSmartHomePluginProcessName(Context pContext) {
        // Returns the package name plus ":plugin" with no digit, so it does not equal names built
        // with the numbered PROCESS_SUFFIX_PLUGIN constants.
        return pContext.getPackageName() + ":plugin";
    }

    //判断应用的进程是否在前台显示
    public static boolean isMainProcessOnForeground(Context pContext) {
        ActivityManager activityManager = (ActivityManager) pContext
                .getSystemService(Context.ACTIVITY_SERVICE);

        // A null list is treated as not in the foreground.
        List<RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        String packageName = getSmartHomeMainProcessName(pContext);

        for (RunningAppProcessInfo appProcess : appProcesses) {
            // 说明它在前台或者可见
            if (appProcess.processName.equalsIgnoreCase(packageName)
                    && (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                    appProcess.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {
                return true;
            }
        }
        return false;
    }


    /**
     * True only when the given pid belongs to the process whose name equals the package name
     * exactly, so the pid of a ":core" or ":plugin0" process gives false.
     */
    public static boolean isMainProcess(Context context, int pid) {
        ActivityManager mActivityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos =
                mActivityManager.getRunningAppProcesses();
        String packageName = getSmartHomeMainProcessName(context);
        for (ActivityManager.RunningAppProcessInfo runningInfo : procInfos) {
            if (runningInfo.pid == pid && packageName.equals(runningInfo.processName))
                return true;
        }
        return false;
    }
}
