package com.amazon.artnative.metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routes each event to the collectors mapped to its event type, and also to the default collector
 * when one is set.
 */
public class ARTNativeMetrics {

    public Map<String, Set<String>> eventTypeToCollectorMap = new HashMap<>();
    public Map<String, ARTNativeMetricCollector> registeredCollectors = new HashMap<>();
    public ARTNativeMetricCollector defaultMetricsCollector;

    /**
     * Map the metrics collector to the supplied event type. The same collector can be mapped to
     * multiple event types.
     *
     * @param eventType The event type
     * @param collector The metric collector
     */
    public void addCollectorToEventType(String eventType, ARTNativeMetricCollector collector) {
        // Collectors are keyed by name. The first instance registered under a name is kept, so a
        // later collector with the same name is not stored, though its name is still mapped.
        if (registeredCollectors.get(collector.getName()) == null) {
            registeredCollectors.put(collector.getName(), collector);
        }
        Set<String> collectors = eventTypeToCollectorMap.get(eventType);
        if (collectors == null) {
            collectors = new HashSet<>();
        }
        collectors.add(collector.getName());
        eventTypeToCollectorMap.put(eventType, collectors);
    }

    /**
     * Get the metric collectors for the supplied event type
     *
     * @param eventType The event type
     * @return A list of metric collectors to record this event
     */
    public List<ARTNativeMetricCollector> getCollectors(String eventType) {
        // An unmapped event type gives an empty list, never null.
        Set<String> collectorNames = eventTypeToCollectorMap.get(eventType);
        List<ARTNativeMetricCollector> collectors = new ArrayList<>();
        if (collectorNames != null) {
            for (String collectorName : collectorNames) {
                collectors.add(registeredCollectors.get(collectorName));
            }
        }
        return collectors;
    }

    /**
     * Record the supplied event
     * @param event The event to record
     */
    public void recordEvent(Event event) {
        // The default collector is matched by name, not identity. When it is already mapped to
        // this event type it records the event once, not twice. If no collectors are mapped, only
        // the default records. If the default is also null, nothing records the event.
        boolean recordedToDefaultCollector = false;
        List<ARTNativeMetricCollector> collectors = getCollectors(event.eventType);
        for (ARTNativeMetricCollector collector : collectors) {
            if (defaultMetricsCollector != null) {
                if (collector.getName().equals(defaultMetricsCollector.getName())) {
                    recordedToDefaultCollector = true;
                }
            }
            collector.recordEvent(event);
        }
        if (!recordedToDefaultCollector) {
            if (defaultMetricsCollector != null) {
                defaultMetricsCollector.recordEvent(event);
            }
        }
    }
}
