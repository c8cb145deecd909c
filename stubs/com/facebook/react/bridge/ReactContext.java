// Stand-in for the React Native runtime's ReactContext (the JS engine and bridge cannot run on the JVM).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context of a React instance: its native modules by name, the activity in front, and the JS
 * modules. With no JS engine, every call made to a JS module (such as an event sent to
 * RCTDeviceEventEmitter) is kept, in order, in {@link #getEmittedEvents()}.
 */
public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
    private final List<Map.Entry<String, Object>> mEmittedEvents = new CopyOnWriteArrayList<>();
    private volatile boolean mHasActiveCatalystInstance;
    private volatile Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Registers the modules the packages created; the context is live from then on.
     */
    public void initializeWithInstance(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            mNativeModules.put(module.getName(), module);
        }
        mHasActiveCatalystInstance = true;
    }

    public boolean hasActiveCatalystInstance() {
        return mHasActiveCatalystInstance;
    }

    public NativeModule getNativeModule(String name) {
        return mNativeModules.get(name);
    }

    public Map<String, NativeModule> getNativeModules() {
        return Collections.unmodifiableMap(mNativeModules);
    }

    /**
     * Each call on the returned module is kept as an entry of its first argument (the event name
     * for an emitter) and its second (the payload).
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // The runtime throws when no React instance is active, but this stub records calls even
        // before initializeWithInstance.
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
                new Class<?>[] {jsInterface}, (proxy, method, args) -> {
                    mEmittedEvents.add(new AbstractMap.SimpleImmutableEntry<>(
                            String.valueOf(args[0]), args.length > 1 ? args[1] : null));
                    return null;
                }));
    }

    public List<Map.Entry<String, Object>> getEmittedEvents() {
        return mEmittedEvents;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void onHostResume(Activity activity) {
        // This stub only records the activity, whereas the runtime's context also marks itself
        // resumed and tells its lifecycle listeners.
        mCurrentActivity = activity;
    }
}
