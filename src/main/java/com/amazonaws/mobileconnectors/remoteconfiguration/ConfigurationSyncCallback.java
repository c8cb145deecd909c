/*
 * Receives the outcome of one sync: a modified or unmodified configuration, the failure's
 * exception, or a throttle wait in milliseconds.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

/** Told how a {@link RemoteConfigurationSyncTask} ended. */
public interface ConfigurationSyncCallback {
    void onConfigurationModified(Configuration configuration);

    void onConfigurationUnmodified(Configuration configuration);

    void onFailure(Exception exception);

    /** The sync was not made: the next one may be made in this many milliseconds. */
    void onThrottle(long millisUntilNextSync);
}
