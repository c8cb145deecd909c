/*
 * Serializes every change to persisted user downloads behind one profiled lock and routes each
 * state change through a validated state machine. Download-job callbacks (job start, progress,
 * state, size, DRM asset ID, audio metadata) and user requests (queue, delete, pause, resume,
 * retry, redownload, mark as errored) follow the same pattern: read the latest persisted copy
 * through getLatestVersion, build a changed copy, persist it and notify listeners through
 * notifyStateUpdate. attemptStateTransition updates error counters, retry counters and
 * time-to-download timers and reports metrics, but it never persists, so every caller writes its
 * result itself. Most mutating paths end with refreshCurrentTask so the inner DownloadExecutor can
 * pick its next job. Replacement records for redownloads wait in mDownloadsPendingChange until the
 * old copy's deletion job reports DELETED.
 */
package com.amazon.avod.userdownload.internal;

import android.content.Context;
import android.util.Pair;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.clickstream.Clickstream;
import com.amazon.avod.clickstream.api.ClickstreamDataBuilder;
import com.amazon.avod.clickstream.page.PageInfoBuilder;
import com.amazon.avod.clickstream.page.PageType;
import com.amazon.avod.clickstream.page.PageTypeIDSource;
import com.amazon.avod.clickstream.page.SubPageTypeDetail;
import com.amazon.avod.clickstream.util.ClickstreamDataUtils;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionEventListener;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.download.DownloadExecutor;
import com.amazon.avod.download.DownloadListenerInternal;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.events.ClientEventType;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.fileio.ExternalStorageStatusChangeListener;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.metrics.pmet.DownloadMetrics;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.qahooks.PlaybackQAEvent;
import com.amazon.avod.qahooks.PlaybackQAMetric;
import com.amazon.avod.qahooks.QALog;
import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.readynow.ReportState;
import com.amazon.avod.readynow.suggestions.ReadyNowSuggestionsManager;
import com.amazon.avod.sync.RequestSyncServiceLauncher;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.threading.ProfiledLock.Key;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.ErrorCategorization;
import com.amazon.avod.userdownload.ErrorKPIMetricsTransitions;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.QueuedInSessionNotificationManager;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadRequest;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.Cause;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.DisableCause;
import com.amazon.avod.userdownload.reporting.DrmRecordChangeType;
import com.amazon.avod.userdownload.reporting.EnableCause;
import com.amazon.avod.userdownload.reporting.InternalErrorCause;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.MarkAsErroredCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.userdownload.reporting.RedownloadCause;
import com.amazon.avod.userdownload.reporting.RetryCause;
import com.amazon.avod.userdownload.reporting.RightsOperationCause;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.JSONUtils;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.amazon.avod.util.TtlConfig;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Drives the state transitions of user downloads in response to download job events and
 * requests coming from the {@link UserDownloadManager}, and keeps the persisted downloads,
 * listeners and reporting in sync with those transitions.
 */
public class UserDownloadExecutor implements DownloadListenerInternal {

    /**
     * Because mutations to the {@link UserDownload} list can occur from many places,
     * the list is guarded by a lock to prevent concurrent modification.
     */
    public final ProfiledLock mExecutorLock;

    /**
     * Tracks singleton initialization of delayed init code
     */
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Tracks singleton initialization, specifically for Media APIs.
     */
    public final InitializationLatch mInitializationLatchMedia = new InitializationLatch(
            String.format(Locale.US, "%s:%s", UserDownloadExecutor.class.getSimpleName(), "Media"),
            Watchdog.SingletonHolder.INSTANCE);

    /**
     * The executor that is keeping track of the overall download state.
     */
    public DownloadExecutor<UserDownloadJob> mDownloadExecutor;

    /**
     * For managing download-related PRS calls.
     */
    public UserDownloadLicenseHelper mUserDownloadLicenseHelper;

    /**
     * Persistence database to persist download status
     */
    public final UserDownloadPersistence mDownloadPersistance;

    /**
     * Used to notify listeners of download status update
     */
    public final UserDownloadNotifier mDownloadNotifier;

    /**
     * Used to capture availability of user download outside of the context of {@link UserDownloadManager}
     */
    public final UserDownloadAvailabilityCache mUserDownloadAvailabilityCache;

    /**
     * Guards the sharing of downloads between apps.
     */
    public final DownloadSharing mDownloadSharing;

    /**
     * Manages the download queue.
     */
    public final DownloadQueueManager mDownloadQueueManager;

    /**
     * Reports download events.
     */
    public final UserDownloadEventReporter mDownloadEventReporter;

    /**
     * Used to determine location of current download
     */
    public final DownloadLocationConfig mDownloadLocationConfig;

    /**
     * Used to generate unique pausetokens
     */
    public final PauseTokenVendor mPauseTokenVendor;

    /**
     * Used to switch between downloading or not downloading
     */
    public final DownloadEnabledStatus mDownloadEnabledStatus;

    /**
     * Configuration for the UserDownloadManager.
     */
    public final DownloadQueueConfig mConfig;

    /**
     * Used for external download storage validation and helper.
     */
    public final StorageHelper mStorageHelper;

    /**
     * Supplies the identity shim that resolves the current or registered user whenever a queue
     * snapshot is taken.
     */
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;

    /**
     * Ready Now integration is indirected through this facilitator.
     */
    public final ReadyNowFacilitator mReadyNowFacilitator;

    /**
     * Retrieves the package name of the app that owns a particular download
     */
    public final AppUidManager mAppUidManager;

    /**
     * Application context
     */
    public final Context mContext;

    /**
     * Manages download notifications for the case where an app is queuing downloads in session.
     */
    public final QueuedInSessionNotificationManager mQueuedInSessionNotificationManager;

    /**
     * The state transitions a download is allowed to make.
     */
    public static final ImmutableMultimap<UserDownloadState, UserDownloadState> ALLOWED_STATE_TRANSITIONS =
            new ImmutableMultimap.Builder<UserDownloadState, UserDownloadState>()
                    .put(UserDownloadState.QUEUEING, UserDownloadState.QUEUED)
                    .put(UserDownloadState.QUEUEING, UserDownloadState.WAITING)
                    .put(UserDownloadState.QUEUEING, UserDownloadState.PAUSED)
                    .put(UserDownloadState.DELETE_REQUESTED, UserDownloadState.DELETING)
                    .put(UserDownloadState.DELETING, UserDownloadState.DELETED)
                    .put(UserDownloadState.QUEUEING, UserDownloadState.DELETED)
                    .put(UserDownloadState.QUEUED, UserDownloadState.DELETED)
                    .put(UserDownloadState.DOWNLOADING, UserDownloadState.DELETED)
                    .put(UserDownloadState.ERROR, UserDownloadState.DELETED)
                    .put(UserDownloadState.DOWNLOADED, UserDownloadState.DELETED)
                    .put(UserDownloadState.DELETE_REQUESTED, UserDownloadState.DELETED)
                    .put(UserDownloadState.PAUSED, UserDownloadState.DELETED)
                    .put(UserDownloadState.WAITING, UserDownloadState.DELETED)
                    .put(UserDownloadState.QUEUED, UserDownloadState.DELETE_REQUESTED)
                    .put(UserDownloadState.WAITING, UserDownloadState.DELETE_REQUESTED)
                    .put(UserDownloadState.PAUSED, UserDownloadState.DELETE_REQUESTED)
                    .put(UserDownloadState.DOWNLOADING, UserDownloadState.DELETE_REQUESTED)
                    .put(UserDownloadState.ERROR, UserDownloadState.DELETE_REQUESTED)
                    .put(UserDownloadState.DOWNLOADED, UserDownloadState.DELETE_REQUESTED)
                    .put(UserDownloadState.QUEUED, UserDownloadState.DOWNLOADING)
                    .put(UserDownloadState.WAITING, UserDownloadState.DOWNLOADING)
                    .put(UserDownloadState.ERROR, UserDownloadState.DOWNLOADING)
                    .put(UserDownloadState.DOWNLOADING, UserDownloadState.DOWNLOADED)
                    .put(UserDownloadState.DOWNLOADING, UserDownloadState.QUEUED)
                    .put(UserDownloadState.DOWNLOADING, UserDownloadState.PAUSED)
                    .put(UserDownloadState.DOWNLOADING, UserDownloadState.ERROR)
                    .put(UserDownloadState.DOWNLOADING, UserDownloadState.WAITING)
                    .put(UserDownloadState.ERROR, UserDownloadState.QUEUED)
                    .put(UserDownloadState.ERROR, UserDownloadState.PAUSED)
                    .put(UserDownloadState.ERROR, UserDownloadState.WAITING)
                    .put(UserDownloadState.DOWNLOADED, UserDownloadState.ERROR)
                    .put(UserDownloadState.QUEUED, UserDownloadState.ERROR)
                    .put(UserDownloadState.WAITING, UserDownloadState.ERROR)
                    .put(UserDownloadState.PAUSED, UserDownloadState.ERROR)
                    .put(UserDownloadState.QUEUED, UserDownloadState.PAUSED)
                    .put(UserDownloadState.WAITING, UserDownloadState.PAUSED)
                    .put(UserDownloadState.QUEUED, UserDownloadState.WAITING)
                    .put(UserDownloadState.PAUSED, UserDownloadState.WAITING)
                    .put(UserDownloadState.WAITING, UserDownloadState.QUEUED)
                    .put(UserDownloadState.PAUSED, UserDownloadState.QUEUED)
                    .build();

    /**
     * Errors that are allowed to repeatedly trigger state transitions to ERROR state,
     * despite the fact that the state has not changed.
     */
    public static final ImmutableSet<MediaErrorCode> ALLOWED_ERROR_CODE_OVERRIDES = ImmutableSet.<MediaErrorCode>builder()
            .add(StandardErrorCode.MEDIA_EJECTED)
            .add(ServiceErrorCode.DOWNLOAD_NOT_OWNED)
            .add(DownloadErrorCode.AV_MARKETPLACE_CHANGE)
            .build();

    /**
     * Maps the state a download job reports to the user-download state that updateDownloadState
     * aims for. For example, a job reporting COMPLETED targets DOWNLOADED, and NOT_DOWNLOADABLE,
     * TOMBSTONED and DELETE_IMMEDIATELY all target DELETING.
     */
    public static final ImmutableMap<Downloadable.DownloadableState, UserDownloadState> DOWNLOADABLE_STATE_TRANSITIONS;

    static {
        // The map is built into a local first so the full-key check can run over it before the
        // static field is assigned; a DownloadableState constant added without a mapping is caught
        // here at class initialization.
        final ImmutableMap<Downloadable.DownloadableState, UserDownloadState> transitions
                = new ImmutableMap.Builder<Downloadable.DownloadableState, UserDownloadState>()
                .put(Downloadable.DownloadableState.NOT_DOWNLOADABLE, UserDownloadState.DELETING)
                .put(Downloadable.DownloadableState.TOMBSTONED, UserDownloadState.DELETING)
                .put(Downloadable.DownloadableState.DELETE_IMMEDIATELY, UserDownloadState.DELETING)
                .put(Downloadable.DownloadableState.QUEUED, UserDownloadState.QUEUED)
                .put(Downloadable.DownloadableState.ERRORED, UserDownloadState.ERROR)
                .put(Downloadable.DownloadableState.COMPLETED, UserDownloadState.DOWNLOADED)
                .put(Downloadable.DownloadableState.DELETED, UserDownloadState.DELETED)
                .build();
        // Every downloadable state must have a mapping
        Preconditions2.checkFullKeyMapping(Downloadable.DownloadableState.class, transitions);
        DOWNLOADABLE_STATE_TRANSITIONS = transitions;
    }

    /*
     * The states in which the underlying media assets are considered watchable.
     */
    public static final ImmutableSet<UserDownloadState> WATCHABLE_DOWNLOAD_STATES =
            ImmutableSet.of(UserDownloadState.DOWNLOADED, UserDownloadState.QUEUED, UserDownloadState.WAITING,
                    UserDownloadState.PAUSED, UserDownloadState.DOWNLOADING);

    /*
     * The states through which a download can transition if there is no user download activity.
     */
    public static final ImmutableSet<UserDownloadState> IDLE_INCOMPLETE_STATES =
            UserDownloadState.IDLE_WORK_IN_PROGRESS_STATES;

    /*
     * The states from which a download can be moved to an idle state.
     */
    public static final ImmutableSet<UserDownloadState> IDLABLE_INCOMPLETE_STATES =
            UserDownloadState.WORK_NEEDED_STATES;

    /**
     * Codes treated as "out of space". An ERROR download with one of these codes is retried
     * automatically by retryDiskFullErrorsIfNeeded after a finished deletion, and none of them
     * advances the consecutive retry counter.
     */
    public static final ImmutableSet<MediaErrorCode> DISK_FULL_ERRORS = ImmutableSet.of(
            StandardErrorCode.DISK_FULL,
            DownloadErrorCode.DISK_FULL,
            DownloadErrorCode.EXTERNAL_DISK_FULL,
            DownloadErrorCode.INTERNAL_DISK_FULL);

    /**
     * Codes that neither stamp a last retry time nor add to mCurrentConsecutiveRetryAttempt when a
     * download enters ERROR. For example, MEDIA_EJECTED leaves a count of 2 at 2 and clears the
     * last retry time, while any code outside this set turns a count of 2 into 3.
     */
    public static final ImmutableSet<MediaErrorCode> RETRY_COUNTER_NOT_INCREMENTED =
            ImmutableSet.<MediaErrorCode>builder()
                    .addAll(DISK_FULL_ERRORS)
                    .add(StandardErrorCode.MEDIA_EJECTED)
                    .add(DownloadErrorCode.NO_SERVER_ENTITLEMENTS)
                    .build();

    /**
     * Downloads waiting for their deletion to finish, mapped to the download that replaces them.
     */
    public final Map<UserDownload, UserDownload> mDownloadsPendingChange = new HashMap<>();

    /**
     * A pause token to manage the temporary state where the external storage state is unknown.
     */
    public Optional<PauseToken> mStorageStateUnknownPauseToken = Optional.absent();

    /**
     * Used to control pausetokens for pausing the executor
     */
    public Optional<PauseToken> mMediaSystemPauseToken = Optional.absent();

    /** Single-threaded executor for releasing rights in the background. */
    public ExecutorService mReleaseRightsExecutor;

    /**
     * Builds the single-thread executor for background rights releases and null-checks each
     * collaborator. mDownloadExecutor and mUserDownloadLicenseHelper are not set here, so they
     * must be assigned before refreshCurrentTask passes the media latch, before
     * deleteDownloadRecord's background task runs, and before any license call.
     */
    public UserDownloadExecutor(
            final UserDownloadPersistence downloadPersistance,
            final UserDownloadNotifier downloadNotifier,
            final UserDownloadAvailabilityCache availabilityCache,
            final DownloadSharing downloadSharing,
            final DownloadQueueManager downloadQueueManager,
            final UserDownloadEventReporter userDownloadEventReporter,
            final DownloadLocationConfig downloadLocationConfig,
            final PauseTokenVendor pauseTokenVendor,
            final DownloadEnabledStatus downloadEnabledStatus,
            final DownloadQueueConfig downloadQueueConfig,
            final StorageHelper storageHelper,
            final MediaSystemSharedDependencies mediaSystemSharedDependencies,
            final ReadyNowFacilitator readyNowFacilitator,
            final AppUidManager appUidManager,
            final Context context,
            final QueuedInSessionNotificationManager queuedInSessionNotificationManager) {
        // A pool fixed at one thread, so rights releases submitted by deleteDownloadRecord run one
        // at a time in submission order rather than racing each other.
        final ExecutorBuilder builder = ExecutorBuilder.newBuilderFor(this);
        builder.withFixedThreadPoolSize(1);
        builder.allowCoreThreadExpiry();
        mReleaseRightsExecutor = builder.build();

        // Wiring
        mExecutorLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);
        // Each collaborator is required: a null argument fails construction at once, with the
        // argument's name in the message.
        mDownloadPersistance = Preconditions.checkNotNull(downloadPersistance, "downloadPersistance");
        mDownloadNotifier = Preconditions.checkNotNull(downloadNotifier, "downloadNotifier");
        mUserDownloadAvailabilityCache =
                Preconditions.checkNotNull(availabilityCache, "userDownloadAvailabilityCache");
        mDownloadSharing = Preconditions.checkNotNull(downloadSharing, "downloadSharing");
        mDownloadQueueManager = Preconditions.checkNotNull(downloadQueueManager, "downloadQueueManager");
        mDownloadEventReporter = Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        mDownloadLocationConfig = Preconditions.checkNotNull(downloadLocationConfig, "downloadLocationConfig");
        mPauseTokenVendor = Preconditions.checkNotNull(pauseTokenVendor, "pauseTokenVendor");
        mDownloadEnabledStatus = Preconditions.checkNotNull(downloadEnabledStatus, "downloadEnabledStatus");
        mConfig =  Preconditions.checkNotNull(downloadQueueConfig, "downloadQueueConfig");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        mMediaSystemSharedDependencies = Preconditions.checkNotNull(
                mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        mReadyNowFacilitator = Preconditions.checkNotNull(readyNowFacilitator, "readyNowFacilitator");
        mAppUidManager = Preconditions.checkNotNull(appUidManager, "appUidManager");
        mContext = Preconditions.checkNotNull(context, "context");
        mQueuedInSessionNotificationManager = Preconditions.checkNotNull(
                queuedInSessionNotificationManager, "queuedInSessionNotificationManager");
    }

