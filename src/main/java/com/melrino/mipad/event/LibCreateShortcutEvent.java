/*
 * Carries the Shortcuts entry that a listener should create as a shortcut.
 */
package com.melrino.mipad.event;

import com.melrino.mipad.data.entity.Shortcuts;

public class LibCreateShortcutEvent {
    public Shortcuts shortcuts;
    public LibCreateShortcutEvent(Shortcuts shortcuts){
        this.shortcuts=shortcuts;

    }
}
