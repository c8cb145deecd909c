/*
 * Builds QoS metric events for a playback session and passes them to a QoSMetricEventSender, which
 * queues each one as a task on its single background thread. Each public reporting method (errors,
 * generic metrics, session summaries) starts from a fresh MetricsBuilder, fills its event-specific
 * fields and finishes in sendMetric. sendMetric adds the common fields from the shared
 * ReporterContext and hands the event to the sender. Reads and writes of context fields are
 * guarded by the context's mMutex. The constructor does not set mReporterContext, so it has to be
 * assigned before any reporting method runs.
 */
package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.pmet.ContentTypePivot;
import com.amazon.avod.pmet.EnumeratedPlaybackPmetMetrics;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.internal.LowMemoryReporter;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

public abstract class EventReporterBase implements LowMemoryReporter {

    public final QoSMetricEventSender mSender;
    /**
     * Public and non-final, and most methods here dereference it, so a call made while it is still
     * null fails with NullPointerException.
     */
    public ReporterContext mReporterContext;

    public EventReporterBase(@Nonnull final QoSMetricEventSender sender) {
        Preconditions.checkNotNull(sender, "sender");
        mSender = sender;
    }

    /**
     * Read under mMutex so the video spec is read consistently with other code that changes it
     * under the same lock.
     */
    public String getTitleId() {
        synchronized (mReporterContext.mMutex) {
            return mReporterContext.mQosClientContext.mVideoSpec.mTitleId;
        }
    }

    public void processErrorEvent(@Nonnull final TimeSpan rebufferTime,
                                  final int severity,
                                  final String errorType,
                                  final String errorMessage,
                                  final String note,
                                  final String titleId) {
        // Passes a null url, so the event is sent with hasCustomUrl false.
        processErrorEvent(rebufferTime, severity, errorType, errorMessage, note, titleId, null);
    }

    /**
     * Reports an Error event. Errors with a severity of 2 or lower are additionally counted
     * as fatal playback errors in PMET.
     *
     * @param rebufferTime time used to compute the milliseconds streamed
     * @param severity severity of error; 2 or lower counts as fatal.
     * @param errorType subtype of the error event
     * @param errorMessage details about error
     * @param note additional information
     * @param titleId content associated with error event
     * @param url url associated with the error, or null
     */
    public void processErrorEvent(@Nonnull final TimeSpan rebufferTime,
                                  final int severity,
                                  final String errorType,
                                  final String errorMessage,
                                  final String note,
                                  final String titleId,
                                  final String url) {
        // Severity 2 or lower is fatal. For example, severity 1 increments the error count and
        // bumps three PMET counters, while the severity 4 used by reportLowMemory skips this block
        // and only sends the Error event.
        if (severity <= 2) {
            mReporterContext.incrementErrorCount();
            final PlaybackPmetMetricReporter reporter = PlaybackPmetMetricReporter.SingletonHolder.INSTANCE;
            final ContentTypePivot contentType = getContentType();
            final String cdnName;
            synchronized (mReporterContext.mMutex) {
                cdnName = mReporterContext.mCdnName;
            }
            final String origin;
            synchronized (mReporterContext.mMutex) {
                origin = mReporterContext.mOrigin;
            }
            final String currentTitleId = getTitleId();
            // getContentType is annotated @Nonnull, and this check makes a null fail here before
            // any counter is reported.
            Preconditions.checkNotNull(contentType, "contentType");
            reporter.reportCounterWithContentTypePivot(EnumeratedPlaybackPmetMetrics.PLAYBACK_FATAL_ERROR,
                    ImmutableList.of(), contentType);
            reporter.reportCounterWithCdnOriginPivots(EnumeratedPlaybackPmetMetrics.PLAYBACK_FATAL_ERROR_CDN_ORIGIN,
                    ImmutableList.of(), contentType, cdnName, origin);
            // Only this third counter is given the reporter's title-id pivot flag as its first
            // argument. It is pivoted by the current title id from getTitleId, not by the titleId
            // parameter.
            reporter.reportCounterWithTitleIdCdnOriginPivots(reporter.mIsPmetReportingCoreMetricsTitleIdPivotEnabled,
                    EnumeratedPlaybackPmetMetrics.PLAYBACK_FATAL_ERROR_TITLEID_CDN_ORIGIN, ImmutableList.of(),
                    contentType, cdnName, origin, currentTitleId);
        }

        final MetricsBuilder metrics = getMetricsBuilder();
        metrics.errorMessage = errorMessage;
        // The titleId argument is sent as given and may be null, as in reportLowMemory; it is not
        // the title id read from the context above.
        metrics.titleId = titleId;
        metrics.eventSubtype = errorType;
        metrics.errorSeverity = severity;
        metrics.millisecondsStreamed = mReporterContext.getPlayedDuration(rebufferTime);
        metrics.note = note;
        metrics.url = url;

        // A non-null url tells buildCommonMetrics that the event carries its own url.
        sendMetric(QOSEventName.Error.name(), metrics, url != null);
    }

