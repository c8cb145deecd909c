package com.amazon.avod.userdownload;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.metrics.pmet.DownloadMetrics;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.metrics.pmet.util.ReportableInteger;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.QuantizedMetric;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.internal.OwningApplication;
import com.amazon.avod.userdownload.migration.MigrationEventReporter;
import com.amazon.avod.userdownload.migration.MigrationMetrics;
import com.amazon.avod.userdownload.reporting.Cause;
import com.amazon.avod.userdownload.reporting.DrmRecordChangeType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static java.lang.String.format;

/**
 * Downloads-specific wrapper for {@code EventReporter} that owns the responsibility for reporting downloads-specific app metrics (via PMET), as well as queueing up event reporting (via QOS).
 */
public class UserDownloadEventReporter {

    // State
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Read only by queued report tasks, and only after they have waited on mInitializationLatch,
     * so it may still be null while the latch is closed.
     */
    @Nullable
    public ClientDownloadEventReporter mDownloadQosReporter;

    // Dependencies
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    public final NetworkConnectionManager mNetworkConnectionManager;
    public final AppUidManager mAppUidManager;
    public final DownloadReporterHelper mDownloadReporterHelper;
    public final DownloadQueueConfig mDownloadQueueConfig;
    /**
     * Every QOS event from queueMetric runs on this executor, so callers never block on the latch
     * or on QOS reporting.
     */
    public final ExecutorService mExecutorService;

    public UserDownloadEventReporter(@Nonnull final AppUidManager appUidManager,
                                     @Nonnull final MediaSystemSharedDependencies mediaSystemSharedDependencies,
                                     @Nonnull final DownloadQueueConfig downloadQueueConfig,
                                     @Nonnull final NetworkConnectionManager networkConnectionManager,
                                     @Nonnull final ExecutorService executorService) {

        // The helper wraps the same AppUidManager, so the AIV package check in reportDownloadQos
        // and the direct lookups here use one source.
        final DownloadReporterHelper downloadReporterHelper = new DownloadReporterHelper(appUidManager);

        mDownloadReporterHelper = checkNotNull(downloadReporterHelper, "downloadReporterHelper");
        mAppUidManager = checkNotNull(appUidManager, "appUidManager");
        mMediaSystemSharedDependencies = checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        mDownloadQueueConfig = checkNotNull(downloadQueueConfig, "downloadQueueConfig");
        mNetworkConnectionManager = checkNotNull(networkConnectionManager, "networkConnectionManager");
        mExecutorService = checkNotNull(executorService, "executorService");
    }

    /**
     * Returns a list of UserDownload generic {@link MetricParameter}.
     * <p>
     * This List is the 'ValueParameters' to be passed into a PMET MetricBuilder.
     */
    public final ImmutableList<MetricParameter> getGenericTypes(@Nonnull final UserDownload download) {
        // The order here (location, type, quality, owning application) is the order of the PMET
        // value parameters that callers append.
        final OwningApplication application = mAppUidManager.getApplicationFromPackage(download.mOwningAppPackageName);
        return ImmutableList.of(download.mUserDownloadLocation, download.mDownloadType, download.mDownloadQuality, application);
    }

    /**
     * Returns a list of UserDownload generic Latencies metric name-types as in the form of string key-value pairs.
     */
    public final ImmutableList<String> getLatencyTypeList(@Nonnull final UserDownload download) {
        // Location and type use their persistence names, while quality uses the enum constant
        // name.
        return ImmutableList.of("Metric",
                format(Locale.US, "Location:%s", download.mUserDownloadLocation.mPersistenceName),
                format(Locale.US, "Type:%s", download.mDownloadType.mPersistenceName),
                format(Locale.US, "Quality:%s", download.mDownloadQuality.name()));
    }

