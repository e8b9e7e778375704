package com.xiaomi.smarthome.core.server.internal;

import com.xiaomi.smarthome.frame.AsyncCallback;

/**
 * Core-level name of AsyncCallback: sendSuccessMessage / sendFailureMessage answer on the Looper
 * of the thread that created the callback.
 */
public abstract class CoreAsyncCallback<R, E> extends AsyncCallback<R, E> {
}
