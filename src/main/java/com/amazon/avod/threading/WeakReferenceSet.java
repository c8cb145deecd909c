/*
 * Builds a set view over a WeakHashMap and wraps it in a synchronized set. Iterating the returned
 * set still requires the caller to synchronize on it.
 */
package com.amazon.avod.threading;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Thread-safe sets that hold their members weakly, so a member no one else holds drops out.
 */
public final class WeakReferenceSet {
    public static <T> Set<T> build() {
        return Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<T, Boolean>()));
    }

    private WeakReferenceSet() {
    }
}