    /**
     * Returns an ImmutableList of metricParameters that represents UserDownload dimensions for PMET counters and other metrics.
     */
    public final ImmutableList<ImmutableList<MetricParameter>> getTypes(@Nonnull final UserDownload download) {
        final OwningApplication application = mAppUidManager.getApplicationFromPackage(download.mOwningAppPackageName);
        final ImmutableList.Builder<ImmutableList<MetricParameter>> typeListBuilder
                = new ImmutableList.Builder<>();
        // The empty list comes first, then one single-dimension list each for location, type,
        // quality and owning application, five lists in all.
        typeListBuilder.add(ImmutableList.<MetricParameter>of());
        typeListBuilder.add(ImmutableList.<MetricParameter>of(download.mUserDownloadLocation));
        typeListBuilder.add(ImmutableList.<MetricParameter>of(download.mDownloadType));
        typeListBuilder.add(ImmutableList.<MetricParameter>of(download.mDownloadQuality));
        typeListBuilder.add(ImmutableList.<MetricParameter>of(application));
        return typeListBuilder.build();
    }

    /**
     * Adds {@code EventMetrics} for the given User Downloads {@code String} data.
     * Added metrics include the QOS note and the URL.
     * <p>
     * @param titleId The TitleId or AmazonAsin
     * @param sessionId the sessionId associated with the metric
     * @param storagePath the download path of the UserDownload.
     * @param deliveryType the reporting name of the delivery type
     * @param eventSubtype the subtype of the event to record
     * @param note a string providing additional information
     * @param errorMessage The String encapsulated the reporting message, must be provided for instances of {@link ClientDownloadEventReporter#ERROR_SUBTYPES}
     */
    public final void queueMetric(@Nonnull final String titleId,
                                  @Nullable final String sessionId,
                                  @Nullable final File storagePath,
                                  @Nullable final String deliveryType,
                                  @Nonnull final String eventSubtype,
                                  @Nullable final String note,
                                  @Nullable final String errorMessage,
                                  final int errorSeverity) {
        // The suppression list is checked on the calling thread, so a suppressed subtype is never
        // queued and never waits on the latch.
        if (mDownloadQueueConfig.mQosReportingEventSubtypeBlacklist.getValue().contains(eventSubtype)) {
            DLog.logf("DWNLD UserDownloadEventReporter: suppressing reporting for event_subtype=%s", eventSubtype);
            return;
        }

        // Everything in run() happens on the executor thread, so a failed precondition below
        // throws there and never reaches the caller of queueMetric.
        class ReportMetric implements Runnable {
            @Override
            public void run() {
                // Blocks the executor thread, ignoring interrupts, until initialization is
                // signalled; only then is mDownloadQosReporter read.
                mInitializationLatch.waitOnInitializationUninterruptibly();
                ClientDownloadEventReporter reporter = mDownloadQosReporter;
                String canonicalStoragePath = (storagePath != null) ? storagePath.toString() : null;
                // Notes are lowercased with Locale.US so the result does not depend on the device
                // locale.
                String lowercasedNote = (note != null) ? note.toLowerCase(Locale.US) : null;
                checkNotNull(eventSubtype, "eventSubtype");
                checkNotNull(titleId, "titleId");
                // Error subtypes need a non-null errorMessage and an errorSeverity of at least 1;
                // 0, the value most callers pass, fails here for those subtypes.
                if (ClientDownloadEventReporter.ERROR_SUBTYPES.contains(eventSubtype)) {
                    checkArgument(errorMessage != null, "errorMessage required for subtype %s", eventSubtype);
                    Preconditions2.checkAtLeast(errorSeverity, 1, String.format(Locale.US, "errorSeverity required for subtype %s", eventSubtype));
                }
                final MetricsBuilder metricsBuilder = reporter.mEventReporter.createMetricsBuilder();
                metricsBuilder.titleId = titleId;
                metricsBuilder.eventType = ClientDownloadEventReporter.EVENT_TYPE;
                metricsBuilder.eventSubtype = eventSubtype;
                metricsBuilder.deliveryType = deliveryType;
                // Keeps a urlSetId the builder already carries, and uses the session id only when
                // none is set.
                if (metricsBuilder.urlSetId == null) {
                    metricsBuilder.urlSetId = sessionId;
                }
                metricsBuilder.url = canonicalStoragePath;
                metricsBuilder.note = lowercasedNote;
                metricsBuilder.errorMessage = errorMessage;
                metricsBuilder.errorSeverity = errorSeverity;
                reporter.mEventReporter.reportMetric(metricsBuilder);
            }
        }

        mExecutorService.execute(new ReportMetric());
    }

