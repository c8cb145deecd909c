/*
 * Holds a named timer whose start and total times both begin at 0.0.
 */
package com.amazon.artnative.metrics;

public class TimerMetric {
    public String name;
    public double startTime;
    public double totalTime;

    public TimerMetric(String title) {
        this.name = title;
        this.startTime = 0.0;
        this.totalTime = 0.0;
    }
}
