/* Stand-in for the maker's passport SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.passport.accountmanager;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A request the local store has already answered, with a value or a failure. It serves both the
 * SDK's future and android's AccountManagerFuture, and hands itself to the request's callback on
 * the given handler (main thread if null).
 */
final class CompletedFuture<T> implements XiaomiAccountManagerFuture<T>, AccountManagerFuture<T> {

    private final T mResult;
    private final Exception mError;

    private CompletedFuture(T result, Exception error) {
        mResult = result;
        mError = error;
    }

    static <T> CompletedFuture<T> of(T result) {
        return new CompletedFuture<>(result, null);
    }

    static <T> CompletedFuture<T> failed(Exception error) {
        return new CompletedFuture<>(null, error);
    }

    CompletedFuture<T> deliver(XiaomiAccountManagerCallback<T> callback, Handler handler) {
        if (callback != null) {
            post(handler, () -> callback.run(this));
        }
        return this;
    }

    CompletedFuture<T> deliverAndroid(AccountManagerCallback<T> callback, Handler handler) {
        if (callback != null) {
            post(handler, () -> callback.run(this));
        }
        return this;
    }

    private static void post(Handler handler, Runnable runnable) {
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(runnable);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() throws ExecutionException {
        if (mError != null) {
            throw new ExecutionException(mError);
        }
        return mResult;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws ExecutionException {
        return get();
    }

    @Override
    public T getResult() throws AuthenticatorException {
        if (mError != null) {
            throw new AuthenticatorException(mError);
        }
        return mResult;
    }

    @Override
    public T getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
        return getResult();
    }
}
