package com.amazon.avod.dash.config.miyagi;

import java.util.Map;

/**
 * An interface for storing Miyagi heuristic config parameters.  The config persistence
 * machinery is handled by the implementing class.
 */
public interface HeuristicsConfigStore {
    /**
     * A key for the callback path timeout added by the client.
     */
    String DELAY_TIME_MILLIS_KEY = "callback_delayMillis";

    /**
     * A key for the time the client stored this data.
     */
    String STORED_TIME_KEY = "storedTime";

    /**
     * A key for the opaque "ID" string representing the contents of this file.  It is interpreted
     * as an opaque string.
     */
    String SETTINGS_ID_KEY = "settingsId";

    /**
     * A key for parsing the time to live out of the headers.
     */
    String TIME_TO_LIVE_MILLIS_KEY = "caching_timeToLiveMillis";

    /**
     * A convenience constant for a time (millis) that is not valid.
     */
    long INVALID_TIME_MILLIS = -1L;

    /**
     * Reload the parameters.
     * @param headers headers accompanying the config
     */
    void reload(Map<String, String> headers);

    /**
     * Get the default (hard set) config.
     * @return The HeuristicsConfig
     */
    HeuristicsConfig getDefaultHeuristicsConfig();

    /**
     * Get the merged config (of the default and overridden ones).
     *
     * @return The HeuristicsConfig
     */
    HeuristicsConfig createMergedHeuristicsConfig(Map<String, String> miyagiBwDelta);

    /**
     * Get the maximum age of this data (in millis).
     * @return The time to live for the stored data in millis.
     */
    long getTimeToLiveMillis();
}
