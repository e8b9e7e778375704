/*
 * Passes a pending file list and a pending shortcut, through one lazily created instance, from the
 * code that sets them to the code that later takes them. Each has-check reports whether a value is
 * waiting, and the matching getter hands it over.
 */
package com.xiaomi.remotecontrol;

import android.net.Uri;

import com.xiaomi.remotecontrol.entity.Shortcuts;
import com.xiaomi.remotecontrol.util.GLog;

import java.util.ArrayList;

/**
 * A singleton class to store the parameter of message "launch".
 * Each parameter is cleared once it has been read.
 */
public class LaunchSingleton {
    private static final String TAG = "LaunchSingleton";

    private static LaunchSingleton instance;

    //Parameter of launch message
    private Shortcuts mShortcutParameter;
    private ArrayList<Uri> mFilesParameter;

    private LaunchSingleton() {
    }

    public static LaunchSingleton getInstance() {
        if (instance == null) {
            instance = new LaunchSingleton();
        }
        return instance;
    }

    /**
     * An empty list counts as nothing pending here, even though getFilesParameter would still
     * clear it.
     */
    public boolean hasFilesParameter() {
        return mFilesParameter != null && !mFilesParameter.isEmpty();
    }

    /**
     * Returns a copy and drops the stored list; with nothing stored it returns a new empty list,
     * never null.
     */
    public ArrayList<Uri> getFilesParameter() {
        ArrayList<Uri> result;
        if (mFilesParameter != null) {
            result = new ArrayList<>(mFilesParameter);
            GLog.d(TAG, "getFilesParameter ");
            mFilesParameter = null;
            return result;
        }else {
            return new ArrayList<>();
        }
    }

    public void setFilesParameter(ArrayList<Uri> uris) {
        GLog.d(TAG, "setFilesParameter ");
        // Keeps the caller's list itself, not a copy, so changes made to it before the get are
        // seen.
        this.mFilesParameter = uris;
    }

    public boolean hasShortcutParameter() {
        return mShortcutParameter != null;
    }

    /**
     * Unlike getFilesParameter, returns null when no shortcut is pending.
     */
    public Shortcuts getShortcutParameter() {
        Shortcuts shortcuts = this.mShortcutParameter;
        GLog.d(TAG, "getShortcutParameter " + (shortcuts != null));
        this.mShortcutParameter = null;
        return shortcuts;
    }

    public void setShortcutParameter(Shortcuts shortcuts) {
        this.mShortcutParameter = shortcuts;
        GLog.d(TAG, "setShortcutParameter ");
    }
}
