package com.amazon.avod.sonarclientsdk.monitor.active;

import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext;

/**
 * represents a monitor that can be 'called' in order to perform
 * active verifications
 */
public interface ActiveMonitor<Action, Result> {

    /**
     * Performs one active check for the given action and returns its result; the context comes
     * with each call.
     */
    Result act(Action action, SonarInternalContext sonarContext);
}
