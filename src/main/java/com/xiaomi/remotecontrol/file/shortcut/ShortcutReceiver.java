/*
 * Receives the broadcast that createShortcut's pin-success PendingIntent sends and forwards the
 * shortcut id to ConnectionStateManager.
 */
package com.xiaomi.remotecontrol.file.shortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.remotecontrol.state.ConnectionStateManager;
import com.xiaomi.remotecontrol.util.GLog;

public class ShortcutReceiver extends BroadcastReceiver {
    private static final String TAG = "ShortcutReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        GLog.d(TAG, "onReceive" + intent);
        // Any other action, or a null intent, is ignored. A missing id extra is forwarded as -1,
        // and the name and path extras are only logged.
        if (intent != null && "com.xiaomi.remotecontrol.SHORTCUT_RESULT".equals(intent.getAction())) {
            int shortcutId = intent.getIntExtra("id", -1);
            String shortcutName = intent.getStringExtra("name");
            String shortcutPath = intent.getStringExtra("path");
            GLog.d(TAG, "onReceive* Shortcut id=" + shortcutId + ", name=" + shortcutName + ", path=" + shortcutPath);

            ConnectionStateManager.getInstance().notifyShortcutCreated(shortcutId);
        }
    }
}
