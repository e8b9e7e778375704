/* Stand-in for the miuix UI library (not served): thin classes over androidx, only the members this app calls. */
package miuix.springback.trigger;

import android.content.Context;

import miuix.springback.view.SpringBackLayout;

/**
 * Pull-to-refresh for a SpringBackLayout. A pull past the layout's refresh distance fires the
 * first IndeterminateAction added; the spinner turns until that action's notifyLoadComplete().
 * A pull while a load is running starts nothing new.
 */
public class DefaultTrigger extends BaseTrigger {

    private SpringBackLayout mLayout;

    /**
     * The context of the screen that holds the layout. The SwipeRefreshLayout behind this stand-in
     * draws the spinner itself, so nothing is read from it.
     */
    public DefaultTrigger(Context context) {
    }

    public void attach(SpringBackLayout layout) {
        if (mLayout != null && mLayout != layout) {
            mLayout.setOnRefreshListener(null);
        }
        mLayout = layout;
        layout.setEnabled(true);
        layout.setOnRefreshListener(this::onPulled);
    }

    private void onPulled() {
        IndeterminateAction action = null;
        for (Action a : mActions) {
            if (a instanceof IndeterminateAction) {
                action = (IndeterminateAction) a;
                break;
            }
        }
        if (action == null) {
            // Nothing to load: spring back at once.
            mLayout.setRefreshing(false);
            return;
        }
        if (action.mLoading) {
            return;
        }
        action.mLoading = true;
        action.onEntered();
        action.onActivated();
        action.onTriggered();
    }

    @Override
    void onLoadComplete(Action action) {
        if (mLayout != null) {
            mLayout.setRefreshing(false);
        }
        action.onFinished();
        action.onExit();
    }
}
