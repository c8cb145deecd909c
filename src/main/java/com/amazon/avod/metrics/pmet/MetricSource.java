package com.amazon.avod.metrics.pmet;

/**
 * Metrics container can be parameterized with {@link MetricSource} enums to reveal
 * the origin parts of the system to capture data from. {@link MetricParameter} should
 * implement the interface unless it's a simple helper object (shared source for other {@link MetricParameter}).
 */
public interface MetricSource {
}