    public final void reportAutomaticRetryInternal(
            @Nonnull final UserDownload download,
            @Nullable final MediaErrorCode mediaErrorCode,
            final int attemptCount,
            final boolean downloadRetrySucceeded) {

        // If download retry did not succeed, mediaErrorCode MUST be non-null, i.e. valid.
        // If download retry succeeded, mediaErrorCode should be null, i.e. it is not relevant.
        checkState(downloadRetrySucceeded || (!downloadRetrySucceeded && mediaErrorCode != null));

        // Attempts above this limit share one bucket. With a limit of 3, attempt 2 after a success
        // gives "AutomaticDownloadRetry:Success:2", and attempt 4 after a failure gives
        // "AutomaticDownloadRetry:Failure:ExceededMaxRetry".
        final int maxAttempts = mDownloadQueueConfig.getErroredDownloadMaxRetryAttempts();
        final String retrySuccessStatus = downloadRetrySucceeded ? "Success" : "Failure";
        final boolean attemptCountIsOutOfBounds = attemptCount > maxAttempts;
        final String attemptCountBucket = (attemptCountIsOutOfBounds) ? "ExceededMaxRetry" : String.valueOf(attemptCount);

        final String automaticRetryFormat = "AutomaticDownloadRetry:%s:%s";
        final String retryNameAndErrorCode = String.format(Locale.US, automaticRetryFormat, retrySuccessStatus, attemptCountBucket);
        // Only reached with a non-null mediaErrorCode on failure, which the checkState above
        // guarantees.
        final String qosErrorMessage = (downloadRetrySucceeded) ? null : mediaErrorCode.toReportableString();

        reportDownloadQos(download, "AutomaticRetry",
                String.format(Locale.US, retryNameAndErrorCode, download.toQosNote(mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser())),
                qosErrorMessage, 0);

        final Result result = downloadRetrySucceeded ? Result.Success : Result.Failure;
        // Built with the same upper bound and overflow label as the QOS bucket above, so PMET and
        // QOS group attempts alike.
        @Nonnull final ReportableInteger reportableAutomaticRetryAttempt =
                new ReportableInteger(attemptCount, 0, maxAttempts, "ExceededMaxRetry");

        final ValidatedCounterMetricBuilder metricBuilder = new ValidatedCounterMetricBuilder(DownloadMetrics.AUTOMATIC_RETRY, true);
        metricBuilder.addNameParameters(
                ImmutableList.of(result, Separator.COLON, reportableAutomaticRetryAttempt));
        metricBuilder.addValueParameters(getGenericTypes(download));
        metricBuilder.report();
    }

    public final void reportDownloadLatency(@Nonnull final UserDownload download,
                                            @Nonnull final String metricNameSuffix,
                                            final long latencyValue,
                                            @Nonnull final String qosEventSubtype) {
        // The metric name is the helper's prefix followed by the suffix. Every call also queues a
        // QOS event under qosEventSubtype, with the name and value in the note.
        final String metricNamePrefix = mDownloadReporterHelper.getMetricNamePrefix(download);
        final ImmutableList<String> latencyTypes = getLatencyTypeList(download);
        final String metricName = metricNamePrefix + metricNameSuffix;

        final DurationMetric metric = new DurationMetric(metricName, latencyTypes, latencyValue);

        Profiler.reportTimerMetric(metric);

        final String note = String.format(Locale.US, "%s=%s (ms)", metricName, latencyValue);
        reportDownloadQos(download, qosEventSubtype, note);
    }

    /**
     * Adds {@code EventMetrics} for the given User Downloads {@code download}.
     * <p>
     * Added metrics include the QOS note and the URL.
     * <p>
     * @param download The UserDownload object to examine
     * @param eventSubtype the subtype of the event to record
     * @param note a string providing additional information
     */
    public final void reportDownloadQos(@Nonnull final UserDownload download,
                                        @Nonnull final String eventSubtype,
                                        @Nullable final String note) {
        reportDownloadQos(download, eventSubtype, note, (String) null, 0);
    }

