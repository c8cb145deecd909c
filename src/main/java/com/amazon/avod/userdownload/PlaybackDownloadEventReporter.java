/*
 * Sends download telemetry down two paths. Progress actions go straight to the Aloysius reporter,
 * throttled per session. QoS notes, DRM state changes and operation causes are wrapped as
 * runnables and run on the shared executor. Each queued task waits on the initialization latch
 * before it reads the QoS reporter field, so notes submitted before setup are held rather than
 * dropped. reportDrmStateChange and reportOperationWithCause both feed into reportDownloadQos,
 * which applies the note length metric and the subtype blocklist before queuing;
 * reportOperationWithCause also reports a counter through the Profiler.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.media.download.internal.PlaybackDownloadQueueConfig;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.metrics.aloysius.AloysiusDownloadEventReporter;
import com.amazon.avod.metrics.aloysius.AloysiusDownloadEventReporter.Action;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.PlaybackDownloadMetrics;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.userdownload.reporting.Cause;
import com.amazon.avod.userdownload.reporting.DrmRecordChangeType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Wraps all the PlaybackDownload event reporting in a single abstraction.
 */
public class PlaybackDownloadEventReporter {

    // Holds back QoS reports until initialization is done
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Holds the last progress percentage reported for each session id on Update actions. Downloads
     * without a session id use the empty string as key, so they all share one entry. An entry is
     * removed when its session reports Complete.
     */
    public final Map<String, Integer> mAloysiusUpdateEventMap = new HashMap<>();

    /**
     * Supplies the QoS subtype blocklist that reportDownloadQos checks on every call.
     */
    public final PlaybackDownloadQueueConfig mDownloadQueueConfig;
    /**
     * Runs every QoS report task, so the latch waits happen on its threads and not on the
     * caller's.
     */
    public final ExecutorService mExecutorService;

    public AloysiusDownloadEventReporter mAloysiusDownloadReporter;

    /**
     * Read only by queued tasks, and only after their latch wait returns; it is never read at
     * submission time.
     */
    public DownloadQoSReporter mDownloadQosReporter;

    public PlaybackDownloadEventReporter(final PlaybackDownloadQueueConfig downloadQueueConfig,
                                         final NetworkConnectionManager networkConnectionManager,
                                         final ExecutorService executorService) {
        Preconditions.checkNotNull(downloadQueueConfig, "downloadQueueConfig");
        mDownloadQueueConfig = downloadQueueConfig;

        Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");

        Preconditions.checkNotNull(executorService, "executorService");
        mExecutorService = executorService;
    }

    /**
     * Returns the download's storage location and quality, in that order; reportOperationWithCause
     * turns each into its own single-entry metric type list.
     */
    public final ImmutableList<MetricParameter> getGenericTypes(final PlaybackDownload download) {
        return ImmutableList.of(download.mUserDownloadLocation,
                                download.mDownloadQuality);
    }

    /**
     * Reports an informational note to QoS under the given event subtype, once the QoS reporter is set.
     */
    public void reportInformationMetric(final String subtype, final String note) {
        // Returns at once; the note is reported later on the executor, after initialization.
        mExecutorService.execute(new ReportInformationMetric(subtype, note));
    }

    private class ReportInformationMetric implements Runnable {

        private final String note;
        private final String subtype;

        public ReportInformationMetric(final String subtype, final String note) {
            this.subtype = subtype;
            this.note = note;
        }

        @Override
        public void run() {
            // Blocks this executor thread until initialization is done; only then is the QoS
            // reporter field read.
            mInitializationLatch.waitOnInitializationUninterruptibly();
            final DownloadQoSReporter qosReporter = mDownloadQosReporter;
            final MetricsBuilder builder = qosReporter.mEventReporter.createMetricsBuilder();
            builder.eventType = DownloadQoSReporter.INFO_EVENT_TYPE;
            builder.eventSubtype = subtype;
            // Lowercases with a fixed locale so the result does not depend on the device language;
            // the note must not be null by the time this runs.
            builder.note = note.toLowerCase(Locale.US);
            qosReporter.mEventReporter.reportMetric(builder);
        }
    }

