// Stand-in for the React Native runtime's Arguments (the JS engine and bridge cannot run on the JVM).
package com.facebook.react.bridge;

/**
 * Makes the maps native code passes to JS.
 */
public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