    @Override
    public void reportLowMemory() {
        // Severity 4 keeps low-memory reports out of the fatal PMET counters. TimeSpan.now() is
        // passed in the rebuffer-time position.
        processErrorEvent(TimeSpan.now(), 4, "LowMemory", null, null, null);
    }

    public void reportMetric(@Nonnull final String metricEventType,
                             @Nonnull final String eventSubtype,
                             final TimeSpan eventDuration,
                             @Nonnull final String note,
                             @Nonnull final String language) {
        final MetricsBuilder metrics = getMetricsBuilder();
        // A null duration stays null rather than becoming zero.
        metrics.eventDuration = eventDuration != null ? eventDuration.getTotalMilliseconds() : null;
        metrics.eventSubtype = eventSubtype;
        metrics.note = note;
        metrics.language = language;

        sendMetric(metricEventType, metrics, false);
    }

    public void reportSession(@Nonnull final TimeSpan playedDuration) {
        // should be called if a playback previously started.
        final boolean playbackStarted;
        synchronized (mReporterContext.mMutex) {
            playbackStarted = mReporterContext.mPlaybackStarted;
        }
        // Without a started playback, no PlaybackSession event is sent at all.
        if (!playbackStarted) {
            return;
        }

        final MetricsBuilder metrics = getMetricsBuilder();
        final String heuristicsSettingsId;
        synchronized (mReporterContext.mMutex) {
            heuristicsSettingsId = mReporterContext.mHeuristicsSettingsId;
        }
        metrics.playbackSettingsId = heuristicsSettingsId;
        // The settings id is set first; buildSessionMetrics then fills the remaining session
        // fields from the context and the played duration.
        mReporterContext.buildSessionMetrics(metrics, playedDuration);
        sendMetric(QOSEventName.PlaybackSession.name(), metrics, false);
    }

    /**
     * Declared final, so every subclass event path shares the same common-field step and sender
     * hand-off.
     */
    public final void sendMetric(@Nonnull final String metricEventType,
                                 @Nonnull final MetricsBuilder metrics,
                                 final boolean hasCustomUrl) {
        // Runs after the caller has filled its event-specific fields on the builder.
        mReporterContext.buildCommonMetrics(metrics, hasCustomUrl);

        DLog.logf("Sending QoS metric: type: %s subtype: %s, note: %s, error_message: %s",
                metricEventType, metrics.eventSubtype, metrics.note, metrics.errorMessage);

        final String sessionId = mReporterContext.mQosCommonMetricsContext.getApplicationSessionId();
        // send only queues a task on the sender's single-thread executor, so this returns before
        // the event is actually delivered.
        mSender.send(metricEventType, sessionId, metrics, mReporterContext.mAuthenticationTokenKey);
    }

    public MetricsBuilder getMetricsBuilder() {
        // A new builder per event, so fields set for one event never carry over into the next.
        final MetricsBuilder mb = new MetricsBuilder();
        mb.referringUrl = null;
        return mb;
    }

    @Nonnull
    public ContentTypePivot getContentType() {
        final ContentType contentType;
        synchronized (mReporterContext.mMutex) {
            contentType = mReporterContext.mQosClientContext.mVideoSpec.mContentType;
        }

        // Live takes priority, so a live spec reports LIVE even if it is also a rapid recap
        // request. Otherwise a recap request gives RECAP and everything else gives VOD.
        if (ContentType.isLive(contentType)) {
            return ContentTypePivot.LIVE;
        }

        final boolean isRapidRecapRequest;
        synchronized (mReporterContext.mMutex) {
            isRapidRecapRequest = mReporterContext.mQosClientContext.mVideoSpec.isRapidRecapRequest();
        }
        return isRapidRecapRequest
                ? ContentTypePivot.RECAP
                : ContentTypePivot.VOD;
    }

    public void appendReportingTag(@Nonnull final QosReportingTag<?> tag) {
        synchronized (mReporterContext.mMutex) {
            // Keyed by tag name, so a second tag with the same name replaces the first.
            mReporterContext.mCustomTags.put(tag.mName, tag);
        }
    }

    public void setDeliveryType(@Nonnull DeliveryType deliveryType) {
        synchronized (mReporterContext.mMutex) {
            mReporterContext.mDeliveryType = deliveryType;
        }
    }
}
