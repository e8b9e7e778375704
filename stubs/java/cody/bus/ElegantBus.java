/* Stand-in for ElegantBus (cody.bus, not served): a small event bus over androidx LiveData, only the members this app calls. */
package cody.bus;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Named event channels. getDefault(name) and getDefault(name, type) return the same channel for one
 * name; the type only types the values.
 * <p>
 * post() may be called from any thread; each value is handed to the main thread by its own Handler
 * message, so values posted in quick succession are all delivered, in order. An observer gets the
 * values posted after its observe() call, on the main thread, while its owner is at least STARTED; a
 * value posted while the owner is stopped is held like LiveData holds its latest value, and only the
 * latest one is delivered when the owner starts again. Values posted before observe() are never
 * delivered to it. Observers end with their owner's DESTROYED state or removeObservers(owner).
 */
public final class ElegantBus {

    private static final Map<String, Channel<Object>> CHANNELS = new ConcurrentHashMap<>();
    private static volatile Handler sMainHandler;

    private ElegantBus() {
    }

    public static Channel<Object> getDefault(String name) {
        return getDefault(name, Object.class);
    }

    @SuppressWarnings("unchecked")
    public static <T> Channel<T> getDefault(String name, Class<T> type) {
        Channel<Object> channel = CHANNELS.get(name);
        if (channel == null) {
            Channel<Object> created = new Channel<>();
            channel = CHANNELS.putIfAbsent(name, created);
            if (channel == null) {
                channel = created;
            }
        }
        return (Channel<T>) (Channel<?>) channel;
    }

    private static Handler mainHandler() {
        if (sMainHandler == null) {
            synchronized (ElegantBus.class) {
                if (sMainHandler == null) {
                    sMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return sMainHandler;
    }

    /**
     * A value with the number of its post() call on its channel.
     */
    private static final class Posted<T> {
        final long seq;
        final T value;

        Posted(long seq, T value) {
            this.seq = seq;
            this.value = value;
        }
    }

    /**
     * One named channel.
     */
    public static final class Channel<T> {
        private final AtomicLong mPostCount = new AtomicLong();
        private final MutableLiveData<Posted<T>> mLiveData = new MutableLiveData<>();

        Channel() {
        }

        public void post(T value) {
            final Posted<T> posted = new Posted<>(mPostCount.incrementAndGet(), value);
            mainHandler().post(() -> mLiveData.setValue(posted));
        }

        /**
         * Must be called on the main thread.
         */
        public void observe(LifecycleOwner owner, final ObserverWrapper<T> observer) {
            final long postedBefore = mPostCount.get();
            mLiveData.observe(owner, new Observer<Posted<T>>() {
                private long mLastSeen = postedBefore;

                @Override
                public void onChanged(Posted<T> posted) {
                    if (posted == null || posted.seq <= mLastSeen) {
                        return;
                    }
                    mLastSeen = posted.seq;
                    observer.onChanged(posted.value);
                }
            });
        }

        /**
         * Must be called on the main thread.
         */
        public void removeObservers(LifecycleOwner owner) {
            mLiveData.removeObservers(owner);
        }
    }
}
