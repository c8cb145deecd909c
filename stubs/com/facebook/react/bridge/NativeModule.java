// Stand-in for the React Native runtime's NativeModule (the JS engine and bridge cannot run on the JVM).
package com.facebook.react.bridge;

/**
 * A native module; JS finds it by {@link #getName()}.
 */
public interface NativeModule {
    String getName();
}
