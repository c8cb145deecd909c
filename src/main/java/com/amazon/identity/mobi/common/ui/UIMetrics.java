/*
 * Builds metric names for UI tasks by joining a metric name and each task's entry point with
 * colons.
 */
package com.amazon.identity.mobi.common.ui;

public final class UIMetrics {
    private UIMetrics() {}

    public static final String DROP_MESSAGE_FROM_QUEUE_HEAD = "MAP_DROP_MESSAGE_FROM_QUEUE_HEAD";
    public static final String DROP_MESSAGE_FROM_QUEUE_TAIL = "MAP_DROP_MESSAGE_FROM_QUEUE_TAIL";

    /**
     * Example: name X with tasks whose entry points are a and b gives X:a:b. A null array gives
     * just X, but an empty one gives X: with a trailing colon.
     */
    public static String buildMetricForUiTask(final String metricName, UITask... uiTasks) {
        if (uiTasks == null) {
            return metricName;
        }

        final StringBuilder builder  = new StringBuilder(metricName).append(":");
        int index = 0;
        for (final UITask task : uiTasks) {
            builder.append(task.getEntryPoint());
            if (index < uiTasks.length - 1) {
                builder.append(":");
            }
            index++;
        }
        return builder.toString();
    }
}
