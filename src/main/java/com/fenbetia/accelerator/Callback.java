package com.fenbetia.accelerator;

import android.os.Handler;
import android.os.Looper;

/**
 * Wrapper that allows invoking callbacks on a specified {@link Looper}.
 */
class Callback<T> {
    /**
     * Every invoke(Runnable) on this instance posts to this looper.
     */
    private final Looper _looper;
    public final T listener;

    /**
     * Create a callback instance that can be used to invoke the callback on the specified looper.
     * <p><em>listener</em> and <em>looper</em> must not be null.
     */
    public static <T> Callback<T> create(final T listener, Looper looper) {
        return new Callback<T>(listener, looper);
    }

    /**
     * Invoke a callback on the {@link Looper} that this instance was created with.
     */
    public void invoke(Runnable runnable) {
        // Returns before the runnable runs, even when called on the looper's own thread.
        invoke(_looper, runnable);
    }

    /**
     * A convenience method for posting a Runnable to a particular Looper.
     */
    public static void invoke(Looper looper, Runnable runnable) {
        // Creates a new Handler on each call. Runnables posted to one looper run on its thread in
        // the order they were posted.
        new Handler(looper).post(runnable);
    }

    private Callback(final T listener, Looper looper) {
        // These checks run only with assertions enabled; otherwise a null is stored without error.
        assert listener != null;
        assert looper != null;
        this.listener = listener;
        this._looper = looper;
    }
}
