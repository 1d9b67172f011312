/*
 * Declares the two calls of a cooperative stop: one thread asks, and the worker checks.
 */
package com.ixlerel.dev2092.app44839;

/** Work that another thread may ask to stop; the worker polls isCancelled. */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
