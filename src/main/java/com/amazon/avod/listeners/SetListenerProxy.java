/*
 * Holds a set of listeners that callers add, count and remove; the copy-on-write set lets them
 * iterate it while others change it, and keeps a repeated listener only once.
 */
package com.amazon.avod.listeners;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class SetListenerProxy<ListenerT> {
    public final Set<ListenerT> mListeners = new CopyOnWriteArraySet<>();

    public void addListener(ListenerT listener) {
        // A null listener throws NullPointerException before the set changes.
        Objects.requireNonNull(listener);
        mListeners.add(listener);
    }

    public int getListenerCount() {
        return mListeners.size();
    }

    public void removeListener(ListenerT listener) {
        Objects.requireNonNull(listener);
        mListeners.remove(listener);
    }
}
