// Stand-in for the React Native runtime's DeviceEventManagerModule (the JS engine and bridge cannot run on the JVM).
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/**
 * Holds the JS module that native code sends device events through.
 */
public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /**
     * The JS device event emitter; its listeners get each event by name.
     */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