    /**
     * Adds {@code EventMetrics} for the given User Downloads {@code download}.
     * <p>
     * Added metrics include the QOS note and the URL.
     * <p>
     * @param download The UserDownload object to examine
     * @param eventSubtype the subtype of the event to record
     * @param note a string with additional information
     * @param errorMessage The String encapsulated the reporting message, must be provided for instances of {@link ClientDownloadEventReporter#ERROR_SUBTYPES}
     */
    public final void reportDownloadQos(@Nonnull final UserDownload download,
                                        @Nonnull final String eventSubtype,
                                        @Nullable final String note,
                                        @Nullable final String errorMessage,
                                        final int errorSeverity) {
        // Track long notes: a warning from 475 characters, exceeded from 500
        final int noteLength = (note != null) ? note.length() : 0;
        // Notes of 475 to 499 characters count as "Warning", and 500 or more as "Exceeded". A
        // 480-character note for subtype X gives the counter "DownloadQoSNoteLength:Warning:X"
        // with 480 as its value. The note itself is still sent unchanged.
        final int noteWarningLength = 475;
        if (noteLength >= noteWarningLength) {
            final int noteLengthLimit = 500;
            final String warningCounterName = String.format(Locale.US, "DownloadQoSNoteLength:%s:%s", noteLength >= noteLengthLimit ? "Exceeded" : "Warning", eventSubtype);
            Profiler.reportCounterMetric(new SimpleCounterMetric(warningCounterName, SimpleCounterMetric.DEFAULT_TYPE_LIST, noteLength));
        }

        final String titleId = download.mDownloadKey.mAsin;
        final String sessionId = download.mSessionId.orNull();
        final File storagePath = download.mStoragePath;

        // Derive the delivery type from the package of the owning application
        checkNotNull(download, "download");
        final String owningAppPackageName = download.mOwningAppPackageName;
        final DeliveryType mediaUrlType;
        // The first matching check wins, so ReadyNow and FreeTime packages are classified before
        // the AIV check is tried.
        if (AppUidManager.isReadyNowPackage(owningAppPackageName)) {
            mediaUrlType = DeliveryType.READYNOW;
        } else if (AppUidManager.isFreetimePackage(owningAppPackageName)) {
            mediaUrlType = DeliveryType.FREETIME;
        } else if (mDownloadReporterHelper.mAppUidManager.isAIVPackage(owningAppPackageName)) {
            mediaUrlType = DeliveryType.DOWNLOAD;
        } else if (AppUidManager.isPVVRPackage(owningAppPackageName)) {
            mediaUrlType = DeliveryType.DOWNLOAD;
        } else if (AppUidManager.isExampleAppPackage(owningAppPackageName)) {
            mediaUrlType = DeliveryType.DOWNLOAD;
        } else if (AppUidManager.isFirebat(owningAppPackageName)) {
            mediaUrlType = DeliveryType.DOWNLOAD;
        } else {
            // An unrecognised owner is counted under its package name and still reported, with
            // DOWNLOAD as the delivery type.
            Throwables2.propagateIfWeakMode("Download", new IllegalStateException(String.format(Locale.US, "Unidentified download owner %s", owningAppPackageName)));
            Profiler.reportCounterMetric(new SimpleCounterMetric(String.format(Locale.US, "UnidentifiedDownloadOwner:%s", owningAppPackageName)));
            mediaUrlType = DeliveryType.DOWNLOAD;
        }

        // This only queues the event; it is sent later on the executor.
        queueMetric(titleId, sessionId, storagePath, mediaUrlType.mReportingName, eventSubtype, note, errorMessage, errorSeverity);

    }

