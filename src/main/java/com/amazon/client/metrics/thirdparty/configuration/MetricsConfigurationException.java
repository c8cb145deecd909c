/*
 * Checked, so code building a MetricsConfiguration must catch or declare it; it carries only a
 * message.
 */
package com.amazon.client.metrics.thirdparty.configuration;

/** Thrown for a metrics configuration that can't be used. */
public class MetricsConfigurationException extends Exception {
    public MetricsConfigurationException(final String message) {
        super(message);
    }
}
