/* Stand-in for the miuix UI library (not served): thin classes over androidx, only the members this app calls. */
package miuix.view;

import android.view.View;

/**
 * Haptic feedback with MIUI effects. Stock Android has no MIUI haptic engine, so the MIUI effects
 * are reported as not performed and callers fall back to a platform effect; platform constants are
 * passed to the view.
 */
public class HapticCompat {

    private HapticCompat() {
    }

    /**
     * True when the view performed the effect.
     */
    public static boolean performHapticFeedback(View view, int feedbackConstant) {
        if (view == null || feedbackConstant >= HapticFeedbackConstants.MIUI_FIRST) {
            return false;
        }
        return view.performHapticFeedback(feedbackConstant);
    }
}
