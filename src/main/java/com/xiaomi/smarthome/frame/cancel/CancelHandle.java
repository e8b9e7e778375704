/*
 * Collects Cancelable objects and cancels them together, once. cancel() marks the handle cancelled
 * under the lock, so any later add() drops its argument silently. The registered entries are
 * copied and cleared, then cancelled outside the lock, newest first.
 */
package com.xiaomi.smarthome.frame.cancel;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

public class CancelHandle implements Cancelable {

    private static final String TAG = "CancelHandle";
    private final LinkedList<Cancelable> cancelables = new LinkedList<>();
    private boolean isCancel = false;

    public void add(Cancelable cancelable) {
        synchronized (cancelables) {
            // Null entries are skipped, and so is anything added after cancel(), since it would
            // never be cancelled.
            if (cancelable == null || isCancel) {
                return;
            }
            cancelables.add(cancelable);
        }
    }

    @Override
    public void cancel() {
        Log.i(TAG, "CancelHandle " + hashCode() + " release run " + cancelables.size());

        ArrayList<Cancelable> list = null;
        synchronized (cancelables) {
            isCancel = true;
            if (cancelables.size() == 0) {
                return;
            }
            // The callbacks run on this snapshot after the lock is released, so no cancel() call
            // runs while the lock is held.
            list = new ArrayList<>(cancelables);
            cancelables.clear();
        }
        // cancel in reverse order of registration
        for (int index = list.size() - 1; index >= 0; index--) {
            Cancelable cancelable = list.get(index);
            cancelable.cancel();
        }
    }

}