    public void reportDownload(final Action action,
                               final PlaybackDownload download) {
        Preconditions.checkNotNull(action, "action");
        Preconditions.checkNotNull(download, "download");
        // The percentage is truncated toward zero (37.9 becomes 37) before throttling and
        // reporting.
        final int percentage = (int) download.getPercentage();

        String sessionId = download.mSessionId.or("");
        if (action == Action.Update) {
            // Only report an update once progress has advanced by more than 25 percent.
            Integer percentageForConsumptionId = 0;
            if (mAloysiusUpdateEventMap.containsKey(sessionId)) {
                percentageForConsumptionId = mAloysiusUpdateEventMap.get(sessionId);
            }
            Preconditions.checkNotNull(percentageForConsumptionId, "percentageForConsumptionId");
            // Skips unless the new percentage exceeds the stored one by more than 25. With 10
            // stored, 35 gives 10 >= 10 and returns, while 36 gives 10 < 11 and is reported,
            // storing 36. A new session starts from 0, so its first reported update needs at least
            // 26.
            if (percentageForConsumptionId.compareTo(percentage - 25) >= 0) {
                return;
            }

            mAloysiusUpdateEventMap.put(sessionId, percentage);
        }
        if (action == Action.Complete) {
            // Clears the throttling state so a later download under the same session id starts
            // again from 0.
            mAloysiusUpdateEventMap.remove(sessionId);
        }

        // Every non-Update action reaches here; an Update reaches here only after passing the
        // threshold.
        mAloysiusDownloadReporter.reportDownloadEvent(action, percentage, download.mSessionId.or(""));
    }

    /**
     * Report the given note to QoS with the given event subtype.
     */
    public final void reportDownloadQos(final PlaybackDownload download,
                                        final String subtype, final String note,
                                        final String errorMessage, final int errorSeverity) {
        // Track notes that are close to or over the length limit
        final int length = note.length();
        // Counts notes of 475 characters or more, with the length as the counter value. Lengths
        // 475 to 499 are tagged Warning and 500 or more Exceeded; for example, a 480-character
        // note under subtype X gives DownloadQoSNoteLength:Warning:X. The note must not be null,
        // since its length is read first.
        if (length >= 475) {
            Profiler.reportCounterMetric(new SimpleCounterMetric(
                    String.format(Locale.US, "DownloadQoSNoteLength:%s:%s",
                    (length < 500) ? "Warning" : "Exceeded", subtype),
                    SimpleCounterMetric.DEFAULT_TYPE_LIST, length));
        }

        // These fields are read now on the caller's thread, so the queued task reports the values
        // as they were at submission.
        final String titleId = download.mDownloadKey.mAsin;
        final String sessionId = download.mSessionId.orNull();
        final File storagePath = download.mStoragePath;

        // block specific event subtypes from reporting
        if (mDownloadQueueConfig.mQosReportingEventSubtypeBlocklist.getValue().contains(subtype)) {
            // Blocked subtypes are dropped before queuing, but the length metric above has already
            // been counted for them.
            DLog.logf("DWNLD_SDK UserDownloadEventReporter: suppressing reporting for event_subtype=%s", subtype);
            return;
        }

        class ReportMetric implements Runnable {
            @Override
            public void run() {
                mInitializationLatch.waitOnInitializationUninterruptibly();
                final DownloadQoSReporter qosReporter = mDownloadQosReporter;
                final String url = (storagePath != null) ? storagePath.toString() : null;
                final String deliveryType = null;
                final String lowerCaseNote = (note != null) ? note.toLowerCase(Locale.US) : null;

                // These checks run on the executor thread, so a failure throws there and not to
                // the caller of reportDownloadQos.
                Preconditions.checkNotNull(subtype, "eventSubtype");
                Preconditions.checkNotNull(titleId, "titleId");
                // Error subtypes need a non-null error message and a severity of at least 1; other
                // subtypes accept a null message and severity 0.
                if (DownloadQoSReporter.ERROR_SUBTYPES.contains(subtype)) {
                    Preconditions.checkArgument(errorMessage != null, "errorMessage required for subtype %s", subtype);
                    Preconditions2.checkAtLeast(errorSeverity, 1,
                            String.format(Locale.US, "errorSeverity required for subtype %s", subtype));
                }

                final MetricsBuilder builder = qosReporter.mEventReporter.createMetricsBuilder();
                builder.titleId = titleId;
                builder.eventType = qosReporter.mEventType;
                builder.eventSubtype = subtype;
                builder.deliveryType = deliveryType;
                // Keeps any url set id the new builder already carries; otherwise it falls back to
                // the session id, which may be null.
                if (builder.urlSetId == null) {
                    builder.urlSetId = sessionId;
                }
                builder.url = url;
                builder.note = lowerCaseNote;
                builder.errorMessage = errorMessage;
                builder.errorSeverity = errorSeverity;
                qosReporter.mEventReporter.reportMetric(builder);
            }
        }

        final Runnable qosEventReporter = new ReportMetric();

        mExecutorService.execute(qosEventReporter);
    }

