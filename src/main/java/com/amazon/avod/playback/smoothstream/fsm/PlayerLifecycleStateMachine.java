/*
 * Runs the playback session lifecycle as a blocking state machine with four states: idle,
 * preparing, active and teardown. Idle, preparing and active each go to teardown on RESTART or
 * TEARDOWN, and teardown returns to idle only on TEARDOWN_COMPLETE. The public session calls
 * prepare, start, restart and terminate only queue triggers on a private single-thread executor,
 * so transitions run one at a time, in the order they were submitted, off the caller's thread. All
 * four states share one resources object and one context object, which is how data from one state
 * reaches the next. terminate is the only caller of the executor's shutdown; it waits with a bound
 * and force-releases the DRM lock when that wait fails.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.BlockingStateMachine;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.fsm.internal.ConcreteStateBuilder;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDeviceFulfillmentReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.LifecycleProfilerFactory;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionFailureManager;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.pmet.WhisperCacheMetrics;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.EventSubtypes;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * PlayerLifecycleStateMachine handles the State Machine for the PlaybackSession lifecycle.
 */
@Deprecated
@SuppressFBWarnings(justification = "Findbugs don't want us to use synchronized with executor. But the implementation is correct, then we ignored.", value = {"JLM_JSR166_UTILCONCURRENT_MONITORENTER"})
public class PlayerLifecycleStateMachine extends BlockingStateMachine<PlayerLifecycleState.Type, Triggers.Type> implements PlaybackSession {
    /**
     * The max time (in milliseconds) waiting for the async `executor` to shutdown.
     * See the usage in `terminate`. It is initialized in the constructor.
     */
    public final long mTerminateTimeoutMillis;
    // Long-lived collaborators handed to every state and read by the getters below; built once in
    // the constructor from the injected parameters.
    public final PlaybackSessionResources mPlaybackSessionResources;
    // Per-session data such as the content session, playback engine, video spec and output
    // settings; the states fill it and the getters and restart read it.
    public final PlaybackSessionContext mPlaybackSessionContext;
    /** The AloysiusReportingExtensions client */
    public final AloysiusReportingExtensions mREX;

    /** Single-thread executor used to fire triggers asynchronously. */
    public final ExecutorService mExecutor;
    // Set by prepare and reused by restart when it queues the next Prepare trigger; it stays null
    // if restart runs before any prepare.
    public File mStoragePath;

