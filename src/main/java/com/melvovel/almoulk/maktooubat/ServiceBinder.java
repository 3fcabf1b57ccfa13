/*
 * Wraps one service object in a Binder so that a client bound in the same process can call it
 * directly.
 */
package com.melvovel.almoulk.maktooubat;

import android.os.Binder;

/**
 * What a service's onBind returns: hands the service itself to a client in the same process.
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
