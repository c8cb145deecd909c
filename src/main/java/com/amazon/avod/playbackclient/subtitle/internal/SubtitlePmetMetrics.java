/*
 * Lists the subtitle features and conditions reported as metrics and turns each one into a
 * ReportableString.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/** This enum includes enumeration for emitting subtitle Pmet metrics */
public enum SubtitlePmetMetrics {
    HORIZONTAL_SUBTITLE_WITH_BEFORE_ANNOTATION,
    HORIZONTAL_SUBTITLE_WITH_AFTER_ANNOTATION,
    VERTICAL_SUBTITLES,
    VERTICAL_SUBTITLES_WITH_BEFORE_ANNOTATION,
    VERTICAL_SUBTITLES_WITH_AFTER_ANNOTATION,
    TEXT_COMBINE,
    FONT_SHEAR,
    ROTATED_TEXT,
    MISSING_FONT_METRICS;

    /**
     * Name of every constant, built once in the static block and passed as the set of allowed
     * values for each reported string.
     */
    public static final Set<String> ERROR_NAMES;

    static {
        ERROR_NAMES = new HashSet<>();
        for (final SubtitlePmetMetrics value : SubtitlePmetMetrics.values()) {
            ERROR_NAMES.add(value.name());
        }
    }

    public static ReportableString toReportableString(@Nonnull final SubtitlePmetMetrics subtitlePmetMetrics) {
        Preconditions.checkNotNull(subtitlePmetMetrics, "metric");
        // A null metric fails the check before name() is reached; otherwise the constant's name
        // goes in with "UNKNOWN_ERROR" as the fallback label.
        return new ReportableString(subtitlePmetMetrics.name(), ERROR_NAMES, "UNKNOWN_ERROR");
    }
}