    /**
     * Constructor to create a new PlayerLifecycleStateMachine and begin the life cycle.
     *
     * @param spec the {@link VideoSpecification} for playback.
     * @param adEventTransport the {@link AdEventTransport} for events transported through the ad system.
     */
    public PlayerLifecycleStateMachine(
            final ExecutorService executor,
            final ContentSessionFactory contentSessionFactory,
            final MediaProfiler mediaProfiler,
            final VideoPlaybackEngineFactory videoPlaybackEngineFactory,
            final PlaybackEventTransport videoEventTransport,
            final DiagnosticDataCollector diagnosticDataCollector,
            final SmoothStreamingBitrateChangeAdapter bitrateChangeAdapter,
            final SmoothStreamingContentEventAdapter contentEventAdapter,
            final AVODContentUrlPolicyManager contentUrlPolicyManager,
            final VideoCacheManager cacheManager,
            final DownloadService downloadService,
            final SmoothStreamingVideoPresentationEventReporter presentationEventReporter,
            final PlaybackSupportEvaluator playbackSupportEvaluator,
            final BaseDrmSystem drmSystem,
            final RendererSchemeController rendererSchemeController,
            final SubtitlesEngine subtitlesEngine,
            final LiveWindowDuration durationMinimumForLiveVideo,
            final VideoOptions defaultVideoOptions,
            final PlaybackMediaEventReporters.Factory mediaEventReportersFactory,
            final ContentManagementEventBus contentManagementEventBus,
            final TimelineMonitor timelineMonitor,
            final AdEventTransport adEventTransport,
            final PlaybackSessionFailureManager playbackSessionFailureManager,
            final PlaybackConfig playbackConfig,
            final VideoSpecification spec) {
        super("AIV.Player.PlayerLifecycleStateMachine");

        // Resources
        mPlaybackSessionResources = new PLSMBasedPlaybackSessionResources(
                executor,
                contentSessionFactory,
                mediaProfiler,
                videoPlaybackEngineFactory,
                videoEventTransport,
                diagnosticDataCollector,
                bitrateChangeAdapter,
                contentEventAdapter,
                contentUrlPolicyManager,
                cacheManager,
                downloadService,
                presentationEventReporter,
                playbackSupportEvaluator,
                drmSystem,
                rendererSchemeController,
                subtitlesEngine,
                LifecycleProfilerFactory.createLifecycleProfiler(),
                durationMinimumForLiveVideo,
                timelineMonitor,
                mediaEventReportersFactory,
                contentManagementEventBus,
                adEventTransport,
                playbackSessionFailureManager,
                new ConsumptionIdProvider(),
                spec);

        // Context
        mPlaybackSessionContext = new PLSMBasedPlaybackSessionContext(
                defaultVideoOptions,
                rendererSchemeController,
                AloysiusDeviceFulfillmentReporter.INSTANCE,
                spec);

        // The executor used for triggers is built here and is separate from the injected
        // `executor`, which only goes into the resources. With one thread, a Restart, Prepare and
        // Activate queued by restart run strictly in that order.
        final ExecutorBuilder executorBuilder = ExecutorBuilder.newBuilderFor(PlayerLifecycleStateMachine.class);
        executorBuilder.withFixedThreadPoolSize(1);
        executorBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        mExecutor = executorBuilder.build();

        // The timeout is read from config once, so later config changes do not affect a machine
        // that already exists.
        mTerminateTimeoutMillis = playbackConfig.mPlayerLifecycleStateMachineTerminateTimeout.getValue().getTotalMilliseconds();
        mREX = AloysiusReportingExtensions.SingletonHolder.INSTANCE;
        // Construction fails with a NullPointerException before any state is built if the
        // reporting singleton is unset.
        Preconditions.checkNotNull(mREX, "rex");

        // All four states get the same resources and context instances, so a content session set
        // up while preparing is the one teardown later ends.
        final IdleState idleState = new IdleState(this, mPlaybackSessionResources, mPlaybackSessionContext);
        final PreparingState preparingState = new PreparingState(this, mPlaybackSessionResources, mPlaybackSessionContext);
        final ActiveState activeState = new ActiveState(this, mPlaybackSessionResources, mPlaybackSessionContext);
        final TeardownState teardownState = new TeardownState(this, mPlaybackSessionResources, mPlaybackSessionContext);

        // The cast gives access to registerTransition; if setupState returned a different builder
        // type, construction would throw ClassCastException.
        final ConcreteStateBuilder<PlayerLifecycleState.Type, Triggers.Type> idleStateBuilder =
                (ConcreteStateBuilder<PlayerLifecycleState.Type, Triggers.Type>) setupState(idleState);
        // Idle accepts PREPARE, RESTART and TEARDOWN; no ACTIVATE transition is registered from
        // idle.
        idleStateBuilder.registerTransition(Triggers.Type.PREPARE, preparingState);
        idleStateBuilder.registerTransition(Triggers.Type.RESTART, teardownState);
        idleStateBuilder.registerTransition(Triggers.Type.TEARDOWN, teardownState);

        final ConcreteStateBuilder<PlayerLifecycleState.Type, Triggers.Type> preparingStateBuilder =
                (ConcreteStateBuilder<PlayerLifecycleState.Type, Triggers.Type>) setupState(preparingState);
        // ACTIVATE is the only way into the active state, and it is registered only from
        // preparing.
        preparingStateBuilder.registerTransition(Triggers.Type.ACTIVATE, activeState);
        preparingStateBuilder.registerTransition(Triggers.Type.RESTART, teardownState);
        preparingStateBuilder.registerTransition(Triggers.Type.TEARDOWN, teardownState);

        final ConcreteStateBuilder<PlayerLifecycleState.Type, Triggers.Type> activeStateBuilder =
                (ConcreteStateBuilder<PlayerLifecycleState.Type, Triggers.Type>) setupState(activeState);
        // Active has no PREPARE transition, so playing a new spec means passing through teardown
        // and back to idle.
        activeStateBuilder.registerTransition(Triggers.Type.RESTART, teardownState);
        activeStateBuilder.registerTransition(Triggers.Type.TEARDOWN, teardownState);

        final ConcreteStateBuilder<PlayerLifecycleState.Type, Triggers.Type> teardownStateBuilder =
                (ConcreteStateBuilder<PlayerLifecycleState.Type, Triggers.Type>) setupState(teardownState);
        // Teardown leaves only on TEARDOWN_COMPLETE, which TeardownState fires itself only after a
        // RESTART; after a TEARDOWN the machine stays in teardown.
        teardownStateBuilder.registerTransition(Triggers.Type.TEARDOWN_COMPLETE, idleState);

        // The machine begins in idle at construction, ready for the first PREPARE.
        start(idleState);
    }