    public final void reportPassiveAvailabilityCounterPmet(@Nonnull final UserDownload download,
                                                           @Nonnull final DownloadMetrics.AvailabilityReportType availabilityType,
                                                           @Nonnull final DownloadMetrics.ErrorStatusResult errorStatusResult,
                                                           final int errorCount) {
        // The network mode comes from cached network info at the time of reporting, not at the
        // time of the failure.
        final ValidatedCounterMetricBuilder metricBuilder = new ValidatedCounterMetricBuilder(DownloadMetrics.SOFTWARE_AVAILABILITY, true);
        metricBuilder.mNameParameters.add(checkNotNull(availabilityType, "nameParameter"));
        metricBuilder.mNameParameters.add(checkNotNull(errorStatusResult, "nameParameter"));
        // The client mode goes in ahead of the generic types, so it is the first value parameter.
        metricBuilder.addValueParameter(
                mNetworkConnectionManager.getCachedNetworkInfo().hasFullNetworkAccess()
                ? DownloadMetrics.ClientMode.ONLINE : DownloadMetrics.ClientMode.OFFLINE);
        metricBuilder.addValueParameters(getGenericTypes(download));
        // The counter goes up by errorCount, not by one.
        metricBuilder.mIncrementValue = errorCount;
        metricBuilder.report();
    }

    public final void reportPassiveAvailabilityRatePmet(@Nonnull final UserDownload download,
                                                        @Nonnull DownloadMetrics.AvailabilityType availabilityType,
                                                        @Nonnull final Optional<Float> successRate) {
        // An absent rate reports nothing at all, not a zero.
        if (!successRate.isPresent()) {
            return;
        }

        // The rate is reported once for each dimension list from getTypes, with availabilityType
        // as the name parameter.
        final SimpleCounterMetric counterMetric =
                DownloadMetrics.SOFTWARE_AVAILABILITY_RATE
                        .format(ImmutableList.<MetricParameter>of(availabilityType), getTypes(download));

        final QuantizedMetric metric = new QuantizedMetric(counterMetric.mCounterMetricName, counterMetric.mTypeList,
                                                           successRate.get(), 1000 * 100);
        Profiler.reportTimerMetric(metric);
    }

    /**
     * Reports the active, inactive, disabled, total execution, queued and total times of the download, and its speed.
     * @param download UserDownload.
     */
    public final void reportDownloadTimeMetrics(@Nonnull final UserDownload download,
                                                final boolean isDownloadDeletion) {
        final UserDownload.TimeToDownloadMetrics timeToDownloadMetrics = download.mTimeToDownloadMetrics;
        final long executionActiveTime = timeToDownloadMetrics.mExecutionActiveDurationMs;
        final long executionInactiveTime = timeToDownloadMetrics.mExecutionInactiveDurationMs;
        final long executionDisabledTime = timeToDownloadMetrics.mExecutionDisabledDurationMs;
        // The execution total covers all three execution states. With active 60000, inactive 30000
        // and disabled 10000 ms it is 100000 ms; with 5000 ms queued, "Total" is 105000 ms.
        final long executionTotalTime = executionActiveTime + executionInactiveTime + executionDisabledTime;
        final long queuedTime = timeToDownloadMetrics.mQueuedDurationMs;

        // Skip reporting when neither execution nor queue time was recorded
        if (!(executionTotalTime == 0 && queuedTime == 0)) {
            // Uses the actual runtime when present, and falls back to the runtime in the download
            // metadata otherwise.
            final long magnitudeBytes = download.mActualRuntime.or(download.mDownloadMetadata.mRuntime);

            // The same names serve downloads and deletions, told apart only by this prefix. Each
            // of the six latencies below also queues its own QOS event.
            final String qosEventSubtype = (isDownloadDeletion) ? "TimeToDelete" : "TimeToDownload";

            reportDownloadLatency(download,
                    String.format(Locale.US, "%s:Execution:Active", qosEventSubtype),
                    executionActiveTime, qosEventSubtype);

            reportDownloadLatency(download,
                    String.format(Locale.US, "%s:Execution:Inactive", qosEventSubtype),
                    executionInactiveTime, qosEventSubtype);

            reportDownloadLatency(download,
                    String.format(Locale.US, "%s:Execution:Disabled", qosEventSubtype),
                    executionDisabledTime, qosEventSubtype);

            reportDownloadLatency(download,
                    String.format(Locale.US, "%s:Execution", qosEventSubtype),
                    executionTotalTime,
                    qosEventSubtype);

            reportDownloadLatency(download,
                    String.format(Locale.US, "%s:Queued", qosEventSubtype),
                    queuedTime,
                    qosEventSubtype);

            reportDownloadLatency(download,
                    String.format(Locale.US, "%s:Total", qosEventSubtype),
                    queuedTime + executionTotalTime,
                    qosEventSubtype);

            // Skipped when zero so that the ratio below is never infinite or NaN. Active 60000
            // over 3000 gives 20.0.
            if (magnitudeBytes != 0) {
                final String metricNamePrefix = mDownloadReporterHelper.getMetricNamePrefix(download);
                final double downloadSpeed_MBps = executionActiveTime * 1.0 / (magnitudeBytes * 1.0);
                final QuantizedMetric quantizedTimerMetric =
                        new QuantizedMetric(String.format(Locale.US, "%s%sSpeed", metricNamePrefix, qosEventSubtype), getLatencyTypeList(download),
                                            downloadSpeed_MBps, 1000);

                Profiler.reportTimerMetric(quantizedTimerMetric);
            }
        }
    }

