/*
 * Runs one QoS metric through a chain of filters and then hands it to the event manager as a
 * queued event. It reads all of its settings, plus the disk-space database and the event manager,
 * from the shared sender. When diagnostic reporting is enabled, it first reports the metric's
 * note, error, URL and duration as diagnostics through the reporting extensions singleton. After
 * that it may still drop the event for the SDK player. Otherwise it stamps the builder with the
 * type and time, turns it into JSON metrics wrapped in event data, and queues it.
 */
package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.PlayerEventType;
import com.amazon.avod.events.QueueEventRunnable;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.events.AloysiusReportingExtensionsConfig;
import com.amazon.avod.media.events.dao.MediaEventsDatabase;
import com.amazon.avod.qos.internal.metrics.Metrics;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.util.Locale;

import lombok.AllArgsConstructor;

/**
 * Generates a QoS metric and sends it.
 */
@AllArgsConstructor
public final class QoSMetricEventSendTask implements Runnable {
    public final QoSMetricEventSender sender;
    public final String eventType;
    public final String applicationSessionId;
    /**
     * run writes eventType and eventTimestamp into this builder before converting it, so the
     * builder is changed by running the task.
     */
    public final MetricsBuilder builder;
    public final TokenKey key;

    // The constructor @AllArgsConstructor generates, written out (annotations are not processed here).
    public QoSMetricEventSendTask(final QoSMetricEventSender sender, final String eventType,
            final String applicationSessionId, final MetricsBuilder builder, final TokenKey key) {
        this.sender = sender;
        this.eventType = eventType;
        this.applicationSessionId = applicationSessionId;
        this.builder = builder;
        this.key = key;
    }

    @Override
    public void run() {
        // Excluded types return before the disk check, so they never reach diagnostic reporting or
        // the event queue.
        if (sender.mExcludedEvents.contains(eventType)) {
            return;
        }
        if (sender.mShouldDropLegacyEventsOnInsufficientDiskSpace) {
            final MediaEventsDatabase mediaEventsDatabase = sender.mMediaEventsDatabase;
            final int availableSpaceOnDiskMegabytes = mediaEventsDatabase.getAvailableSpaceOnDiskMegabytes();
            // The comparison is strict: with a minimum of 50 MB, 50 MB available keeps the event
            // and 49 MB drops it.
            if (availableSpaceOnDiskMegabytes < mediaEventsDatabase.mMinDiskSpaceMegabytesRequiredForAloysius) {
                DLog.warnf("Dropping QoS event due to insufficient disk space, type: %s, subtype: %s, note: %s, error_message: %s",
                        eventType, builder.eventSubtype, builder.note, builder.errorMessage);
                return;
            }
        }

        final AloysiusReportingExtensions extensions = AloysiusReportingExtensions.SingletonHolder.INSTANCE;
        // One timestamp feeds both diagnostic keys, so the legacy and truncated keys for an event
        // carry the same millisecond.
        final long currentTimeMillis = System.currentTimeMillis();
        final String eventSubtype = builder.eventSubtype;
        final String note = builder.note;
        final String errorMessage = builder.errorMessage;
        final String url = builder.url;
        final Number eventDuration = builder.eventDuration;
        // A null duration is reported to diagnostics as 0.
        final long durationMillis = eventDuration == null ? 0L : eventDuration.longValue();
        if (AloysiusReportingExtensionsConfig.InstanceHolder.INSTANCE.mREXEnabled.getValue().booleanValue()) {
            if (extensions.shouldReportLegacyEvent(eventType, eventSubtype)) {
                // For example, type "Error", subtype "X" and time 1000 give the key "REXLW1 Error
                // X 1000".
                final String diagnosticKey = String.format(Locale.US, "%s %s %s %d", "REXLW1", eventType, eventSubtype,
                        Long.valueOf(currentTimeMillis));
                final String diagnosticValue = extensions.buildValue(note, errorMessage, url, durationMillis);
                // Report the value in chunks of at most 200 characters
                for (String chunk : Splitter.fixedLength(200).splitToList(diagnosticValue)) {
                    // Every chunk goes under the same key, so a 450-character value is reported
                    // three times: 200, 200 and then 50 characters.
                    extensions.reportDiagnostic(diagnosticKey, chunk);
                }
            }
            if (extensions.shouldReportTruncatedEvent(eventType, eventSubtype)) {
                // The truncated variant reports the whole value in a single call under an "REXLT1"
                // key, without chunking.
                extensions.reportDiagnostic(String.format(Locale.US, "%s %s %s %d", "REXLT1", eventType, eventSubtype,
                        Long.valueOf(currentTimeMillis)), extensions.buildValue(note, errorMessage, url, durationMillis));
            }
        }

        // This check comes after diagnostic reporting, so SDK player events still produce
        // diagnostics even when the QoS event itself is dropped.
        if (sender.mIsSdkPlayer && sender.mShouldDropQoSEventsForSdkPlayer) {
            // QoS events are dropped for the SDK player
            return;
        }

        builder.eventType = eventType;
        // The time is read again here, so the event timestamp can differ from the one in the
        // diagnostic keys.
        builder.eventTimestamp = System.currentTimeMillis();
        final Metrics metrics = new Metrics(builder);
        // Types on the immediate list become QOS_IMMEDIATE; all others become plain QOS.
        final PlayerEventType playerEventType =
                sender.mImmediateEvents.contains(eventType) ? PlayerEventType.QOS_IMMEDIATE : PlayerEventType.QOS;
        final BaseEventData data = new BaseEventData(playerEventType, metrics.eventType, applicationSessionId,
                EventPriority.MediumLow, metrics.titleId, metrics.getJsonString(), key);
        // Logging depends only on the two lists and happens even when LORE reporting is stopped
        // below.
        if (sender.mShouldLogLegacyEventTypeList.contains(eventType)
                || sender.mShouldLogLegacyEventSubtypeList.contains(builder.eventSubtype)) {
            DLog.logf("LORE event %s", data);
        }
        if (!sender.mShouldStopLOREReporting) {
            final EventManager eventManager = sender.mEventManager;
            final Event event = eventManager.mCompositeFactory.createEvent(data);
            // If the factory returns null, this throws IllegalStateException and nothing is
            // queued.
            Preconditions.checkState(event != null, "Event type %s is not recognized", data.getType());
            eventManager.mQueueingExecutor.execute(new QueueEventRunnable(eventManager, event));
            // The processing trigger is submitted to the queueing executor behind the enqueue
            // task, rather than straight to the processing executor.
            eventManager.mQueueingExecutor.execute(() -> eventManager.mProcessingExecutor.execute(eventManager::processEvents));
        }
    }
}
