package com.melrino.mipad.data.type;

/**
 * Buttons of the shortcut-key bar. A tap sends all values together as one COMBINATION_HEALTH
 * keyboard event; the values use the key labels of KeyCharUtils (modifiers "Ctrl", "Shift",
 * "Alt", "Win", letters in lower case).
 */
public enum ShortKeyType {
    ESC("Esc", "Esc"),
    TAB("Tab", "Tab"),
    WIN("Win", "Win"),
    COPY("Ctrl+C", "Ctrl", "c"),
    PASTE("Ctrl+V", "Ctrl", "v"),
    CUT("Ctrl+X", "Ctrl", "x"),
    UNDO("Ctrl+Z", "Ctrl", "z"),
    SELECT_ALL("Ctrl+A", "Ctrl", "a"),
    SAVE("Ctrl+S", "Ctrl", "s"),
    SWITCH_WINDOW("Alt+Tab", "Alt", "Tab"),
    SHOW_DESKTOP("Win+D", "Win", "d"),
    CLOSE_WINDOW("Alt+F4", "Alt", "F4"),
    TASK_MANAGER("Ctrl+Shift+Esc", "Ctrl", "Shift", "Esc"),
    DELETE("Delete", "Delete");

    /**
     * Text shown on the button.
     */
    public final String displayName;
    /**
     * Key labels pressed together, modifiers first.
     */
    public final String[] values;

    ShortKeyType(String displayName, String... values) {
        this.displayName = displayName;
        this.values = values;
    }
}
