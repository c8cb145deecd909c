// Stand-in for the React Native runtime's ReadableMap (the JS engine and bridge cannot run on the JVM).
package com.facebook.react.bridge;

import java.util.Map;

/**
 * A map passed from JS.
 */
public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    Map<String, Object> toHashMap();
}
