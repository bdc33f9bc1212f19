/*
 * Wraps a service object in a Binder, so a client binding in the same process can cast the IBinder
 * it receives and call the service's methods directly.
 */
package com.obdalin;

import android.os.Binder;

/**
 * Returned by a service's onBind, so a client bound in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
