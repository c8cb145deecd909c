// Stand-in for the React Native runtime's JavaOnlyMap (the JS engine and bridge cannot run on the JVM).
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A {@link WritableMap} over a plain Java map, keeping the order of its keys.
 */
public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> mMap = new LinkedHashMap<>();

    @Override
    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mMap.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    @Override
    public boolean hasKey(String name) {
        return mMap.containsKey(name);
    }

    @Override
    public String getString(String name) {
        return (String) mMap.get(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) mMap.get(name);
    }

    /** Puts a nested map, as JS objects hold them. */
    public void putMap(String key, ReadableMap value) {
        mMap.put(key, value);
    }

    @Override
    public Map<String, Object> toHashMap() {
        // This returns the live backing map, so changes to it change this map, whereas the
        // library's JavaOnlyMap returns a new HashMap copy.
        return mMap;
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
