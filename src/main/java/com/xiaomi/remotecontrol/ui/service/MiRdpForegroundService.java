/*
 * Runs a foreground service that keeps a high-importance notification up while the remote-control
 * screen is in use. onCreate builds the notification channel and the notification, then calls
 * startForeground, so the service is in the foreground from the moment it is created. Tapping the
 * notification relaunches RemoteControlActivity. The service stops itself when the task rooted at
 * that activity is swiped away, and the system does not restart it after killing it.
 */
package com.xiaomi.remotecontrol.ui.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import com.melrino.mipad.R;
import com.xiaomi.remotecontrol.state.ConnectionStateManager;
import com.xiaomi.remotecontrol.ui.RemoteControlActivity;
import com.xiaomi.remotecontrol.util.GLog;

public class MiRdpForegroundService extends Service {
    private static final String TAG = "MiRdpForegroundService";
    public static final String CHANNEL_ID = "com.xiaomi.remotecontrol";
    /**
     * Notification id passed to startForeground; using the same id keeps a single notification in
     * place.
     */
    public static final int FOREGROUND_SERVICE_ID = 1001;
    public MiRdpForegroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GLog.i(TAG, "ForegroundService onCreate");
        startForegroundService();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        GLog.i(TAG, "ForegroundService onTaskRemoved " + rootIntent.toString());
        ComponentName componentName = rootIntent.getComponent();
        if (componentName != null) {
            String taskPath = componentName.getClassName();
            if (taskPath != null && taskPath.equals(RemoteControlActivity.class.getName())) {
                stopSelf();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GLog.i(TAG, "ForegroundService onStartCommand");
        // START_NOT_STICKY tells the system not to recreate the service after killing it, so it
        // runs again only when it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLog.i(TAG, "ForegroundService onDestroy");
    }

    private void startForegroundService() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an id that already exists does not add a second channel, so each
        // onCreate can make this call.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);// 开启指示灯，如果设备有的话。
        notificationChannel.setLightColor(Color.RED);// 设置指示灯颜色
        notificationChannel.setShowBadge(true);// 是否显示通知红点
        notificationChannel.setDescription(getString(R.string.enter_connect_main));
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);  //设置锁屏可见 VISIBILITY_PUBLIC=可见
        notificationManager.createNotificationChannel(notificationChannel);
        // Send a notification that service is started
        Notification mNotification = new Notification.Builder(this)
                .setChannelId(CHANNEL_ID)
                .setContentTitle(getString(R.string.enter_connect_main))
                .setContentText(getString(R.string.enter_connect_main))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_icon))
                .setContentIntent(getPendingIntent())
                .build();

        // Set the Notification ID to continuously display the notification
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Before API 33 the two-argument form is used; from API 33 on, the service also
            // declares the media-playback foreground type.
            startForeground(FOREGROUND_SERVICE_ID, mNotification);
        } else {
            startForeground(FOREGROUND_SERVICE_ID, mNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, RemoteControlActivity.class);
        // The screen starts the session with this bound-device info, as when LoginHandler opens it.
        intent.putExtra("connection_status", ConnectionStateManager.getInstance().getConnectionInfo().getDeviceBoundInfo());
        // NEW_TASK with CLEAR_TASK clears any existing task for the activity before starting it,
        // so a tap opens a fresh screen.
        intent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the current device info; FLAG_IMMUTABLE is required from API 31.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        return contentIntent;
    }
}
