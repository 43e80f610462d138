package net.solraro.radiormcsby;

import android.os.Binder;

/**
 * Handed out by onBind, so that callers bound in this process reach the service itself.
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
