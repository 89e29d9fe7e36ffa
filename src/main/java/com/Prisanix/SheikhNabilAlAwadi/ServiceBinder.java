package com.Prisanix.SheikhNabilAlAwadi;

import android.os.Binder;

/** The Binder a bound client gets from a service of this app: it hands over the service itself. */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
