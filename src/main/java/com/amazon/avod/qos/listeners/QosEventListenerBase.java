/*
 * Tracks which dispatcher a QoS listener is registered with and unregisters it on release.
 */
package com.amazon.avod.qos.listeners;

import com.amazon.avod.media.framework.event.EventDispatcher;

import java.util.concurrent.atomic.AtomicReference;

public class QosEventListenerBase {
    public final AtomicReference<EventDispatcher> mEventDispatcher;

    public QosEventListenerBase() {
        mEventDispatcher = new AtomicReference<>(null);
    }

    public void release() {
        // getAndSet clears the binding atomically, so concurrent releases unregister at most once;
        // a null means nothing was bound.
        final EventDispatcher dispatcher = mEventDispatcher.getAndSet(null);
        if (dispatcher != null) {
            dispatcher.unregisterEventBusHandler(this);
        }
    }
}
