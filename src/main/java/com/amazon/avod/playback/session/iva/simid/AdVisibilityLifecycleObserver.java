/*
 * Base for observers that follow a LifecycleOwner's lifecycle and receive its events through
 * annotated methods in subclasses. Registration and removal are both posted to the main thread,
 * and each takes effect only when its posted task runs.
 */
package com.amazon.avod.playback.session.iva.simid;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import javax.annotation.Nonnull;

/**
 * Observer that gets lifecycle events from the {@link LifecycleOwner} whose lifecycle it observes.
 * {@link androidx.lifecycle.OnLifecycleEvent}-annotated methods in subclasses will be called for lifecycle events
 * dispatched by the {@link androidx.lifecycle.Lifecycle} of the {@link LifecycleOwner}.
 */
public abstract class AdVisibilityLifecycleObserver implements LifecycleObserver {
    public final LifecycleOwner mLifecycleOwner;

    /**
     * Handler to dispatch work to the main thread. This can be used by objects
     * that extend {@link AdVisibilityLifecycleObserver}.
     */
    public Handler mHandler;
    /**
     * Creates a Lifecycle observer that observes the {@link ProcessLifecycleOwner}'s lifecycle.
     */
    public AdVisibilityLifecycleObserver() {
        mLifecycleOwner = ProcessLifecycleOwner.get();
        // Bound to the main looper, because androidx Lifecycle requires observers to be added and
        // removed on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public AdVisibilityLifecycleObserver(@Nonnull final LifecycleOwner lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Starts observing the app's lifecycle; lifecycle observers are added on the main thread.
     */
    public void start() {
        // Once added, the registry replays events up to the owner's current state, so an app
        // already in the foreground triggers the start and resume callbacks at once.
        mHandler.post(() -> mLifecycleOwner.getLifecycle().addObserver(this));
    }

    /**
     * Stops observing the app's lifecycle.
     */
    public void stop() {
        // Posted on the same handler as start(), so a start followed by a stop runs in that order.
        mHandler.post(() -> mLifecycleOwner.getLifecycle().removeObserver(this));
    }
}
