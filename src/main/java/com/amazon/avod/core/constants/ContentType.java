/*
 * Enumerates the kinds of playable content, each carrying the key it reports under in load-time
 * metrics. Strings are resolved to constants through a name-based converter, and lookup returns
 * null instead of throwing.
 */
package com.amazon.avod.core.constants;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Converter;
import com.google.common.base.Enums;
import com.google.common.base.Preconditions;

/**
 * Type of content being played back.
 */
public enum ContentType implements MetricParameter {
    MOVIE("Movie", "mv", true),
    EPISODE("Episode", "ep", true),
    SEASON("Season", "seas", false),
    SERIES("Series", "ser", false),
    LIVE_EVENT("LiveEvent", "le", false);

    /**
     * Matches the constant name, so "MOVIE" resolves but the reporting key "Movie" does not.
     * Unknown names throw IllegalArgumentException.
     */
    public static final Converter<String, ContentType> LOOKUP = Enums.stringConverter(ContentType.class);

    public final String mLoadtimeMetricsReportingKey;

    ContentType(final String loadtimeMetricsReportingKey, final String refMarkerAbbreviation,
                final boolean isTokenPresent) {
        mLoadtimeMetricsReportingKey = Preconditions.checkNotNull(loadtimeMetricsReportingKey,
                "loadtimeMetricsReportingKey");
        Preconditions.checkNotNull(refMarkerAbbreviation, "refMarkerAbbreviation");
    }

    /**
     * Null input gives null without logging. An unknown name is logged as an error and also gives
     * null, so callers must handle null.
     */
    public static ContentType lookup(final String value) {
        if (value == null) {
            return null;
        }

        try {
            return LOOKUP.convert(value);
        } catch (final IllegalArgumentException e) {
            DLog.errorf("ContentTypeLookupError: %s is not a valid content type.", value);
            return null;
        }
    }

    @Override
    public String toReportableString() {
        return mLoadtimeMetricsReportingKey;
    }
}
