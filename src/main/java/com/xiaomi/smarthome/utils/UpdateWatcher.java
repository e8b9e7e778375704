/*
 * Keeps a list of Watcher callbacks and pushes each dispatched value to all of them, with the list
 * guarded by this object's monitor and set to null whenever it is empty. Dispatch copies the list
 * under the lock and calls the watchers outside it, so a watcher may register or unregister during
 * a callback without disturbing the iteration in progress. The clearing variant takes the snapshot
 * and drops the list in one locked step, so each watcher registered before it receives at most
 * that one value. A watcher registered with a LifecycleOwner is removed automatically once the
 * owner reaches DESTROYED.
 */
package com.xiaomi.smarthome.utils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UpdateWatcher<T> {
    protected static final String TAG = "UpdateWatcher";
    protected List<Watcher<T>> mUpdateListener = null;

    public void registUpdateListener(LifecycleOwner lifecycleOwner, final Watcher<T> watcher) {
        if (lifecycleOwner != null) {
            // The observer runs on every lifecycle event but acts only when the state is
            // DESTROYED; each call adds a separate observer to the owner.
            lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                    unregistUpdateListener(watcher);
                }
            });
        }
        registUpdateListener(watcher);
    }

    public void registUpdateListener(Watcher<T> watcher) {
        if (watcher == null) {
            return;
        }
        synchronized (this) {
            if (this.mUpdateListener == null) {
                this.mUpdateListener = new ArrayList<>();
            }
            // Duplicates are not filtered, so a watcher added twice is called twice per dispatch,
            // and each unregister removes only one occurrence.
            this.mUpdateListener.add(watcher);
        }
    }

    public void unregistUpdateListener(Watcher<T> watcher) {
        // The unlocked null check only skips taking the lock; the list is checked again under the
        // lock because another thread may have cleared it in between.
        if (this.mUpdateListener != null) {
            synchronized (this) {
                if (this.mUpdateListener != null) {
                    this.mUpdateListener.remove(watcher);
                    if (this.mUpdateListener.size() == 0) {
                        this.mUpdateListener = null;
                    }
                }
            }
        }
    }

    public boolean dispatchUpdate(T object) {
        return dispatchUpdate(object, false);
    }

    public boolean dispatchUpdateAndClear(T object) {
        return dispatchUpdate(object, true);
    }

    /**
     * Returns true whether or not any watcher was present.
     */
    protected boolean dispatchUpdate(T object, boolean isClearWatcher) {
        ArrayList<Watcher<T>> arrayList = null;
        synchronized (this) {
            if (this.mUpdateListener != null) {
                // The copy lets the callbacks below run without holding the lock.
                arrayList = new ArrayList<>(this.mUpdateListener);
                if (isClearWatcher) {
                    this.mUpdateListener = null;
                }
            }
        }
        if (arrayList != null) {
            Iterator<Watcher<T>> it = arrayList.iterator();
            while (it.hasNext()) {
                it.next().accept(object);
            }
        }
        return true;
    }
}
