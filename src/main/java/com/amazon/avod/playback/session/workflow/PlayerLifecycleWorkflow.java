/*
 * Builds and registers the task graphs that prepare and start a playback session on a DAG task
 * scheduler: one graph for a first start with preroll ads, and a smaller one for a restart. The
 * constructor creates a fixed-size thread pool from the config and a scheduler that shares this
 * workflow's event bus. Each plan method builds its tasks around one shared callback, the
 * session's resources and context, and one manifest capturer. It then registers each task with the
 * tasks it depends on. The lock and the termination settings are public fields for callers to use.
 */
package com.amazon.avod.playback.session.workflow;

import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturer;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestUploader;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestUploaderFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.NoOpManifestCapturer;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.config.PlayerLifecycleConfig;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.session.workflow.scheduler.DAGTaskScheduler;
import com.amazon.avod.playback.session.workflow.scheduler.Task;
import com.amazon.avod.playback.session.workflow.scheduler.TaskScheduler;
import com.amazon.avod.playback.session.workflow.tasks.AdPlayerTriggeredOnPrepared;
import com.amazon.avod.playback.session.workflow.tasks.ConsumePrerolls;
import com.amazon.avod.playback.session.workflow.tasks.MainPlayerTriggeredOnPrepared;
import com.amazon.avod.playback.session.workflow.tasks.MonitorPerformanceEvents;
import com.amazon.avod.playback.session.workflow.tasks.PreloadPrerollBreaks;
import com.amazon.avod.playback.session.workflow.tasks.PrepareAdPlan;
import com.amazon.avod.playback.session.workflow.tasks.PrepareContentSession;
import com.amazon.avod.playback.session.workflow.tasks.PrepareDRMScheme;
import com.amazon.avod.playback.session.workflow.tasks.PrepareDownloadResources;
import com.amazon.avod.playback.session.workflow.tasks.PrepareLicense;
import com.amazon.avod.playback.session.workflow.tasks.PreparePlaybackSession;
import com.amazon.avod.playback.session.workflow.tasks.PreparePlayerEngine;
import com.amazon.avod.playback.session.workflow.tasks.PrepareRenderScheme;
import com.amazon.avod.playback.session.workflow.tasks.PrepareStreamingResources;
import com.amazon.avod.playback.session.workflow.tasks.StartPlayback;
import com.amazon.avod.playback.session.workflow.tasks.StartPlaybackSignal;
import com.amazon.avod.playback.smoothstream.TimelineUtils;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.annotation.Nonnull;

public class PlayerLifecycleWorkflow {
    public final Object mSessionLock = new Object();
    /**
     * The scheduler and every task built below all get this same bus, so they publish and listen
     * on one channel for this workflow.
     */
    public final EventBus mEventBus = new EventBus("PlayerLifecycleWorkflowEventBus");

    /**
     * Declared as the interface, but the plan methods cast it to DAGTaskScheduler to reach
     * addTask; the constructor always assigns a DAGTaskScheduler, so that cast holds only while
     * the constructor stays that way.
     */
    public final TaskScheduler mTaskScheduler;
    /**
     * Copied out of the config once at construction, so later changes to the config value do not
     * reach this instance.
     */
    public final boolean mEnforceWaitUntilDAGTermination;
    /**
     * Also read once, and stored as a total in milliseconds.
     */
    public final long mDAGTerminationTimeoutInMillis;

    public PlayerLifecycleWorkflow(@Nonnull final PlayerLifecycleConfig config) {
        // The same count sets both the thread pool size and the scheduler's concurrency limit, so
        // the two stay equal.
        final int dagMaximumConcurrentTasks = config.getDAGMaximumConcurrentTasks();
        final ScheduledThreadPoolExecutor dagExecutor =
            ScheduledExecutorBuilder.newBuilderFor(DAGTaskScheduler.class)
                .withFixedThreadPoolSize(dagMaximumConcurrentTasks)
                .build();
        // The executor built just above is handed to the scheduler, which runs its tasks on those
        // threads.
        mTaskScheduler = new DAGTaskScheduler(mEventBus, dagMaximumConcurrentTasks, dagExecutor);
        mEnforceWaitUntilDAGTermination = config.mEnforceWaitUntilDAGTermination.getValue().booleanValue();
        mDAGTerminationTimeoutInMillis = config.mDAGTerminationTimeout.getValue().getTotalMilliseconds();
    }

