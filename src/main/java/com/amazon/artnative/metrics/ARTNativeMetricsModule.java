/*
 * Carries metric events from JavaScript into the native pipeline. recordEvent rebuilds one Event
 * from the bridge map, section by section, and hands it to the ARTNativeMetrics instance given at
 * construction, which is the module's only state.
 */
package com.amazon.artnative.metrics;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.Map;

/**
 * The JS side's metrics module: turns each event map (name, source, eventType, optional priority,
 * and the maps data, counters, timers and metrics) into an {@link Event} for {@link ARTNativeMetrics}.
 */
public class ARTNativeMetricsModule extends ReactContextBaseJavaModule {
    private final ARTNativeMetrics mMetrics;

    public ARTNativeMetricsModule(final ReactApplicationContext reactContext, final ARTNativeMetrics metrics) {
        super(reactContext);
        mMetrics = metrics;
    }

    @Override
    public String getName() {
        // JavaScript finds the module by this exact string.
        return "ARTNativeMetrics";
    }

    @ReactMethod
    public void recordEvent(final ReadableMap map) {
        final Event event = new Event(map.getString("name"), map.getString("source"), map.getString("eventType"));
        if (map.hasKey("priority")) {
            event.priority = Priority.valueOf(map.getString("priority"));
        }
        for (Map.Entry<String, Object> entry : entries(map, "data")) {
            // Values are stored as strings, so a JS null becomes "null". Numbers arrive from
            // toHashMap as Double, so 3 is stored as "3.0".
            event.data.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        for (Map.Entry<String, Object> entry : entries(map, "counters")) {
            // A non-numeric or null value throws here, so the event is never passed to the metrics
            // instance.
            event.addCounter(entry.getKey(), ((Number) entry.getValue()).doubleValue());
        }
        for (Map.Entry<String, Object> entry : entries(map, "timers")) {
            event.addTimer(entry.getKey(), ((Number) entry.getValue()).doubleValue());
        }
        for (Map.Entry<String, Object> entry : entries(map, "metrics")) {
            // Unlike data, metric values are passed on as the raw bridge objects.
            event.metrics.put(entry.getKey(), entry.getValue());
        }
        mMetrics.recordEvent(event);
    }

    private static Iterable<Map.Entry<String, Object>> entries(final ReadableMap map, final String key) {
        // A missing or null section yields an empty set, so its loop does nothing.
        return map.hasKey(key) && map.getMap(key) != null
                ? map.getMap(key).toHashMap().entrySet() : java.util.Collections.<String, Object>emptyMap().entrySet();
    }
}
