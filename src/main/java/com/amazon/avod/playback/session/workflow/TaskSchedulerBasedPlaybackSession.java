/*
 * Runs one playback session whose lifecycle work is carried out as tasks on a DAG task scheduler
 * held by a shared PlayerLifecycleWorkflow. The constructor packs its many collaborators into a
 * per-session context, which holds mutable state such as the video spec, storage path, engine and
 * content session, and a resources object, which holds services and reporters. prepare installs an
 * ad-enabled execution plan and starts the scheduler. restart hands the scheduler a restart task,
 * then installs a restart plan. start records rendering settings and posts a launch event, and
 * terminate runs a shutdown task only once. Every scheduler change here happens under the
 * workflow's mSessionLock, and an atomic terminated flag turns later calls into logged no-ops.
 */
package com.amazon.avod.playback.session.workflow;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDeviceFulfillmentReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.playback.LifecycleProfilerFactory;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.PlaybackLaunchedEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionFailureManager;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.session.workflow.scheduler.DAGTaskScheduler;
import com.amazon.avod.playback.session.workflow.tasks.RestartPlaybackSessionTask;
import com.amazon.avod.playback.session.workflow.tasks.ShutdownPlaybackSessionTask;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.smoothstream.fsm.VideoPlaybackEngineFactory;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.metadata.EventSubtypes;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Task Scheduler based implementation of {@link PlaybackSession}.
 */
public class TaskSchedulerBasedPlaybackSession implements PlaybackSession {

    /**
     * Shared workflow that supplies the session lock, the event bus, the task scheduler and the
     * termination-wait settings; mTaskScheduler is read from it each time rather than cached,
     * because an execution plan can replace it.
     */
    public final PlayerLifecycleWorkflow mPlayerLifecycleWorkflow;
    /**
     * Per-session state written by prepare, restart and start and handed to every task, so tasks
     * see the latest video spec and settings.
     */
    public final PlaybackSessionContext mContext;
    /**
     * Services, reporters and factories for this session, handed to the restart and shutdown tasks
     * and read by handleTaskException.
     */
    public final PlaybackSessionResources mResources;
    /**
     * Set to true only by terminate's compareAndSet; every other entry point checks it before
     * doing work.
     */
    public final AtomicBoolean mIsTerminated;

