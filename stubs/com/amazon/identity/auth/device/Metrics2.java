// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device;

/** Metrics of the sign-in library, sent as metric group events. */
public final class Metrics2 {
    private Metrics2() {
    }

    public static MinervaMetricEvent.MetricEventBuilder<?> newMetricEventBuilder() {
        return MinervaMetricEvent.newMetricGroupBuilder();
    }

    public static void incrementCounterAndRecord(String counter) {
        newMetricEventBuilder().setEventName(counter).setCount(1L).build().record();
    }

    public static void logEvent(String eventName, String subEventName) {
        newMetricEventBuilder().setEventName(eventName).setSubEventName(subEventName).build().record();
    }
}
