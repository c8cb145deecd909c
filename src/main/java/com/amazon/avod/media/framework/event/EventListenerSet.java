package com.amazon.avod.media.framework.event;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A thread-safe convenience wrapper for a set of listener instances.
 */
public abstract class EventListenerSet<T> {

    /**
     * Iteration works on a snapshot, so adds and removes from other threads do not disturb a
     * running loop. Each write copies the whole set, which suits rare writes and frequent reads.
     */
    public final Set<T> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Adds a listener to this set.  If the listener is already in the set, then this is a no-op.
     */
    public void addListener(final T listener) {
        // A null listener throws NullPointerException. Duplicates, judged by equals, are kept only
        // once.
        Objects.requireNonNull(listener);
        this.mListeners.add(listener);
    }

    /**
     * @return the number of listeners which have been added.
     */
    public int getListenerCount() {
        return this.mListeners.size();
    }

    /**
     * Removes a listener from this set.  If the listener doesn't exist in the set, then this is a
     * no-op.
     */
    public void removeListener(final T listener) {
        Objects.requireNonNull(listener);
        this.mListeners.remove(listener);
    }

}