    /**
     * Builds the context and resources from the arguments. A new lifecycle profiler and a new
     * ConsumptionIdProvider are created for each session instead of being passed in, so sessions
     * do not share them.
     */
    public TaskSchedulerBasedPlaybackSession(@Nonnull final PlayerLifecycleWorkflow playerLifecycleWorkflow,
                                             @Nonnull final ExecutorService executorService,
                                             @Nonnull final ContentSessionFactory contentSessionFactory,
                                             @Nonnull final MediaProfiler mediaProfiler,
                                             @Nonnull final VideoPlaybackEngineFactory videoPlaybackEngineFactory,
                                             @Nonnull final PlaybackEventTransport playbackEventTransport,
                                             @Nonnull final DiagnosticDataCollector diagnosticDataCollector,
                                             @Nonnull final SmoothStreamingBitrateChangeAdapter bitrateChangeAdapter,
                                             @Nonnull final SmoothStreamingContentEventAdapter contentEventAdapter,
                                             @Nonnull final AVODContentUrlPolicyManager avodContentUrlPolicyManager,
                                             @Nonnull final VideoCacheManager videocacheManager,
                                             @Nonnull final DownloadService downloadService,
                                             @Nonnull final SmoothStreamingVideoPresentationEventReporter eventReporter,
                                             @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                                             @Nonnull final BaseDrmSystem drmSystem,
                                             @Nonnull final RendererSchemeController controller,
                                             @Nonnull final SubtitlesEngine subtitlesEngine,
                                             @Nonnull final LiveWindowDuration liveWindowDuration,
                                             @Nonnull final AdUriProxy adUrlProxy,
                                             @Nonnull final AdPlanFactory adPlanFactory,
                                             @Nonnull final VideoPlayerLifecyleEventHandler videoPlayerLifecyleEventHandler,
                                             @Nonnull final VideoOptions videoOptions,
                                             @Nonnull final TimelineMonitor timelineMonitor,
                                             @Nonnull final PlaybackMediaEventReporters.Factory mediaEventReportersFactory,
                                             @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                             @Nonnull final AdEventTransport adEventTransport,
                                             @Nonnull final PlaybackSessionFailureManager playbackSessionFailureManager,
                                             @Nonnull final PlaybackConfig playbackConfig,
                                             @Nonnull final VideoSpecification videoSpecification) {

        // The context starts from the same videoSpecification that resources receive; prepare and
        // restart later replace the context's spec through setVideoSpec.
        final PlaybackSessionContext playbackSessionContext =
            new DAGBasedPlaybackSessionContext(videoOptions, controller, AloysiusDeviceFulfillmentReporter.INSTANCE, videoSpecification);

        final PlaybackSessionResources playbackSessionResources =
            new DAGBasedPlaybackSessionResources(executorService,
                                                 contentSessionFactory,
                                                 mediaProfiler,
                                                 videoPlaybackEngineFactory,
                                                 playbackEventTransport,
                                                 diagnosticDataCollector,
                                                 bitrateChangeAdapter,
                                                 contentEventAdapter,
                                                 avodContentUrlPolicyManager,
                                                 videocacheManager,
                                                 downloadService,
                                                 eventReporter,
                                                 playbackSupportEvaluator,
                                                 drmSystem,
                                                 controller,
                                                 subtitlesEngine,
                                                 LifecycleProfilerFactory.createLifecycleProfiler(),
                                                 liveWindowDuration,
                                                 adUrlProxy,
                                                 adPlanFactory,
                                                 videoPlayerLifecyleEventHandler,
                                                 timelineMonitor,
                                                 mediaEventReportersFactory,
                                                 contentManagementEventBus,
                                                 adEventTransport,
                                                 playbackSessionFailureManager,
                                                 new ConsumptionIdProvider(),
                                                 videoSpecification);

        playbackConfig.mPlayerLifecycleStateMachineTerminateTimeout.getValue().getTotalMilliseconds();

        // Starts false, so a fresh session accepts prepare, restart and start until terminate
        // flips it.
        mIsTerminated = new AtomicBoolean(false);

        // The context and resources checks cannot fail because both objects are created just
        // above; only a null workflow argument throws here, after those objects have been built.
        mPlayerLifecycleWorkflow = Preconditions.checkNotNull(playerLifecycleWorkflow, "playerLifecycleWorkflow");
        mContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        mResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
    }

    /**
     * Stores the URLs, spec and storage path on the context, then, under the session lock, builds
     * an ad-enabled plan for this session and starts the scheduler on it.
     */
    @Override
    public void prepare(@Nonnull final VideoSpecification videoSpecification,
                        @Nonnull final File fileStoragePath,
                        @Nullable final String output,
                        @Nullable final AudioVideoUrls audioVideoUrl) {

        // The fast check skips the context writes after termination; the check is repeated inside
        // the lock because terminate can win the race between the two.
        if (mIsTerminated.get()) {
            DLog.warnf("Ignoring prepare call after Terminate for %s", this);
            return;
        }

        // A null argument leaves any URLs already on the context in place instead of clearing
        // them.
        if (audioVideoUrl != null) {
            mContext.setAudioVideoUrls(audioVideoUrl);
        }

        // The spec must be stored before the locked block, since the log there reads the title id
        // from the context.
        mContext.setVideoSpec(Preconditions.checkNotNull(videoSpecification, "videoSpecification"));
        mContext.setStoragePath(fileStoragePath);

        // Taking the workflow's lock serializes this with restart and terminate, so a plan is
        // never installed while a shutdown or restart task is taking over the scheduler.
        synchronized (mPlayerLifecycleWorkflow.mSessionLock) {
            if (mIsTerminated.get()) {
                DLog.warnf("Ignoring prepare call after Terminate for %s", this);
                return;
            }
            DLog.logf("PlayerLifecycleWorkflow - preparePlaybackSession for %s", getContext().getVideoSpec().mTitleId);
            // The plan is created first and mTaskScheduler is read afterwards, so processing
            // starts on whichever scheduler the plan left in place.
            mPlayerLifecycleWorkflow.createNewAdEnabledExecutionPlan(this);
            ((DAGTaskScheduler) mPlayerLifecycleWorkflow.mTaskScheduler).startProcessing();
        }
    }

