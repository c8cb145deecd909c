/*
 * Wraps a metrics Event and exposes lookups over its string data map and its object-valued metrics
 * map, keeping both map references from construction.
 */
package com.amazon.artnative.dcmmetricscollector;

import com.amazon.artnative.metrics.Event;

import java.util.HashMap;
import java.util.Map;

public class ClickStreamEventParser {

    public ClickStreamEventParser(Event event){
        this.event = event;
        this.data = event.data;
        this.metrics = event.metrics;
    }

    public Event event;
    public Map<String, String> data;
    public Map<String, Object> metrics;

    public final Boolean getBooleanMetric(String metricName) {
        Boolean data = null;
        if (metrics.containsKey(metricName)) {
            // Throws ClassCastException if the stored metric is not a Boolean; null comes back
            // when the key is absent or maps to null.
            data = (Boolean)metrics.get(metricName);
        }
        return data;
    }

    public final Map<String,String> getMap(String prefix) {
        Map<String,String> mappedData = new HashMap<>();
        for (String key : data.keySet()) {
            if (key.startsWith(prefix)) {
                String val = data.get(key);
                // Example: prefix "a." turns key "a.b" into "b".
                String modKey = key.replaceFirst(prefix, "");
                mappedData.put(modKey,val);
            }
        }
        return mappedData;
    }
}