    /**
     * Performs a state transition for a download.
     *
     * @param downloadToUpdate the download whose {@link UserDownloadState} is being changed
     * @param targetState the state that the download is being changed to.
     * @param mediaErrorCode an explicit error code must be supplied if and only if the
     *                       {@code targetState} is {@link UserDownloadState#ERROR}.
     * @return An {@code Optional} containing the argument {@code download} in the {@code targetState} or
     *         {@code Optional.absent} if a precondition or invariant was violated.
     */
    public final Optional<UserDownload> attemptStateTransition(
            final UserDownload downloadToUpdate,
            final UserDownloadState targetState,
            final Optional<MediaErrorCode> mediaErrorCode) {
        Preconditions.checkNotNull(downloadToUpdate, "downloadToUpdate");
        Preconditions.checkNotNull(targetState, "targetState");
        Preconditions.checkNotNull(mediaErrorCode, "mediaErrorCode");
        // The error code must be present exactly when the target is ERROR. ERROR with absent, or
        // QUEUED with a code, throws IllegalStateException through checkState before anything is
        // read or changed.
        final boolean isErrorState = (targetState == UserDownloadState.ERROR);
        final boolean containsErrorCode = mediaErrorCode.isPresent();
        Preconditions.checkState(isErrorState == containsErrorCode,
                "%s transition must%s include explicit error code",
                isErrorState ? "Error state" : "Non-error state", isErrorState ? "" : " not");

        // The state machine works on the persisted copy, not on the caller's object. A caller
        // holding a stale snapshot (for example, QUEUED while persistence already says
        // DOWNLOADING) still transitions from the real current state.
        final Optional<UserDownload> persistedDownload = getLatestVersion(downloadToUpdate);
        // Absent means the download is no longer in persistence. This is reported as an illegal
        // transition and absent is returned, so callers skip persisting and notifying.
        if (!persistedDownload.isPresent()) {
            DLog.warnf("DWNLD Cannot perform state transition from %s to %s for %s because it isn't in memory anymore",
                    downloadToUpdate.mState, targetState, downloadToUpdate);
            mDownloadEventReporter.reportOperationWithCause(downloadToUpdate, InternalErrorCause.ILLEGAL_STATE_TRANSITION);
            return Optional.absent();
        }

        final UserDownload download = persistedDownload.get();
        final UserDownloadState currentState = download.mState;

        // ERROR to ERROR is the only reflexive move that may go through, and only with a code in
        // ALLOWED_ERROR_CODE_OVERRIDES. An ERROR download hit again with MEDIA_EJECTED is
        // re-errored and re-reported, while a second DISK_FULL falls into the reflexive branch
        // below.
        final boolean isErrorToErrorTransition = isErrorState && currentState == targetState;
        final boolean isExplicitlyAllowed = isErrorToErrorTransition
                && ALLOWED_ERROR_CODE_OVERRIDES.contains(mediaErrorCode.orNull());

        // Any other reflexive request is not treated as a failure: the persisted download comes
        // back present and unchanged, with no counters, timers or reports touched. A present
        // result therefore does not by itself mean that anything changed.
        if (currentState == targetState && !isExplicitlyAllowed) {
            DLog.warnf("DWNLD Cannot perform reflexive state transition for %s (%s%s --> %s%s)",
                    download, currentState,
                    download.getErrorCode().isPresent()
                            ? String.format(Locale.US, " (%s)", download.getErrorCode().get()) : "",
                    targetState,
                    mediaErrorCode.isPresent()
                            ? String.format(Locale.US, " (%s)", mediaErrorCode.get()) : "");
            return persistedDownload;
        }

       // A move is legal if it is an edge in ALLOWED_STATE_TRANSITIONS or an allowed error
       // override. For example, DOWNLOADED to QUEUED is not an edge, so a completed download
       // cannot be re-queued directly and must go through DELETE_REQUESTED or ERROR.
       final boolean isTransitionAllowed = ALLOWED_STATE_TRANSITIONS.containsEntry(currentState, targetState)
               || isExplicitlyAllowed;

        // The weak check only signals the violation. The explicit branch below is what rejects the
        // move and reports ILLEGAL_STATE_TRANSITION, whatever the weak check does.
        Preconditions2.checkStateWeakly(isTransitionAllowed,
                "Cannot perform illegal state transition for %s from %s to %s",
                download, currentState, targetState);

        if (!isTransitionAllowed) {
            mDownloadEventReporter.reportOperationWithCause(download, InternalErrorCause.ILLEGAL_STATE_TRANSITION);
            return Optional.absent();
        }

        // All changes accumulate on a builder seeded from the persisted version and take effect
        // only at build(); the caller's object is never written to.
        final UserDownload.Builder builder = UserDownload.newBuilder(download);
        builder.setState(targetState);

        // Keep the error code for ERROR and work-needed states, clear it for all other states
        if (targetState == UserDownloadState.ERROR) {
            // The code passed in, present by the precondition, becomes the persisted error code.
            builder.setPersistedErrorCode(mediaErrorCode);
        } else if (!UserDownloadState.WORK_NEEDED_STATES.contains(targetState)) {
            builder.setPersistedErrorCode(Optional.<MediaErrorCode>absent());
        }

        // Reaching DOWNLOADED forces the COMPLETED milestone and 100 percent, whatever the last
        // progress update said.
        if (targetState == UserDownloadState.DOWNLOADED) {
            builder.updateProgress(ProgressMilestone.COMPLETED, 100f);
        }

        // The KPI counters change only on ERROR targets. The severity from ErrorCategorization
        // picks the pair of counters: severity 2 adds one to both unexpected counters, and
        // severity 3 adds one to both by-design counters. For example, unexpected counts 1 since
        // baseline and 1 since milestone become 2 and 2. Any other severity leaves the metrics as
        // they were.
        if (targetState == UserDownloadState.ERROR && mediaErrorCode.isPresent()) {
            UserDownload.ErrorKPIMetrics currentMetrics = download.mErrorKPIMetrics;
            UserDownload.ErrorKPIMetrics newMetrics = currentMetrics;

            // Severity 2 is counted as an unexpected error, severity 3 as a by-design error
            int errorScore = ErrorCategorization.getErrorSeverity(download.mFurthestMilestone,
                    mediaErrorCode.get());
            if (errorScore == 2) {
                newMetrics = new UserDownload.ErrorKPIMetrics(
                        currentMetrics.getUnexpectedErrorCountSinceBaseline() + 1,
                        currentMetrics.getByDesignErrorCountSinceBaseline(),
                        currentMetrics.getUnexpectedErrorCountSinceMilestone() + 1,
                        currentMetrics.getByDesignErrorCountSinceMilestone(),
                        currentMetrics.getTimesAvailableWithoutErrors(),
                        currentMetrics.getTimesUnavailableWithUnexpectedErrors(),
                        currentMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                        currentMetrics.getTimesUnavailableWithByDesignErrors());
            } else if (errorScore == 3) {
                newMetrics = new UserDownload.ErrorKPIMetrics(
                        currentMetrics.getUnexpectedErrorCountSinceBaseline(),
                        currentMetrics.getByDesignErrorCountSinceBaseline() + 1,
                        currentMetrics.getUnexpectedErrorCountSinceMilestone(),
                        currentMetrics.getByDesignErrorCountSinceMilestone() + 1,
                        currentMetrics.getTimesAvailableWithoutErrors(),
                        currentMetrics.getTimesUnavailableWithUnexpectedErrors(),
                        currentMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                        currentMetrics.getTimesUnavailableWithByDesignErrors());
            }

            // The builder only receives newMetrics after this non-null check, which covers the
            // case where the download's current metrics object was missing.
            Preconditions.checkNotNull(newMetrics, "metrics");
            builder.mErrorKPIMetrics = newMetrics;
        }

        // Retry bookkeeping. A counted error stamps the current time as the last retry and adds
        // one to the consecutive counter, where absent counts as 0, so a first error gives 1.
        // Every other transition clears the last retry time but leaves the counter alone; only
        // retryIfPossible resets it.
        if (targetState == UserDownloadState.ERROR && mediaErrorCode.isPresent()
                && !RETRY_COUNTER_NOT_INCREMENTED.contains(mediaErrorCode.get())) {
            builder.setLastRetryTimeMillis(Optional.of(System.currentTimeMillis()));
            builder.mCurrentConsecutiveRetryAttempt =
                    Optional.of(builder.mCurrentConsecutiveRetryAttempt.or(0) + 1);
        } else {
            builder.setLastRetryTimeMillis(Optional.<Long>absent());
        }
        // Account for the time spent active or inactive around DOWNLOADING.
        if (currentState == UserDownloadState.DOWNLOADING) {
            // Only downloads that already carry an activity timestamp accumulate duration. Leaving
            // DOWNLOADING calls the builder's active-duration increment, and entering DOWNLOADING
            // calls its inactive-duration increment, so the gap before this move is credited to
            // the side the download was on.
            if (download.mTimeToDownloadMetrics.mLastExecutionTimestampMs.isPresent()) {
                builder.incrementExecutionActiveDurationFromLastTimeOfActivity();
            }
        } else if (targetState == UserDownloadState.DOWNLOADING) {
            if (download.mTimeToDownloadMetrics.mLastExecutionTimestampMs.isPresent()) {
                builder.incrementExecutionInactiveDurationFromLastTimeOfActivity();
            }
        }

        // The download timer starts when a new download leaves QUEUEING for an idle in-progress
        // state, and stops on DOWNLOADING to DOWNLOADED. The two cases never both apply, because
        // their current states differ.
        if (currentState == UserDownloadState.QUEUEING && IDLE_INCOMPLETE_STATES.contains(targetState)) {
            builder.startDownloadTimer();
        } else if (currentState == UserDownloadState.DOWNLOADING && targetState == UserDownloadState.DOWNLOADED) {
            builder.stopDownloadTimer();
        }
        // Account for the time spent active or inactive around DELETING.
        if (currentState == UserDownloadState.DELETING) {
            // The same active and inactive accounting as for DOWNLOADING, applied around DELETING
            // so that deletions are timed in the same way as downloads.
            if (download.mTimeToDownloadMetrics.mLastExecutionTimestampMs.isPresent()) {
                builder.incrementExecutionActiveDurationFromLastTimeOfActivity();
            }
        } else if (targetState == UserDownloadState.DELETING) {
            if (download.mTimeToDownloadMetrics.mLastExecutionTimestampMs.isPresent()) {
                builder.incrementExecutionInactiveDurationFromLastTimeOfActivity();
            }
        }

        // A deletion request starts a fresh time-to-download record, so the deletion is measured
        // on its own; only deleting an already DOWNLOADED copy starts the timer here. On reaching
        // DELETED, the timer stops when the download came through DELETING. Any other route, such
        // as QUEUED straight to DELETED, just discards the metrics.
        if (targetState == UserDownloadState.DELETE_REQUESTED) {
            builder.mTimeToDownloadMetrics = UserDownload.TimeToDownloadMetrics.UNSTARTED;
            if (currentState == UserDownloadState.DOWNLOADED) {
                builder.startDownloadTimer();
            }
        } else if (targetState == UserDownloadState.DELETED) {
            if (currentState == UserDownloadState.DELETING) {
                builder.stopDownloadTimer();
            } else {
                builder.mTimeToDownloadMetrics = UserDownload.TimeToDownloadMetrics.UNSTARTED;
            }
        }

        // This copy carries the new state and counters. The KPI and timer resets at the end are
        // applied to a further copy, so every report in between still sees the counters as they
        // stood before the reset.
        final UserDownload updatedDownload = builder.build();

        DLog.logf("DWNLD Transitioning download %s from state %s to %s",
                download, currentState,
                (mediaErrorCode.isPresent()
                        ? String.format(Locale.US, "%s (%s)", targetState, mediaErrorCode)
                        : targetState));

        // QA hook event recording the old and new state for this title's ASIN.
        QALog.newQALog(PlaybackQAEvent.DOWNLOAD_STATE_TRANSITION)
                .addMetric(PlaybackQAMetric.OLD_STATE, currentState)
                .addMetric(PlaybackQAMetric.NEW_STATE, targetState)
                .addMetric(PlaybackQAMetric.TITLE_ID, download.mDownloadKey.mAsin)
                .send();

        // Report the state transition
        Preconditions.checkNotNull(download, "downloadBefore");
        // The note built next holds the old and new state plus the download rendered for the
        // current user. It is reused by the completion and error reports below.
        Preconditions.checkNotNull(updatedDownload, "downloadAfter");
        final String transitionNote = String.format(Locale.US, "State Transition From %s To %s, Download: %s",
                download.mState, updatedDownload.mState,
                updatedDownload.toQosNote(
                        mDownloadEventReporter.mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser()));
        mDownloadEventReporter.reportDownloadQos(updatedDownload, "InternalStateTransition", transitionNote);

        // Read after build, so it already includes any increment made above. For a DOWNLOADED
        // target it is whatever count earlier errors left behind.
        final Optional<Integer> automaticRetryAttempt = updatedDownload.mCurrentConsecutiveRetryAttempt;
        if (targetState == UserDownloadState.DOWNLOADED) {
            // A first completion, where the furthest milestone before this move is not yet
            // COMPLETED, counts as DOWNLOAD_COMPLETE and reports time metrics. Reaching DOWNLOADED
            // again after an earlier completion, such as a completed download that errored and
            // then re-downloaded, goes to a separate counter and QoS category instead.
            if (download.mFurthestMilestone != ProgressMilestone.COMPLETED) {
                final ValidatedCounterMetricBuilder metricBuilder =
                        new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_COMPLETE, true);
                metricBuilder.addValueParameters(mDownloadEventReporter.getGenericTypes(updatedDownload));
                metricBuilder.report();
                mDownloadEventReporter.reportDownloadQos(updatedDownload, "Completed", transitionNote);
                mDownloadEventReporter.reportDownloadTimeMetrics(updatedDownload, false);
                // When Clickstream is initialized, page info is assembled for the downloads
                // landing page, keyed by ASIN, with a sub page type derived from the download's
                // content type.
                if (Clickstream.SingletonHolder.sInstance.mInitLatch.isInitialized()) {
                    final PageInfoBuilder pageInfoBuilder = new PageInfoBuilder();
                    pageInfoBuilder.mPageType = PageType.DOWNLOADS_LANDING.mReportableString;
                    final ContentType contentType = updatedDownload.mDownloadMetadata.mContentType;
                    SubPageTypeDetail subPageTypeDetail = null;
                    // Linear scan of SubPageTypeDetail in declaration order; the first constant
                    // whose contentType matches wins. When none matches, the sub page type stays
                    // null and a warning is logged.
                    for (final SubPageTypeDetail detail : SubPageTypeDetail.values()) {
                        if (detail.contentType == contentType) {
                            subPageTypeDetail = detail;
                            break;
                        }
                    }
                    if (subPageTypeDetail == null) {
                        DLog.warnf("Invalid content type " + contentType + " provided, cannot determine sub page type");
                    }
                    pageInfoBuilder.mSubPageType = subPageTypeDetail == null ? null : subPageTypeDetail.value;
                    final PageTypeIDSource pageTypeIdSource = PageTypeIDSource.ASIN;
                    Preconditions.checkNotNull(pageTypeIdSource, "pageTypeIdSource");
                    pageInfoBuilder.mPageTypeIDSource = pageTypeIdSource.mReportableString;
                    pageInfoBuilder.mPageTypeID = updatedDownload.mDownloadKey.mAsin;
                    // The sub page type is checked against a length of 40 and the ASIN-based page
                    // type ID against 20 before the values are added.
                    ClickstreamDataUtils.warnLength(pageInfoBuilder.mSubPageType, "SubPageType", 40);
                    ClickstreamDataUtils.warnLength(pageInfoBuilder.mPageTypeID, "PageTypeID", 20);
                    final ImmutableMap.Builder<String, String> pageInfo = new ImmutableMap.Builder<>();
                    ClickstreamDataUtils.optAddValue(pageInfo, "pageType", pageInfoBuilder.mPageType);
                    ClickstreamDataUtils.optAddValue(pageInfo, "subPageType", pageInfoBuilder.mSubPageType);
                    ClickstreamDataUtils.optAddValue(pageInfo, "pageTypeIdSource", pageInfoBuilder.mPageTypeIDSource);
                    ClickstreamDataUtils.optAddValue(pageInfo, "pageTypeId", pageInfoBuilder.mPageTypeID);
                    pageInfo.build();
                    Clickstream.SingletonHolder.sInstance.mUiLogger.get().mInitLatch.checkInitialized();
                    final ClickstreamDataBuilder clickstreamDataBuilder = new ClickstreamDataBuilder();
                    Preconditions.checkNotNull(Clickstream.SingletonHolder.sInstance.mUiLogger.get(), "clickstreamLogger");
                    Preconditions.checkNotNull(clickstreamDataBuilder, "builder");
                } else {
                    // Without an initialized Clickstream, the completion is not reported there; a
                    // counter records each skipped report.
                    DLog.warnf("DWNLD UserDownloadEventReporter: Skipping reporting a download completion due to Clickstream not being initialized");
                    Profiler.reportCounterMetric(new SimpleCounterMetric("DownloadCompletionClickstreamReportSkipped",
                            SimpleCounterMetric.DEFAULT_TYPE_LIST, 1L));
                }
            } else {
                // The branch for downloads that had completed before: the same generic value
                // parameters and note as a first completion, but a different counter and QoS
                // category, and no time metrics.
                final ValidatedCounterMetricBuilder metricBuilder =
                        new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_FIXED, true);
                metricBuilder.addValueParameters(mDownloadEventReporter.getGenericTypes(updatedDownload));
                metricBuilder.report();
                mDownloadEventReporter.reportDownloadQos(updatedDownload, "Fixed", transitionNote);
            }

