/*
 * Keeps a one-way cancelled flag that one thread sets and a worker polls. The field is volatile,
 * so a cancel is seen by the polling thread without locking.
 */
package com.ixlerel.dev2092.app44839;

/** A {@link Cancellable} that stays cancelled once cancel is called, from any thread. */
public class CancelFlag implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
