/*
 * Builds and caches the notification a foreground service needs, and posts one-off alerts that
 * open SplashActivity when tapped. getNotification has to run before the other two methods,
 * because it is the only place that fills mNotificationManager. Without that call,
 * removeNotification returns early and sendNotification has no manager to post through. The
 * manager, channel and foreground notification are static and shared by every caller in the
 * process.
 */
package com.melrino.mipad.broadcast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.melrino.mipad.R;
import com.xiaomi.remotecontrol.ui.SplashActivity;

public class ServiceNotificationManager {

    /**
     * The foreground notification and the alerts from sendNotification both use this channel id,
     * so they share one high-importance channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID         = "1";

    private static NotificationManager mNotificationManager = null;

    private static NotificationChannel mChannel = null;

    public static Notification mNotification = null;

    public static final int NOTIFICATION_FOREGROUND_ID = 1;

    /**
     * 获取前台service所需notification
     */
    public static Notification getNotification(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (mChannel == null) {
            mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
        }
        // Runs on every call, not only when the channel is first built; registering an id that
        // already exists does not add a second channel.
        mNotificationManager.createNotificationChannel(mChannel);
        if (mNotification == null) {
            Notification.Builder builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
            mNotification = builder.build();
        }
        return mNotification;
    }

    /**
     * 取消前台service notification
     */
    public static void removeNotification() {
        if (mNotificationManager == null) {
            return;
        }
        mNotificationManager.cancelAll();
    }

    /**
     * 发送通知
     */
    public static void sendNotification(Context context, String title, String message) {
        // Each call passes request code 0 and an equal Intent, so all alerts share one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, new Intent(context, SplashActivity.class), PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_icon)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        Notification notification = builder.build();
        // Replaces the sound-and-vibrate defaults set on the builder with DEFAULT_ALL, which also
        // turns on lights.
        notification.defaults = Notification.DEFAULT_ALL;

        // Posts under id 1, the same value as NOTIFICATION_FOREGROUND_ID, so each alert replaces
        // whatever this app last showed under that id.
        mNotificationManager.notify(1, notification);
    }
}
