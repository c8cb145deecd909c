// Stand-in for the React Native runtime's Promise (the JS engine and bridge cannot run on the JVM).
package com.facebook.react.bridge;

/**
 * The answer of a native module method to a JS call.
 */
public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);
}
