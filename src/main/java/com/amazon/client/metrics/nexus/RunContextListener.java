/*
 * The callback has no arguments, so the new values must be read from the context.
 */
package com.amazon.client.metrics.nexus;

/** Told when the values of a {@link RunContext} change. */
public interface RunContextListener {
    void onContextUpdate();
}
