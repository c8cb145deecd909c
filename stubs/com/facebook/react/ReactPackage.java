// Stand-in for the React Native runtime's ReactPackage (the JS engine and bridge cannot run on the JVM).
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * A set of native modules and view managers that the React instance creates for its context. By
 * default a package contributes nothing, which is all the stand-ins of the community packages do.
 */
public interface ReactPackage {
    /**
     * The runtime's interface gives neither method a default, so every package must implement
     * both.
     */
    default List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    default List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
