/*
 * Keeps one proxy's listener set; all synchronization is left to the callers.
 */
package com.amazon.avod.events.proxy;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The listeners an {@link EventListenerProxy} dispatches to, in the order they were added.
 * Callers lock {@link #mListeners} while changing or iterating it.
 * @param <T> The listener interface type
 */
public class EventListenerList<T> {
    /**
     * LinkedHashSet keeps the order listeners were added and ignores a second add of the same
     * listener.
     */
    public final Set<T> mListeners = new LinkedHashSet<>();
}
