// Stand-in for the React Native runtime's WritableMap (the JS engine and bridge cannot run on the JVM).
package com.facebook.react.bridge;

/**
 * A map passed to JS.
 */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);
}