    /**
     * Records a DRM state transition that occurred when the {@code oldDownload} transitioned to
     * {@code newDownload} and each updated download in the transaction.
     *
     * @param changeType
     *            Type of DRM transition that occurred.
     * @param oldDownload
     *            Download that was updated.
     * @param newDownload
     *            Final state of the updated download.
     * @param updatedDownloads
     *            All downloads updated in the table transaction, includes {@code newDownload}.
     */
    public void reportDrmStateChange(@Nonnull final DrmRecordChangeType changeType,
                                     @Nonnull final UserDownload oldDownload,
                                     @Nonnull final UserDownload newDownload,
                                     @Nonnull final ImmutableSet<UserDownload> updatedDownloads) {
        checkNotNull(changeType, "changeType");

        // Either record may be absent. A missing old record appears as "null" in the note, and a
        // missing new record means no error code is sent.
        final DrmRecord oldDrmRecord = oldDownload.mDrmRecord.orNull();
        final DrmRecord newDrmRecord = newDownload.mDrmRecord.orNull();

        // Read once, so the summary and every per-download entry use the same current user.
        final Optional<User> owner = mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser();
        final String oldDrmRecordString = oldDrmRecord == null ? null : oldDrmRecord.toQosNote();
        final String format = "DRM change, %d downloads. From %s to %s";
        final String errorCode = newDrmRecord != null && newDrmRecord.mMediaErrorCode != null
                ? newDrmRecord.mMediaErrorCode.toReportableString() : null;
        final String logMessage = String.format(Locale.US, format, updatedDownloads.size(), oldDrmRecordString, newDownload.toQosNote(owner));
        // This event is always sent. The detailed list follows only when the transaction touched
        // more than one download.
        reportDownloadQos(newDownload, changeType.mEventSubtype, logMessage, errorCode, 0);

        if (updatedDownloads.size() > 1) {
            final ImmutableList.Builder<String> downloadsInfo = ImmutableList.builder();
            for (final UserDownload download : updatedDownloads) {
                // omitNullValues drops the Owner entry when ownerForQosNote returns null, leaving
                // only the Asin.
                downloadsInfo.add(MoreObjects.toStringHelper("")
                        .omitNullValues()
                        .add("Asin", download.mDownloadKey.mAsin)
                        .add("Owner", UserDownload.ownerForQosNote(download.getUserId(), owner))
                        .toString());
            }
            final String note = String.format(Locale.US, "DRM change, %d downloads. Details: %s", updatedDownloads.size(), Joiner.on(", ").join(downloadsInfo.build()));
            reportDownloadQos(newDownload, changeType.mEventSubtype, note, null, 0);
        }
    }

    /**
     * Adds metrics for a given download operation.
     * <p>
     * @param download
     *            a UserDownload object to examine
     * @param cause
     *            the reason for the operation.
     */
    public void reportOperationWithCause(@Nonnull final UserDownload download, @Nonnull final Cause cause) {
        checkNotNull(download, "download");
        checkNotNull(cause, "cause");

        // log the cause
        final String note =
                String.format(Locale.US, "Cause: %s, Download: %s", cause.getCauseMessage(),
                        download.toQosNote(mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser()));
        // The QOS event is queued before the PMET counter below is reported.
        reportDownloadQos(download, cause.getEventSubType(), note);

        // add a PMET metric
        final ValidatedCounterMetricBuilder metricBuilder = new ValidatedCounterMetricBuilder(DownloadMetrics.OPERATION, true);
        metricBuilder.mNameParameters.add(checkNotNull(cause, "nameParameter"));
        // The content type goes in ahead of the generic types, so it is the first value parameter.
        metricBuilder.addValueParameter(download.mDownloadMetadata.mContentType);
        metricBuilder.addValueParameters(getGenericTypes(download));
        metricBuilder.report();
    }

