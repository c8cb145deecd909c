/*
 * Sends playback events to the Profiler as PMET timer and counter metrics. Each path is switched
 * by a flag that the constructor copies once from PlaybackPmetReportingConfig. Because every flag
 * field is final, later config changes do not reach an existing instance. Timer methods build a
 * DurationMetric name from the metric name plus optional suffixes and attach pivot strings.
 * Counter methods pass an EnumeratedPlaybackPmetMetrics with name parameters and lists of pivot
 * values. reportPlayerRestartEvent shows the layering: a content-type counter is always sent, then
 * CDN/origin and title id variants follow when their flags, the content type and the whitelist
 * allow.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.upscaler.UpscalerStatus;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class to report PMET playback metrics.
 */
@SuppressWarnings("all")
public class PlaybackPmetMetricReporter {

    /**
     * Instance of the metric reporter.
     */
    public static final class SingletonHolder {

        /**
         * Built when SingletonHolder is initialized, which happens on the first read of INSTANCE.
         * It uses the shared DeviceResources, the JVM Runtime and the shared reporting config.
         */
        public static final PlaybackPmetMetricReporter INSTANCE =
                new PlaybackPmetMetricReporter(
                    DeviceResources.Holder.INSTANCE,
                    Runtime.getRuntime(),
                    PlaybackPmetReportingConfig.SingletonHolder.INSTANCE);

        /**
         * Private so the holder is never instantiated; it only hosts INSTANCE.
         */
        private SingletonHolder() {
        }
    }

    /**
     * Actual value to report when the PMET metric is unavailable.
     */
    static final String UNAVAILABLE_VALUE = "Unavailable";

    /**
     * ReportableString instance to get the value of Unavailable.
     */
    public static final ReportableString UNAVAILABLE_REPORTABLE_STRING = new ReportableString("", ImmutableSet.of(), UNAVAILABLE_VALUE);

    public final boolean mIsBufferingEventPmetReportingEnabled;

    public final boolean mIsBufferingAnalysisPmetReportingEnabled;

    /**
     * Master switch for CDN/origin pivots. reportTimerMetric, reportCounterWithCdnOriginPivots and
     * reportCounterWithTitleIdCdnOriginPivots each require it before emitting any pivoted metric.
     */
    public final boolean mIsPmetReportingCdnOriginPivotsEnabled;

    /**
     * Extends CDN/origin counter pivots to VOD content in reportCounterWithCdnOriginPivots. It has
     * an effect only when the CDN/origin switch is also on, and the timer path ignores it because
     * that path accepts LIVE only.
     */
    public final boolean mIsPmetReportingVodOriginPivotsEnabled;

    public final boolean mIsPmetReportingCoreMetricsTitleIdPivotEnabled;

    /**
     * Gates the title id timer in reportTimerMetric. reportPlayerRestartEvent also passes it as
     * the title id flag to reportCounterWithTitleIdCdnOriginPivots.
     */
    public final boolean mIsPmetReportingSecondaryMetricsTitleIdPivotEnabled;

    /**
     * Title ids allowed as pivots. Both title id paths require the id to be contained in this set,
     * so an empty set suppresses every title id metric.
     */
    public final Set<String> mTitleIdPivotsWhitelist;

    /**
     * Read only by reportSubtitleMetrics.
     */
    public final boolean mIsSubtitleMetricsPmetReportingEnabled;

    /**
     * Read only by reportFragmentURLResolutionErrorMetrics.
     */
    public final boolean mIsFragmentURLResolutionErrorsPmetReportingEnabled;

    /**
     * Gates reportCacheOperationTimerMetric; the cache status and eviction flags below gate their
     * matching methods the same way.
     */
    public final boolean mIsCacheOperationPmetReportingEnabled;

    public final boolean mIsCacheStatusPmetReportingEnabled;

    public final boolean mIsCacheEvictionPmetReportingEnabled;

