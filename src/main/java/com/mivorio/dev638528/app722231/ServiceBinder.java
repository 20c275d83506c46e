/*
 * Gives a bound client its local service: the client casts the binder and reads serviceReference,
 * which yields null once the service is collected.
 */
package com.mivorio.dev638528.app722231;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; it holds the service weakly so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        serviceReference = new WeakReference<>(service);
    }
}
