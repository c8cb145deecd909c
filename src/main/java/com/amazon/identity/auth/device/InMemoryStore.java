/*
 * Keeps string key-value pairs in process memory behind one lazily created shared instance;
 * nothing is written to storage, so entries last only as long as the process or until clear is
 * called.
 */
package com.amazon.identity.auth.device;

import com.amazon.identity.auth.device.utils.AppLogger;
import java.util.concurrent.ConcurrentHashMap;

public final class InMemoryStore {
    private static volatile InMemoryStore instance;
    private final ConcurrentHashMap<String, String> entries;
    private static final String TAG = "com.amazon.identity.auth.device.s";

    private InMemoryStore() {
        this.entries = new ConcurrentHashMap<>();
    }

    /**
     * Builds the store on the first call; later calls return that same object.
     */
    public static InMemoryStore getInstance() {
        if (instance == null) {
            instance = new InMemoryStore();
        }
        return instance;
    }

    public void clear() {
        AppLogger.log(TAG);
        this.entries.clear();
    }

    public boolean containsKey(String key) {
        return this.entries.containsKey(key);
    }

    /**
     * Returns null when the key is absent.
     */
    public String get(String key) {
        return this.entries.get(key);
    }

    /**
     * Replaces any earlier value for the key; ConcurrentHashMap throws NullPointerException for a
     * null key or value.
     */
    public void put(String key, String value) {
        this.entries.put(key, value);
    }
}