    /**
     * Reports audio-track changes and runs recovery actions for auto-eval restarts first, then
     * stores the new spec and, under the lock, hands a restart task to the scheduler and rebuilds
     * the plan.
     */
    @Override
    public void restart(@Nonnull final VideoSpecification videoSpecification,
                        @Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        // Unlike terminate, this check does not claim the flag, so a concurrent terminate is
        // caught again by the recheck inside the lock.
        if (mIsTerminated.get()) {
            DLog.warnf("Ignoring restart call after Terminate for %s", this);
            return;
        }

        // The restart event's type string decides whether this restart is an audio track change;
        // the config flag picks between the unified reporters and the main-player reporters.
        if (EventSubtypes.Audio.PLAYBACK_AUDIO_TRACK_CHANGE_TYPES.contains(playbackRestartEvent.getTypeString())) {
            PlaybackMediaEventReporters reporters = AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters()
                ? mResources.getMediaEventReporters()
                : mResources.getMediaEventReportersMain();

            reporters.getAloysiusInteractionReporter().reportAudioTrackChange();

            // The event carries a zero time, the language code from the restart event, the current
            // consumption id and the primary audio track id from the new spec.
            mResources.getPlaybackEventTransport().postEvent(
                new AudioTrackChangeEvent(
                    TimeSpan.ZERO,
                    playbackRestartEvent.mLanguageCode,
                    getContentSession().getConsumptionId(),
                    videoSpecification.mPrimaryAudioTrackId));
        }

        // Restart due to canary failure
        if (playbackRestartEvent.getType() == PlaybackRestartEvent.PLAYER_AUTO_EVAL_CANARY_FAILED) {
            // The failure manager gets a PlaybackException built from the restart's message,
            // together with the renderer scheme type currently held by the context.
            mResources.getPlaybackSessionFailureManager().executeRecoveryAction(
                new PlaybackException(
                    PlaybackException.PlaybackError.AUTO_EVAL_CANARY_FAILURE,
                    playbackRestartEvent.mMessage),
                mContext.getRendererSchemeType()
            );
        }

        // Restart due to bad performance
        if (playbackRestartEvent.getType() == PlaybackRestartEvent.PLAYER_AUTO_EVAL_POOR_PLAYER_PERFORMANCE) {
            mResources.getPlaybackSessionFailureManager().executeRecoveryAction(
                new PlaybackException(
                    PlaybackException.PlaybackError.AUTO_EVAL_POOR_PLAYER_PERFORMANCE,
                    playbackRestartEvent.mMessage),
                mContext.getRendererSchemeType()
            );
        }

        // The spec is replaced only after reporting and recovery, and before the lock, so the
        // restart task below is built with the new spec.
        mContext.setVideoSpec(Preconditions.checkNotNull(videoSpecification, "videoSpecification"));

        synchronized (mPlayerLifecycleWorkflow.mSessionLock) {
            // If terminate ran after the first check, no restart task or plan is installed on a
            // session that is shutting down.
            if (mIsTerminated.get()) {
                DLog.warnf("Ignoring restart call after Terminate for %s", this);
                return;
            }
            final VideoSpecification videoSpec = mContext.getVideoSpec();
            DLog.logf("PlayerLifecycleWorkflow - restartPlaybackSession for %s", videoSpec.mTitleId);
            // The task gets handleTaskException as its failure callback, so a failing restart
            // either triggers a canary restart or terminates the session.
            final RestartPlaybackSessionTask restartTask = new RestartPlaybackSessionTask(
                    mPlayerLifecycleWorkflow.mEventBus,
                    this::handleTaskException,
                    mResources,
                    mContext,
                    videoSpec,
                    playbackRestartEvent);
            ((DAGTaskScheduler) mPlayerLifecycleWorkflow.mTaskScheduler).stopProcessingAndExecuteTask(restartTask);
            // The restart plan is built only after the scheduler has stopped and taken the restart
            // task, so the plan's tasks do not run alongside the previous plan's.
            mPlayerLifecycleWorkflow.createRestartExecutionPlan(this, playbackRestartEvent);
            // The execution plan may have replaced the scheduler, so it is read again here
            ((DAGTaskScheduler) mPlayerLifecycleWorkflow.mTaskScheduler).startProcessing();
        }
    }

