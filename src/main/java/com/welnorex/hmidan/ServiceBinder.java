/*
 * Wraps a service in a Binder for local clients, who read it through service.get(), which returns
 * null once the service has been collected.
 */
package com.welnorex.hmidan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it. The reference is weak, so a held binder does
 * not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
