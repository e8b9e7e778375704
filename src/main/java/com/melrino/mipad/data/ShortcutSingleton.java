/*
 * Hands one pending Shortcuts value from a setter call to the next getter call through a lazily
 * created shared instance.
 */
package com.melrino.mipad.data;

import com.melrino.mipad.data.entity.Shortcuts;
import com.orhanobut.logger.Logger;

public class ShortcutSingleton {
    private Shortcuts shortcutParameter;
    private static ShortcutSingleton instance;

    private ShortcutSingleton() {
        // 私有构造函数，防止外部实例化
    }

    public static ShortcutSingleton getInstance() {
        if (instance == null) {
            instance = new ShortcutSingleton();
        }
        return instance;
    }

    /**
     * Read-once: returns the stored value and clears it, so a second call returns null until the
     * next set.
     */
    public Shortcuts getShortcutParameter() {
        Shortcuts tmp = shortcutParameter;

        Logger.d("SC getShortcutParameter " + (tmp != null));

        shortcutParameter = null;
        return tmp;
    }

    public void setShortcutParameter(Shortcuts parameter) {
        shortcutParameter = parameter;
        Logger.d("SC setShortcutParameter ");
    }
}
