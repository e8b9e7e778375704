/* Stand-in for the miuix UI library (not served): thin classes over androidx, only the members this app calls. */
package miuix.view;

/**
 * MIUI haptic effects. The values lie above the platform's android.view.HapticFeedbackConstants,
 * so HapticCompat can tell the two apart.
 */
public class HapticFeedbackConstants {

    static final int MIUI_FIRST = 0x10000000;

    public static final int MIUI_TAP_NORMAL = MIUI_FIRST;
    public static final int MIUI_TAP_LIGHT = MIUI_FIRST + 1;
    public static final int MIUI_FLICK_LIGHT = MIUI_FIRST + 2;
    public static final int MIUI_SWITCH = MIUI_FIRST + 3;
    public static final int MIUI_MESH_HEAVY = MIUI_FIRST + 4;
    public static final int MIUI_LONG_PRESS = MIUI_FIRST + 5;
    public static final int MIUI_SCROLL_EDGE = MIUI_FIRST + 6;

    private HapticFeedbackConstants() {
    }
}