    /**
     * Report a change to DRM state to QoS.
     *
     * @param changeType the type of DRM state change.
     * @param oldDownload the download before drm state change.
     * @param newDownload the download changed by the drm state change.
     * @param allDownloads all downloads that were changed by the state change.
     */
    public void reportDrmStateChange(final DrmRecordChangeType changeType,
            final PlaybackDownload oldDownload,
            final PlaybackDownload newDownload,
            final ImmutableSet<PlaybackDownload> allDownloads) {
        Preconditions.checkNotNull(changeType, "changeType");

        // Both downloads must be non-null, since they are dereferenced here; either may lack a DRM
        // record, which then reads as null.
        final DrmRecord oldDrmRecord = oldDownload.mDrmRecord.orNull();
        final DrmRecord newDrmRecord = newDownload.mDrmRecord.orNull();

        // We want the MediaErrorCode associated with the new state, if present
        final MediaErrorCode mediaErrorCode = (newDrmRecord != null) ?
                newDrmRecord.mMediaErrorCode : null;

        // The error message comes only from the new record's error code. It is null when there is
        // no new record or no code.
        final String mediaErrorString = (mediaErrorCode != null) ?
                mediaErrorCode.toReportableString() : null;

        // With three changed downloads the note reads "DRM change, 3 downloads. From <old record
        // note> to <new download note>". When the old download had no record, the word null is
        // written in its place.
        String note = String.format(Locale.US, "DRM change, %d downloads. From %s to %s",
                allDownloads.size(),
                (oldDrmRecord != null) ? oldDrmRecord.toQosNote() : null,
                newDownload.toQosNote());
        reportDownloadQos(newDownload, changeType.mEventSubtype, note, mediaErrorString, 0);

        // A second note, sent without an error message, lists every affected download when more
        // than one shares the changed state.
        if (allDownloads.size() > 1) {
            // If there are more than one download associated with the drm state, report which ones
            final ImmutableList.Builder<String> internalDevices = ImmutableList.builder();
            for (final PlaybackDownload download: allDownloads) {
                // Each entry looks like {Asin=..., Owner=...}, with the owner passed through
                // DLog.maskString and null fields omitted; entries are joined with ", ".
                internalDevices.add(MoreObjects.toStringHelper("")
                        .omitNullValues()
                        .add("Asin", download.mDownloadKey.mAsin)
                        .add("Owner", DLog.maskString(download.mSessionContext))
                        .toString());
            }

            final String deviceList = Joiner.on(", ").join(internalDevices.build());
            note = String.format(Locale.US, "DRM change, %d downloads. Details: %s",
                    allDownloads.size(),
                    deviceList);
            reportDownloadQos(newDownload, changeType.mEventSubtype, note, null, 0);
        }
    }

    /**
     * Report a QoS note and a counter metric for the given operation cause.
     *
     * @param download the download.
     * @param cause the Cause.
     */
    public void reportOperationWithCause(final PlaybackDownload download, final Cause cause) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(cause, "cause");
        final String eventSubtype = cause.getEventSubType();
        final String note = String.format(Locale.US, "Cause: %s, Download: %s",
                cause.getCauseMessage(),
                download.toQosNote());
        // This note goes through the same length metric, blocklist and executor queue as any other
        // QoS note.
        reportDownloadQos(download, eventSubtype, note, null, 0);

        // One empty type list, then one single-entry type list per generic type
        final ImmutableList.Builder<ImmutableList<MetricParameter>> typeLists = ImmutableList.builder();
        // For one download this yields three type lists: empty, [location] and [quality].
        typeLists.add(ImmutableList.<MetricParameter>of());
        for (final MetricParameter genericType : getGenericTypes(download)) {
            typeLists.add(ImmutableList.of(genericType));
        }
        final ValidatedCounterMetric formatted = PlaybackDownloadMetrics.OPERATION.format(
                ImmutableList.of(cause),
                typeLists.build());
        // Rebuilt from the formatted metric with a count of 1, keeping its name, type list, source
        // and priority.
        final ValidatedCounterMetric metric = new ValidatedCounterMetric(formatted.mCounterMetricName,
                formatted.mTypeList, 1L, formatted.mSource, formatted.mPriority);
        // Reports while holding the Profiler class lock, so this call is serialized with any other
        // code that locks Profiler.class.
        synchronized (Profiler.class) {
            Preconditions.checkNotNull(metric, "metric");
            Profiler.reportCounter(metric);
        }
    }

}