    /**
     * Gates reportUpscalerStatusMetric, including its null check.
     */
    public final boolean mIsUpscalerPmetReportingEnabled;

    /**
     * Each config value is read once through getValue(). The results are Boolean, so storing one
     * in a primitive field unboxes it, and a null config value throws NullPointerException during
     * construction.
     */
    @SuppressWarnings({"initialization"})
    public PlaybackPmetMetricReporter(@Nonnull final DeviceResources deviceResources,
                                      @Nonnull final Runtime runtime,
                                      @Nonnull final PlaybackPmetReportingConfig playbackPmetReportingConfig) {
        // deviceResources and runtime are null-checked but not stored; all instance state comes
        // from the config.
        Preconditions.checkNotNull(deviceResources, "deviceResources");
        Preconditions.checkNotNull(runtime, "runtime");
        Preconditions.checkNotNull(playbackPmetReportingConfig, "playbackPmetReportingConfig");

        mIsBufferingEventPmetReportingEnabled = playbackPmetReportingConfig.mIsBufferingEventPmetReportingEnabled.getValue();
        mIsBufferingAnalysisPmetReportingEnabled = playbackPmetReportingConfig.mIsBufferingAnalysisPmetReportingEnabled.getValue();
        playbackPmetReportingConfig.mIsPlaybackSessionsPmetReportingHighPriority.getValue().booleanValue();
        mIsPmetReportingCdnOriginPivotsEnabled = playbackPmetReportingConfig.mIsPmetReportingCdnOriginPivotsEnabled.getValue();
        mIsPmetReportingVodOriginPivotsEnabled = playbackPmetReportingConfig.mIsPmetReportingVodOriginPivotsEnabled.getValue();
        playbackPmetReportingConfig.mIsPmetReportingCdnOriginPivotsEnabled.getValue().booleanValue();
        mIsPmetReportingCoreMetricsTitleIdPivotEnabled = playbackPmetReportingConfig.mIsPmetReportingCoreMetricsTitleIdPivotEnabled.getValue();
        mIsPmetReportingSecondaryMetricsTitleIdPivotEnabled = playbackPmetReportingConfig.mIsPmetReportingSecondaryMetricsTitleIdPivotEnabled.getValue();
        // Keeps the set reference returned by the config; no copy is made here.
        mTitleIdPivotsWhitelist = playbackPmetReportingConfig.mPmetTitleIdPivotsWhitelist.getValue();
        playbackPmetReportingConfig.mIsSubtitleErrorPmetReportingEnabled.getValue().booleanValue();
        mIsSubtitleMetricsPmetReportingEnabled = playbackPmetReportingConfig.mIsSubtitleMetricsPmetReportingEnabled.getValue();
        playbackPmetReportingConfig.mIsRapidRecapMetricsPmetReportingEnabled.getValue().booleanValue();
        playbackPmetReportingConfig.mIsAdErrorPmetReportingEnabled.getValue().booleanValue();
        mIsFragmentURLResolutionErrorsPmetReportingEnabled = playbackPmetReportingConfig
                .mIsFragmentURLResolutionErrorsPmetReportingEnabled
                .getValue();
        mIsCacheOperationPmetReportingEnabled = playbackPmetReportingConfig
                .mIsCacheOperationPmetReportingEnabled
                .getValue();
        mIsCacheStatusPmetReportingEnabled = playbackPmetReportingConfig
                .mIsCacheStatusPmetReportingEnabled
                .getValue();
        mIsCacheEvictionPmetReportingEnabled = playbackPmetReportingConfig
                .mIsCacheEvictionPmetReportingEnabled
                .getValue();
        mIsUpscalerPmetReportingEnabled = playbackPmetReportingConfig.mIsUpscalerPmetReportingEnabled.getValue();
        playbackPmetReportingConfig.mIsLiveLookbackPolicyReportingEnabled.getValue().booleanValue();
    }

