/* Stand-in for the miuix UI library (not served): thin classes over androidx, only the members this app calls. */
package miuix.springback.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The miuix spring-back container: an androidx SwipeRefreshLayout around one scrolling child.
 * Pulling the child down past its top shows a spinner; a DefaultTrigger attached to the layout
 * turns that pull into its action's callbacks.
 */
public class SpringBackLayout extends SwipeRefreshLayout {

    public SpringBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