    /**
     * Order of the graph: PreparePlaybackSession runs first, then the start signal, download,
     * streaming and ad plan tasks. Render and DRM each wait for download and streaming, and the
     * content session waits for both of them. Engine and license wait for the content session, and
     * preroll preloading waits for the ad plan and the content session. The main on-prepared task
     * waits for engine, license and preloading, while preroll consumption waits for the signal and
     * the ad player's on-prepared. StartPlayback waits for consumption and main on-prepared, and
     * monitoring comes last.
     */
    public final void createNewAdEnabledExecutionPlan(final @Nonnull PlaybackSession playbackSession) {
        final PlaybackSessionContext context = playbackSession.getContext();
        final PlaybackSessionResources resources = playbackSession.getResources();
        // One callback per plan, shared by every task in it.
        final Callback callback = new Callback(playbackSession);
        final VideoSpecification videoSpec = playbackSession.getContext().getVideoSpec();
        final ManifestCapturerInterface manifestCapturer;
        // A session without a video spec gets a no-op capturer, so manifest capture and upload
        // happen only when a spec is present.
        if (videoSpec == null) {
            manifestCapturer = new NoOpManifestCapturer();
        } else {
            final ManifestUploader manifestUploader = new ManifestUploaderFactory().createManifestUploader();
            // The same capturer goes to the content session, the player engine and the ad plan, so
            // all three work against one capture.
            manifestCapturer = new ManifestCapturer(manifestUploader, videoSpec);
        }

        //tasks initialization
        final Task<?> preparePlaybackSessionTask = new PreparePlaybackSession(playbackSession, mEventBus, callback);
        final Task<?> startPlaybackSignalTask = new StartPlaybackSignal(playbackSession, mEventBus, callback);
        final Task<?> prepareDownloadResourcesTask = new PrepareDownloadResources(mEventBus, callback, resources, context);
        final Task<?> prepareStreamingResourcesTask = new PrepareStreamingResources(mEventBus, callback, resources, context);
        final Task<?> prepareRenderSchemeTask = new PrepareRenderScheme(mEventBus, callback, resources, context);
        final Task<?> prepareDRMSchemeTask = new PrepareDRMScheme(mEventBus, callback, resources, context);
        // A null content URL set id is passed here, where the restart plan passes the one carried
        // by the restart event.
        final Task<?> prepareContentSessionTask = new PrepareContentSession(mEventBus, new TimelineUtils(), playbackSession.getResources(),
                playbackSession.getContext(), callback, null, manifestCapturer,
                MediaSystemSharedDependencies.SingletonHolder.sInstance);
        final Task<?> preparePlayerEngineTask = new PreparePlayerEngine(mEventBus, callback, resources, context, manifestCapturer);
        final Task<?> prepareLicenseTask = new PrepareLicense(mEventBus, callback, resources, context);
        final Task<?> startPlaybackTask = new StartPlayback(mEventBus, callback, resources, context);
        final Task<?> startPerformanceEventsMonitoringTask = new MonitorPerformanceEvents(playbackSession, mEventBus, callback);
        final Task<?> prepareAdPlanTask = new PrepareAdPlan(mEventBus, callback, playbackSession, context, manifestCapturer);
        // Preroll preloading gets only the context, with no resources, unlike the player-side
        // tasks.
        final Task<?> preloadPrerollBreaksTask = new PreloadPrerollBreaks(mEventBus, callback, context);
        final Task<?> onPreparedTask = new MainPlayerTriggeredOnPrepared(mEventBus, callback, resources, context);
        final Task<?> onPrerollPreparedTask = new AdPlayerTriggeredOnPrepared(mEventBus, callback, resources, context);
        // All tasks are built before any is registered because prerequisites are given as task
        // references, and preroll preloading names the content session task before that task is
        // itself added.
        final Task<?> consumePrerollsTask = new ConsumePrerolls(mEventBus, callback, resources, context);

        ((DAGTaskScheduler) mTaskScheduler).addTask(preparePlaybackSessionTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(startPlaybackSignalTask, preparePlaybackSessionTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(prepareDownloadResourcesTask, preparePlaybackSessionTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(prepareStreamingResourcesTask, preparePlaybackSessionTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(prepareAdPlanTask, preparePlaybackSessionTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(preloadPrerollBreaksTask, prepareAdPlanTask, prepareContentSessionTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(prepareRenderSchemeTask, prepareDownloadResourcesTask, prepareStreamingResourcesTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(prepareDRMSchemeTask, prepareDownloadResourcesTask, prepareStreamingResourcesTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(prepareContentSessionTask, prepareRenderSchemeTask, prepareDRMSchemeTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(preparePlayerEngineTask, prepareContentSessionTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(prepareLicenseTask, prepareContentSessionTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(onPreparedTask, preparePlayerEngineTask, prepareLicenseTask, preloadPrerollBreaksTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(onPrerollPreparedTask, preloadPrerollBreaksTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(consumePrerollsTask, startPlaybackSignalTask, onPrerollPreparedTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(startPlaybackTask, consumePrerollsTask, onPreparedTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(startPerformanceEventsMonitoringTask, startPlaybackTask);
    }

    /**
     * Restart graph: the same preparation chain as the ad-enabled plan, from the session through
     * download, streaming, render, DRM, content session, engine and license. It has no ad plan or
     * preroll tasks, so StartPlayback waits directly on the engine, the license and the start
     * signal, and monitoring still runs last. restartEvent must not be null, because its fields
     * are read here without a check.
     */
    public final void createRestartExecutionPlan(final @Nonnull PlaybackSession playbackSession,
                                                 final PlaybackRestartEvent restartEvent) {
        final PlaybackSessionContext context = playbackSession.getContext();
        // The spec comes from the same context that is updated on the next line, and it alone
        // decides which capturer is built.
        final VideoSpecification videoSpec = context.getVideoSpec();
        // The restart's URLs are stored before any task is created, so the context handed to each
        // task below already carries them.
        context.setAudioVideoUrls(restartEvent.mAudioVideoUrls);
        final PlaybackSessionResources resources = playbackSession.getResources();
        // A new callback, separate from any earlier plan's, is shared by all tasks of this
        // restart.
        final Callback callback = new Callback(playbackSession);
        final ManifestCapturerInterface manifestCapturer;
        if (videoSpec == null) {
            // As in the ad-enabled plan, a missing video spec means a no-op capturer.
            manifestCapturer = new NoOpManifestCapturer();
        } else {
            final ManifestUploader manifestUploader = new ManifestUploaderFactory().createManifestUploader();
            manifestCapturer = new ManifestCapturer(manifestUploader, videoSpec);
        }

        //tasks initialization
        final Task<?> preparePlaybackSessionTask = new PreparePlaybackSession(playbackSession, mEventBus, callback);
        final Task<?> startPlaybackSignalTask = new StartPlaybackSignal(playbackSession, mEventBus, callback);
        final Task<?> prepareDownloadResourcesTask = new PrepareDownloadResources(mEventBus, callback, resources, context);
        final Task<?> prepareStreamingResourcesTask = new PrepareStreamingResources(mEventBus, callback, resources, context);
        final Task<?> prepareRenderSchemeTask = new PrepareRenderScheme(mEventBus, callback, resources, context);
        final Task<?> prepareDRMSchemeTask = new PrepareDRMScheme(mEventBus, callback, resources, context);
        // Passing the restart event's content URL set id is the one difference from the ad-enabled
        // construction of this task.
        final Task<?> prepareContentSessionTask = new PrepareContentSession(mEventBus, new TimelineUtils(), playbackSession.getResources(),
                playbackSession.getContext(), callback, restartEvent.mContentUrlSetId, manifestCapturer,
                MediaSystemSharedDependencies.SingletonHolder.sInstance);
        // The engine task gets the same capturer as the content session task.
        final Task<?> preparePlayerEngineTask = new PreparePlayerEngine(mEventBus, callback, resources, context, manifestCapturer);
        final Task<?> prepareLicenseTask = new PrepareLicense(mEventBus, callback, resources, context);
        // StartPlayback is built the same way as in the ad-enabled plan; only its prerequisites
        // differ.
        final Task<?> startPlaybackTask = new StartPlayback(mEventBus, callback, resources, context);
        // Monitoring is the last task in the chain and depends only on StartPlayback.
        final Task<?> startPerformanceEventsMonitoringTask = new MonitorPerformanceEvents(playbackSession, mEventBus, callback);

        ((DAGTaskScheduler) mTaskScheduler).addTask(preparePlaybackSessionTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(startPlaybackSignalTask, preparePlaybackSessionTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(prepareDownloadResourcesTask, preparePlaybackSessionTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(prepareStreamingResourcesTask, preparePlaybackSessionTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(prepareRenderSchemeTask,  prepareDownloadResourcesTask, prepareStreamingResourcesTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(prepareDRMSchemeTask,  prepareDownloadResourcesTask, prepareStreamingResourcesTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(prepareContentSessionTask,  prepareRenderSchemeTask, prepareDRMSchemeTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(preparePlayerEngineTask,  prepareContentSessionTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(prepareLicenseTask,  prepareContentSessionTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(startPlaybackTask, preparePlayerEngineTask, prepareLicenseTask, startPlaybackSignalTask);
        ((DAGTaskScheduler) mTaskScheduler).addTask(startPerformanceEventsMonitoringTask, startPlaybackTask);
    }
}
