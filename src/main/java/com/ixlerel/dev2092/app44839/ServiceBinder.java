/*
 * Wraps a service in a weak reference, so a client that holds the binder does not keep the service
 * from being collected; get() can return null.
 */
package com.ixlerel.dev2092.app44839;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder that gives a bound client a reference to the running service without keeping it alive.
 */
public class ServiceBinder extends Binder {
    /**
     * Read with get(), which returns null once the service has been collected.
     */
    public final WeakReference<Object> serviceReference;

    public ServiceBinder(Object service) {
        serviceReference = new WeakReference<>(service);
    }
}