    /**
     * Fire the trigger asynchronously in a single thread executor.
     */
    public final void doTriggerAsync(final Trigger<Triggers.Type> trigger) {
        // Locks on the same monitor as terminate, so a trigger cannot slip in between the shutdown
        // check and execute while terminate is shutting down. Once the executor is shut down,
        // triggers are dropped without error instead of being rejected.
        synchronized (mExecutor) {
            if (!mExecutor.isShutdown()) {
                // The caller returns at once; doTrigger runs later on the executor thread.
                mExecutor.execute(new Runnable() {
                    /**
                     * Defines a Runnable class for doTrigger
                     */
                    class DoTriggerAsyncRunnable implements Runnable {

                        /**
                         * Runs the runnable to doTrigger on the new trigger type.
                         */
                        @Override
                        public void run() {
                            doTrigger(trigger);
                        }
                    }

                    /**
                     * Runs the runnable to doTrigger on the new trigger type.
                     */
                    @Override
                    public void run() {
                        new DoTriggerAsyncRunnable().run();
                    }
                });
            }
        }
    }

    /**
     * Manually releases the drm system lock held for the current session, if recovery is enabled.
     */
    public final void forceReleaseDrmSystemLock(final String message) {
        // The whole method does nothing unless the busy-DRM recovery flag is enabled in playback
        // config.
        if (mPlaybackSessionResources.getPlaybackConfig().mIsDrmSystemBusyRecoveryEnabled.getValue()) {
            try {
                final VideoSpecification videoSpecification = mPlaybackSessionContext.getVideoSpec();

                final ContentSession contentSession = mPlaybackSessionContext.getContentSession();

                // Returns without releasing anything when there is no spec or content session, or
                // the session is no longer active.
                if (videoSpecification == null || contentSession == null || !contentSession.isActive()) {
                    return;
                }

                // The session's encoded encryption header is passed as the license challenge;
                // without one there is nothing to shut down, so the method returns.
                final String licenseChallenge = contentSession.getEncodedEncryptionHeader();
                final DrmScheme drmScheme = mPlaybackSessionContext.getDrmScheme();
                final RendererSchemeType rendererSchemeType = mPlaybackSessionContext.getRendererSchemeType();

                if (licenseChallenge == null) {
                    return;
                }

                // A session with a download shim is treated as Download, and one without as
                // Streaming; for example, offline playback of a downloaded title reports Download.
                final ConsumptionType consumptionType = mPlaybackSessionContext.getDownload() == null ? ConsumptionType.Streaming : ConsumptionType.Download;

                // This call does the release; the log line, QoS metric and REX report after it run
                // only if it completes without throwing.
                mPlaybackSessionResources.getDrmSystem().shutdownPlayback(
                        videoSpecification.mTitleId,
                        licenseChallenge,
                        consumptionType,
                        drmScheme,
                        rendererSchemeType);

                DLog.warnf(message);
                mPlaybackSessionResources.getEventReporter().mPlaybackReporterView.reportMetric(
                        QOSEventName.Information.toString(),
                        "forceReleaseDrm",
                        null,
                        message,
                        null);

                mREX.report(AloysiusReportingExtensions.REXType.ForceReleaseDRM, message);
            } catch (final ContentException ce) {
                // A ContentException from any step is logged and swallowed, so terminate and
                // handleTerminationCause carry on after a failed release.
                DLog.warnf("Failed to release the drm system lock because of %s.", ce);
            }
        }
    }

    @Override
    public VideoCacheManager getCacheManager() {
        return mPlaybackSessionResources.getCacheManager();
    }

    @Override
    public ContentSession getContentSession() {
        return mPlaybackSessionContext.getContentSession();
    }

    @Override
    public PlaybackSessionContext getContext() {
        return mPlaybackSessionContext;
    }

    @Override
    public PlaybackDataSource getDataSource() {
        return mPlaybackSessionContext.getDataSource();
    }

