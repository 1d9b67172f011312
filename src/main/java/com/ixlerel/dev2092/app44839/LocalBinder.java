/*
 * Passes the service object to the ServiceBinder constructor; S only types that argument.
 */
package com.ixlerel.dev2092.app44839;

/**
 * The binder a local service returns from onBind.
 */
public class LocalBinder<S> extends ServiceBinder {
    public LocalBinder(S service) {
        super(service);
    }
}
