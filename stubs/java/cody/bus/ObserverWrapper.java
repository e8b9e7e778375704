/* Stand-in for ElegantBus (cody.bus, not served): a small event bus over androidx LiveData, only the members this app calls. */
package cody.bus;

/**
 * Receives the values posted on one ElegantBus channel, on the main thread.
 */
public abstract class ObserverWrapper<T> {

    public abstract void onChanged(T value);
}