            // Only downloads that went through automatic retries report a retry outcome; here it
            // is marked successful and carries an attempt count that must be at least 1.
            if (automaticRetryAttempt.isPresent()) {
                final int retryAttempt = automaticRetryAttempt.get();
                Preconditions.checkNotNull(updatedDownload, "download");
                Preconditions2.checkAtLeast(retryAttempt, 1, "retryAttempt");
                mDownloadEventReporter.reportAutomaticRetryInternal(updatedDownload, null, retryAttempt, true);
            }
        } else if (targetState == UserDownloadState.ERROR) {
            // After the precondition, an ERROR target always carries a code here; the fallback
            // only unwraps the Optional.
            final MediaErrorCode errorCode = updatedDownload.getErrorCode().or(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR);
            // A download that had completed before and now errors counts as broken rather than
            // errored, both in the counter chosen and in the QoS category, e.g. "Broken" for a
            // completed title whose license later fails.
            final DownloadMetrics errorMetric = updatedDownload.mFurthestMilestone == ProgressMilestone.COMPLETED
                    ? DownloadMetrics.DOWNLOAD_BROKEN
                    : DownloadMetrics.DOWNLOAD_ERROR;
            final String linearCategory = updatedDownload.mFurthestMilestone == ProgressMilestone.COMPLETED
                    ? "Broken"
                    : "Errored";
            final ValidatedCounterMetricBuilder metricBuilder = new ValidatedCounterMetricBuilder(errorMetric, true);
            metricBuilder.addNameParameter(errorCode);
            metricBuilder.addValueParameters(mDownloadEventReporter.getGenericTypes(updatedDownload));
            metricBuilder.report();
            // The QoS report carries the reportable error string and its severity for the
            // download's furthest milestone.
            mDownloadEventReporter.reportDownloadQos(
                    updatedDownload, linearCategory, transitionNote, errorCode.toReportableString(),
                    ErrorCategorization.getErrorSeverity(updatedDownload.mFurthestMilestone, errorCode));
            // The QA event receives the exact counter name that the error metric formats for this
            // code and these download types, so both can be matched up.
            final String eventField = errorMetric.format(ImmutableList.of(errorCode),
                    mDownloadEventReporter.getTypes(updatedDownload)).mCounterMetricName;
            QALog.newQALog(PlaybackQAEvent.DOWNLOAD_ERROR)
                    .addMetric(PlaybackQAMetric.TITLE_ID, updatedDownload.mDownloadKey.mAsin)
                    .addMetric(PlaybackQAMetric.ERROR_CODE, errorCode)
                    .addMetric(PlaybackQAMetric.METRIC, eventField)
                    .send();
            // Reports the attempt count that this error produced. For codes in
            // RETRY_COUNTER_NOT_INCREMENTED it is the earlier count, still present if previous
            // errors set it.
            if (automaticRetryAttempt.isPresent()) {
                final int retryAttempt = automaticRetryAttempt.get();
                Preconditions.checkNotNull(updatedDownload, "download");
                Preconditions.checkNotNull(errorCode, "mediaErrorCode");
                Preconditions2.checkAtLeast(retryAttempt, 1, "retryAttempt");
                mDownloadEventReporter.reportAutomaticRetryInternal(updatedDownload, errorCode, retryAttempt, false);
            }
        } else if (targetState == UserDownloadState.DELETED) {
            // A finished deletion reports its time metrics with the deletion flag set.
            mDownloadEventReporter.reportDownloadTimeMetrics(updatedDownload, true);
        }

        /*
         * Report reliability when tracking ends, or passive availability when a completed download is deleted
         */
        if (ErrorKPIMetricsTransitions.shouldEndReliabilityTracking(download, targetState)) {
            // The error code comes from the pre-transition copy, so the metric names the last
            // error recorded before this move rather than one set by it.
            final Optional<MediaErrorCode> previousErrorCode = download.mPersistedErrorCode;
            final DownloadMetrics.ReliabilityCompletionStatus completionStatus =
                    targetState == UserDownloadState.DOWNLOADED
                            ? DownloadMetrics.ReliabilityCompletionStatus.COMPLETE
                            : DownloadMetrics.ReliabilityCompletionStatus.CANCEL;
            final UserDownload.ErrorKPIMetrics errorKPIMetrics = updatedDownload.mErrorKPIMetrics;
            final DownloadMetrics.ErrorStatusResult statusSinceBaseline = errorKPIMetrics.getStatusSinceBaseline();
            final MetricParameter errorParameter;
            // Without a previous error, the error slot of the metric name is filled with
            // Separator.NO_SEPARATOR instead of a code.
            if (!previousErrorCode.isPresent()) {
                errorParameter = Separator.NO_SEPARATOR;
            } else {
                errorParameter = previousErrorCode.get();
            }

            // Name parts go in a fixed order: completion status, status since baseline, a colon,
            // then the error slot.
            final ValidatedCounterMetricBuilder reliabilityBuilder =
                    new ValidatedCounterMetricBuilder(DownloadMetrics.SOFTWARE_RELIABILITY, true);
            reliabilityBuilder.addNameParameter(completionStatus);
            reliabilityBuilder.addNameParameter(statusSinceBaseline);
            reliabilityBuilder.addNameParameter(Separator.COLON);
            reliabilityBuilder.addNameParameter(errorParameter);
            reliabilityBuilder.addValueParameters(mDownloadEventReporter.getGenericTypes(updatedDownload));
            reliabilityBuilder.report();
            // An extra in-app metric is emitted only when the owning package resolves to the
            // application constant compared here. Its name starts with the auto-download or
            // user-download split, and the content type is added as a value.
            if (mDownloadEventReporter.mAppUidManager.getApplicationFromPackage(updatedDownload.mOwningAppPackageName)
                    == OwningApplication.AMAZON_VIDEO) {
                final ValidatedCounterMetricBuilder inAppBuilder =
                        new ValidatedCounterMetricBuilder(DownloadMetrics.IN_APP_DOWNLOAD_RELIABILITY, true);
                inAppBuilder.addNameParameter(updatedDownload.mIsAutoDownload
                        ? DownloadMetrics.IsAutoDownload.AUTO_DOWNLOAD
                        : DownloadMetrics.IsAutoDownload.USER_DOWNLOAD);
                inAppBuilder.addNameParameter(Separator.COLON);
                inAppBuilder.addNameParameter(completionStatus);
                inAppBuilder.addNameParameter(statusSinceBaseline);
                inAppBuilder.addNameParameter(Separator.COLON);
                inAppBuilder.addNameParameter(errorParameter);
                inAppBuilder.addValueParameter(updatedDownload.mDownloadMetadata.mContentType);
                inAppBuilder.addValueParameters(mDownloadEventReporter.getGenericTypes(updatedDownload));
                inAppBuilder.report();
            }

            // The breakdown bucket is derived from the total error count since the baseline.
            final DownloadMetrics.ErrorKPIBreakdownType breakdownType =
                    DownloadMetrics.ErrorKPIBreakdownType.fromErrorCount(errorKPIMetrics.getErrorCountSinceBaseline());
            final ValidatedCounterMetricBuilder breakdownBuilder =
                    new ValidatedCounterMetricBuilder(DownloadMetrics.SOFTWARE_RELIABILITY_BREAKDOWN, true);
            breakdownBuilder.addNameParameter(breakdownType);
            breakdownBuilder.addNameParameter(Separator.COLON);
            breakdownBuilder.addNameParameter(errorParameter);
            breakdownBuilder.addValueParameters(mDownloadEventReporter.getGenericTypes(updatedDownload));
            breakdownBuilder.report();
            // The same owning-application test as above gates the in-app breakdown, which prefixes
            // the auto-download or user-download split and adds the content type.
            if (mDownloadEventReporter.mAppUidManager.getApplicationFromPackage(updatedDownload.mOwningAppPackageName)
                    == OwningApplication.AMAZON_VIDEO) {
                final ValidatedCounterMetricBuilder inAppBreakdownBuilder =
                        new ValidatedCounterMetricBuilder(DownloadMetrics.IN_APP_DOWNLOAD_RELIABILITY_BREAKDOWN, true);
                inAppBreakdownBuilder.addNameParameter(updatedDownload.mIsAutoDownload
                        ? DownloadMetrics.IsAutoDownload.AUTO_DOWNLOAD
                        : DownloadMetrics.IsAutoDownload.USER_DOWNLOAD);
                inAppBreakdownBuilder.addNameParameter(Separator.COLON);
                inAppBreakdownBuilder.addNameParameter(breakdownType);
                inAppBreakdownBuilder.addNameParameter(Separator.COLON);
                inAppBreakdownBuilder.addNameParameter(errorParameter);
                inAppBreakdownBuilder.addValueParameter(updatedDownload.mDownloadMetadata.mContentType);
                inAppBreakdownBuilder.addValueParameters(mDownloadEventReporter.getGenericTypes(updatedDownload));
                inAppBreakdownBuilder.report();
            }

            Locale locale = Locale.US;
            // The note's s2 and s3 are the unexpected and by-design error counts since the
            // baseline, the same severities counted when errors were recorded.
            mDownloadEventReporter.reportDownloadQos(updatedDownload, "Reliability", String.format(locale,
                    "%s%s errs: %s download: %s",
                    completionStatus.mReportableName,
                    statusSinceBaseline.mReportableName,
                    MoreObjects.toStringHelper("")
                            .add("s2", errorKPIMetrics.mUnexpectedErrorsSinceBaseline)
                            .add("s3", errorKPIMetrics.mByDesignErrorsSinceBaseline)
                            .toString(),
                    updatedDownload.toQosNote(
                            mDownloadEventReporter.mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser())));
        } else if (ErrorKPIMetricsTransitions.isDeletion(download, targetState)
                && download.mFurthestMilestone == ProgressMilestone.COMPLETED) {
            // Reached only when a previously completed download is deleted without closing a
            // reliability period. It reports passive availability in three steps: a baseline
            // counter, a breakdown, and then final totals together with availability rates.
            final Optional<MediaErrorCode> previousErrorCode = download.mPersistedErrorCode;
            final TtlConfig baselineTtlConfig = mDownloadEventReporter.mDownloadQueueConfig.mAvailabilityBaselineTtlConfig;
            // repairIfNeeded runs before the last-updated time is read, because that time is
            // subtracted from now to give the dur_ms value in the QoS note.
            baselineTtlConfig.repairIfNeeded();
            final long baselineUpdatedMillis = baselineTtlConfig.mLastUpdatedMillis.getValue().longValue();
            // checkArgument throws IllegalArgumentException if the updated copy has never
            // completed.
            Preconditions.checkArgument(updatedDownload.mFurthestMilestone == ProgressMilestone.COMPLETED,
                    "Cannot report availability for an incomplete download");

            final UserDownload.ErrorKPIMetrics errorKPIMetrics = updatedDownload.mErrorKPIMetrics;
            final DownloadMetrics.AvailabilityReportType baselineReportType =
                    DownloadMetrics.AvailabilityReportType.BASELINE;
            final DownloadMetrics.ErrorStatusResult statusSinceBaseline = errorKPIMetrics.getStatusSinceBaseline();
            // The baseline counter is bumped by one under the download's current status since the
            // baseline.
            mDownloadEventReporter.reportPassiveAvailabilityCounterPmet(updatedDownload, baselineReportType,
                    statusSinceBaseline, 1);

            final DownloadMetrics.ErrorKPIBreakdownType breakdownType =
                    DownloadMetrics.ErrorKPIBreakdownType.fromErrorCount(errorKPIMetrics.getErrorCountSinceBaseline());
            final MetricParameter errorParameter;
            if (!previousErrorCode.isPresent()) {
                errorParameter = Separator.NO_SEPARATOR;
            } else {
                errorParameter = previousErrorCode.get();
            }
            final ValidatedCounterMetricBuilder availabilityBuilder =
                    new ValidatedCounterMetricBuilder(DownloadMetrics.SOFTWARE_AVAILABILITY_BREAKDOWN, true);
            availabilityBuilder.addNameParameter(breakdownType);
            availabilityBuilder.addNameParameter(Separator.COLON);
            availabilityBuilder.addNameParameter(errorParameter);
            // The value parameter splits the report into online and offline by whether the cached
            // network info reports full network access.
            availabilityBuilder.addValueParameter(
                    mDownloadEventReporter.mNetworkConnectionManager.getCachedNetworkInfo().hasFullNetworkAccess()
                            ? DownloadMetrics.ClientMode.ONLINE
                            : DownloadMetrics.ClientMode.OFFLINE);
            availabilityBuilder.addValueParameters(mDownloadEventReporter.getGenericTypes(updatedDownload));
            availabilityBuilder.report();

            // s2 and s3 are printed as since-baseline/since-milestone pairs; for example, "1/3"
            // for s2 means one unexpected error since the baseline and three since the milestone.
            // A previous error code, when present, also passes its reportable string and severity.
            mDownloadEventReporter.reportDownloadQos(updatedDownload, "Availability:Passive:Baseline",
                    String.format(Locale.US, "%s%s prev_avail: %s errs: %s dur_ms: %d download: %s",
                            baselineReportType.mReportableName,
                            statusSinceBaseline.mReportableName,
                            errorKPIMetrics.availabilityAsQosNote(),
                            MoreObjects.toStringHelper("")
                                    .add("s2", String.format(Locale.US, "%d/%d",
                                            errorKPIMetrics.mUnexpectedErrorsSinceBaseline,
                                            errorKPIMetrics.mUnexpectedErrorsSinceMilestone))
                                    .add("s3", String.format(Locale.US, "%d/%d",
                                            errorKPIMetrics.mByDesignErrorsSinceBaseline,
                                            errorKPIMetrics.mByDesignErrorsSinceMilestone))
                                    .toString(),
                            System.currentTimeMillis() - baselineUpdatedMillis,
                            updatedDownload.toQosNote(
                                    mDownloadEventReporter.mMediaSystemSharedDependencies.getIdentityShim()
                                            .getCurrentUser())),
                    previousErrorCode.isPresent() ? previousErrorCode.get().toReportableString() : null,
                    previousErrorCode.isPresent()
                            ? ErrorCategorization.getErrorSeverity(updatedDownload.mFurthestMilestone,
                            previousErrorCode.get())
                            : 0);

            // Count this availability outcome, then close the baseline before the final report
            final UserDownload.ErrorKPIMetrics currentMetrics = updatedDownload.mErrorKPIMetrics;
            // Exactly one outcome counter is bumped, chosen by the status since baseline; any
            // status not matched, such as NO_ERRORS, counts as available without errors. For
            // example, ENCOUNTERED_UNEXPECTED_ERRORS with outcome totals available 3, unexpected
            // 0, mixed 1, by-design 0 becomes 3, 1, 1, 0.
            final UserDownload.ErrorKPIMetrics countedMetrics;
            if (currentMetrics.getStatusSinceBaseline()
                    == DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_AND_BY_DESIGN_ERRORS) {
                countedMetrics = new UserDownload.ErrorKPIMetrics(
                        currentMetrics.getUnexpectedErrorCountSinceBaseline(),
                        currentMetrics.getByDesignErrorCountSinceBaseline(),
                        currentMetrics.getUnexpectedErrorCountSinceMilestone(),
                        currentMetrics.getByDesignErrorCountSinceMilestone(),
                        currentMetrics.getTimesAvailableWithoutErrors(),
                        currentMetrics.getTimesUnavailableWithUnexpectedErrors(),
                        currentMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors() + 1,
                        currentMetrics.getTimesUnavailableWithByDesignErrors());
            } else if (currentMetrics.getStatusSinceBaseline()
                    == DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_ERRORS) {
                countedMetrics = new UserDownload.ErrorKPIMetrics(
                        currentMetrics.getUnexpectedErrorCountSinceBaseline(),
                        currentMetrics.getByDesignErrorCountSinceBaseline(),
                        currentMetrics.getUnexpectedErrorCountSinceMilestone(),
                        currentMetrics.getByDesignErrorCountSinceMilestone(),
                        currentMetrics.getTimesAvailableWithoutErrors(),
                        currentMetrics.getTimesUnavailableWithUnexpectedErrors() + 1,
                        currentMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                        currentMetrics.getTimesUnavailableWithByDesignErrors());
            } else if (currentMetrics.getStatusSinceBaseline()
                    == DownloadMetrics.ErrorStatusResult.ENCOUNTERED_BY_DESIGN_ERRORS) {
                countedMetrics = new UserDownload.ErrorKPIMetrics(
                        currentMetrics.getUnexpectedErrorCountSinceBaseline(),
                        currentMetrics.getByDesignErrorCountSinceBaseline(),
                        currentMetrics.getUnexpectedErrorCountSinceMilestone(),
                        currentMetrics.getByDesignErrorCountSinceMilestone(),
                        currentMetrics.getTimesAvailableWithoutErrors(),
                        currentMetrics.getTimesUnavailableWithUnexpectedErrors(),
                        currentMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                        currentMetrics.getTimesUnavailableWithByDesignErrors() + 1);
            } else {
                countedMetrics = new UserDownload.ErrorKPIMetrics(
                        currentMetrics.getUnexpectedErrorCountSinceBaseline(),
                        currentMetrics.getByDesignErrorCountSinceBaseline(),
                        currentMetrics.getUnexpectedErrorCountSinceMilestone(),
                        currentMetrics.getByDesignErrorCountSinceMilestone(),
                        currentMetrics.getTimesAvailableWithoutErrors() + 1,
                        currentMetrics.getTimesUnavailableWithUnexpectedErrors(),
                        currentMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                        currentMetrics.getTimesUnavailableWithByDesignErrors());
            }
            // The baseline error counts are zeroed to close the baseline, while the milestone
            // counts and all four outcome totals carry over into the final report.
            final UserDownload.ErrorKPIMetrics finalMetrics = new UserDownload.ErrorKPIMetrics(0, 0,
                    countedMetrics.getUnexpectedErrorCountSinceMilestone(),
                    countedMetrics.getByDesignErrorCountSinceMilestone(),
                    countedMetrics.getTimesAvailableWithoutErrors(),
                    countedMetrics.getTimesUnavailableWithUnexpectedErrors(),
                    countedMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                    countedMetrics.getTimesUnavailableWithByDesignErrors());

            // Four final counters, one per outcome, each reported with its running total as the
            // value rather than with 1.
            final DownloadMetrics.AvailabilityReportType finalReportType = DownloadMetrics.AvailabilityReportType.FINAL;
            mDownloadEventReporter.reportPassiveAvailabilityCounterPmet(updatedDownload, finalReportType,
                    DownloadMetrics.ErrorStatusResult.NO_ERRORS, finalMetrics.getTimesAvailableWithoutErrors());
            mDownloadEventReporter.reportPassiveAvailabilityCounterPmet(updatedDownload, finalReportType,
                    DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_ERRORS,
                    finalMetrics.getTimesUnavailableWithUnexpectedErrors());
            mDownloadEventReporter.reportPassiveAvailabilityCounterPmet(updatedDownload, finalReportType,
                    DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_AND_BY_DESIGN_ERRORS,
                    finalMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors());
            mDownloadEventReporter.reportPassiveAvailabilityCounterPmet(updatedDownload, finalReportType,
                    DownloadMetrics.ErrorStatusResult.ENCOUNTERED_BY_DESIGN_ERRORS,
                    finalMetrics.getTimesUnavailableWithByDesignErrors());

            // The unexpected-only availability rate is available / (available + unexpected +
            // mixed), so outcomes with by-design errors only are left out. With 3 available, 1
            // unexpected and 0 mixed, it gives 3 / 4 = 0.75. A zero denominator reports absent
            // instead of dividing.
            final float timesAvailable = finalMetrics.mTimesAvailableWithoutErrors;
            final float timesWithUnexpectedErrors = finalMetrics.mTimesUnavailableWithUnexpectedErrors + timesAvailable
                    + finalMetrics.mTimesUnavailableWithUnexpectedAndByDesignErrors;
            mDownloadEventReporter.reportPassiveAvailabilityRatePmet(updatedDownload,
                    DownloadMetrics.AvailabilityType.UNEXPECTED_ERRORS_ONLY,
                    timesWithUnexpectedErrors == 0f
                            ? Optional.<Float>absent()
                            : Optional.of(Math.min(1f, timesAvailable / timesWithUnexpectedErrors)));
            // The all-error rate also counts by-design-only outcomes in the denominator: with 3
            // available, 1 unexpected, 0 mixed and 1 by-design, it gives 3 / 5 = 0.6. min(1f, …)
            // caps the rate at 1.
            final float timesAvailableAll = finalMetrics.mTimesAvailableWithoutErrors;
            final float timesWithAllErrors = finalMetrics.mTimesUnavailableWithUnexpectedErrors + timesAvailableAll
                    + finalMetrics.mTimesUnavailableWithUnexpectedAndByDesignErrors
                    + finalMetrics.mTimesUnavailableWithByDesignErrors;
            mDownloadEventReporter.reportPassiveAvailabilityRatePmet(updatedDownload,
                    DownloadMetrics.AvailabilityType.ALL_ERROR_TYPES,
                    timesWithAllErrors == 0f
                            ? Optional.<Float>absent()
                            : Optional.of(Math.min(1f, timesAvailableAll / timesWithAllErrors)));

            // The final QoS note uses the milestone error counts, since the baseline counts were
            // just zeroed.
            mDownloadEventReporter.reportDownloadQos(updatedDownload, "Availability:Passive:Final",
                    String.format(Locale.US, "%s avail: %s errs: %s download: %s",
                            finalReportType.mReportableName,
                            finalMetrics.availabilityAsQosNote(),
                            MoreObjects.toStringHelper("")
                                    .add("s2", finalMetrics.mUnexpectedErrorsSinceMilestone)
                                    .add("s3", finalMetrics.mByDesignErrorsSinceMilestone)
                                    .toString(),
                            updatedDownload.toQosNote(
                                    mDownloadEventReporter.mMediaSystemSharedDependencies.getIdentityShim()
                                            .getCurrentUser())));
        }

        // Any necessary ErrorKPI resets.
        final UserDownload.Builder finalBuilder = UserDownload.newBuilder(updatedDownload);
        // A first completion drops its time-to-download metrics here because they were just
        // reported in the DOWNLOADED branch.
        if (download.mFurthestMilestone != ProgressMilestone.COMPLETED
                && targetState == UserDownloadState.DOWNLOADED) {
            finalBuilder.mTimeToDownloadMetrics = UserDownload.TimeToDownloadMetrics.UNSTARTED;
        }
        // The same condition as the two reporting branches above: whenever a reliability or
        // availability report went out, the KPI metrics restart from UNSTARTED.
        if (ErrorKPIMetricsTransitions.shouldEndReliabilityTracking(download, targetState)
                || (ErrorKPIMetricsTransitions.isDeletion(download, targetState)
                && download.mFurthestMilestone == ProgressMilestone.COMPLETED)) {
            finalBuilder.mErrorKPIMetrics = UserDownload.ErrorKPIMetrics.UNSTARTED;
        }
        // The returned copy is not yet persisted; each caller either writes it with
        // mDownloadPersistance.update or removes the record.
        return Optional.of(finalBuilder.build());
    }

    /**
     * Moves a download to the idle state that matches the current queue status.
     */
    public final Optional<UserDownload> attemptTransitionToIdleState(final UserDownload downloadToUpdate) {
        // Works on the persisted copy. A missing record is reported as an illegal transition and
        // yields absent.
        final Optional<UserDownload> persistedDownload = getLatestVersion(downloadToUpdate);
        if (!persistedDownload.isPresent()) {
            DLog.warnf("DWNLD Cannot perform state transition from %s to idle for %s because it isn't in memory anymore",
                    downloadToUpdate.mState, downloadToUpdate);
            mDownloadEventReporter.reportOperationWithCause(downloadToUpdate, InternalErrorCause.ILLEGAL_STATE_TRANSITION);
            return Optional.absent();
        }

        final UserDownload download = persistedDownload.get();
        final UserDownloadState currentState = download.mState;

        // Only states in IDLABLE_INCOMPLETE_STATES can be idled; any other state returns absent
        // silently.
        if (!IDLABLE_INCOMPLETE_STATES.contains(currentState)) {
            return Optional.absent();
        }

        Optional<UserDownload> updatedDownload;
        // Priority order: app disabled gives PAUSED, any vended pause token gives WAITING, an auto
        // download without Wi-Fi gives WAITING, and otherwise QUEUED. For example, an auto
        // download in an enabled app with no tokens and no Wi-Fi waits, and regains QUEUED only on
        // a later re-evaluation.
        if (!mDownloadEnabledStatus.isDownloadEnabled(download.mOwningAppPackageName)) {
            // Being already in the chosen state returns absent instead of a reflexive transition,
            // so callers read absent as "nothing to persist or notify".
            updatedDownload = currentState == UserDownloadState.PAUSED
                    ? Optional.<UserDownload>absent()
                    : attemptStateTransition(download, UserDownloadState.PAUSED, Optional.<MediaErrorCode>absent());
        } else if (mPauseTokenVendor.hasAnyVendedTokens()) {
            updatedDownload = currentState == UserDownloadState.WAITING
                    ? Optional.<UserDownload>absent()
                    : attemptStateTransition(download, UserDownloadState.WAITING, Optional.<MediaErrorCode>absent());
        } else if (download.mIsAutoDownload && !NetworkConnectionManager.getInstance().hasWifiConnection()) {
            updatedDownload = currentState == UserDownloadState.WAITING
                    ? Optional.<UserDownload>absent()
                    : attemptStateTransition(download, UserDownloadState.WAITING, Optional.<MediaErrorCode>absent());
        } else {
            updatedDownload = currentState == UserDownloadState.QUEUED
                    ? Optional.<UserDownload>absent()
                    : attemptStateTransition(download, UserDownloadState.QUEUED, Optional.<MediaErrorCode>absent());
        }

        return updatedDownload;
    }

    /**
     * Deletes the specified download from disk for the user that owns it. Idle downloads without any
     * progress are removed right away; other downloads are moved to the deletion queue.
     *
     * @param download the download to delete.
     */
    public Optional<UserDownload> delete(final UserDownload download, final DeletionCause cause) {
        // Requires the delayed initialization latch; the deletion and the queue-timing refresh
        // both run under the executor lock.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(cause, "cause");

        final Optional<UserDownload> updatedDownload;
        final Key key = mExecutorLock.lock("delete");
        try {
            // deleteLocked picks the route: immediate removal or DELETE_REQUESTED at the tail of
            // the deletion queue.
            updatedDownload = deleteLocked(download, cause);
            // Only a present result, meaning a download that was removed or queued for deletion,
            // cancels its queued-in-session notification and reports the cause.
            if (updatedDownload.isPresent()) {
                mQueuedInSessionNotificationManager.addCancel(updatedDownload.get().mDownloadKey.mAsin);
                mDownloadEventReporter.reportOperationWithCause(updatedDownload.get(), cause);
            }
            // Queue timings are refreshed even when nothing was deleted, because the queue head
            // may have changed.
            updateTimeToDownloadMetricsOnQueueOrderingChange();
        } finally {
            mExecutorLock.unlock(key);
        }

        return updatedDownload;
    }

    /**
     * Finalizes the removal of a {@link UserDownload}.
     *
     * @param download Download to remove.
     */
    public final ListenableFuture<UserDownload> deleteDownloadRecord(final UserDownload download) {
        // The lock is held while the availability cache, the rights-release submission and the
        // persistence removal happen, so all three see the same download set.
        final Key key = mExecutorLock.lock("deleteDownloadRecord");
        try {
            // Mark the download as no longer available
            mUserDownloadAvailabilityCache.markAsUnavailable(download);
            // The snapshot is taken before the record is removed, so the download being deleted is
            // still part of the set given to releaseRights.
            final ImmutableSet<UserDownload> allDownloads = mDownloadPersistance.getAllDownloads();

            // Rights are released on the single background thread, which first waits for media
            // initialization; this method returns without waiting for that work.
            mReleaseRightsExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mInitializationLatchMedia.waitOnInitializationUninterruptibly();
                    mUserDownloadLicenseHelper.releaseRights(download,
                            allDownloads,
                            LicenseOperationCause.LICENSE_REMOVED_DOWNLOAD_DELETED,
                            RightsOperationCause.RIGHTS_RELEASED_DOWNLOAD_DELETED);
                }
            });

            // The returned future completes when the persistence removal finishes; nothing here
            // waits on it.
            final ListenableFuture<UserDownload> deleteFuture = mDownloadPersistance.remove(download);

            // Re-enable downloads for the owning app once it has nothing left in its queue.
            if (mAppUidManager.isAIVPackage(download.mOwningAppPackageName)
                    || AppUidManager.isPVVRPackage(download.mOwningAppPackageName)) {
                // The snapshot is the current user's queue, filtered down to the deleted
                // download's owning app. When nothing of that app is left, its downloading is
                // switched back on, calling enable from inside this locked section.
                final ImmutableList<UserDownload> userQueue = mDownloadQueueManager.getDownloadQueueSnapshot(
                        mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser());
                final Collection<UserDownload> sameOwningAppDownloads = Collections2.filter(userQueue,
                        new UserDownloadFilter.OwningAppFilter(download.mOwningAppPackageName));
                if (sameOwningAppDownloads.isEmpty()) {
                    enable(EnableCause.USER_DOWNLOAD_QUEUE_EMPTY, download.mOwningAppPackageName);
                }
            }

            return deleteFuture;
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * The caller must hold the lock. ReadyNow downloads, and idle downloads with no progress, go
     * straight to DELETED with their record removed. Anything else moves to DELETE_REQUESTED at
     * the tail of the owner's deletion queue. Absent means the download was not persisted or the
     * transition failed.
     */
    public final Optional<UserDownload> deleteLocked(final UserDownload download, final DeletionCause cause) {
        mExecutorLock.checkLocked("deleteLocked");
        final Optional<UserDownload> persistedDownload = getLatestVersion(download);
        final UserDownload updatedDownload;

        if (!persistedDownload.isPresent()) {
            return Optional.absent();
        } else {
            updatedDownload = persistedDownload.get();

            // ReadyNow downloads are deleted right away and the ReadyNow component is told about it.
            if (mReadyNowFacilitator.isReadyNowDownload(updatedDownload)) {
                // The transition comes before the ReadyNow side is told, so the DELETED result is
                // returned whatever the weak check below decides.
                Optional<UserDownload> optionalUserDownload = transitionToDeletedState(updatedDownload);
                final ReadyNowFacilitator readyNowFacilitator = mReadyNowFacilitator;
                readyNowFacilitator.mInitializationLatch.checkInitialized();
                // Only when the weak check passes is the ReadyNow component told, and a
                // DO_NOT_DOWNLOAD feedback event for this ASIN queued asynchronously under the
                // current profile's token key.
                if (readyNowFacilitator.checkReadyNowDownloadWeakly(updatedDownload)) {
                    readyNowFacilitator.mReadyNowCommunicator.delete(updatedDownload, cause);
                    // Tell the suggestions service not to suggest this title again
                    final ReadyNowSuggestionsManager suggestionsManager = readyNowFacilitator.mReadyNowSuggestionsManager;
                    final String asin = updatedDownload.mDownloadKey.mAsin;
                    Preconditions.checkNotNull(asin, "asin");
                    final ImmutableMap<String, String> feedback = ImmutableMap.of("feedbackType", "DO_NOT_DOWNLOAD",
                            "version", "2", "context", "readynow", "asin", asin);
                    final BaseEventData eventData = new BaseEventData(ClientEventType.READY_NOW_SUGGESTION,
                            "ReadyNowSuggestion", "", EventPriority.Medium, asin,
                            JSONUtils.getMapAsJsonString(feedback),
                            MediaSystemSharedDependencies.SingletonHolder.sInstance.getIdentityShim()
                                    .getTokenKeyForCurrentProfile());
                    suggestionsManager.mEventManager.processEventAsync(eventData);
                }
                return optionalUserDownload;
            }

            // An idle download that hasn't made any progress can be deleted right away.
            if (IDLE_INCOMPLETE_STATES.contains(updatedDownload.mState)
                    && updatedDownload.getPercentage() == 0f) {
                return transitionToDeletedState(updatedDownload);
            }

            // A download already in DELETE_REQUESTED comes back unchanged from the reflexive case
            // and still takes the present branch, so it is placed at the tail again.
            Optional<UserDownload> deletionRequestedOptional = attemptStateTransition(updatedDownload,
                    UserDownloadState.DELETE_REQUESTED, Optional.<MediaErrorCode>absent());

            if (deletionRequestedOptional.isPresent()) {
                // Put the download at the end of the deletion queue.
                int queuePosition = 0;
                mDownloadQueueManager.mInitializationLatch.checkInitialized();
                final DownloadQueueFactory.UserDownloadQueue deletionQueue = mDownloadQueueManager.mDeletionQueue;
                // The tail position is one past the highest position in the registered user's
                // deletion queue snapshot, and 0 when the queue is empty; for example, positions
                // 0, 1 and 4 give 5.
                for (final UserDownload queuedDownload : deletionQueue.getQueueSnapshot(
                        mMediaSystemSharedDependencies.getIdentityShim().getRegisteredUser(updatedDownload.getUserId()))) {
                    queuePosition = Math.max(queuePosition, queuedDownload.getQueuePosition() + 1);
                }
                final UserDownload.Builder builder = UserDownload.newBuilder(deletionRequestedOptional.get());
                builder.mQueuePosition = queuePosition;
                // Progress is reset to 0, so the deletion progress reported later by
                // updateDeletionProgress starts from zero.
                builder.updateProgress(ProgressMilestone.NOT_READY_TO_WATCH, 0f);
                final UserDownload deletionQueueDownload = builder.build();

                // Persisted before notifying; notifyStateUpdate writes again only for DOWNLOADED,
                // which cannot apply to a DELETE_REQUESTED copy.
                mDownloadPersistance.update(deletionQueueDownload);
                final UserDownload notifiedDownload = notifyStateUpdate(deletionQueueDownload);

                updateTimeToDownloadMetricsOnQueueOrderingChange();
                // The refresh lets the inner executor pick up the new deletion job.
                refreshCurrentTask();
                return Optional.of(notifiedDownload);
            }
            return Optional.absent();
        }
    }

    /*
    * Handles download deletion where download asset is deleted from disk, but the download
    * record is retained in the db with error state.
    **/
    public final Optional<UserDownload> deleteWithErrorCode(final UserDownload download, MediaErrorCode mediaErrorCode) {
        mInitializationLatch.checkInitialized();
        final Key key = mExecutorLock.lock("deleteWithErrorCode");
        try {
            Optional<UserDownload> updatedDownload = getLatestVersion(download);
            // The weak check flags a missing download, and the explicit return turns it into
            // absent.
            Preconditions2.checkStateWeakly(updatedDownload.isPresent(), "Cannot re-download the UserDownload: %s", download);
            if (!updatedDownload.isPresent()) {
                return Optional.absent();
            }

            // same file name as in the original UserDownload build. Reuse logic here to generate it.
            File relativePathFromTitleId = mDownloadLocationConfig
                    .getRelativePathFromTitleId(updatedDownload.get().mDownloadKey.mAsin);
            // The ASIN-derived relative path and the best available absolute path for the
            // download's current location give the storage path of the replacement record.
            Pair<UserDownloadLocation, File> currentPathAndLocation =
                    mDownloadLocationConfig.getBestAvailableAbsolutePath(updatedDownload.get().mUserDownloadLocation,
                            relativePathFromTitleId);

            // recreateWithNewConfig resets progress and sets QUEUED, which is then overridden with
            // ERROR and the given code, and the DRM data is dropped. The replacement record
            // therefore looks like a fresh download that failed, rather than a completed one.
            UserDownload.Builder newReDownloadBuilder = recreateWithNewConfig(updatedDownload.get());
            newReDownloadBuilder.setState(UserDownloadState.ERROR);
            newReDownloadBuilder.setPersistedErrorCode(
                    Optional.of(Preconditions.checkNotNull(mediaErrorCode, "errorCode")));
            newReDownloadBuilder.setDrmAssetId(Optional.absent());
            newReDownloadBuilder.setDrmRecord(Optional.absent()); //drm has been released

            newReDownloadBuilder.setStoragePath(currentPathAndLocation.first, currentPathAndLocation.second,
                    Optional.of(relativePathFromTitleId));

            // redownloadWithNewConfig moves the current copy to DELETE_REQUESTED and parks this
            // replacement in mDownloadsPendingChange; it takes the old record's place only after
            // the deletion job reports DELETED.
            Optional<UserDownload> newReDownload = redownloadWithNewConfig(updatedDownload.get(), newReDownloadBuilder.build());
            // The DRM removal is reported only when the deletion request actually went through.
            if (newReDownload.isPresent()) {
                mDownloadEventReporter.reportDrmStateChange(
                        DrmRecordChangeType.RECORD_REMOVED,
                        updatedDownload.get(),
                        newReDownload.get(),
                        ImmutableSet.of(updatedDownload.get())
                );
            }
            return newReDownload;
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Disables downloading for the given app.
     */
    public void disable(final DisableCause cause, String owningAppPackageName) {
        // Requires initialization and a non-null cause and package name; the flag change and its
        // effects run under the executor lock.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(cause, "cause");
        Preconditions.checkNotNull(owningAppPackageName, "owningAppPackageName");

        DLog.logf("DWNLD Disabling the download executor for app %s, cause %s", owningAppPackageName, cause);

        final Key key = mExecutorLock.lock("disable");
        try {
            // Queue timings are settled before the flag flips, so time up to now is credited under
            // the old enabled status.
            updateTimeToDownloadMetricsOnQueueOrderingChange();
            mDownloadEnabledStatus.setDownloadEnabledFlag(owningAppPackageName, false);
            // Idle downloads are re-evaluated under the new flag; for example, this app's QUEUED
            // and WAITING downloads move to PAUSED.
            updateIdleDownloadsBasedOnQueueStatus(cause);
            refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Mirror of disable. Queue timings are settled first, then the flag is set, and the app's
     * PAUSED downloads return to QUEUED or WAITING according to pause tokens and Wi-Fi.
     */
    public void enable(final EnableCause cause, String owningAppPackageName) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(cause, "cause");
        Preconditions.checkNotNull(owningAppPackageName, "owningAppPackageName");

        DLog.logf("DWNLD Enabling the download executor for app %s, cause %s", owningAppPackageName, cause);
        final Key key = mExecutorLock.lock("enable");
        try {
            updateTimeToDownloadMetricsOnQueueOrderingChange();
            mDownloadEnabledStatus.setDownloadEnabledFlag(owningAppPackageName, true);
            updateIdleDownloadsBasedOnQueueStatus(cause);
            refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Examines the filesystem to see which locations are currently available for download.
     *
     * @return the download keys of the currently available downloads.
     */
    public final ImmutableSet<String> getAllAvailableDownloadKeys() {
        // The filesystem is examined without holding the executor lock.
        Preconditions.checkState(!mExecutorLock.mLock.isHeldByCurrentThread(),
                "%s lock must not be held while performing %s operation", mExecutorLock.mLockName,
                "getAllAvailableDownloadKeys");
        // Traced at debug level under the executor's class name, so slow filesystem checks appear
        // in profiling.
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:CheckDownloadAvailability",
                UserDownloadExecutor.class.getSimpleName());
        try {
            // Without an external storage path, no SD-card download can be available, so an empty
            // set is returned without scanning.
            final File externalDownloadDir = mStorageHelper.getExternalStoragePath().orNull();
            if (externalDownloadDir == null) {
                return ImmutableSet.of();
            }

            final ImmutableSet.Builder<String> availableDownloadsBuilder = new ImmutableSet.Builder<String>();
            for (final UserDownload download : mDownloadPersistance.getAllDownloads()) {
                // Prefers the absolute path resolved from the location and the relative path, and
                // falls back to the stored absolute path when none resolves.
                final Optional<File> storagePath = mDownloadLocationConfig.getAbsoluteStoragePathIfAvailable(
                        download.mUserDownloadLocation, download.mRelativeStoragePath.orNull());
                final File storageFile = storagePath.or(download.mStoragePath);

                // Only downloads on the SD card whose storage exists are counted.
                if (download.mUserDownloadLocation == UserDownloadLocation.SD_CARD && storageFile.exists()) {
                    // Uses the opaque key, the same key onExternalStorageAvailable matches
                    // downloads against.
                    availableDownloadsBuilder.add(download.getOpaqueDownloadKey());
                }
            }

            return availableDownloadsBuilder.build();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Looks up the persisted copy matching the download. Absent is flagged weakly but still
     * returned, so each caller must handle absent itself.
     */
    public Optional<UserDownload> getLatestVersion(final UserDownload download) {
        final Optional<UserDownload> updatedDownload = mDownloadPersistance.getPersistedDownload(download);
        Preconditions2.checkStateWeakly(updatedDownload.isPresent(),
                "Attempting an update for a download that is not in persistence: %s",
                download);
        return updatedDownload;
    }

    /**
     * Returns a set of {@link PauseCause}.
     *
     * @return set of currently vended {@link PauseCause}s.
     */
    public ImmutableSet<PauseCause> getPauseStatus() {
        mInitializationLatch.checkInitialized();
        final Key key = mExecutorLock.lock("getPauseStatus");
        try {
            // Returns the causes of all vended tokens; an empty set means nothing is paused.
            return mPauseTokenVendor.getVendedTokenCauses();
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Returns the position after the last download in the user's download queue.
     *
     * @param download download to check
     * @return the next free position within the download queue
     */
    public final int getQueuePosition(final UserDownload download) {
        // The caller must hold the lock. This scans the registered user's download queue; for
        // example, positions 2 and 7 give 8, and an empty queue gives 0.
        mExecutorLock.checkLocked("getQueuePosition");
        final ImmutableList<UserDownload> downloadQueue = mDownloadQueueManager.getDownloadQueueSnapshot(
                mMediaSystemSharedDependencies.getIdentityShim().getRegisteredUser(download.getUserId()));
        int queuePosition = 0;
        for (final UserDownload queuedDownload : downloadQueue) {
            queuePosition = Math.max(queuePosition, queuedDownload.getQueuePosition() + 1);
        }
        return queuePosition;
    }

    /**
     * Licensing-specific error handling. Only {@link ServiceErrorCode#DOWNLOAD_NOT_OWNED} is handled.
     * @param download the download that encountered a DRM error
     * @param mediaErrorCode the error code encountered
     * @return the updated download if the error was handled, absent otherwise.
     */
    public Optional<UserDownload> handleLicenseError(final UserDownload download, final MediaErrorCode mediaErrorCode) {
        // Any other code returns absent, which updateDownloadState reads as "not handled" and
        // answers with a plain ERROR transition.
        if (mediaErrorCode != ServiceErrorCode.DOWNLOAD_NOT_OWNED) {
            return Optional.absent();
        }

        final Key key = mExecutorLock.lock("handleLicenseError");
        Optional<UserDownload> updatedDownload;
        try {
            Optional<UserDownload> persistenceResult = getLatestVersion(download);
            UserDownload dbDownload = persistenceResult.orNull();
            // The download may have been removed since the error arose; that case is logged and
            // left alone.
            if (dbDownload == null) {
                DLog.logf("DWNLD handleLicenseError() no-op - updated download not found; download: %s",
                        download);
                return Optional.absent();
            }

            // Configuration chooses between deleting the download outright and releasing its
            // rights while keeping the record as errored.
            if (mConfig.mDeleteOnDownloadNotOwned.getValue().booleanValue()) {
                DLog.logf("DWNLD handleLicenseError() - received error %s with instruction to delete download: %s",
                        mediaErrorCode, dbDownload);
                updatedDownload = delete(dbDownload, DeletionCause.PRS_DELETE);
            } else {
                DLog.logf("DWNLD handleLicenseError() - received error %s with instruction to render download unplayable: %s",
                        mediaErrorCode, dbDownload);
                updatedDownload = releaseRightsAndDisableDownload(dbDownload,
                        LicenseOperationCause.LICENSE_REMOVED_PRS_DIRECTIVE,
                        RightsOperationCause.RIGHTS_RELEASED_PRS_DIRECTIVE,
                        mediaErrorCode,
                        MarkAsErroredCause.PRS_RENDER_UNPLAYABLE);
            }
        } finally {
            mExecutorLock.unlock(key);
        }
        return updatedDownload;
    }

    /**
     * Makes the requested {@link UserDownload} active by moving it to the top of the queue for a user
     * and refreshing the current task.  Must be in the queue.
     *
     * @param download The download to move.
     * @param cause the cause to report for this operation
     */
    public UserDownload makeActive(final UserDownload download, final MakeActiveCause cause) {
        mInitializationLatch.checkInitialized();
        final Key key = mExecutorLock.lock("makeActive");
        try {
            final Optional<UserDownload> persistedDownload = getLatestVersion(download);
            // If the download is no longer persisted, the caller's object is returned unchanged
            // and nothing is reported.
            UserDownload updatedDownload = download;
            if (persistedDownload.isPresent()) {
                ImmutableList<UserDownload> downloadQueue = mDownloadQueueManager.getDownloadQueueSnapshot(
                        mMediaSystemSharedDependencies.getIdentityShim().getRegisteredUser(download.getUserId()));
                // Promotion works against the registered user's queue snapshot. The owning app is
                // then enabled, so a download paused by a disabled app can actually start.
                updatedDownload = mDownloadQueueManager.promoteDownloadToFrontOfQueue(persistedDownload.get(), downloadQueue);

                enable(EnableCause.USER_MAKE_ACTIVE, updatedDownload.mOwningAppPackageName);
                refreshCurrentTask();
                DLog.logf("DWNLD Moved download %s to front of queue", updatedDownload);

                mDownloadEventReporter.reportOperationWithCause(updatedDownload, cause);
            }

            return updatedDownload;
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Errors a given download. Depending on configuration for the error code, the download's assets are
     * deleted and the record is kept in error state, or the download is just marked as errored.
     *
     * @param download the {@code Downloadable} to error.
     * @param mediaErrorCode the {@code MediaErrorCode} to error with.
     * @param cause the cause to report for this operation
     * @return the updated download if it was errored, absent otherwise.
     */
    public Optional<UserDownload> markAsErrored(final UserDownload download, final MediaErrorCode mediaErrorCode, final MarkAsErroredCause cause) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(mediaErrorCode, "mediaErrorCode");
        Preconditions.checkNotNull(cause, "cause");

        final Key key = mExecutorLock.lock("markAsErrored");
        Optional<UserDownload> updatedDownload;

        try {
            // The configured set holds names of codes that require deletion. A listed code deletes
            // the assets and keeps the record in ERROR through deleteWithErrorCode; any other code
            // only changes the state.
            if (mConfig.mMarkErroredMustDeleteDownload.getValue().contains(mediaErrorCode.getName())) {
                updatedDownload = deleteWithErrorCode(download, mediaErrorCode);
            } else {
                updatedDownload = markWithErrorCode(download, mediaErrorCode);
            }
            if (updatedDownload.isPresent()) {
                // The caller's download object is reported, not the updated copy.
                mDownloadEventReporter.reportOperationWithCause(download, cause);
            }
            return updatedDownload;

        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Marks the download as mediaErrorCode.
     *
     * Note: if the download is already errored with the same code, this will have no effect.
     * @param download the download to override.
     * @param mediaErrorCode the {@code MediaErrorCode} to mark the {@code UserDownload} as.
     *
     * @return Updated download if it is marked as errored, {@code Optional.absent} otherwise.
     */
    public final Optional<UserDownload> markWithErrorCode(final UserDownload download, final MediaErrorCode mediaErrorCode) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(mediaErrorCode, "mediaErrorCode");
        Optional<UserDownload> markedAsErroredDownload = Optional.absent();
        final Key key = mExecutorLock.lock("markWithErrorCode");

        try {
            final Optional<UserDownload>  updatedDownloadOptional = getLatestVersion(download);
            if(!updatedDownloadOptional.isPresent()) {
                DLog.logf("DWNLD Not marking download : %s as errored since it's not present", download);
                return Optional.absent();
            }
            final UserDownload updatedDownload = updatedDownloadOptional.get();
            // Codes are compared by reference with the persisted code. The same code again is a
            // no-op that returns absent, even for codes in ALLOWED_ERROR_CODE_OVERRIDES.
            if (mediaErrorCode != updatedDownload.getErrorCode().orNull()) {
                final Optional<UserDownload> didErrorDownload = attemptStateTransition(updatedDownload,
                                                                                        UserDownloadState.ERROR,
                                                                                        Optional.of(mediaErrorCode));

                Preconditions2.checkStateWeakly(didErrorDownload.isPresent(),
                        "Did not receive a valid download after state transition for download : %s",
                        updatedDownloadOptional.get());

                if (!didErrorDownload.isPresent()) {
                    return Optional.absent();
                }

                final UserDownload finalUpdatedDownload = didErrorDownload.get();
                DLog.logf("DWNLD Marked following download as errored "
                                  + "download: %s, errorCode: %s, previous download status: %s",
                          finalUpdatedDownload, mediaErrorCode, download.mState);
                // Persist, notify and then refresh, so the inner executor stops treating an
                // errored download as runnable.
                mDownloadPersistance.update(finalUpdatedDownload);
                markedAsErroredDownload = Optional.of(notifyStateUpdate(finalUpdatedDownload));
                refreshCurrentTask();
            } else {
                DLog.logf("DWNLD Not marking download : %s as errored since it's already errored with the same code (%s)", download, mediaErrorCode);
            }
        } finally {
            mExecutorLock.unlock(key);
        }
        return markedAsErroredDownload;
    }

    /**
     * The caller must hold the lock. The listener notification is queued on the notifier's
     * executor. On the first notification in DOWNLOADED, mHasNotifiedCompletion is set and
     * persisted, so callers should keep the returned copy to avoid writing the flag back to false
     * later.
     */
    public final UserDownload notifyStateUpdate(final UserDownload updatedDownload) {
        mExecutorLock.checkLocked("notifyStateUpdate");
        Preconditions.checkNotNull(updatedDownload, "download");
        // The notification carries the copy passed in, before the completion flag is set.
        mDownloadNotifier.mDownloadListenerExecutor.execute(mDownloadNotifier.new NotifyStateUpdate(updatedDownload));
        final UserDownload afterUpdateDownload;
        if (updatedDownload.mState == UserDownloadState.DOWNLOADED && !updatedDownload.mHasNotifiedCompletion) {
            final UserDownload.Builder builder = UserDownload.newBuilder(updatedDownload);
            builder.mHasNotifiedCompletion = true;
            afterUpdateDownload = builder.build();
            mDownloadPersistance.update(afterUpdateDownload);
        } else {
            afterUpdateDownload = updatedDownload;
        }
        return afterUpdateDownload;
    }

    public final void onExternalStorageAvailable() {
        // Computed before the lock is taken, because getAllAvailableDownloadKeys requires that the
        // lock not be held.
        final ImmutableSet<String> availableDownloads = getAllAvailableDownloadKeys();
        final Key key = mExecutorLock.lock("onExternalStorageAvailable");
        try {
            // Preferred locations are applied first, so idle downloads with no progress point at
            // the new storage before availability is evaluated.
            updateDownloadsWithPreferredDownloadLocation();
            final ImmutableSet.Builder<UserDownload> becomeAvailableBuilder = new ImmutableSet.Builder<UserDownload>();
            for (final UserDownload download : mDownloadPersistance.getAllDownloads()) {
                // Available means stored on the SD card and present in the key set gathered above.
                boolean isDownloadAvailable = download.mUserDownloadLocation == UserDownloadLocation.SD_CARD
                        && availableDownloads.contains(download.getOpaqueDownloadKey());

                if (!isDownloadAvailable) {
                    if (download.mUserDownloadLocation == UserDownloadLocation.SD_CARD) {
                        // SD-card downloads missing from the card are errored as MEDIA_EJECTED
                        // only if they have progress and are in a download state; unstarted ones
                        // are left alone.
                        if(download.getPercentage() > 0.f
                                && DownloadQueueFactory.DOWNLOAD_STATES.contains(download.mState)) {
                            markAsErrored(download, StandardErrorCode.MEDIA_EJECTED, MarkAsErroredCause.MEDIA_EJECTED);
                        }
                    }
                } else if (download.mState == UserDownloadState.DOWNLOADED) {
                    // A DOWNLOADED SD-card download found on the card is collected for the
                    // availability-changed notification.
                    DLog.logf("DWNLD Download availability is changed due to external storage change: %s", download);
                    becomeAvailableBuilder.add(download);
                } else if (download.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED))) { // data of an ejected SD card is back
                    // A download errored by an earlier ejection goes back to its idle state now
                    // that its data is back.
                    final Optional<UserDownload> userDownload = attemptTransitionToIdleState(download);
                    final boolean didIdleDownload = userDownload.isPresent();

                    Preconditions2.checkStateWeakly(didIdleDownload,
                            "Did not receive a valid download after state transition for download : %s",
                            download);

                    if (!didIdleDownload) {
                        continue;
                    }

                    mDownloadPersistance.update(userDownload.get());
                    notifyStateUpdate(userDownload.get());
                }
            }
            // Re-read after the loop, so the cache sees the updates made by markAsErrored and by
            // the idle transitions.
            final ImmutableSet<UserDownload> allDownloads = mDownloadPersistance.getAllDownloads();
            mUserDownloadAvailabilityCache.mInitializationLatch.checkInitialized();
            Preconditions.checkNotNull(allDownloads, "downloads");
            Preconditions.checkNotNull(availableDownloads, "availableDownloadKeys");
            mUserDownloadAvailabilityCache.updateDownloadsInternal(allDownloads, availableDownloads);

            // Release the "storage state is unknown" pause token if one is held.
            if (mStorageStateUnknownPauseToken.isPresent()) {
                // resume releases the token and re-evaluates idle downloads; clearing the field
                // ensures the token is released only once.
                resume(mStorageStateUnknownPauseToken.get());
                mStorageStateUnknownPauseToken = Optional.absent();
            }
            refreshCurrentTask();
            final ImmutableSet<UserDownload> becameAvailable = becomeAvailableBuilder.build();
            Preconditions.checkNotNull(becameAvailable, "downloads");
            // Listeners hear only about downloads that became available, which may be an empty
            // set.
            mDownloadNotifier.mDownloadListenerExecutor.execute(
                    mDownloadNotifier.new NotifyDownloadAvailabilityChanged(becameAvailable));
            // The SD-card state counters are reported on each storage event.
            reportSDCardAvailability();
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    public final void onExternalStorageUnavailable() {
        // As with mounting, the keys are read before the lock is taken.
        final ImmutableSet<String> availableDownloads = getAllAvailableDownloadKeys();
        final Key key = mExecutorLock.lock("onExternalStorageUnavailable");
        try {
            updateDownloadsWithPreferredDownloadLocation();
            final ImmutableSet.Builder<UserDownload> becomeUnavailableBuilder = new ImmutableSet.Builder<UserDownload>();
            for (final UserDownload download : mDownloadPersistance.getAllDownloads()) {
                // Only SD-card downloads with progress are affected. Those in a download state are
                // errored as MEDIA_EJECTED; the rest, such as DOWNLOADED ones, are listed as
                // having become unavailable.
                if (download.mUserDownloadLocation == UserDownloadLocation.SD_CARD
                        && download.getPercentage() > 0.0f) {
                    if (DownloadQueueFactory.DOWNLOAD_STATES.contains(download.mState)) {
                        markAsErrored(download, StandardErrorCode.MEDIA_EJECTED, MarkAsErroredCause.MEDIA_EJECTED);
                    } else {
                        DLog.logf("DWNLD Download availability is changed due to external storage change: %s", download);
                        becomeUnavailableBuilder.add(download);
                    }
                }
            }
            // Re-read so the availability cache sees the MEDIA_EJECTED errors written in the loop.
            final ImmutableSet<UserDownload> allDownloads = mDownloadPersistance.getAllDownloads();
            mUserDownloadAvailabilityCache.mInitializationLatch.checkInitialized();
            Preconditions.checkNotNull(allDownloads, "downloads");
            Preconditions.checkNotNull(availableDownloads, "availableDownloadKeys");
            mUserDownloadAvailabilityCache.updateDownloadsInternal(allDownloads, availableDownloads);

            // Release the "storage state is unknown" pause token if one is held.
            if (mStorageStateUnknownPauseToken.isPresent()) {
                resume(mStorageStateUnknownPauseToken.get());
                mStorageStateUnknownPauseToken = Optional.absent();
            }
            refreshCurrentTask();
            final ImmutableSet<UserDownload> becameUnavailable = becomeUnavailableBuilder.build();
            Preconditions.checkNotNull(becameUnavailable, "downloads");
            mDownloadNotifier.mDownloadListenerExecutor.execute(
                    mDownloadNotifier.new NotifyDownloadAvailabilityChanged(becameUnavailable));
            reportSDCardAvailability();
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Adapts storage mount events to the two availability handlers. Each handler reads
     * availability before taking the lock, so these callbacks must not be invoked while the
     * executor lock is held.
     */
    public class OnExternalStorageMountListener implements ExternalStorageStatusChangeListener {

        @Override
        public void onExternalStorageMounted() {
            DLog.logf("DWNLD External storage changed: mounted");
            UserDownloadExecutor.this.onExternalStorageAvailable();
        }

        @Override
        public void onExternalStorageUnmounted() {
            DLog.logf("DWNLD External storage changed: unmounted");
            UserDownloadExecutor.this.onExternalStorageUnavailable();
        }
    }

    /**
     * Every Downloadable passed here must be a UserDownloadJob; the cast fails otherwise.
     */
    @Override
    public void onJobStarted(final Downloadable downloadable) {
        final UserDownloadJob job = (UserDownloadJob)downloadable;

        final Key key = mExecutorLock.lock("onDownloadJobStarted");
        try {
            // Jobs no longer in the queue are ignored, so late callbacks for removed downloads
            // change nothing.
            if (!mDownloadQueueManager.isJobInQueue(job)) {
                return;
            }

            if (job.mDownloadableState == Downloadable.DownloadableState.QUEUED) {
                final UserDownload download = job.mDownload;
                // An SD-card download starting while no external download directory is available
                // is errored instead of started.
                if (download.mUserDownloadLocation == UserDownloadLocation.SD_CARD
                        && !mStorageHelper.getExternalDownloadDir().isPresent()) {
                    markAsErrored(download, StandardErrorCode.MEDIA_EJECTED, MarkAsErroredCause.MEDIA_EJECTED);
                    return;
                }

                final Optional<UserDownload> downloadStateUpdate = attemptStateTransition(download, UserDownloadState.DOWNLOADING,
                                                                                          Optional.<MediaErrorCode>absent());
                // On success, the DOWNLOADING copy has the builder's inactive-duration increment
                // applied, is marked available in the cache, and is then persisted and notified.
                if (downloadStateUpdate.isPresent()) {
                    UserDownload updatedDownload = downloadStateUpdate.get();
                    UserDownload.Builder builder = UserDownload.newBuilder(updatedDownload);
                    builder.incrementExecutionInactiveDurationFromLastTimeOfActivity();
                    updatedDownload = builder.build();

                    mUserDownloadAvailabilityCache.markAsAvailable(updatedDownload);
                    mDownloadPersistance.update(updatedDownload);
                    notifyStateUpdate(updatedDownload);
                }
            } else if (job.mDownloadableState == Downloadable.DownloadableState.DELETE_IMMEDIATELY) {
                // Move from DELETE_REQUESTED to DELETING.
                final Optional<UserDownload> userDownload = attemptStateTransition(job.mDownload,
                                                                                   UserDownloadState.DELETING,
                                                                                   Optional.<MediaErrorCode>absent());
                // A failed transition, for example when the download is not in DELETE_REQUESTED,
                // leaves the record untouched.
                if (userDownload.isPresent()) {
                    mDownloadPersistance.update(userDownload.get());
                    notifyStateUpdate(userDownload.get());
                }
            }
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Pauses all download activity by vending a PauseToken.
     *
     * @param cause cause for pausing downloads.
     * @return the vended PauseToken
     */
    public PauseToken pause(final PauseCause cause) {
        // Each call vends its own token. Downloads stay in WAITING until every vended token is
        // released, because attemptTransitionToIdleState checks hasAnyVendedTokens.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(cause, "cause");
        final Key key = mExecutorLock.lock("pause");
        PauseToken pauseToken = null;
        try {
            pauseToken = mPauseTokenVendor.requestToken(cause);
            DLog.logf("DWNLD Acquired pause token: %s", pauseToken);
            // Idle downloads move to WAITING right away, and the refresh lets the inner executor
            // see the pause.
            updateIdleDownloadsBasedOnQueueStatus(cause);
            refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(key);
        }
        return pauseToken;
    }

    /**
     * The caller must hold the lock. Decides whether a new download may replace an existing record
     * with the same key: true means queue it after the old record is removed, and false means keep
     * the existing one. A new request from a package that neither app package check accepts throws
     * DuplicateUserDownloadRequestException.
     */
    public final boolean prepareToRedownloadIfNecessary(final UserDownload newDownload,
                                final Optional<UserDownload> optionalExistingDownload)
            throws UserDownloadRequest.DuplicateUserDownloadRequestException {
        mExecutorLock.checkLocked("prepareToRedownloadIfNecessary");
        // Without an existing record there is nothing to replace.
        if (!optionalExistingDownload.isPresent()) {
            return true;
        }

        final UserDownload existingDownload = optionalExistingDownload.get();
        final boolean isExistingDownloadAvailable = mDownloadSharing.isDownloadAccessible(existingDownload);

        // "Different app" means the package passes neither the isAIVPackage check nor the
        // isPVVRPackage check.
        final boolean isExistingDownloadFromDifferentApp = !mAppUidManager.isAIVPackage(
                existingDownload.mOwningAppPackageName)
                && !AppUidManager.isPVVRPackage(existingDownload.mOwningAppPackageName);

        final boolean isNewDownloadFromDifferentApp =
                !mAppUidManager.isAIVPackage(newDownload.mOwningAppPackageName)
                        && !AppUidManager.isPVVRPackage(newDownload.mOwningAppPackageName);

        // New requests from other apps always throw, before the existing download is looked at.
        if (isNewDownloadFromDifferentApp) {
            DLog.warnf("DWNLD App with package name %s tried to re-queue existing download",
                    newDownload.mOwningAppPackageName);

            if (mReadyNowFacilitator.isReadyNowDownload(newDownload)) {
                mReadyNowFacilitator.reportStatus(newDownload, ReportState.ENQUEUE_FAILURE);
            }

            throw new UserDownloadRequest.DuplicateUserDownloadRequestException(
                    "Duplicate download request");
        }

        // An existing download owned by another app is always replaced, even when it is available,
        // and a ReadyNow owner is told SAVE_FAILURE.
        if (isExistingDownloadFromDifferentApp) {
            DLog.logf("DWNLD User queued an existing download owned by app with package name: %s",
                    existingDownload.mOwningAppPackageName);

            if (mReadyNowFacilitator.isReadyNowDownload(existingDownload)) {
                mReadyNowFacilitator.reportStatus(existingDownload, ReportState.SAVE_FAILURE);
            }

        } else if (isExistingDownloadAvailable) {
            // Don't re-download a user's own download that is already available.
            Preconditions2.failWeakly("Cannot re-queue a user download that already exists and is currently available: %s", newDownload);
            // The existing, available download is kept, and the duplicate request is reported as
            // an internal error.
            mDownloadEventReporter.reportOperationWithCause(newDownload, InternalErrorCause.DUPLICATE_QUEUE_REQUEST);

            return false;
        }

        // Remove the existing download so the new one can be queued.
        Optional<UserDownload> deletion = attemptStateTransition(
                existingDownload, UserDownloadState.DELETED, Optional.<MediaErrorCode>absent());

        if (!deletion.isPresent()) {
            return false;
        }

        deleteDownloadRecord(deletion.get());

        // The redownload cause records whether another app's download or the user's own
        // unavailable download was replaced.
        RedownloadCause redownloadCause = isExistingDownloadFromDifferentApp
                ? RedownloadCause.USER_INITIATED_INCOMPLETE_READYNOW_DOWNLOAD
                : RedownloadCause.UNAVAILABLE_DOWNLOAD_QUEUED_TO_NEW_STORAGE_MEDIUM;

        mDownloadEventReporter.reportOperationWithCause(newDownload, redownloadCause);
        return true;
    }

    /**
     * Adds a Downloadable to the downloading queue.
     *
     * @param request The request that forms the bundle of assets to be downloaded.
     * @param cause the cause to report for this operation
     * @param metadata client-specific metadata that will be carried along with the download.
     *
     * @return the queued download, or the existing download if it shouldn't be redownloaded.
     * @throws UserDownloadRequest.DuplicateUserDownloadRequestException
     * @throws UserDownloadRequest.IllegalUserDownloadRequestException
     */
    public UserDownload queue(final UserDownloadRequest request, final QueueCause cause, final UserDownloadMetadata metadata)
            throws UserDownloadRequest.IllegalUserDownloadRequestException,
            UserDownloadRequest.DuplicateUserDownloadRequestException {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(request, "request");
        Preconditions.checkNotNull(cause, "cause");
        Preconditions.checkNotNull(metadata, "userDownloadMetadata");

        UserDownload queuedDownload;
        final Key key = mExecutorLock.lock("queue");
        try {
            // The request is converted first, so the existing record can be looked up by the new
            // download's key.
            final UserDownload newDownload = request.convertToUserDownload(metadata);
            final Optional<UserDownload> existingDownload = mDownloadPersistance.getPersistedDownload(newDownload);
            // May throw DuplicateUserDownloadRequestException, which propagates after finally has
            // released the lock.
            final boolean canQueue = prepareToRedownloadIfNecessary(newDownload, existingDownload);

            // canQueue is false only when there is an existing record, which is then returned
            // unchanged.
            if (existingDownload.isPresent() && !canQueue) {
                DLog.logf("DWNLD %s was not queued because it already exists and shouldn't be redownloaded",
                        existingDownload.get());
                return existingDownload.get();
            }

            // The new download goes to the tail of its user's queue.
            final int queuePosition = getQueuePosition(newDownload);
            UserDownload.Builder builder = UserDownload.newBuilder(newDownload);
            builder.setState(UserDownloadState.QUEUEING);
            builder.mQueuePosition = queuePosition;
            // Only SYNC_QUEUE requests become auto downloads, which later wait for Wi-Fi in
            // attemptTransitionToIdleState.
            builder.mIsAutoDownload = cause == QueueCause.SYNC_QUEUE;
            final UserDownload userDownload = builder.build();

            // The insert is asynchronous. The download is notified in QUEUEING right away, and
            // only the callback moves it to an idle state once the insert completes.
            ListenableFuture<UserDownload> queueingPersistence = mDownloadPersistance.add(userDownload, request.getAllOfferIds(metadata));
            DLog.logf("DWNLD Started database insertion for download: %s", newDownload);


            mDownloadEventReporter.reportOperationWithCause(newDownload, cause);

            // The returned download is the QUEUEING copy, not its later idle state.
            queuedDownload = notifyStateUpdate(userDownload);

            // Move the download from QUEUEING to its idle state once it has been persisted.
            Futures.addCallback(queueingPersistence,
                    new DownloadQueueingToQueuedCallback(queuedDownload),
                    MoreExecutors.newDirectExecutorService());
        } finally {
            mExecutorLock.unlock(key);
        }

        return queuedDownload;
    }

    /**
     * Returns an unbuilt builder, so callers can override state, error code, DRM data and storage
     * path before building. URL, size, session, runtime, milestones and percentage are reset, the
     * completion flag cleared and the timer restarted, so the copy starts over like a new
     * download.
     */
    public final UserDownload.Builder recreateWithNewConfig(final UserDownload failedDownload) {
        final UserDownload.Builder optionalDownloadBuilder = UserDownload.newBuilder(failedDownload);

        // Ensure contiguity: mark as queued, so that it can transition normally through all the
        // states, refreshing all the information and notifying clients.
        optionalDownloadBuilder.setState(UserDownloadState.QUEUED);
        optionalDownloadBuilder.setPersistedErrorCode(Optional.<MediaErrorCode>absent());
        optionalDownloadBuilder.mHasNotifiedCompletion = false;

        optionalDownloadBuilder.setUrl(Optional.absent());
        optionalDownloadBuilder.mFileSizeBytes = 0L;
        optionalDownloadBuilder.setSessionId(Optional.absent());

        optionalDownloadBuilder.mActualRuntime = Optional.absent();
        optionalDownloadBuilder.mProgressMilestone = ProgressMilestone.NOT_READY_TO_WATCH;
        optionalDownloadBuilder.mFurthestMilestone = ProgressMilestone.NOT_READY_TO_WATCH;

        optionalDownloadBuilder.mPercentage = 0.f;

        optionalDownloadBuilder.mTimeToDownloadMetrics = UserDownload.TimeToDownloadMetrics.UNSTARTED;
        optionalDownloadBuilder.startDownloadTimer();

        return optionalDownloadBuilder;
    }

    /**
     * Redownload an errored download. If the state transition for the current download does not
     * complete successfully, the operation won't be scheduled and the new version won't replace
     * the current one.
     *
     * @param download download to redownload, must be in an error state.
     * @param cause the cause to report for this operation
     * @return always absent.
     */
    public Optional<UserDownload> redownload(final UserDownload download, final RedownloadCause cause) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(cause, "cause");
        Key key = mExecutorLock.lock("redownload");

        try {
            // The new storage path is derived from the passed download's location before the
            // persisted copy is checked.
            final File relativePathFromTitleId = mDownloadLocationConfig.getRelativePathFromTitleId(
                    download.mDownloadKey.mAsin);
            final Pair<UserDownloadLocation, File> currentPathAndLocation =
                    mDownloadLocationConfig.getBestAvailableAbsolutePath(
                            download.mUserDownloadLocation, relativePathFromTitleId);

            Optional<UserDownload> curentDownload = getLatestVersion(download);
            // Only ERROR downloads can be redownloaded; anything else leaves everything untouched
            // and trips the weak check.
            boolean redownloadAllowed = curentDownload.isPresent()
                    && curentDownload.get().mState == UserDownloadState.ERROR;
            if (redownloadAllowed) {
                UserDownload currentDownload = curentDownload.get();
                UserDownload.Builder newReDownloadBuilder = recreateWithNewConfig(currentDownload);
                newReDownloadBuilder.setStoragePath(currentPathAndLocation.first, currentPathAndLocation.second,
                        Optional.of(relativePathFromTitleId));

                Optional<UserDownload> newReDownload = redownloadWithNewConfig(currentDownload, newReDownloadBuilder.build());
                if (newReDownload.isPresent()) {
                    // The owning app is enabled, so the replacement can run once the deletion
                    // finishes.
                    enable(EnableCause.USER_REDOWNLOAD, newReDownload.get().mOwningAppPackageName);
                    mDownloadEventReporter.reportOperationWithCause(newReDownload.get(), cause);
                }
            }
            Preconditions2.checkStateWeakly(redownloadAllowed, "Cannot re-download the UserDownload: %s", download);
            return Optional.absent();
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Moves the current copy to DELETE_REQUESTED and parks the replacement under that copy's key.
     * updateDownloadState looks it up when the deletion job reports DELETED, and writes the
     * replacement instead of removing the record.
     */
    public final Optional<UserDownload> redownloadWithNewConfig(final UserDownload currentDownload, final UserDownload updatedDownload) {
        Optional<UserDownload> downloadRequest = attemptStateTransition(
                currentDownload, UserDownloadState.DELETE_REQUESTED, Optional.<MediaErrorCode>absent());

        // On failure nothing is parked, but the inner executor is still refreshed.
        if (!downloadRequest.isPresent()) {
            refreshCurrentTask();
            return Optional.absent();
        }

        final UserDownload deletedDownload = downloadRequest.get();
        // The lookup later uses the job's download, so matching relies on UserDownload's equals
        // and hashCode, as HashMap does.
        mDownloadsPendingChange.put(deletedDownload, updatedDownload);
        mDownloadPersistance.update(deletedDownload);
        UserDownload deletionUpdatedDownload = notifyStateUpdate(deletedDownload);
        refreshCurrentTask();
        return Optional.of(deletionUpdatedDownload);
    }

    public void refreshCurrentTask() {
        // Before media initialization the call returns quietly, so state changes made earlier are
        // picked up only by a later refresh.
        mInitializationLatch.checkInitialized();
        if (!mInitializationLatchMedia.isInitialized()) {
            return;
        }
        Key key = mExecutorLock.lock("refreshCurrentTask");
        try {
            mDownloadExecutor.refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Release the download from PRS and change the download state to error.
     * An empty optional will be returned if the attempt to transition into error state fails.
     * @param dbDownload download record from persistance.
     * @param licenseOperationCause cause for releasing download license
     * @param rightsOperationCause cause for releasing download rights
     * @param mediaErrorCode error code
     * @return an empty optional if attempt to transition into error state fails, otherwise, a
     * present optional containing the download.
     */
    public final Optional<UserDownload> releaseRightsAndDisableDownload(final UserDownload dbDownload,
                                                                   final LicenseOperationCause licenseOperationCause,
                                                                   final RightsOperationCause rightsOperationCause,
                                                                   final MediaErrorCode mediaErrorCode,
                                                                   final MarkAsErroredCause markAsErroredCause) {
        // Rights are released synchronously on the calling thread, unlike the background release
        // in deleteDownloadRecord.
        mUserDownloadLicenseHelper.releaseRights(dbDownload,
                                      mDownloadPersistance.getAllDownloads(),
                                      licenseOperationCause,
                                      rightsOperationCause);

        // Remove the DRM asset id and DRM record from the persisted download.
        final UserDownload.Builder builder = UserDownload.newBuilder(dbDownload);
        builder.setDrmAssetId(Optional.absent());
        builder.setDrmRecord(Optional.absent());
        final UserDownload updatedDownload = builder.build();
        // The copy without DRM data is persisted before markAsErrored, which re-reads the latest
        // version and so errors that copy.
        mDownloadPersistance.update(updatedDownload);
        mDownloadEventReporter.reportDrmStateChange(
                DrmRecordChangeType.RECORD_REMOVED,
                dbDownload,
                updatedDownload,
                ImmutableSet.of(dbDownload));

        return markAsErrored(updatedDownload, mediaErrorCode, markAsErroredCause);
    }

    /**
     * Reports the SD card state and reports downloads on a read-only SD card.
     */
    public final void reportSDCardAvailability() {
        mExecutorLock.checkLocked("reportSDCardAvailability");

        // Without an SD card slot, or without any SD-card download with progress, there is nothing
        // to report.
        if (!mStorageHelper.isSDCardSlotPresent()) {
            return;
        }

        final ImmutableSet<UserDownload> plausibleSDCardUserDownloads = mDownloadPersistance.getAllDownloads(
                new UserDownloadFilter() {
                    @Override
                    public boolean apply(final UserDownload download) {
                        return download.mUserDownloadLocation == UserDownloadLocation.SD_CARD
                            && download.getPercentage() > 0f;
                    }
                });

        if (plausibleSDCardUserDownloads.isEmpty()) {
            return;
        }

        // States are checked in order: unknown, writable, read-only (path present but not
        // writable), then not mounted. Only the read-only case also reports each affected
        // download.
        if (!mStorageHelper.isExternalStorageStateKnown()) {
            Profiler.incrementCounter("Download:SDCardState:NotKnown");
        } else if (mStorageHelper.getExternalStoragePathIfWritable().isPresent()) {
            Profiler.incrementCounter("Download:SDCardState:Writable");
        } else if (mStorageHelper.getExternalStoragePath().isPresent()) {
            Profiler.incrementCounter("Download:SDCardState:ReadOnly");
            for (UserDownload download : plausibleSDCardUserDownloads) {
                mDownloadEventReporter.reportOperationWithCause(download, InternalErrorCause.SD_CARD_READ_ONLY);
            }
        } else {
            Profiler.incrementCounter("Download:SDCardState:NotMounted");
        }
    }

    /**
     * Releases the given pause token and updates the idle downloads accordingly.
     *
     * @param pauseToken the token vended from #pause(Cause).
     */
    public void resume(final PauseToken pauseToken) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(pauseToken, "token");

        final Key key = mExecutorLock.lock("resume");
        try {
            DLog.logf("DWNLD Releasing pause token: %s", pauseToken);
            mPauseTokenVendor.releaseToken(pauseToken);
            // Downloads are re-evaluated using the resume cause tied to the token's cause; they
            // leave WAITING only once no vended token remains.
            updateIdleDownloadsBasedOnQueueStatus(pauseToken.mCause.mResumeCause);
            refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Retry an errored download, or request a downloads sync if the license needs to be refreshed.
     *
     * @param download the UserDownload to retry.
     * @return An Absent {@code Optional} if the {@code download} could not be retried.
     */
    public Optional<UserDownload> retry(final UserDownload download, final RetryCause cause) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(cause, "cause");
        Optional<UserDownload> retryOptional;
        final Key key = mExecutorLock.lock("retry");
        try {
            // Without a playable license, and with nothing blocking a license refresh, force a downloads sync.
            if (!UserDownloadLicenseHelper.hasPlayableLicense(download)
                    && UserDownloadLicenseHelper.checkRefreshLicensePrerequisites(download) == null) {
                // The sync is expedited and manual, with the downloads force-sync trigger. The
                // download is returned unchanged and its state is not touched here.
                final RequestSyncServiceLauncher launcher = RequestSyncServiceLauncher.newLauncher(mContext);
                launcher.withExpeditedFlag();
                launcher.withManualFlag();
                launcher.withTrigger(SyncTrigger.DOWNLOADS_FORCE_SYNC);
                launcher.launch();

                retryOptional = Optional.of(download);
            } else {
                // Without a license refresh to try, this falls back to a normal retry, which
                // enables the app and reports the cause.
                retryOptional = retryIfPossible(download);

                if (retryOptional.isPresent()) {
                    enable(EnableCause.USER_RETRY, retryOptional.get().mOwningAppPackageName);
                    mDownloadEventReporter.reportOperationWithCause(retryOptional.get(), cause);
                }
            }

            return retryOptional;
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Retries downloads that failed with a disk-full error once a deletion has freed space.
     *
     * @param download the deleted download.
     */
    public final void retryDiskFullErrorsIfNeeded(final UserDownload download) {
        final Key key = mExecutorLock.lock("retryDiskFullErrorsIfNeeded");
        try {
            // Also skipped when the deleted download had zero bytes, because then no space was
            // freed.
            if (mDownloadQueueManager.getNextDeletion().isPresent()
                || download.mFileSizeBytes == 0L) {
                // there is some other delete request in progress so
                // wait until we get freed notification
                return;
            }
            // Each persisted ERROR download with a disk-full code is retried; retryIfPossible
            // persists and notifies each one.
            for (final UserDownload diskFullSibling : mDownloadPersistance.getAllDownloads()) {
                if (diskFullSibling.mState == UserDownloadState.ERROR &&
                    DISK_FULL_ERRORS.contains(diskFullSibling.getErrorCode().orNull())) {
                    retryIfPossible(diskFullSibling);
                }
            }
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Retry an errored download if possible
     *
     * @param download the UserDownload to retry.
     * @return An Absent {@code Optional} if the {@code download} could not be retried.
     */
    public final Optional<UserDownload> retryIfPossible(final UserDownload download) {
        final Optional<UserDownload> currentDownload = getLatestVersion(download);
        // Only persisted ERROR downloads can be retried; anything else fails weakly and returns
        // absent.
        if (!(currentDownload.isPresent() && currentDownload.get().mState == UserDownloadState.ERROR)) {
            Preconditions2.failWeakly("Cannot retry a download that is not errored: %s", download);
            return Optional.absent();
        }

        final UserDownload errorDownload = currentDownload.get();
        // A MEDIA_EJECTED error can be retried only once the external download directory is
        // present again.
        if (errorDownload.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED))
                && !mStorageHelper.getExternalDownloadDir().isPresent()) {
             return Optional.absent();
        }

        final Optional<UserDownload> idleDownload = attemptTransitionToIdleState(errorDownload);
        if (!idleDownload.isPresent()) {
            return Optional.absent();
        }

        UserDownload updatedDownload = idleDownload.get();
        // A location switch applies only if the idle copy has zero progress; otherwise the idle
        // copy is kept as is.
        updatedDownload = switchDownloadLocationIfApplicable(updatedDownload).or(updatedDownload);
        // A retry resets the automatic retry count.
        final UserDownload.Builder builder = UserDownload.newBuilder(updatedDownload);
        // The consecutive counter restarts, so automatic retry counting begins again at 1 on the
        // next counted error.
        builder.mCurrentConsecutiveRetryAttempt = Optional.absent();
        updatedDownload = builder.build();

        mDownloadPersistance.update(updatedDownload);
        UserDownload downloadnotification = notifyStateUpdate(updatedDownload);
        refreshCurrentTask();

        return Optional.of(downloadnotification);
    }

    /**
     * Moves an idle download without progress to the user's preferred download location.
     *
     * @param download download to work with
     * @return non-absent iff the download location needs to change
     */
    public final Optional<UserDownload> switchDownloadLocationIfApplicable(UserDownload download) {
        // Only downloads owned by the AIV or PVVR apps follow the preferred download location.
        if (!(mAppUidManager.isAIVPackage(download.mOwningAppPackageName)
                || AppUidManager.isPVVRPackage(download.mOwningAppPackageName))) {
            return Optional.absent();
        }

        // Only idle downloads with exactly zero progress can move to another location.
        if (IDLE_INCOMPLETE_STATES.contains(download.mState)
            && download.getPercentage() == 0.f) {
            mDownloadLocationConfig.mInitializationLatch.checkInitialized();
            // A default location is set if none exists yet, before the preference flag is read.
            mDownloadLocationConfig.setDefaultDownloadLocationIfNeeded();
            // The preference is the SD card when the flag is true, and internal storage otherwise.
            UserDownloadLocation userPreferredDownloadLocation =
                    mDownloadLocationConfig.mIsDownloadToSDCard.getValue().booleanValue()
                    ? UserDownloadLocation.SD_CARD : UserDownloadLocation.INTERNAL_STORAGE;
            if (userPreferredDownloadLocation == download.mUserDownloadLocation) {
                return Optional.absent();
            }

            File relativePathFromTitleId = mDownloadLocationConfig.getRelativePathFromTitleId(
                    download.mDownloadKey.mAsin);
            // The returned pair's location, not the preference, is stored with the path.
            final Pair<UserDownloadLocation, File> checkPathAndLocation =
                    mDownloadLocationConfig.getBestAvailableAbsolutePath(
                            userPreferredDownloadLocation, relativePathFromTitleId);
            UserDownload.Builder bdr = UserDownload.newBuilder(download);
            bdr.setStoragePath(
                    checkPathAndLocation.first,
                    checkPathAndLocation.second,
                    Optional.of(relativePathFromTitleId));
            return Optional.of(bdr.build());

        }
        return Optional.absent();
    }

    /**
     * Checks whether the most recent result from PRS disagrees with what we have.
     * If it does, handle the difference.
     *
     * @param download download to check
     * @return true if a discrepancy was found, false otherwise
     */
    public boolean syncLicenseState(
            final UserDownload download,
            final LicenseOperationCause cause) throws LicenseQueryException {
        // Uses the media latch rather than the delayed-init latch. The work runs in three phases:
        // validate under the lock, query the license state without the lock, then re-read under
        // the lock and compare DRM records.
        mInitializationLatchMedia.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(cause, "cause");

        // Gather the most recent download and drm record:
        final Key prsToken = mExecutorLock.lock("syncLicenseState");
        final UserDownload dbDownload;
        try {
            final Optional<UserDownload> persistenceResult = getLatestVersion(download);
            dbDownload = persistenceResult.orNull();
            if (dbDownload == null) {
                DLog.logf("DWNLD syncLicenseState(%s) no-op - download not found. Download: %s", cause, download);
                return false;
            } else if (!dbDownload.isReadyToWatch()) {
                DLog.logf("DWNLD syncLicenseState(%s) no-op - not ready to watch. Download: %s", cause, download);
                return false;
            }
            // A download that can't refresh its license is marked as errored:
            DownloadExecutionErrorCode errorCode = UserDownloadLicenseHelper.checkRefreshLicensePrerequisites(dbDownload);
            if (errorCode != null) {
                final UserDownload updatedDownload = markAsErrored(dbDownload, errorCode, MarkAsErroredCause.APP_MARK_ERRORED_SYNC_WITH_DRM_STORE)
                        .orNull();
                // Returns true only when marking as errored actually changed the error code; for
                // example, a download already errored with that code returns false.
                if (updatedDownload == null || Objects.equal(updatedDownload.getErrorCode(), dbDownload.getErrorCode())) {
                    return false;
                }
                mDownloadEventReporter.reportOperationWithCause(updatedDownload, cause);
                return true;
            }
        } finally {
            mExecutorLock.unlock(prsToken);
        }

        DLog.logf("DWNLD syncLicenseState(%s) syncing with DRM store. Download: %s",
                cause, dbDownload);
        final UserDownload prev = dbDownload;
        // Get new license state, without holding the executor lock:
        Preconditions.checkState(!mExecutorLock.mLock.isHeldByCurrentThread(),
                "%s lock must not be held while performing %s operation", mExecutorLock.mLockName,
                "UserDownloadLicenseHelper#getLicenseState()");
        // The query runs without the lock. Its result is not used directly; a change is detected
        // by comparing the persisted DRM record before and after the call.
        mUserDownloadLicenseHelper.mDownloadLicenseManager.getLicenseState(prev.mDrmAssetId.get());
        // Gather the most recent download and drm record:
        final Key postLicenseCheckToken = mExecutorLock.lock("syncLicenseState-report");
        try {
            final Optional<UserDownload> persistenceResult = getLatestVersion(download);
            final UserDownload updatedDownload = persistenceResult.orNull();
            if (updatedDownload == null) {
                return false;
            }

            // Gather the new rights state:
            final DrmRecordChangeType changeType = DrmRecordChangeType.determineChangeType(
                    prev.mDrmRecord.orNull(),
                    updatedDownload.mDrmRecord.orNull());
            // A null change type means the DRM record did not change, so nothing is reported.
            if (changeType == null) {
                return false;
            }
            // Create a report if needed:
            mDownloadEventReporter.reportOperationWithCause(updatedDownload, cause);
        } finally {
            mExecutorLock.unlock(postLicenseCheckToken);
        }
        return true;
    }


    /**
     * Moves the download to {@link UserDownloadState#DELETED} and removes its record.
     * @param download the download to delete
     * @return Returns {@link Optional#absent()} if the state transition failed,
     * otherwise the deleted download's updated data.
     */
    public final Optional<UserDownload> transitionToDeletedState(final UserDownload download) {
        Preconditions.checkNotNull(download, "download");

        // The transition runs before this method takes the lock; the callers in this class, such
        // as deleteLocked, already hold it.
        Optional<UserDownload> optionalDownload =
                attemptStateTransition(download, UserDownloadState.DELETED, Optional.<MediaErrorCode>absent());

        if (!optionalDownload.isPresent()) {
            DLog.warnf("DWNLD Cannot transition download state to DELETED");
            return Optional.absent();
        }
        final Key key = mExecutorLock.lock("transitionToDeletedState");
        try {
            // Record removal, notification and the disk-full retry follow. The retry uses the
            // pre-transition download, whose file size tells whether space was freed.
            deleteDownloadRecord(optionalDownload.get());
            UserDownload deletedDownload = optionalDownload.get();

            deletedDownload = notifyStateUpdate(deletedDownload);
            retryDiskFullErrorsIfNeeded(download);
            refreshCurrentTask();
            return Optional.of(deletedDownload);
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    @Override
    public void updateAudioTrackMetadataList(Downloadable downloadable, ImmutableList audioTrackMetadataList) {
        final UserDownloadJob job = (UserDownloadJob)downloadable;
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(job, "downloadable");
        Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");

        Key key = mExecutorLock.lock("updateAudioTrackMetadataList");
        try {
            final UserDownload download = job.mDownload;
            mExecutorLock.checkLocked("updateDownloadAudioTrackMetadataList");
            // Only the audio track metadata changes, on the latest persisted copy, with no
            // listener notification.
            final Optional<UserDownload> updatedDownload = getLatestVersion(download);
            if (!updatedDownload.isPresent()) {
                DLog.logf("DWNLD Not updating AudioTrackMetadata for download : %s since it is not present", download);
                return;
            }
            final UserDownload.Builder builder = UserDownload.newBuilder(updatedDownload.get());
            builder.setAudioTrackMetadataList(audioTrackMetadataList);
            UserDownload finalDownload = builder.build();
            mDownloadPersistance.update(finalDownload);
        } finally {
            mExecutorLock.unlock(key);
        }
    }


    @Override
    public void updateDeletionProgress(final Downloadable downloadable, final int percentage) {
        final UserDownloadJob job = (UserDownloadJob)downloadable;
        final Key key = mExecutorLock.lock("updateDeletionProgress");

        try {
            // Deletion progress for jobs no longer in the queue is ignored.
            if (!mDownloadQueueManager.isJobInQueue(job)) {
                return;
            }

            Optional<UserDownload> updatedDownload = getLatestVersion(job.mDownload);
            if (!updatedDownload.isPresent()) {
                mDownloadEventReporter.reportOperationWithCause(job.mDownload, InternalErrorCause.UNEXPECTED_DELETION_PROGRESS);
                return;
            }

            final UserDownload download = updatedDownload.get();
            // Progress is applied even when the state check fails; only the weak check reports it.
            Preconditions2.checkStateWeakly(download.mState == UserDownloadState.DELETING,
                                            "Received unexpected deletion progress update for download %s that is in state %s",
                                            download, download.mState);

            final UserDownload.Builder builder = UserDownload.newBuilder(download);
            // The job-reported percentage is stored with the NOT_READY_TO_WATCH milestone, and
            // listeners receive a progress update rather than a state update.
            builder.updateProgress(ProgressMilestone.NOT_READY_TO_WATCH, percentage);

            updatedDownload = Optional.of(builder.build());
            mDownloadPersistance.update(updatedDownload.get());
            mDownloadNotifier.mDownloadListenerExecutor.execute(
                    mDownloadNotifier.new NotifyProgressUpdate(updatedDownload.get()));
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Sets the DRM asset ID associated with the given download
     */
    public final void updateDownloadDrmAssetId(final UserDownload download, final String drmAssetId) {
        // The caller must hold the lock. Only the DRM asset ID on the latest persisted copy is
        // overwritten, with no notification.
        mExecutorLock.checkLocked("updateDownloadDrmAssetId");
        final Optional<UserDownload> updatedDownload = getLatestVersion(download);
        if (!updatedDownload.isPresent()) {
            DLog.logf("DWNLD Not updating DRM asset id for download : %s since it is not present", download);
            return;
        }

        final UserDownload.Builder builder = UserDownload.newBuilder(updatedDownload.get());
        builder.setDrmAssetId(Optional.of(Preconditions.checkNotNull(drmAssetId)));
        final UserDownload finalDownload = builder.build();
        mDownloadPersistance.update(finalDownload);
    }

    /**
     * Update the size of the download in bytes.
     */
    public final void updateDownloadFileSize(final UserDownload download, final long recursiveSizeBytes) {
        // The caller must hold the lock. Only the size is overwritten, with no notification.
        mExecutorLock.checkLocked("updateDownloadFileSize");
        final Optional<UserDownload> updatedDownload = getLatestVersion(download);
        if (!updatedDownload.isPresent()) {
            DLog.logf("DWNLD Not updating fileSize for download : %s since it is not present", download);
            return;
        }
        final UserDownload.Builder builder = UserDownload.newBuilder(updatedDownload.get());
        builder.mFileSizeBytes = recursiveSizeBytes;
        final UserDownload finalDownload = builder.build();
        mDownloadPersistance.update(finalDownload);
    }

    /**
     * Update the requested download with the current progress from the ContentSession.
     * @param  download              The download to update.
     * @param  contentSession        The content session used to download the requested fragment.
     * @param  downloadStartTimeNano Start time of the download of the fragment in nanoseconds.
     * @param  downloadEndTimeNano   End time of the download of the fragment in nanoseconds.
     */
    public final void updateDownloadProgress(final UserDownload download,
                                        final ContentSession contentSession,
                                        final long downloadStartTimeNano,
                                        final long downloadEndTimeNano) {
        // The caller must hold the lock. A missing record is reported as unexpected progress.
        mExecutorLock.checkLocked("updateDownloadProgress");
        final UserDownloadEventReporter downloadEventReporter = mDownloadEventReporter;

        final Optional<UserDownload> updatedDownload = getLatestVersion(download);
        if (!updatedDownload.isPresent()) {
            downloadEventReporter.reportOperationWithCause(download, InternalErrorCause.UNEXPECTED_DOWNLOAD_PROGRESS);
            return;
        }

        final UserDownload pendingDownload = updatedDownload.get();

        // Ignore progress for a download whose SD card is gone.
        if (pendingDownload.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED))
                && !mStorageHelper.getExternalDownloadDir().isPresent()) {
            return;
        }

        final UserDownloadState lastDownload=pendingDownload.mState;
        // Ensure that this update matches the current state of the download.
        if (lastDownload != UserDownloadState.DOWNLOADING) {
            Preconditions2.failWeakly("Received unexpected progress update for download %s that is in state %s",
                    pendingDownload, lastDownload);
            return;
        }

        DLog.devf("DWNLD fragment downloaded for %s, Start time: %s nanoseconds end time %s nanoseconds",
                pendingDownload, downloadStartTimeNano, downloadEndTimeNano);
        final ContentSessionContext context = contentSession.getContext();
        final ContentUrl contentUrl = context.getContentUrl();
        final float durationSeconds = (float)context.getDuration().getTotalSeconds();

        // Percentage is seconds downloaded from the start, divided by total seconds, times 100;
        // for example, 1800 s of 3600 s gives 50. toSeconds truncates, so partial seconds do not
        // count.
        float newPercentage = (float) TimeUnit.NANOSECONDS.toSeconds(
                contentSession.getDownloadedTimeAfterPositionInNanos(0L))
                * 100 / durationSeconds;

        // Determine if this download is ready to be watched.
        final ProgressMilestone milestone =
                contentSession.getReadyToWatch().canStartWatchingFromTimeInNanos(0L).isReadyToWatch()
                ? ProgressMilestone.READY_TO_WATCH
                : ProgressMilestone.NOT_READY_TO_WATCH;

        final UserDownload.Builder builder = UserDownload.newBuilder(pendingDownload);
        builder.updateProgress(milestone, newPercentage);
        builder.setUrl(Optional.of(contentUrl.url));
        builder.setSessionId(Optional.fromNullable(contentUrl.sessionId));
        builder.mActualRuntime = Optional.of(context.getDuration().getTotalMilliseconds());
        // Size, URL, session ID and runtime are refreshed from the session on every fragment.
        builder.mFileSizeBytes = contentSession.getTotalNeededSizeInBytes();
        builder.incrementExecutionActiveDurationFromLastTimeOfActivity();

        final UserDownload updatedDownloadProgress = builder.build();

        // True only on the update that crosses into ready-to-watch, so the READY_TO_WATCH metric
        // and its QoS note fire once per crossing.
        final boolean downloadJustCompleted = !pendingDownload.isReadyToWatch() && updatedDownloadProgress.isReadyToWatch();
        if (downloadJustCompleted) {
            DLog.logf("DWNLD Download just became ready to watch: %s", updatedDownloadProgress);

            Preconditions.checkNotNull(updatedDownloadProgress, "download");
            final ValidatedCounterMetricBuilder metricBuilder =
                    new ValidatedCounterMetricBuilder(DownloadMetrics.READY_TO_WATCH, true);
            metricBuilder.addValueParameters(downloadEventReporter.getGenericTypes(updatedDownloadProgress));
            metricBuilder.report();
            downloadEventReporter.reportDownloadQos(updatedDownloadProgress, "ReadyToWatch", String.format(Locale.US,
                    "The following download is ready to watch, %s",
                    updatedDownloadProgress.toQosNote(
                            downloadEventReporter.mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser())));
        }

        // We only want to persist progress changes that are visible to the user.
        final boolean userFacingChangeOccurred = pendingDownload.getPercentage() == 0f || downloadJustCompleted
                || (int)updatedDownloadProgress.getPercentage() != (int)pendingDownload.getPercentage();

        // Persistence and notification happen only when the whole-number percentage changes, when
        // starting from 0, or on the first ready-to-watch; for example, 41.2 to 41.9 is skipped,
        // while 41.9 to 42.1 is written.
        if (userFacingChangeOccurred) {
            mDownloadPersistance.update(updatedDownloadProgress);
            Preconditions.checkNotNull(updatedDownloadProgress, "download");
            mDownloadNotifier.mDownloadListenerExecutor.execute(
                    mDownloadNotifier.new NotifyProgressUpdate(updatedDownloadProgress));
        }
    }

    /**
     * Update the download based on the state and cleanup the database in case of
     * errors and successfully download.
     */
    public final void updateDownloadState(final UserDownload updatingDownload,
                                     final Downloadable.DownloadableState downloadableState,
                                     final Optional<MediaErrorCode> downloadableMediaErrorCode) {
        // The caller must hold the lock. Maps the job state, resolves any parked replacement,
        // chooses a transition, and then removes the record on DELETED or persists otherwise,
        // notifying each result.
        mExecutorLock.checkLocked("updateDownloadState");

        // Ignore updates for a download whose SD card is gone.
        if (updatingDownload.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED))
                && !mStorageHelper.getExternalDownloadDir().isPresent()) {
            return;
        }

        // A finished deletion with a parked replacement writes the replacement now and continues
        // with the replacement's own state and error. A redownload continues as QUEUED, and a
        // deleteWithErrorCode replacement continues as ERROR with its code.
        final boolean hasFinishedDeletion = downloadableState == Downloadable.DownloadableState.DELETED;
        final UserDownload deletionDownload = mDownloadsPendingChange.get(updatingDownload);

        final boolean needsDeferredDownload = hasFinishedDeletion && deletionDownload != null;
        final UserDownloadState updatedState;
        final Optional<MediaErrorCode> updateMediaErrorCode;
        if (needsDeferredDownload) {
            // Already checked for nullity on above line
            mDownloadsPendingChange.remove(updatingDownload);

            mDownloadPersistance.update(deletionDownload);
            updatedState = deletionDownload.mState;
            updateMediaErrorCode = deletionDownload.getErrorCode();
            notifyStateUpdate(deletionDownload);
        } else {
            updatedState = DOWNLOADABLE_STATE_TRANSITIONS.get(downloadableState);
            updateMediaErrorCode = downloadableMediaErrorCode;
        }

        Optional<UserDownload> updateOptional;
        // Errors go to handleLicenseError first; only if it declines is a plain ERROR transition
        // made, using DOWNLOAD_UNKNOWN_ERROR when no code arrived.
        if (updatedState == UserDownloadState.ERROR) {
            Preconditions2.checkStateWeakly(updateMediaErrorCode.isPresent(),
                    "Download has hit an error without explicit error code: %s", updatingDownload);
            updateOptional = handleLicenseError(updatingDownload,
                    updateMediaErrorCode.or(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR));
            if (!updateOptional.isPresent()) {
                updateOptional = attemptStateTransition(updatingDownload, UserDownloadState.ERROR,
                        Optional.of(updateMediaErrorCode.or(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR)));
            }
        } else if (updatedState == UserDownloadState.DOWNLOADED) {
            // A completion is checked against the persisted copy. Not being ready to watch, an
            // unmet license refresh prerequisite, or an error on the DRM record turns it into
            // ERROR with that code, checked in that order.
            Optional<UserDownload> persistenceResult = getLatestVersion(updatingDownload);
            if (persistenceResult.isPresent()) {
                UserDownload dbDownload = persistenceResult.get();
                DownloadExecutionErrorCode errorCode = UserDownloadLicenseHelper.checkRefreshLicensePrerequisites(dbDownload);
                Optional<MediaErrorCode> optionalMediaErrorCode = Optional.absent();
                if (!dbDownload.isReadyToWatch()) {
                    optionalMediaErrorCode = Optional.<MediaErrorCode>of(DownloadExecutionErrorCode.NOT_READY_TO_WATCH);
                } else if (errorCode != null) {
                    optionalMediaErrorCode = Optional.<MediaErrorCode>of(errorCode);
                } else if (dbDownload.mDrmRecord.get().mMediaErrorCode != null) {
                    optionalMediaErrorCode = Optional.<MediaErrorCode>of(dbDownload.mDrmRecord.get().mMediaErrorCode);
                }
                updateOptional = attemptStateTransition(dbDownload,
                        optionalMediaErrorCode.isPresent() ? UserDownloadState.ERROR : updatedState,
                        optionalMediaErrorCode);
            } else {
                updateOptional = Optional.absent();
            }
        } else if (IDLE_INCOMPLETE_STATES.contains(updatedState)) {
            // Idle targets go through attemptTransitionToIdleState, which picks QUEUED, WAITING or
            // PAUSED from the current conditions.
            updateOptional = attemptTransitionToIdleState(updatingDownload);
        } else {
            updateOptional = attemptStateTransition(updatingDownload, updatedState, Optional.<MediaErrorCode>absent());
        }

        if (!updateOptional.isPresent()) {
            return;
        }

        final UserDownload update = updateOptional.get();

        // If the download is deleted, we have finished the entire deletion process.
        if (update.mState == UserDownloadState.DELETED) {
            // Removal releases rights and may re-enable the owning app; disk-full downloads are
            // then retried because space was freed.
            deleteDownloadRecord(update);
            retryDiskFullErrorsIfNeeded(updatingDownload);
        } else {
            mDownloadPersistance.update(update);
        }
        notifyStateUpdate(update);
    }

    public final void updateDownloadsWithPreferredDownloadLocation() {
        Key key = mExecutorLock.lock("updateDownloadsWithPreferredDownloadLocation");
        try {
            Optional<UserDownload> updatedDownload;
            // Only idle downloads with no progress, owned by the two app packages, are rewritten;
            // others are left as they are.
            for (final UserDownload userDownload : mDownloadPersistance.getAllDownloads()) {
                updatedDownload = switchDownloadLocationIfApplicable(userDownload);
                if (updatedDownload.isPresent()) {
                    mDownloadPersistance.update(updatedDownload.get());
                }
            }
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    @Override
    public void updateDrmAssetId(final Downloadable downloadable, final String id) {
        final UserDownloadJob job = (UserDownloadJob) downloadable;
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(job, "downloadable");
        Preconditions.checkNotNull(id, "drmAssetId");
        Key key = mExecutorLock.lock("updateDrmAssetId");
        try {
            // Delegates to the locked update, which requires the lock just taken.
            updateDownloadDrmAssetId(job.mDownload, id);
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    @Override
    public void updateFileSize(final Downloadable downloadable, final long fileSizeBytes) {
        final UserDownloadJob job = (UserDownloadJob)downloadable;
        Key key = mExecutorLock.lock("updateFileSize");
        try {
            // The size reported by the job replaces the stored size.
            updateDownloadFileSize(job.mDownload, fileSizeBytes);
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Loops through all idle downloads and attempts to transition them to the
     * correct idle state based on the status of the queue.
     * @param cause The cause for the update to queue status.
     */
    public final void updateIdleDownloadsBasedOnQueueStatus(final Cause cause) {
        Key key = mExecutorLock.lock("updateIdleDownloadsBasedOnQueueStatus");
        try {
            for (final UserDownload userDownload : mDownloadPersistance.getAllDownloads()) {
                // Only downloads in idle in-progress states are considered.
                if(!IDLE_INCOMPLETE_STATES.contains(userDownload.mState)) {
                    continue;
                }
                // A changed download is reported with the cause, persisted and notified. ReadyNow
                // downloads also report a paused or in-progress status for PAUSED or QUEUED.
                Optional<UserDownload> updatedDownloadOptional = attemptTransitionToIdleState(userDownload);
                if (updatedDownloadOptional.isPresent()) {
                    mDownloadEventReporter.reportOperationWithCause(updatedDownloadOptional.get(), cause);
                    mDownloadPersistance.update(updatedDownloadOptional.get());
                    final UserDownload updatedDownload = notifyStateUpdate(updatedDownloadOptional.get());
                    if (mReadyNowFacilitator.isReadyNowDownload(updatedDownload)) {
                        if (updatedDownload.mState == UserDownloadState.PAUSED) {
                            mReadyNowFacilitator.reportStatus(updatedDownload, ReportState.DOWNLOAD_PAUSED);
                        } else if (updatedDownload.mState == UserDownloadState.QUEUED) {
                            mReadyNowFacilitator.reportStatus(updatedDownload, ReportState.DOWNLOAD_IN_PROGRESS);
                        }
                    }
                } else if (!getPauseStatus().isEmpty()) {
                    mDownloadEventReporter.reportOperationWithCause(userDownload, cause);
                }
            }
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    @Override
    public void updateProgress(final Downloadable downloadable, final SampleType samplingType,
            final ContentSession contentSession, final long downloadStartTimeNano,
            final long downloadEndTimeNano) {
        final UserDownloadJob job = (UserDownloadJob) downloadable;
        // Only video samples advance progress; audio and other samples are ignored.
        if (samplingType != SampleType.VIDEO_SAMPLE) {
            return;
        }

        Key key = mExecutorLock.lock("updateProgress");
        try {
            if (mDownloadQueueManager.isJobInQueue(job)) {
                updateDownloadProgress(job.mDownload, contentSession, downloadStartTimeNano, downloadEndTimeNano);
            }
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    @Override
    public void updateState(final Downloadable downloadable, final Downloadable.DownloadableState state,
                            final Optional mediaErrorCodeOptional) {
        final UserDownloadJob job = (UserDownloadJob)downloadable;

        Key key = mExecutorLock.lock("updateState");
        try {
            if (mDownloadQueueManager.isJobInQueue(job)) {
                updateDownloadState(job.mDownload, state, mediaErrorCodeOptional);
            }
        } finally {
            // refreshCurrentTask runs in finally before the unlock, so the inner executor is
            // refreshed even if the update threw.
            refreshCurrentTask();
            mExecutorLock.unlock(key);
        }
    }

    public final void updateTimeToDownloadMetricsOnQueueOrderingChange() {
        Key key = mExecutorLock.lock("updateTimeToDownloadMetricsOnQueueOrderingChange");
        try {
            // Uses the current user's queue, whose first element is treated as the head.
            final ImmutableList<UserDownload> sortedQueue = mDownloadQueueManager.getDownloadQueueSnapshot(
                    mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser());

            if (sortedQueue.isEmpty()) {
                return;
            }

            final UserDownload head = sortedQueue.get(0);

            // Update the time-to-download metrics of the head of the queue.
            if (head.mTimeToDownloadMetrics.mLastQueuedTimestampMs.isPresent()) {
                final UserDownload.Builder builder = UserDownload.newBuilder(head);
                builder.incrementQueuedTime();
                final UserDownload updatedHead = builder.build();
                mDownloadPersistance.update(updatedHead);
            } else if (!mDownloadEnabledStatus.isDownloadEnabled(head.mOwningAppPackageName)) {
                final UserDownload.Builder builder = UserDownload.newBuilder(head);
                builder.incrementExecutionDisabledDurationFromLastTimeOfActivity();
                final UserDownload updatedHead = builder.build();
                mDownloadPersistance.update(updatedHead);
            }

            // For the rest of the queue, account for the time since the last activity
            // and start tracking the queued time.
            for (int i = 1; i < sortedQueue.size(); i++) {
                final UserDownload element = sortedQueue.get(i);
                // Downloads with a queued timestamp are already tracked as queued.
                if (!element.mTimeToDownloadMetrics.mLastQueuedTimestampMs.isPresent()) {
                    final UserDownload.Builder builder = UserDownload.newBuilder(element);
                    // Time is credited as active if downloading, as disabled if the app is
                    // disabled, and as inactive otherwise.
                    if (element.mState == UserDownloadState.DOWNLOADING) {
                        builder.incrementExecutionActiveDurationFromLastTimeOfActivity();
                    } else if (!mDownloadEnabledStatus.isDownloadEnabled(element.mOwningAppPackageName)) {
                        builder.incrementExecutionDisabledDurationFromLastTimeOfActivity();
                    } else {
                        builder.incrementExecutionInactiveDurationFromLastTimeOfActivity();
                    }

                    // Only a running timer has its metrics rebuilt, with the four durations kept,
                    // one timestamp cleared and the other set to now.
                    if (builder.isDownloadTimerRunning()) {
                        final long activeTime = System.currentTimeMillis();
                        final UserDownload.TimeToDownloadMetrics oldMetrics = builder.mTimeToDownloadMetrics;
                        builder.mTimeToDownloadMetrics = new UserDownload.TimeToDownloadMetrics(
                                oldMetrics.mExecutionActiveDurationMs, oldMetrics.mExecutionInactiveDurationMs,
                                oldMetrics.mExecutionDisabledDurationMs, oldMetrics.mQueuedDurationMs,
                                Optional.<Long>absent(), Optional.of(activeTime));
                    }
                    mDownloadPersistance.update(builder.build());
                }
            }
        } finally {
            mExecutorLock.unlock(key);
        }
    }

    /**
     * Completion handler for the persistence insert started by queue; it holds the QUEUEING copy
     * that was notified.
     */
    public class DownloadQueueingToQueuedCallback implements FutureCallback<UserDownload> {

        public final UserDownload mQueueingDownload;

        public DownloadQueueingToQueuedCallback(final UserDownload queuingDownload) {
            mQueueingDownload = queuingDownload;
        }

        @Override
        public void onFailure(final Throwable exception) {
            // The ReadyNow side is told that the enqueue failed, and the exception is then passed
            // to propagateIfWeakMode under a named key.
            mReadyNowFacilitator.reportStatus(mQueueingDownload, ReportState.ENQUEUE_FAILURE);
            Throwables2.propagateIfWeakMode("Download:QueueingTransitionFailed", exception);
        }

        @Override
        public void onSuccess(final UserDownload queued) {
            Preconditions.checkNotNull(queued, "download");
            DLog.logf("DWNLD %s was persisted successfully", queued);
            final Key key = mExecutorLock.lock("DownloadQueueingToQueuedCallback:onSuccess");
            try {
                // Moves the persisted download out of QUEUEING into QUEUED, WAITING or PAUSED.
                // Queue timings update only when a transition happened, but the current task is
                // refreshed either way.
                final Optional<UserDownload> updated = attemptTransitionToIdleState(queued);
                if (updated.isPresent()) {
                    mDownloadPersistance.update(updated.get());
                    notifyStateUpdate(updated.get());
                    updateTimeToDownloadMetricsOnQueueOrderingChange();
                }

                refreshCurrentTask();
            } finally {
                mExecutorLock.unlock(key);
            }
        }
    }

    public class OnDownloadLocationChangedListener {
    }

    /**
     * Updates a download from the events of its progressive playback content session.
     */
    public static class StreamingDownloadEventListener implements ContentSessionEventListener {

        /**
         * The executor whose lock, persistence and transitions serve every event.
         */
        public final UserDownloadExecutor mUserDownloadExecutor;
        /**
         * The download this session's events update; each handler re-reads its latest persisted
         * copy.
         */
        public final UserDownload mUserDownload;
        /**
         * The session is also used to detach this listener on completion or on a non-progressive
         * start.
         */
        public final ContentSession mContentSession;

        public StreamingDownloadEventListener(UserDownloadExecutor listener,
                UserDownload userDownload,
                ContentSession contentSession) {
            mUserDownloadExecutor = Preconditions.checkNotNull(listener, "listener");
            mUserDownload = Preconditions.checkNotNull(userDownload, "download");
            mContentSession = Preconditions.checkNotNull(contentSession, "session");
        }

        @Override
        public void onAuxiliaryDownloadEligibilityStateChanged(boolean canAuxiliaryDownloadsOccur) {
        }

        /**
         * A WAITING or PAUSED download is updated only if shouldUpdate can move it to QUEUED with
         * at most one pause token. It is then moved to DOWNLOADING, and the fragment's progress is
         * recorded.
         */
        @Override
        public void onContentFragmentDownloaded(SampleType sampleType,
                long downloadStartTimeNano,
                long downloadEndTimeNano) {
            Key key = mUserDownloadExecutor.mExecutorLock.lock("StreamingDownloadEventListener:onContentFragmentDownloaded");
            try {
                Optional<UserDownload> latestDownload = mUserDownloadExecutor.getLatestVersion(mUserDownload);
                if (!latestDownload.isPresent()) { return; }
                UserDownloadState downloadState = latestDownload.get().mState;
                boolean alreadyDownloading = downloadState == UserDownloadState.WAITING
                        || downloadState == UserDownloadState.PAUSED;
                if (alreadyDownloading && !shouldUpdate())  { return; }
                if (updateDownloadStateIfNecessary(UserDownloadState.DOWNLOADING, Optional.<UserDownloadState>absent())) {
                    mUserDownloadExecutor.updateDownloadProgress(mUserDownload, mContentSession,
                            downloadStartTimeNano, downloadEndTimeNano);
                }
            } finally {
                mUserDownloadExecutor.mExecutorLock.unlock(key);
            }
        }

        @Override
        public void onContentMetadataAcquired(final String assetId) {
            Key key = mUserDownloadExecutor.mExecutorLock.lock("StreamingDownloadEventListener:onContentMetadataAcquired");
            try {
                // Stores the asset ID reported by the session's metadata under the lock that
                // updateDownloadDrmAssetId requires.
                mUserDownloadExecutor.updateDownloadDrmAssetId(mUserDownload, assetId);
            } finally {
                mUserDownloadExecutor.mExecutorLock.unlock(key);
            }
        }

        @Override
        public void onDownloadComplete() {
            // The size is measured on disk before the lock is taken, so the recursive scan does
            // not run inside the locked section.
            final long totalSize = DiskUtils.getSizeRecursiveInBytes(mUserDownload.mStoragePath);

            Key key = mUserDownloadExecutor.mExecutorLock.lock("StreamingDownloadEventListener:onDownloadComplete");
            try {
                mUserDownloadExecutor.updateDownloadFileSize(mUserDownload, totalSize);
                // COMPLETED goes through the same path as job updates, ending in DOWNLOADED or
                // ERROR according to the readiness and license checks.
                mUserDownloadExecutor.updateDownloadState(mUserDownload, Downloadable.DownloadableState.COMPLETED,
                        Optional.<MediaErrorCode>absent());
            } finally {
                mUserDownloadExecutor.mExecutorLock.unlock(key);
                // The listener detaches itself after completion, even if the update threw.
                mContentSession.setListener(null);
            }
        }

        @Override
        public void onDownloadStart(long total) {
            // Sessions that are not progressive playback detach this listener at once and never
            // touch the download.
            if (mContentSession.getContext().mSessionType != ContentSessionType.PROGRESSIVE_PLAYBACK) {
                mContentSession.setListener(null);
                return;
            }
            Key key = mUserDownloadExecutor.mExecutorLock.lock("StreamingDownloadEventListener:onDownloadStart");
            try {
                Optional<UserDownload> latestDownload = mUserDownloadExecutor.getLatestVersion(mUserDownload);
                if (!latestDownload.isPresent()) { return; }
                // A WAITING download starts only if shouldUpdate allows it. The reported total is
                // stored as the file size even if the move to DOWNLOADING did not happen.
                boolean queued = latestDownload.get().mState == UserDownloadState.WAITING;
                if (queued && !shouldUpdate()) { return; }
                updateDownloadStateIfNecessary(UserDownloadState.DOWNLOADING, Optional.<UserDownloadState>absent());
                mUserDownloadExecutor.updateDownloadFileSize(mUserDownload, total);
            } finally {
                mUserDownloadExecutor.mExecutorLock.unlock(key);
            }

        }

        @Override
        public void onFatalError(ContentException contentException) {
        }

        @Override
        public void onSessionEnding() {
            Key key = mUserDownloadExecutor.mExecutorLock.lock("StreamingDownloadEventListener:onSessionEnding");
            try {
                Optional<UserDownload> latestDownload = mUserDownloadExecutor.getLatestVersion(mUserDownload);
                if (!latestDownload.isPresent()) { return; }
                UserDownloadState downloadState = latestDownload.get().mState;
                // Only a download still DOWNLOADING when the session ends is moved back to an idle
                // state, then persisted and notified.
                if (downloadState == UserDownloadState.DOWNLOADING) {
                    Optional<UserDownload> updatedDownloadOptional = mUserDownloadExecutor.attemptTransitionToIdleState(latestDownload.get());
                    final UserDownload updatedDownload = updatedDownloadOptional.get();
                    mUserDownloadExecutor.mExecutorLock.checkLocked("persistDownload");
                    mUserDownloadExecutor.mDownloadPersistance.update(updatedDownload);
                    mUserDownloadExecutor.notifyStateUpdate(updatedDownload);
                }
            } finally {
                mUserDownloadExecutor.mExecutorLock.unlock(key);
            }
        }

        /**
         * Checks whether or not the download should be updated: only when at most one
         * pause token is in effect and the download could be moved to QUEUED.
         */
        public final boolean shouldUpdate() {
            // This has a side effect: when at most one pause token is vended, it tries to move the
            // download to QUEUED, returning true if the download is or became QUEUED.
            if (mUserDownloadExecutor.getPauseStatus().size() <= 1
                    && updateDownloadStateIfNecessary(UserDownloadState.QUEUED, Optional.<UserDownloadState>absent())) {
                return true;
            }
            return false;
        }

        /**
         * Transition to the desired state if the download is in the expected current state.
         *
         * @param desiredState state to transition to
         * @param currentState expected current state of the download; if present and the download is not
         *                     currently in this state, transition will not be completed
         * @return true if download is in or was transitioned to the desired state, false otherwise
         */
        public final boolean updateDownloadStateIfNecessary(final UserDownloadState desiredState,
                final Optional<UserDownloadState> currentState) {
            // The caller must hold the lock, since persistence and notification follow.
            mUserDownloadExecutor.mExecutorLock.checkLocked("checkLocked");

            final Optional<UserDownload> updatedDownload;
            updatedDownload = mUserDownloadExecutor.getLatestVersion(mUserDownload);
            if (!updatedDownload.isPresent()) {
                return false;
            }

            final UserDownload download = updatedDownload.get();
            final UserDownloadState actualState = download.mState;
            // A mismatch with the expected state returns false with no change, while already being
            // in the desired state returns true without writing.
            if (currentState.isPresent() && currentState.get() != actualState) {
                return false;
            } else if (actualState == desiredState) {
                return true;
            }

            mUserDownloadExecutor.mExecutorLock.checkLocked("persistDownload");
            final Optional<UserDownload> downloadOptional = mUserDownloadExecutor.attemptStateTransition(
                    download, desiredState, Optional.<MediaErrorCode>absent());

            // A rejected transition returns false, leaving the record as it was.
            if (downloadOptional.isPresent()) {
                mUserDownloadExecutor.mExecutorLock.checkLocked("persistDownload");
                mUserDownloadExecutor.mDownloadPersistance.update(downloadOptional.get());
                mUserDownloadExecutor.notifyStateUpdate(downloadOptional.get());
                return true;
            }

            return false;
        }

    }

}
