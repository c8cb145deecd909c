/*
 * Subclasses Guava's ImmutableMap.Builder only so that put and putAll return this subclass, which
 * keeps its type through chained calls.
 */
package com.amazon.avod.util;

import com.google.common.collect.ImmutableMap;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.Map;

/**
 * ImmutableMap.Builder whose put methods return this builder type.
 */
public class AtvImmutableMapBuilder<K, V> extends ImmutableMap.Builder<K, V> {
    @Override @CanIgnoreReturnValue
    public AtvImmutableMapBuilder<K, V> put(final K key, final V value) {
        // Guava rejects a null key or value here, and duplicate keys fail at build time.
        super.put(key, value);
        return this;
    }

    @Override @CanIgnoreReturnValue
    public AtvImmutableMapBuilder<K, V> putAll(final Map<? extends K, ? extends V> map) {
        super.putAll(map);
        return this;
    }
}
