/*
 * Names the two event categories, ENGAGEMENT and OPERATIONAL.
 */
package com.amazon.artnative.metrics;

public enum EventType {
    ENGAGEMENT,
    OPERATIONAL,
}
