/*
 * Validates the settings map produced from the service response before the store is reloaded with
 * it. Only callback_delayMillis is checked: the map must be non-null, and the key must be present,
 * parse as a long and lie between one minute and 48 hours inclusive. Any failure throws
 * InvalidConfigurationException with a message that the loading task reports as
 * SettingsParseError.
 */
package com.amazon.avod.media.service.playbackoptimizationservice;

import com.amazon.avod.media.TimeSpan;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * This is the validator for the heuristics configuration fetched from the service endpoint,
 * called before the configuration gets stored.
 * It checks that "callback_delayMillis" is a number of milliseconds within the allowed range.
 */
public class HeuristicsConfigurationValidator {

    /**
     * 48 hours is 172800000 ms, the largest delay accepted.
     */
    public static final long MAX_DELAY_TIME_MILLIS = TimeSpan.fromHours(48).getTotalMilliseconds();
    /**
     * One minute is 60000 ms, the smallest delay accepted.
     */
    public static final long MIN_DELAY_TIME_MILLIS = TimeSpan.fromMinutes(1).getTotalMilliseconds();

    public void validate(@Nullable final Map<String, String> configuration)
            throws InvalidConfigurationException {
        if (configuration == null) {
            throw new InvalidConfigurationException("configuration input is null!");
        }

        String delayTimeMillis;
        long ttlMillis;
        String key = "callback_delayMillis";

        delayTimeMillis = configuration.get(key);
        if (delayTimeMillis == null) {
            throw new InvalidConfigurationException(String.format(Locale.US, "Key %s not found", key));
        }

        try {
            // Long.parseLong accepts an optional sign but rejects decimals and surrounding
            // whitespace, so "1.5" or " 60000" fails here.
            ttlMillis = Long.parseLong(delayTimeMillis);
        } catch (final NumberFormatException ex) {
            throw new InvalidConfigurationException(
                    String.format(java.util.Locale.US, "%s is not a long number", delayTimeMillis));
        }

        // Both bounds are inclusive: 60000 and 172800000 pass, while 59999 and 172800001 throw.
        if (ttlMillis > MAX_DELAY_TIME_MILLIS || ttlMillis < MIN_DELAY_TIME_MILLIS) {
            throw new InvalidConfigurationException(String.format(java.util.Locale.US,
                    "%s is not in range %s-%s", ttlMillis, MIN_DELAY_TIME_MILLIS, MAX_DELAY_TIME_MILLIS));
        }
    }
}
