/* Stand-in for the miuix UI library (not served): thin classes over androidx, only the members this app calls. */
package miuix.slidingwidget.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The miuix sliding switch, drawn and handled as an androidx SwitchCompat.
 */
public class SlidingSwitchCompat extends SwitchCompat {

    public SlidingSwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