    /**
     * Report a timer metric with a content type pivot, plus CDN/origin (and optionally title id)
     * pivots for live content.
     */
    public void reportTimerMetric(@Nonnull final PlaybackPmetMetric playbackPmetMetric,
                                  @Nullable final String additionalName,
                                  final long latencyInNanos,
                                  @Nonnull final ContentTypePivot contentTypePivot,
                                  @Nullable final String cdn,
                                  @Nullable final String origin,
                                  @Nullable final String titleId) {
        // Only the metric and the content type are required. additionalName, cdn, origin and
        // titleId may each be null and are handled per timer below.
        Preconditions.checkNotNull(playbackPmetMetric, "metric");
        Preconditions.checkNotNull(contentTypePivot, "contentType");

        // Always emitted. The name is the metric name, with ":additionalName" appended when that
        // argument is given; for example metric "Foo" with additionalName "Bar" becomes "Foo:Bar".
        // The pivots are "Counter" and "ContentType:" followed by the pivot's toString().
        Profiler.reportTimerMetric(new DurationMetric(
                String.format(Locale.US, "%s%s",
                        playbackPmetMetric.mMetricName,
                        additionalName != null ? String.format(Locale.US, ":%s", additionalName) : ""),
                ImmutableList.of("Counter", String.format(Locale.US, "%s%s", "ContentType:", contentTypePivot)),
                latencyInNanos));

        // A second timer with the same name, sent only for LIVE content with the CDN/origin switch
        // on. Its pivots are "CDN:" and "Origin:" strings, and a null cdn or origin is replaced by
        // the value of UNAVAILABLE_REPORTABLE_STRING. For example, a null cdn and origin "o1" give
        // "CDN:" plus that value, and "Origin:o1".
        if (mIsPmetReportingCdnOriginPivotsEnabled && contentTypePivot == ContentTypePivot.LIVE) {
            Profiler.reportTimerMetric(new DurationMetric(
                    String.format(Locale.US, "%s%s",
                            playbackPmetMetric.mMetricName,
                            additionalName != null ? String.format(Locale.US, ":%s", additionalName) : ""),
                    ImmutableList.of(
                            String.format(Locale.US, "%s%s", "CDN:", cdn != null ? cdn : UNAVAILABLE_REPORTABLE_STRING.mValue),
                            String.format(Locale.US, "%s%s", "Origin:", origin != null ? origin : UNAVAILABLE_REPORTABLE_STRING.mValue)),
                    latencyInNanos));

            // The third timer needs the secondary title id flag and a non-null title id found in
            // the whitelist. Here the title id goes into the metric name, joined by the value of
            // Separator.COLON, rather than into a pivot.
            if (mIsPmetReportingSecondaryMetricsTitleIdPivotEnabled && titleId != null && mTitleIdPivotsWhitelist.contains(titleId)) {
                // Title ids outside the whitelist are reported as "Other".
                String titleIdValue = titleId;
                Preconditions.checkNotNull(mTitleIdPivotsWhitelist, "titleIdPivotsWhitelist");
                Preconditions.checkNotNull(mTitleIdPivotsWhitelist, "whitelist");
                if (!mTitleIdPivotsWhitelist.contains(titleId)) {
                    titleIdValue = "Other";
                }
                // Throws IllegalStateException if the title id is empty, before it is built into a
                // metric name.
                Preconditions.checkState(!Strings.isNullOrEmpty(titleIdValue),
                        "ReportableString cannot report a null/empty value");
                // The first pivot is the bare enum name(), such as "LIVE", without the
                // "ContentType:" prefix used by the first timer. It is followed by the same CDN
                // and Origin strings as the second timer.
                Profiler.reportTimerMetric(new DurationMetric(
                        String.format(Locale.US, "%s%s%s",
                                playbackPmetMetric.mMetricName,
                                additionalName != null ? String.format(Locale.US, ":%s", additionalName) : "",
                                String.format(Locale.US, "%s%s", Separator.COLON.mValue, titleIdValue)),
                        ImmutableList.of(
                                contentTypePivot.name(),
                                String.format(Locale.US, "%s%s", "CDN:", cdn != null ? cdn : UNAVAILABLE_REPORTABLE_STRING.mValue),
                                String.format(Locale.US, "%s%s", "Origin:", origin != null ? origin : UNAVAILABLE_REPORTABLE_STRING.mValue)),
                        latencyInNanos));
            }
        }
    }