    /**
     * Touches neither the scheduler nor the lock; it only records output settings, marks playback
     * started and posts a launch event.
     */
    @Override
    public void start(@Nonnull final VideoRenderingSettings videoRenderingSettings) {
        if (mIsTerminated.get()) {
            DLog.warnf("Ignoring start call after Terminate for %s", this);
            return;
        }

        Preconditions.checkNotNull(videoRenderingSettings, "settings");

        // Throws NullPointerException if no spec has been stored yet, which is the case before
        // prepare or restart has run.
        final VideoSpecification videoSpecification = Preconditions.checkNotNull(mContext.getVideoSpec(), "videoSpecification");

        mContext.setOutputSettings(videoRenderingSettings);
        mContext.notifyPlaybackStarted();

        // The launch event records the spec's start time, whether the primary player was already
        // prepared at this moment, and the surface handling mode from the settings.
        mResources.getPlaybackEventTransport().postEvent(
            new PlaybackLaunchedEvent(
                videoSpecification.mStartTime,
                mContext.isPrimaryPlayerPrepared(),
                videoRenderingSettings.mSurfaceHandlingMode
            ));
    }

    /**
     * Runs at most once per session: it claims the terminated flag, then hands a shutdown task to
     * the scheduler under the lock and may wait for the DAG to finish.
     */
    @Override
    public void terminate(final boolean isForStreamSwitch, final MediaException cause) {
        // compareAndSet makes exactly one caller proceed; a second call, including one from
        // handleTaskException after an earlier terminate, only logs and returns.
        if (!mIsTerminated.compareAndSet(false, true)) {
            DLog.warnf("Ignoring rogue terminate call for %s", this);
            return;
        }

        synchronized (mPlayerLifecycleWorkflow.mSessionLock) {
            final PlaybackSessionContext context = getContext();
            DLog.logf("PlayerLifecycleWorkflow - terminate for %s", context.getVideoSpec().mTitleId);
            // The shutdown task receives the stream-switch flag and the cause, and uses this
            // session's handleTaskException for its own failures.
            final ShutdownPlaybackSessionTask shutdownTask = new ShutdownPlaybackSessionTask(
                    mPlayerLifecycleWorkflow.mEventBus,
                    this::handleTaskException,
                    getResources(),
                    context,
                    isForStreamSwitch,
                    cause,
                    AloysiusReportingExtensions.SingletonHolder.INSTANCE);
            ((DAGTaskScheduler) mPlayerLifecycleWorkflow.mTaskScheduler).stopProcessingAndExecuteTask(shutdownTask);

            // Optionally block until the DAG signals that termination has completed
            if (mPlayerLifecycleWorkflow.mEnforceWaitUntilDAGTermination) {
                // The wait happens while mSessionLock is held, so other sessions' prepare or
                // restart on the shared workflow block until the latch opens or the timeout ends;
                // with a 2000 ms timeout that is at most about two seconds.
                try {
                    if (!context.getTerminationLatch()
                            .await(mPlayerLifecycleWorkflow.mDAGTerminationTimeoutInMillis, TimeUnit.MILLISECONDS)) {
                        // A timeout is only logged; the session stays terminated and the shutdown
                        // task keeps running on the scheduler.
                        DLog.warnf("DAG: Failed to terminate player in the allotted time: %s ms",
                                mPlayerLifecycleWorkflow.mDAGTerminationTimeoutInMillis);
                    }
                } catch (InterruptedException e) {
                    DLog.warnf("DAG: Interrupted while trying to terminate: %s", e.getMessage());
                }
            }
        }
    }

