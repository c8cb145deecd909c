/*
 * Plugs a shared ARTNativeMetrics instance into React Native by creating one native module around
 * it and no view managers.
 */
package com.amazon.artnative.metrics;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ARTNativeMetricsPackage implements ReactPackage {

    public final ARTNativeMetrics artNativeMetrics;

    public ARTNativeMetricsPackage(ARTNativeMetrics artNativeMetrics) {
        this.artNativeMetrics = artNativeMetrics;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call wraps the same ARTNativeMetrics given to the constructor, so collectors
        // registered on it are shared by every module this package creates.
        modules.add(new ARTNativeMetricsModule(reactContext, this.artNativeMetrics));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