    /**
     * Report a dedicated PMET metrics for subtitle metrics.
     */
    public void reportSubtitleMetrics(@Nonnull final ReportableString reportableString) {
        // The null check runs even when the flag is off, so a null argument always throws.
        Preconditions.checkNotNull(reportableString, "metric");

        // Only report to PMET when the feature flag is enabled.
        if (mIsSubtitleMetricsPmetReportingEnabled) {
            // The name parameters are the colon separator followed by the caller's string, with a
            // single empty pivot list.
            Profiler.reportCounterWithParameters(EnumeratedPlaybackPmetMetrics.PLAYBACK_SUBTITLE_METRICS,
                    ImmutableList.of(Separator.COLON, reportableString),
                    ImmutableList.of(ImmutableList.of()));
        }
    }

    /**
     * Report a dedicated PMET metrics for fragment URL resolution error.
     */
    public void reportFragmentURLResolutionErrorMetrics(@Nonnull final ReportableString reportableString) {
        // The null check runs before the flag test, matching reportSubtitleMetrics.
        Preconditions.checkNotNull(reportableString, "metric");

        // Only report to PMET when the feature flag is enabled.
        if (mIsFragmentURLResolutionErrorsPmetReportingEnabled) {
            // Same shape as the subtitle counter: colon separator plus the caller's string, with
            // one empty pivot list.
            Profiler.reportCounterWithParameters(EnumeratedPlaybackPmetMetrics.PLAYBACK_FRAGMENT_URL_RESOLUTION_ERROR,
                    ImmutableList.of(Separator.COLON, reportableString),
                    ImmutableList.of(ImmutableList.of()));
        }
    }

    /**
     * Report a counter metric when there's a player restart/reset event.
     *
     * @see #reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics, ImmutableList, ContentTypePivot)
     */
    public void reportPlayerRestartEvent(@Nonnull final ReportableString restartType,
                                         @Nonnull final ContentTypePivot contentTypePivot,
                                         @Nullable final String cdn,
                                         @Nullable final String origin,
                                         @Nullable final String titleId) {
        // cdn, origin and titleId stay nullable; the helpers below decide what to do with them.
        Preconditions.checkNotNull(restartType, "restartType");
        Preconditions.checkNotNull(contentTypePivot, "contentType");

        // Always reported, whatever the flags; this is the only unconditional counter of the
        // three.
        reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_PLAYER_RESTART,
                ImmutableList.of(Separator.COLON, restartType),
                contentTypePivot);

        // Emitted only when the CDN/origin switch is on and the content is LIVE, or VOD with the
        // VOD flag also on.
        reportCounterWithCdnOriginPivots(EnumeratedPlaybackPmetMetrics.PLAYBACK_PLAYER_RESTART_CDN_ORIGIN,
                ImmutableList.of(Separator.COLON, restartType),
                contentTypePivot,
                cdn,
                origin);

