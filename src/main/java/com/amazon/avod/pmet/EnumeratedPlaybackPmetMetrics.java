/*
 * Defines playback counter metrics as enum constants, each turning caller-supplied name and value
 * parameters into a ValidatedCounterMetric. The constructor builds one name template per constant
 * from its own name() and a fixed list of parameter types, so every metric name starts with the
 * constant's spelling. At format time the name parameters fill that template. The value parameters
 * go to one of two shared value template sets, chosen by the constant's pivot flag. The nested
 * holder classes keep the parameter lists and value templates as static constants shared by all
 * constants.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.MetricSource;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.google.common.collect.ImmutableList;

/**
 * Playback counter metrics, named after their constant. Name parameters are either none, a
 * separator and a value ({@link #SUFFIX}), and for the title-id variants the {@link TitleIdPivot}
 * after those. Pivoted metrics count by content type, CDN and origin; the others by their one value.
 */
public enum EnumeratedPlaybackPmetMetrics implements EnumeratedCounterMetricTemplate, MetricSource {
    /**
     * Constants come in families: the base metric, a _CDN_ORIGIN variant with the same name
     * parameters, and a _TITLEID_ variant that adds a TitleIdPivot at the end of the name
     * parameters.
     */
    PLAYBACK_STALE_OLD_MANIFEST(NameParameters.NONE, true),
    PLAYBACK_STALE_OLD_MANIFEST_CDN_ORIGIN(NameParameters.NONE, true),
    PLAYBACK_STALE_OLD_MANIFEST_TITLEID_CDN_ORIGIN(NameParameters.TITLE_ID, true),
    PLAYBACK_STALE_SAME_MANIFEST(NameParameters.NONE, true),
    PLAYBACK_STALE_SAME_MANIFEST_CDN_ORIGIN(NameParameters.NONE, true),
    PLAYBACK_STALE_SAME_MANIFEST_TITLEID_CDN_ORIGIN(NameParameters.TITLE_ID, true),
    PLAYBACK_SLOW_MANIFEST(NameParameters.NONE, true),
    PLAYBACK_SLOW_MANIFEST_CDN_ORIGIN(NameParameters.NONE, true),
    PLAYBACK_SLOW_MANIFEST_TITLEID_CDN_ORIGIN(NameParameters.TITLE_ID, true),
    PLAYBACK_FATAL_ERROR(NameParameters.NONE, true),
    PLAYBACK_FATAL_ERROR_CDN_ORIGIN(NameParameters.NONE, true),
    PLAYBACK_FATAL_ERROR_TITLEID_CDN_ORIGIN(NameParameters.TITLE_ID, true),
    PLAYBACK_UNEXPECTED_BUFFER(NameParameters.NONE, true),
    PLAYBACK_UNEXPECTED_BUFFER_CDN_ORIGIN(NameParameters.NONE, true),
    PLAYBACK_UNEXPECTED_BUFFER_TITLEID_CDN_ORIGIN(NameParameters.TITLE_ID, true),
    PLAYBACK_UNEXPECTED_BUFFER_TYPE(NameParameters.SUFFIX, true),
    PLAYBACK_UNEXPECTED_BUFFER_CDN_ORIGIN_TYPE(NameParameters.SUFFIX, true),
    PLAYBACK_UNEXPECTED_BUFFER_TITLEID_CDN_ORIGIN_TYPE(NameParameters.SUFFIX_TITLE_ID, true),
    BUFFER_FULLNESS_BREACH(NameParameters.SUFFIX, true),
    BUFFER_FULLNESS_BREACH_CDN_ORIGIN(NameParameters.SUFFIX, true),
    BUFFER_FULLNESS_BREACH_TITLEID_CDN_ORIGIN_TYPE(NameParameters.SUFFIX_TITLE_ID, true),
    PLAYBACK_FRAGMENT_QUALITY(NameParameters.SUFFIX, true),
    PLAYBACK_FRAGMENT_QUALITY_CDN_ORIGIN(NameParameters.SUFFIX, true),
    PLAYBACK_FRAGMENT_QUALITY_TITLEID_CDN_ORIGIN(NameParameters.SUFFIX_TITLE_ID, true),
    PLAYBACK_PLAYER_RESTART(NameParameters.SUFFIX, true),
    PLAYBACK_PLAYER_RESTART_CDN_ORIGIN(NameParameters.SUFFIX, true),
    PLAYBACK_PLAYER_RESTART_TITLEID_CDN_ORIGIN(NameParameters.SUFFIX_TITLE_ID, true),
    /**
     * From here on, constants have no CDN-origin or title-id variants, and from
     * PLAYBACK_HARDWARE_ACCELERATION onward the false flag makes them use the single-value
     * template instead of the pivots.
     */
    PLAYBACK_PLSM_ERROR_CODE(NameParameters.SUFFIX, true),
    PLAYBACK_CONTENT_STORE(NameParameters.SUFFIX, true),
    PLAYBACK_HARDWARE_ACCELERATION(NameParameters.SUFFIX, false),
    PLAYBACK_SUBTITLE_METRICS(NameParameters.SUFFIX, false),
    PLAYBACK_FRAGMENT_URL_RESOLUTION_ERROR(NameParameters.SUFFIX, false),
    PLAYBACK_PRESENTATION_TYPE_METRICS(NameParameters.NONE, false),
    PLAYBACK_RENDERER_SCHEME_AVAILABILITY(NameParameters.NONE, false),
    PLAYBACK_SERVER_INSERTED_STREAM_METRICS(NameParameters.NONE, false),
    UPSCALER_DEVICE_TYPE(NameParameters.NONE, false),
    UPSCALER_STATUS_METRICS(NameParameters.NONE, false),
    IMAGE_DOWNLOADER_MULTIPASS(NameParameters.NONE, false),
    IMAGE_DOWNLOADER_SERIAL(NameParameters.NONE, false);

