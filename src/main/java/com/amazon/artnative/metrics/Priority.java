/*
 * Lists event priority levels; Event starts every event at NORMAL.
 */
package com.amazon.artnative.metrics;

public enum Priority {
    HIGH,
    NORMAL,
    CRITICAL,
}
