/* Stand-in for the miuix UI library (not served): thin classes over androidx, only the members this app calls. */
package miuix.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The miuix nested scroll view: an androidx NestedScrollView (a FrameLayout that takes part in
 * nested scrolling, so a SpringBackLayout around it sees pulls past its top).
 */
public class NestedScrollView extends androidx.core.widget.NestedScrollView {

    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
