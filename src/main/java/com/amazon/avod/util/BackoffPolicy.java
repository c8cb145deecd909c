/*
 * Supplies retry delays, one call per retry, in milliseconds.
 */
package com.amazon.avod.util;

/**
 * How long to wait before each next retry.
 */
public interface BackoffPolicy {
    long nextBackoffMillis();
}
