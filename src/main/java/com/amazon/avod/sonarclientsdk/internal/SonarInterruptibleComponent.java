/*
 * Adds a disable and enable pair to SonarComponent so that callers can switch its work off and
 * back on.
 */
package com.amazon.avod.sonarclientsdk.internal;

/**
 * A {@link SonarComponent} whose work can be paused and resumed.
 */
public interface SonarInterruptibleComponent extends SonarComponent {
    void disable();

    void enable();
}
