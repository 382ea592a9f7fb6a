/*
 * The weak reference lets the service be collected while a screen still holds the binder, so
 * serviceRef.get() can return null.
 */
package com.evretec.ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens by the services; it holds the service weakly.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