    /**
     * The name parameter lists the callers pass.
     */
    private static final class NameParameters {
        /**
         * An empty list means the name template takes nothing beyond the constant's own name.
         */
        static final ImmutableList<Class<? extends MetricParameter>> NONE = ImmutableList.of();
        static final ImmutableList<Class<? extends MetricParameter>> TITLE_ID = ImmutableList.of(TitleIdPivot.class);
        /**
         * Order matters here: a Separator comes first, then any parameter as the suffix value.
         * SUFFIX_TITLE_ID keeps the same two and appends the title id pivot last.
         */
        static final ImmutableList<Class<? extends MetricParameter>> SUFFIX =
                ImmutableList.of(Separator.class, MetricParameter.class);
        static final ImmutableList<Class<? extends MetricParameter>> SUFFIX_TITLE_ID =
                ImmutableList.of(Separator.class, MetricParameter.class, TitleIdPivot.class);
    }

    private static final class Values {
        /**
         * These are the pivoted value templates, one entry per pivot, labelled ContentType:, Cdn:
         * or Origin:, each taking one pivot of the matching type.
         */
        static final MetricValueTemplates PIVOTS = MetricValueTemplates.defaultBuilder()
                .add(new MetricNameTemplate("ContentType:", ImmutableList.of(ContentTypePivot.class)))
                .add(new MetricNameTemplate("Cdn:", ImmutableList.of(CdnPivot.class)))
                .add(new MetricNameTemplate("Origin:", ImmutableList.of(OriginPivot.class)))
                .build();
        /**
         * The unpivoted value template has an empty label and a single parameter of any type, so
         * the value is reported by that parameter alone.
         */
        static final MetricValueTemplates VALUE = MetricValueTemplates.defaultBuilder()
                .add(new MetricNameTemplate("", ImmutableList.of(MetricParameter.class)))
                .build();
    }

    private final MetricNameTemplate mNameTemplate;
    private final boolean mIsPivoted;

    EnumeratedPlaybackPmetMetrics(final ImmutableList<Class<? extends MetricParameter>> nameParameters,
            final boolean isPivoted) {
        // name() is usable here because the enum base constructor has already set it, and the
        // template is built once per constant when the enum class initialises.
        mNameTemplate = new MetricNameTemplate(name(), nameParameters);
        mIsPivoted = isPivoted;
    }

    /**
     * nameParameters fill this constant's name template, and valueParameters, a list of parameter
     * lists, fill the value templates chosen by mIsPivoted. The resulting metric keeps this
     * constant as its source.
     */
    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters),
                (mIsPivoted ? Values.PIVOTS : Values.VALUE).format(valueParameters), this);
    }
}