    @Override
    public PVDownloadPlayerShim getDownload() {
        return mPlaybackSessionContext.getDownload();
    }

    @Override
    public VideoPlaybackEngine getPlaybackEngine() {
        return mPlaybackSessionContext.getPlaybackEngine();
    }

    @Override
    public PlaybackSessionResources getResources() {
        return mPlaybackSessionResources;
    }

    /**
     * Evaluate the termination cause and notify concerned parties.
     */
    public final void handleTerminationCause(final MediaException cause) {
        // A null cause means no failure to report, so nothing below runs.
        if (cause == null) {
            return;
        }
        DLog.logf("Termination cause: %s", cause);

        // The failure manager is told about every non-null cause, before any error-code checks.
        mPlaybackSessionResources.getPlaybackSessionFailureManager().notifyMediaException(cause, mPlaybackSessionContext.getRendererSchemeType());

        // trigger cache eviction if required
        if (mPlaybackSessionResources.getPlaybackConfig().mLicenseFailureErrorStrings.getValue()
                .contains(cause.getErrorCode().getExternalCode().getName())) {
            /**
             * Eviction of the cache is needed if and only if the cache does indeed contain the content
             * that we attempted to play back and failed with an error that is in the config
             * `mLicenseFailureErrorStrings`.
             */
            final VideoCacheManager cacheManager = mPlaybackSessionResources.getCacheManager();
            final VideoSpecification spec = mPlaybackSessionContext.getVideoSpec();
            // The cache is queried only when a spec exists; without one, eviction is skipped.
            final boolean isCachedOnDisk = spec != null && cacheManager.queryFor(spec, false) != null;

            if (isCachedOnDisk) {
                final String logMessage = "Triggering eviction of cached content due to missing or expired key in license";
                DLog.warnf(logMessage);
                // Evicts the cached copy with the LICENSE_ERROR reason.
                cacheManager.evict(spec, WhisperCacheMetrics.CacheEviction.LICENSE_ERROR, logMessage);
            }
        }

        /**
         * If the termination was caused by a busy DRM framework, try to release
         * the internal DrmSystem lock.
         */
        if (cause.getErrorCode().getExternalCode() == LicenseError.AIV_DRM_FRAMEWORK_BUSY.getExternalCode()) {
            // The busy-DRM path reuses forceReleaseDrmSystemLock, so it too does nothing when the
            // recovery flag is off.
            final String message = String.format(Locale.US, "Force released the drm lock because %s caused the session to terminate.", cause);
            forceReleaseDrmSystemLock(message);
        }
    }

    @Override
    public void prepare(final VideoSpecification spec, final File storagePath,
                        final String contentUrlSetId,
                        final AudioVideoUrls audioVideoUrls) {
        // Both checks run on the caller's thread and throw before anything is queued:
        // NullPointerException for a null spec, IllegalArgumentException for two or more audio
        // track ids.
        Preconditions.checkNotNull(spec, "spec");
        Preconditions.checkArgument(
                spec.mAudioTrackIds.size() <= 1,
                "Video specifications for playback need 0 or 1 audio track ids.");

        // Stored before queueing so that a later restart can pass the same path to its own Prepare
        // trigger.
        mStoragePath = storagePath;
        doTriggerAsync(new Triggers.Prepare(
                spec,
                storagePath,
                contentUrlSetId,
                audioVideoUrls));
    }

