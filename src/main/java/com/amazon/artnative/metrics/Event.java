/*
 * Holds one metrics event: name, source and event type strings, a priority that starts at NORMAL,
 * and four maps for string data, counters, timers and other metrics; addCounter and addTimer add
 * values into their maps and return the event so calls can chain.
 */
package com.amazon.artnative.metrics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Event {
    public String source;
    public String name;
    public String eventType;
    public Priority priority;
    public Map<String, String> data;
    public Map<String, Double> counters;
    public Map<String, Double> timers;
    public Map<String, Object> metrics;

    public Event (String name, String source, String eventType) {
        this.name = name;
        this.source = source;
        this.eventType = eventType;
        this.priority = Priority.NORMAL;
        // The maps start empty rather than null, so the add methods can read and write them at
        // once.
        this.data = new HashMap<>();
        this.counters = new HashMap<>();
        this.timers = new HashMap<>();
        this.metrics = new HashMap<>();
    }

    public Event addCounter(String counter, double value) {
        Double counterMetric = counters.get(counter);
        if (counterMetric == null) {
            counterMetric = 0.0;
            Log.w("ARTNativeMetrics","Creating counter as it doesn't exist.");
        }
        // A missing counter starts from 0.0 and logs a warning; for example, addCounter("x", 2)
        // then addCounter("x", 3) leaves x at 5.0.
        counterMetric += value;
        counters.put(counter, counterMetric);
        return this;
    }

    public Event addTimer(String timer, double value) {
        Double timerMetric = timers.get(timer);
        if (timerMetric == null) {
            timerMetric = 0.0;
            Log.w("ARTNativeMetrics", "Creating timer as it doesn't exist.");
        }
        // Sums the same way as addCounter but in the timers map.
        timerMetric += value;
        timers.put(timer, timerMetric);
        return this;
    }
}
