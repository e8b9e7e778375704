/*
 * Logs, through Logger at debug level, the class name of each task's base activity as reported by
 * ActivityManager.getAppTasks for the calling app, and returns without logging when the activity
 * service is unavailable.
 */
package com.jalbelix.android;

import android.app.ActivityManager;
import android.content.Context;

import com.orhanobut.logger.Logger;

public class ActivityUtils {

    public static void printActivityStack(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (am == null) {
            return;
        }
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
            String topActivityPackage = taskInfo.baseIntent.getComponent().getPackageName();
            Logger.d(taskInfo.baseIntent.getComponent().getClassName());
        }
    }
}
