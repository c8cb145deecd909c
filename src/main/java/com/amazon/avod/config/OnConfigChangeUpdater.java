package com.amazon.avod.config;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Use this class if you have configuration values that need to be updated when the global AIV
 * config is updated.  The host simply needs to introduce a field of type {@link OnConfigChangeUpdater}
 * and then call {@link #onConfigChanged()} when it sees fit.
 * 
 * Note that this class is thread-safe.
 */
public class OnConfigChangeUpdater implements OnConfigChangeListener {
 
    public final Object mListenerLock = new Object();
    /**
     * The set has weak keys, so a listener with no other references drops out without explicit
     * removal.
     */
    public final Set<OnConfigChangeListener> mOnConfigChangeListeners =
            Collections.newSetFromMap(new WeakHashMap<OnConfigChangeListener, Boolean>());

    /** {@inheritDoc} */
    @Override
    public void onConfigChanged() {
        final Set<OnConfigChangeListener> listeners;
        synchronized(mListenerLock) {
            // Copy under the lock and notify outside it. Listeners then run without holding
            // mListenerLock, and changes to the set during notification don't affect this pass.
            listeners = Sets.newHashSet(mOnConfigChangeListeners);
        }

        for(final OnConfigChangeListener listener : listeners) {
            listener.onConfigChanged();
        }
    }
}
