/*
 * Lets bound clients reach their service through one weak reference set at construction, so the
 * binder by itself does not keep the service in memory.
 */
package com.belletix.ringtonemobilelegend;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service hands to its clients: it holds the service weakly, so a client that outlives the
 * service gets null from serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