    /**
     * Handles an exception raised by a task of the session: restarts the player when the
     * auto eval canary has failed, otherwise reports a fatal error and terminates the session.
     */
    void handleTaskException(final MediaException exception) {
        // Reached from the restart and shutdown tasks through the callback references passed to
        // them, and for every task that receives this method as its callback.
        DLog.logf("PlayerLifecycleWorkflow - exception being handled by ExceptionCallback");
        // The renderer scheme controller decides whether the failure counts as an auto eval canary
        // failure; if so, a restart is requested and the session is not terminated.
        if (getResources().getRendererSchemeController().notifyAutoEvalCanaryPlaybackFailureEvent(exception)) {
            DLog.warnf("Restarting the player as auto eval canary has failed due to: %s", exception);
            final VideoPlaybackEngine playbackEngine = getPlaybackEngine();
            // Converts the engine's position from nanoseconds to milliseconds, for example
            // 12,345,000,000 ns gives 12,345 ms; with no engine yet, the restart position is 0.
            final long positionInMillis = playbackEngine != null
                    ? TimeUnit.NANOSECONDS.toMillis(playbackEngine.getCurrentPositionInNanos())
                    : 0L;
            // The restart is requested by posting an event on the transport, not by calling
            // restart directly; the event carries the position and the name of the error's
            // external code.
            getResources().getPlaybackEventTransport().postEvent(
                    PlaybackRestartEvent.newAutoEvalCanaryFailedRestartEvent(positionInMillis,
                            exception.getErrorCode().getExternalCode().getName()));
            // Also logs an Information QoS metric whose note includes the exception text,
            // formatted with Locale.US so the text does not depend on the device locale.
            getResources().getEventReporter().mPlaybackReporterView.reportMetric(
                    QoSMetric.Information.toString(),
                    "PlayerAutoEvalCanaryFailed",
                    TimeSpan.ZERO,
                    String.format(Locale.US, "Failure cause: %s", exception),
                    null);
        } else {
            // The content session may not exist yet, so the fatal event falls back to a null
            // consumption id instead of failing.
            final ContentSession contentSession = getContentSession();
            final String consumptionId = contentSession == null ? null : contentSession.getConsumptionId();
            getResources().getPlaybackEventTransport().postEvent(
                    new FatalPlaybackErrorEvent(TimeSpan.ZERO, exception, null, consumptionId));
            // Terminates with no stream switch and the task's exception as cause; if the session
            // is already terminated, terminate only logs a warning.
            terminate(false, exception);
        }
    }

    @Override
    public PlaybackSessionContext getContext() {
        return mContext;
    }

    @Override
    public PlaybackSessionResources getResources() {
        return mResources;
    }

    /**
     * Returns whatever engine the context holds, which can be null before a task has created one,
     * as handleTaskException allows for.
     */
    @Override
    public VideoPlaybackEngine getPlaybackEngine() {
        return mContext.getPlaybackEngine();
    }

    @Override
    public VideoCacheManager getCacheManager() {
        // Served from resources, not the context, so it is the cache manager passed to the
        // constructor.
        return mResources.getCacheManager();
    }

    @Override
    public ContentSession getContentSession() {
        // Can be null before content is set up; handleTaskException checks for this, but restart's
        // audio-track path calls getConsumptionId on the result without a check.
        return mContext.getContentSession();
    }

    @Override
    public PlaybackDataSource getDataSource() {
        // Delegates to the context, so the result reflects whatever data source the session's
        // tasks have stored there.
        return mContext.getDataSource();
    }

    @Override
    public PVDownloadPlayerShim getDownload() {
        // Delegates to the context like the other per-session getters.
        return mContext.getDownload();
    }
}