    /**
     * Records the results of an attempt to delete an orphaned file found on the file system.
     *
     * @param storagePath
     *      The path of the orphaned file that was deleted.
     * @param downloadLocation
     *      The location in which the orphaned file was deleted.
     * @param deletionResult
     *      The result of the delete operation.
     */
    public void reportOrphanedFileDeletionAttempt(@Nonnull final File storagePath,
                                                  @Nonnull final UserDownloadLocation downloadLocation,
                                                  @Nonnull final Result deletionResult) {
        checkNotNull(storagePath, "storagePath");
        checkNotNull(downloadLocation, "location");
        checkNotNull(deletionResult, "result");

        // log the result to PMET
        final ValidatedCounterMetricBuilder metricBuilder = new ValidatedCounterMetricBuilder(DownloadMetrics.ORPHANED_FILE_DELETE, true);
        // PMET is reported right away, while the QOS event at the end is only queued.
        metricBuilder.mNameParameters.add(checkNotNull(deletionResult, "nameParameter"));
        metricBuilder.addValueParameter(downloadLocation);
        metricBuilder.report();

        // log a QOS event
        final String eventSubtype = "OrphanedFileDelete";
        final String qosNoteString = String.format(Locale.US, "Location: %s, Result: %s, File Path: %s", downloadLocation.mShortName, deletionResult, storagePath);
        final String relativePath = storagePath.getName();
        checkNotNull(relativePath, "relativePath");
        final String relativePathDividerExp = "-";
        // The "-" pattern has no special meaning as a regular expression, so it splits on each
        // literal hyphen. Java's split drops trailing empty tokens, so a name ending in "-" yields
        // fewer tokens.
        final String[] relativePathTokens = relativePath.split(relativePathDividerExp);

        // With more than five '-' separated tokens, the last five are dropped from the file name
        final String downloadUuid;
        final int fileNameTokensRemovedGarantees = 5;
        // Only names with more than five tokens are shortened. For example, "a-b-c-d-e-f-g" has 7
        // tokens and becomes "a-b". A name with five tokens or fewer is used whole.
        if (relativePathTokens.length > fileNameTokensRemovedGarantees) {

            final Joiner joiner = Joiner.on('-');
            final List<String> relativePathTokensWithoutUserId = Lists.newArrayList(relativePathTokens);
            downloadUuid = joiner.join(relativePathTokensWithoutUserId.subList(0, relativePathTokens.length - fileNameTokensRemovedGarantees));
        } else {
            downloadUuid = relativePath;
        }

        // The derived id takes the place of the title id, with no session id or delivery type, and
        // the full path goes in both the note and the URL.
        queueMetric(downloadUuid, null, storagePath, null, eventSubtype, qosNoteString, null, 0);
    }

    /**
     * Reports a migration storage type metric to PMET.
     *
     * @param storageType
     *            The storage type to report. Cannot be null.
     */
    public void reportStorageType(final MigrationMetrics.StorageType storageType, final boolean isAppUpgraded) {
        checkNotNull(storageType, "storageType");

        // The name parameter is the storage type, and the value parameters come from
        // MigrationEventReporter, keyed on whether the app was upgraded.
        final ValidatedCounterMetricBuilder metricBuilder = new ValidatedCounterMetricBuilder(MigrationMetrics.MIGRATION_STORAGE_TYPE, true);
        metricBuilder.mNameParameters.add(checkNotNull(storageType, "nameParameter"));
        metricBuilder.addValueParameters(MigrationEventReporter.getGenericValueParameters(isAppUpgraded));
        metricBuilder.report();
    }
}
