package com.amazon.firecard.utility;

import android.util.Pair;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ConcurrentCache<K, V> {
    /**
     * This applies to every Future.get in this class. A value not ready in 10 seconds raises
     * TimeoutException.
     */
    private static final int TIMEOUT = 10; // seconds

    private final ConcurrentMap<K, Future<V>> cache = new ConcurrentHashMap<>();

    public ConcurrentCache() {}

    public ConcurrentCache(final Map<K, V> initValues) {
        Objects.requireNonNull(initValues);
        for (final Map.Entry<K, V> entry : initValues.entrySet()) {
            // These futures are already completed, they just give us a container we can
            // pass to the regular .put op of the backing store.
            final FutureTask<V> ft = new FutureTask<>(new Callable<V>() {
                @Override
                public V call() throws Exception {
                    return entry.getValue();
                }
            });
            // Running the task now completes it, so later gets for these keys return without
            // waiting. A null key throws from ConcurrentHashMap.
            ft.run();
            cache.put(entry.getKey(), ft);
        }
    }

    /**
     * Clears the cache so that future requests for the get method will not use data retrieved by
     * previous calls to the get method.
     */
    public void clear() {
        cache.clear();
    }

    /**
     * Returns the value for the given key from the Map. The calling thread will wait
     * for a value to be placed into the underying cache if it's not already there.
     *
     * @param key The key to check the map for
     * @param factory The callable object that will retrieve the data for the key when necessary
     * @return The value in the map for the given key
     * @throws ExecutionException If the factory callable throws an exception, it will be wrapped
     *                               and thrown from here
     * @throws InterruptedException If the calling thread is interrupted while waiting for the value
     * @throws TimeoutException If the value is not available within the timeout
     */
    public V getOrCreate(final K key, final Callable<V> factory)
            throws ExecutionException, InterruptedException, TimeoutException {

        Future<V> future = cache.get(key);

        if (future == null) {
            // The future did not exist so create a new one and add it.
            // Due to concurrency, there's a chance that this will find
            // an existing value already in the map (put if absent, see below)
            final Future<V> addedFuture;
            // An exception from the factory is stored in this future and rethrown as
            // ExecutionException. Nothing removes a failed future, so later calls for the key
            // rethrow without running the factory again.
            final FutureTask<V> newFuture = new FutureTask<V>(factory);
            // putIfAbsent lets only one thread install a future per key, so the factory runs at
            // most once. The other threads wait on the winner's future.
            addedFuture = cache.putIfAbsent(key, newFuture);

            if (addedFuture != null) {
                // a value has already been added, so use it instead
                future = addedFuture;
            }
            else {
                // no existing value, do the heavy lifting here.
                newFuture.run();
                future = newFuture;
            }
        }

        // The thread that ran the factory gets its result at once. Other threads block up to
        // TIMEOUT for it to finish.
        return future.get(TIMEOUT, TimeUnit.SECONDS);
    }

    public int size() {
        return cache.size();
    }

    public Set<Pair<K, V>> entrySet() throws Exception {
        final Set<Map.Entry<K, Future<V>>> entries = cache.entrySet();
        final Set<Pair<K, V>> copy = new HashSet<>(entries.size());
        for (final Map.Entry<K, Future<V>> entry : entries) {
            // Each pending entry can block up to TIMEOUT, so the whole call can take several
            // timeouts.
            copy.add(Pair.create(entry.getKey(), entry.getValue().get(TIMEOUT, TimeUnit.SECONDS)));
        }
        return copy;
    }

    public Set<Pair<K, V>> entrySetUnchecked() {
        try {
            return entrySet();
        }
        catch(Exception ex) {
            // Checked exceptions, including timeouts, are rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    public Collection<V> values() throws Exception {
        final Collection<Future<V>> origValues = cache.values();
        // A HashSet collapses equal values stored under different keys, so the result can be
        // smaller than size().
        final Set<V> values = new HashSet<V>(origValues.size());
        for (final Future<V> future : origValues) {
            values.add(future.get(TIMEOUT, TimeUnit.SECONDS));
        }
        return values;
    }

    public Collection<V> valuesUnchecked() {
        try {
            return values();
        }
        catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
