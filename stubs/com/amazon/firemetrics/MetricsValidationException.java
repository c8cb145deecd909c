// Stand-in for the Fire OS system metrics service client (com.amazon.firemetrics); not on a plain JVM.
package com.amazon.firemetrics;

/** Thrown when a metric lacks what the service needs. */
public class MetricsValidationException extends Exception {
    public MetricsValidationException(String message) {
        super(message);
    }
}
