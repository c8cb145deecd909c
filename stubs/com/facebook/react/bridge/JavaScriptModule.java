// Stand-in for the React Native runtime's JavaScriptModule (the JS engine and bridge cannot run on the JVM).
package com.facebook.react.bridge;

/**
 * A module on the JS side that native code calls through {@link ReactContext#getJSModule}.
 */
public interface JavaScriptModule {
}
