/*
 * Wraps a service object in a Binder so that a client bound in the same process can call the
 * service directly.
 */
package com.zaltetia.collectionanimewallpaper2020;

import android.os.Binder;

/**
 * Handed to clients bound in the same process; getService gives them the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