    @Override
    public void restart(final VideoSpecification newSpec, final PlaybackRestartEvent cause) {
        Preconditions.checkNotNull(newSpec, "spec");
        Preconditions.checkNotNull(cause, "cause");
        Preconditions.checkArgument(
                newSpec.mAudioTrackIds.size() <= 1,
                "Video specifications for playback need 0 or 1 audio track ids.");

        // For audio-track-change restarts, the change is reported and an AudioTrackChangeEvent is
        // posted before teardown. It reads the consumption id from the current content session,
        // which must be non-null at this point.
        if (EventSubtypes.Audio.PLAYBACK_AUDIO_TRACK_CHANGE_TYPES.contains(cause.getTypeString())) {
            (AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters() ?
                    mPlaybackSessionResources.getMediaEventReporters() :
                    mPlaybackSessionResources.getMediaEventReportersMain())
                    .getAloysiusInteractionReporter().reportAudioTrackChange();
            mPlaybackSessionResources.getPlaybackEventTransport().postEvent(
                    new AudioTrackChangeEvent(
                            TimeSpan.ZERO,
                            cause.mLanguageCode,
                            mPlaybackSessionContext.getContentSession().getConsumptionId(),
                            newSpec.mPrimaryAudioTrackId));
        }

        // The two auto-eval causes below each wrap the cause message in a PlaybackException and
        // run a recovery action on the current renderer type; other causes skip both.
        final PlaybackSessionFailureManager playbackSessionFailureManager = mPlaybackSessionResources.getPlaybackSessionFailureManager();
        final RendererSchemeType rendererType = mPlaybackSessionContext.getRendererSchemeType();
        if (cause.getType() == PlaybackRestartEvent.PLAYER_AUTO_EVAL_CANARY_FAILED) {
            final PlaybackException playbackException = new PlaybackException(
                    PlaybackException.PlaybackError.AUTO_EVAL_CANARY_FAILURE,
                    cause.mMessage);

            playbackSessionFailureManager.executeRecoveryAction(playbackException, rendererType);
        }
        if (cause.getType() == PlaybackRestartEvent.PLAYER_AUTO_EVAL_POOR_PLAYER_PERFORMANCE) {
            final PlaybackException playbackException = new PlaybackException(
                    PlaybackException.PlaybackError.AUTO_EVAL_POOR_PLAYER_PERFORMANCE,
                    cause.mMessage);

            playbackSessionFailureManager.executeRecoveryAction(playbackException, rendererType);
        }

        // Read now from the current context so the restarted session can be activated with the
        // last rendering settings.
        final VideoRenderingSettings outputSettings = mPlaybackSessionContext.getOutputSettings();

        // Queues Restart, then Prepare, then (if started) Activate. On the single thread this runs
        // teardown, which fires TEARDOWN_COMPLETE and returns to idle, then idle to preparing,
        // then preparing to active.
        doTriggerAsync(new Triggers.Restart(newSpec, cause));
        prepare(newSpec, mStoragePath, cause.mContentUrlSetId, cause.mAudioVideoUrls);

        // If start was never called there are no output settings, so no Activate is queued; the
        // new session waits in preparing for the caller's start.
        if (outputSettings != null) {
            start(outputSettings);
        } else {
            DLog.warnf("PLSM: Restart called before start");
        }
    }

    @Override
    public void start(final VideoRenderingSettings outputSettings) {
        // Only the preparing state registers ACTIVATE, so this is meant to follow prepare.
        doTriggerAsync(new Triggers.Activate(outputSettings));
    }

    @Override
    public void terminate(boolean shouldRetainReusableComponents, final MediaException cause) {
        // Queued before shutdown; ExecutorService.shutdown still runs tasks already submitted, so
        // the teardown task still executes.
        doTriggerAsync(new Triggers.TearDown(shouldRetainReusableComponents));

        /**
         * We will need to stop the executor here to prevent any un-executed tasks from firing. And the only place `shutdown` is
         * invoked is here in `terminate`.
         */
        synchronized (mExecutor) {
            // Runs on the calling thread while holding the lock, and may overlap with the teardown
            // task on the executor thread.
            handleTerminationCause(cause);
            // From here on, doTriggerAsync drops every new trigger because the executor reports it
            // is shut down.
            mExecutor.shutdown();

            try {
                /**
                 * Wait with a timeout so a stuck task cannot block this thread indefinitely.
                 */
                if (!mExecutor.awaitTermination(mTerminateTimeoutMillis, TimeUnit.MILLISECONDS)) {
                    /**
                     * The background task did not finish in time; release the internal DrmSystem lock
                     * in case it is still held.
                     */
                    final String message = String.format(Locale.US, "Failed to terminate player in the allotted time: %s ms", mTerminateTimeoutMillis);
                    // A timeout does not cancel the running task; the lock release happens
                    // alongside it.
                    forceReleaseDrmSystemLock(message);
                }
            } catch (final InterruptedException ie) {
                /**
                 * Thrown when the calling thread is interrupted while waiting for the executor to terminate.
                 */
                final String interruptMessage = String.format(Locale.US, "Interrupted while trying to terminate: %s", ie.getMessage());
                // Being interrupted while waiting is handled like a timeout: the DRM lock is
                // force-released with a message naming the interruption.
                forceReleaseDrmSystemLock(interruptMessage);
            }
        }
    }
}
