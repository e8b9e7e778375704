/* Stand-in for the miuix UI library (not served): thin classes over androidx, only the members this app calls. */
package miuix.springback.trigger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the actions that a pull on a SpringBackLayout can start.
 */
public abstract class BaseTrigger {

    final List<Action> mActions = new ArrayList<>();

    public void addAction(Action action) {
        if (action != null && !mActions.contains(action)) {
            action.mTrigger = this;
            mActions.add(action);
        }
    }

    /**
     * Called when an action's load is over; the trigger ends the pull it started.
     */
    abstract void onLoadComplete(Action action);

    /**
     * One step of a pull gesture. For each pull that starts it, an action sees onEntered (the pull
     * reached it), onActivated (far enough to fire) and onTriggered (fired); after the load it sees
     * onFinished and then onExit (the layout springs back).
     */
    public abstract static class Action {
        BaseTrigger mTrigger;

        protected abstract void onActivated();

        protected abstract void onEntered();

        protected abstract void onExit();

        protected abstract void onFinished();

        protected abstract void onTriggered();
    }

    /**
     * An action whose load has no known length: a spinner turns from onTriggered until the
     * owner calls notifyLoadComplete().
     */
    public abstract static class IndeterminateAction extends Action {
        boolean mLoading;

        /**
         * @param rotateDrawableId drawable of the spinner; 0 for the layout's own. The
         *                         SwipeRefreshLayout behind this stand-in always draws its own
         *                         spinner, so the id is not kept.
         */
        public IndeterminateAction(int rotateDrawableId) {
        }

        /**
         * Stops the spinner of the running load. Does nothing when no load is running (for example
         * when data arrives from a load that no pull started).
         */
        public void notifyLoadComplete() {
            if (!mLoading) {
                return;
            }
            mLoading = false;
            if (mTrigger != null) {
                mTrigger.onLoadComplete(this);
            }
        }
    }
}
