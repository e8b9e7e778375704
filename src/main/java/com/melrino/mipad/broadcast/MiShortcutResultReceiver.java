/*
 * Turns a shortcut-result broadcast into a ShortCutResultEvent on the default EventBus. It copies
 * the id, name and path extras into the event, and parses the id as an int.
 */
package com.melrino.mipad.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melrino.mipad.event.ShortCutResultEvent;
import com.obmerex.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

public class MiShortcutResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // equals is called on the action itself, so the incoming intent must carry a non-null
        // action.
        if (intent.getAction().equals("com.melrino.mipad.SHORTCUT_RESULT")) {
            String shortcutId = intent.getStringExtra("id");
            String name = intent.getStringExtra("name");
            String path = intent.getStringExtra("path");
            LogUtils.d("shortcutId==id=" + shortcutId);
            LogUtils.d("shortcutId==name=" + name);
            LogUtils.d("shortcutId==name=" + path);

            ShortCutResultEvent shortCutResultEvent = new ShortCutResultEvent();
            // parseInt throws NumberFormatException when the id extra is missing or not an
            // integer, and then no event is posted.
            shortCutResultEvent.id = Integer.parseInt(shortcutId);
            shortCutResultEvent.scPath = path;
            shortCutResultEvent.scName = name;
            EventBus.getDefault().post(shortCutResultEvent);

            Log.d("Shortcut", "Shortcut created successfully");
        }
    }
}
