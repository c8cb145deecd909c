/*
 * Declares the download counters as enum constants, each owning a name template. format joins that
 * name with types from one set of value templates shared by every constant, and files the counter
 * under the DOWNLOADS source.
 */
package com.amazon.avod.metrics.pmet;

import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.reporting.Cause;
import com.google.common.collect.ImmutableList;

/**
 * Counters of playback downloads: an operation by its cause, and failures to persist a download.
 * Each counts overall and by the download's location and quality.
 */
public enum PlaybackDownloadMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * Takes one name parameter, which must be a Cause.
     */
    OPERATION(new MetricNameTemplate("PlaybackDownload:Operation:", ImmutableList.of(Cause.class))),
    /**
     * Takes no name parameters.
     */
    PERSISTENCE_FAILED(new MetricNameTemplate("PlaybackDownload:PersistenceFailed"));

    /**
     * An empty value-parameter list yields the Counter type. A one-element list holding a
     * UserDownloadLocation yields the Location type, and one holding a MediaQuality yields the
     * Quality type.
     */
    private static final MetricValueTemplates VALUE_TEMPLATES = MetricValueTemplates.defaultBuilder()
            .add(new MetricNameTemplate("Location:", ImmutableList.of(UserDownloadLocation.class)))
            .add(new MetricNameTemplate("Quality:", ImmutableList.of(MediaQuality.class)))
            .build();

    public final MetricNameTemplate mNameTemplate;

    PlaybackDownloadMetrics(final MetricNameTemplate nameTemplate) {
        mNameTemplate = nameTemplate;
    }

    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        // The three-argument ValidatedCounterMetric constructor sets a count of 1 at NORMAL
        // priority. A value list that fits no template adds no type.
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters), VALUE_TEMPLATES.format(valueParameters),
                MetricComponent.DOWNLOADS);
    }
}
