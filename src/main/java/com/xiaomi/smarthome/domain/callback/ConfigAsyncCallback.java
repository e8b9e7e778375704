package com.xiaomi.smarthome.domain.callback;

/**
 * Result of a device set-up (kuailian) request; called directly on the thread the result
 * arrives on.
 */
public abstract class ConfigAsyncCallback<R, E> {

    public abstract void onSuccess(R result);

    public abstract void onFailure(E error);
}