        // Passes the secondary-metrics title id flag. It also needs LIVE content, a whitelisted
        // title id and the CDN/origin switch, so one restart yields one to three counters.
        reportCounterWithTitleIdCdnOriginPivots(mIsPmetReportingSecondaryMetricsTitleIdPivotEnabled,
                EnumeratedPlaybackPmetMetrics.PLAYBACK_PLAYER_RESTART_TITLEID_CDN_ORIGIN,
                ImmutableList.of(Separator.COLON, restartType),
                contentTypePivot,
                cdn,
                origin,
                titleId);
    }

    /**
     * Report a timer metric about cache operation.
     *
     * @param cacheOperationTimerMetrics cache operation type
     * @param durationInNanos            the timer value
     */
    public void reportCacheOperationTimerMetric(@Nonnull final WhisperCacheMetrics.CacheOperation cacheOperationTimerMetrics,
                                                final long durationInNanos) {
        // The null check runs before the flag test, so a null operation throws even when reporting
        // is off.
        Preconditions.checkNotNull(cacheOperationTimerMetrics, "cacheOperationTimerMetric");

        if (mIsCacheOperationPmetReportingEnabled) {
            // The metric name is fixed; the operation constant's name() is the only pivot and the
            // duration is passed through unchanged.
            Profiler.reportTimerMetric(new DurationMetric(PlaybackPmetMetric.CACHE_OPERATION
                    .mMetricName, ImmutableList.of(cacheOperationTimerMetrics.name()), durationInNanos));
        }
    }

    /**
     * Report a timer metric about cache status.
     *
     * @param cacheStatusTimerMetric cache status type
     * @param durationInNanos        the timer value
     */
    public void reportCacheStatusTimerMetric(@Nonnull final WhisperCacheMetrics.CacheStatus cacheStatusTimerMetric,
                                             final long durationInNanos) {
        // Same null-check-before-flag order as the cache operation timer.
        Preconditions.checkNotNull(cacheStatusTimerMetric, "cacheStatusTimerMetric");

        if (mIsCacheStatusPmetReportingEnabled) {
            // Fixed CACHE_STATUS name with the status constant's name() as the only pivot.
            Profiler.reportTimerMetric(new DurationMetric(PlaybackPmetMetric.CACHE_STATUS
                    .mMetricName, ImmutableList.of(cacheStatusTimerMetric.name()), durationInNanos));
        }
    }

    /**
     * Report a timer metric about cache eviction.
     *
     * @param evictionReason   eviction reason
     * @param durationInMillis the timer value
     */
    public void reportCacheEvictionTimerMetric(@Nonnull final WhisperCacheMetrics.CacheEviction evictionReason,
                                               final long durationInMillis) {
        // The null check happens before the flag test.
        Preconditions.checkNotNull(evictionReason, "evictionReason");

        if (mIsCacheEvictionPmetReportingEnabled) {
            // Fixed CACHE_EVICTION name with the reason's name() as the pivot; durationInMillis is
            // passed through unchanged as the duration value.
            Profiler.reportTimerMetric(new DurationMetric(PlaybackPmetMetric.CACHE_EVICTION.
                    mMetricName, ImmutableList.of(evictionReason.name()), durationInMillis));
        }

    }

    /**
     * Report a counter metric about the image downloader.
     *
     * @param counterMetric    Stores the Image Downloader metrics counter
     * @param strategy         The strategy the image downloader is running with
     * @param counterValue     The value of the counter
     */
    public void reportImageDownloaderCounterMetric(
            @Nonnull final LiveTrickplayMetrics.ImageDownloaderCounterMetrics counterMetric,
            @Nonnull final String strategy, final long counterValue) {
        // No feature flag gates this counter; only the two null checks can stop it.
        Preconditions.checkNotNull(counterMetric, "imageDownloaderCounterMetrics");
        Preconditions.checkNotNull(strategy, "imageDownloaderStrategy");
        // Exact, case-sensitive match: only "MULTIPASS" selects the multipass metric. Any other
        // string, including "multipass" or an empty string, is reported as serial.
        if (strategy.equals("MULTIPASS")) {
            Profiler.reportCounterWithValueParameters(
                    EnumeratedPlaybackPmetMetrics.IMAGE_DOWNLOADER_MULTIPASS,
                    ImmutableList.of(ImmutableList.of(counterMetric)), counterValue);
        } else {
            Profiler.reportCounterWithValueParameters(
                    EnumeratedPlaybackPmetMetrics.IMAGE_DOWNLOADER_SERIAL,
                    ImmutableList.of(ImmutableList.of(counterMetric)), counterValue);
        }
    }

        /**
         * Report a timer metric about image downloader duration metrics, e.g index metadata, image
         * fetch, etc.
         *
         * @param timerMetric      Stores the Image Downloader timer metric
         * @param strategy         The strategy the image downloader is running with
         * @param durationInMillis The duration
         */
        public void reportImageDownloaderTimerMetric(
                @Nonnull final LiveTrickplayMetrics.ImageDownloaderTimerMetrics timerMetric,
                @Nonnull final String strategy, final long durationInMillis) {
            // Not gated by any flag; both arguments must be non-null.
            Preconditions.checkNotNull(timerMetric, "imageDownloaderTimerMetrics");
            Preconditions.checkNotNull(strategy, "imageDownloaderStrategy");
            // The single pivot is "strategy:NAME". For example, strategy "SERIAL" and a constant
            // whose name() is "FETCH" give "SERIAL:FETCH" under the IMAGE_DOWNLOADER metric name.
            Profiler.reportTimerMetric(
                    new DurationMetric(
                            PlaybackPmetMetric.IMAGE_DOWNLOADER.mMetricName,
                            ImmutableList.of(String.format(Locale.US, "%s:%s", strategy, timerMetric.name())),
                            durationInMillis));
        }

    /**
     * Report a counter metric about the upscaler status.
     *
     * @param upscalerStatus the upscaler status to report
     */
    public void reportUpscalerStatusMetric(@Nonnull final UpscalerStatus upscalerStatus) {
        // The null check sits inside the flag test, so a null status throws only while upscaler
        // reporting is enabled.
        if (mIsUpscalerPmetReportingEnabled) {
            Preconditions.checkNotNull(upscalerStatus, "upscalerStatus");
            // The status itself is the single value parameter, wrapped in one pivot list.
            Profiler.reportCounterWithValueParameters(
                EnumeratedPlaybackPmetMetrics.UPSCALER_STATUS_METRICS,
                ImmutableList.of(ImmutableList.of(upscalerStatus)));
        }
    }

    /**
     * Report a counter metric about server inserted stream metrics.
     */
    public void reportServerInsertedStreamMetrics(final @Nonnull ServerInsertedStreamPmetMetrics metricObject) {
        // Not gated by any flag; the metric object is the single value parameter.
        Preconditions.checkNotNull(metricObject, "metric");
        // Called directly by callers and also by adSeekOverTimeline.
        Profiler.reportCounterWithValueParameters(EnumeratedPlaybackPmetMetrics.PLAYBACK_SERVER_INSERTED_STREAM_METRICS,
                ImmutableList.of(ImmutableList.of(metricObject)));
    }

    /**
     * Report that playback ended inside an ad break, having sought over the rest of its timeline.
     *
     * @param adBreakStartTime start of the ad break
     * @param adBreakEndTime   end of the ad break
     */
    public void adSeekOverTimeline(@Nonnull final TimeSpan adBreakStartTime, @Nonnull final TimeSpan adBreakEndTime) {
        // Both times are only null-checked and do not affect what is reported.
        Preconditions.checkNotNull(adBreakStartTime, "adBreakStartTime");
        Preconditions.checkNotNull(adBreakEndTime, "adBreakEndTime");
        // Always reports the AD_BREAK_SEEK_OVER constant through the general server-inserted
        // stream counter.
        reportServerInsertedStreamMetrics(ServerInsertedStreamPmetMetrics.AD_BREAK_SEEK_OVER);
    }

    /**
     * Report a counter metric about CDN Origin pivot.
     */
    public final void reportCounterWithCdnOriginPivots(@Nonnull final EnumeratedPlaybackPmetMetrics metric,
                                                       @Nonnull final ImmutableList<MetricParameter> requiredNameParameters,
                                                       @Nonnull final ContentTypePivot contentType,
                                                       @Nullable final String cdn,
                                                       @Nullable final String origin) {
        // The null checks run before the flag test, so bad arguments throw even when pivots are
        // disabled.
        Preconditions.checkNotNull(metric, "metric");
        Preconditions.checkNotNull(requiredNameParameters, "requiredNameParameters");
        Preconditions.checkNotNull(contentType, "contentType");

        // LIVE passes whenever the CDN/origin switch is on, and VOD also needs the VOD flag. For
        // example, VOD with the switch on but the VOD flag off reports nothing, and any other
        // pivot value never reports.
        if (mIsPmetReportingCdnOriginPivotsEnabled && (contentType == ContentTypePivot.LIVE || (mIsPmetReportingVodOriginPivotsEnabled && contentType == ContentTypePivot.VOD))) {
            // cdn and origin go into CdnPivot and OriginPivot exactly as given, nulls included,
            // each in its own pivot list.
            Profiler.reportCounterWithParameters(
                    metric,
                    requiredNameParameters,
                    ImmutableList.of(
                            ImmutableList.of(new CdnPivot(cdn)),
                            ImmutableList.of(new OriginPivot(origin))));
        }
    }

    /**
     * Report a counter metric about content type pivot.
     *
     * @param metric                the metric
     * @param requiredNameParameters required metric parameters
     * @param contentType           live or VOD
     */
    public final void reportCounterWithContentTypePivot(@Nonnull final EnumeratedPlaybackPmetMetrics metric,
                                                        @Nonnull final ImmutableList<MetricParameter> requiredNameParameters,
                                                        @Nonnull final ContentTypePivot contentType) {
        // Used by reportPlayerRestartEvent for the counter it always sends.
        Preconditions.checkNotNull(metric, "metric");
        Preconditions.checkNotNull(requiredNameParameters, "requiredNameParameters");
        Preconditions.checkNotNull(contentType, "contentType");

        // No flag gate. The first pivot list is empty and the second carries only the content
        // type.
        Profiler.reportCounterWithParameters(
                metric,
                requiredNameParameters,
                ImmutableList.of(
                        ImmutableList.of(),
                        ImmutableList.of(contentType)
                ));
    }

    /**
     * Report a counter metric about TitleId CDN Origin pivot.
     */
    public final void reportCounterWithTitleIdCdnOriginPivots(final boolean isPmetReportingTitleIdPivotEnabled,
                                                              @Nonnull final EnumeratedPlaybackPmetMetrics metric,
                                                              @Nonnull final ImmutableList<MetricParameter> requiredNameParameters,
                                                              @Nonnull final ContentTypePivot contentType,
                                                              @Nullable final String cdn,
                                                              @Nullable final String origin,
                                                              @Nullable final String titleId) {
        // The title id flag comes from the caller, so each metric family can supply its own
        // switch.
        Preconditions.checkNotNull(metric, "metric");
        Preconditions.checkNotNull(requiredNameParameters, "requiredNameParameters");
        Preconditions.checkNotNull(contentType, "contentType");

        // All five conditions must hold. Unlike the CDN/origin counter, VOD never qualifies here,
        // and an id missing from the whitelist reports nothing.
        if (mIsPmetReportingCdnOriginPivotsEnabled && isPmetReportingTitleIdPivotEnabled
                && contentType == ContentTypePivot.LIVE && titleId != null
                && mTitleIdPivotsWhitelist.contains(titleId)) {
            // A TitleIdPivot built with the whitelist is appended after the caller's name
            // parameters. The content type, CDN and origin each get their own pivot list.
            Profiler.reportCounterWithParameters(
                    metric,
                    ImmutableList.<MetricParameter>builder().addAll(requiredNameParameters).add(new TitleIdPivot(titleId, mTitleIdPivotsWhitelist)).build(),
                    ImmutableList.of(
                            ImmutableList.of(contentType),
                            ImmutableList.of(new CdnPivot(cdn)),
                            ImmutableList.of(new OriginPivot(origin))));
        }
    }
}
