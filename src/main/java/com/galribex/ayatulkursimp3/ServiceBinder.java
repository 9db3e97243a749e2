package com.galribex.ayatulkursimp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service that runs in the app's own process; clients take the service itself from
 * it.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
