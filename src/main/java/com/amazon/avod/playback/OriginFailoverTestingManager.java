package com.amazon.avod.playback;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticsConfig;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 *   For use in testing contexts only.
 * 
 *   Allows manually triggering failovers, since without access to failure conditions testers would otherwise not be able to navigate paths in the code
 *   that requires an origin to FAIL in order to be used.
 *   
 *   <p>IMPORTANT: Make sure to call {@link #terminate()} when playback is completed to avoid leaking threads
 */
public class OriginFailoverTestingManager {
    /**
     * Null when the diagnostics view is unavailable; every public method then returns immediately
     * and does nothing.
     */
    public final ScheduledExecutorService mExecutor;
    /**
     * At most one zig-zag task runs at a time; setting a new speed or terminating cancels the
     * previous one.
     */
    public ScheduledFuture<?> mZigZagScheduledTask;
    
    public OriginFailoverTestingManager() {
        final boolean isDiagnosticsViewAvailable = DiagnosticsConfig.SingletonHolder.INSTANCE.isDiagnosticsViewAvailable();
        
        // The executor is only created when the diagnostics view is available
        ScheduledExecutorService executor = null;
        if (isDiagnosticsViewAvailable) {
            final ScheduledExecutorBuilder scheduledExecutorBuilder = ScheduledExecutorBuilder.newBuilderFor(OriginFailoverTestingManager.class.getSimpleName());
            // A single thread runs every scheduled failover in sequence.
            scheduledExecutorBuilder.withFixedThreadPoolSize(1);
            scheduledExecutorBuilder.withDefaultCoreThreadExpiry();
            scheduledExecutorBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
            executor = scheduledExecutorBuilder.build();
        }
        mExecutor = executor;
    }
    
    /**
     * Trigger a manual failover
     * 
     * @param originType The origin type you want to failover from
     * @param newOrigin The failover mode to use, or NULL
     * @param playbackSession The playback session upon which to trigger the failover
     */
    public void manuallyTriggerFailover(final FailoverType originType, final FailoverMode newOrigin, final PlaybackSession playbackSession) {
        // Checked before the argument checks, so null arguments are silently accepted while the
        // executor is absent or shut down.
        if (mExecutor == null || mExecutor.isShutdown()) {
            // Early exit if the executor was not created, or if the executor is being terminated
            return;
        }
        // newOrigin is not checked; null is passed straight to the selector, and the zig-zag task
        // always passes null.
        Preconditions.checkNotNull(originType, "failoverType");
        Preconditions.checkNotNull(playbackSession, "playbackSession");
        
        final ContentSession contentSession = playbackSession.getContentSession();
        if (contentSession == null) {
            DLog.logf("Unable to trigger failover, session was null");
            return;
        }
        
        final ContentUrlSelector urlSelector = contentSession.getContentUrlSelector();
        if (urlSelector == null) {
            DLog.logf("Unable to trigger failover, urlSelector was null");
            return;
        }
        
        final VideoPlaybackEngine playbackEngine = playbackSession.getPlaybackEngine();
        if (playbackEngine == null) {
            DLog.logf("Unable to trigger failover, engine was null");
            return;
        }
        
        // The failover is positioned at the engine's current playhead, given in nanoseconds.
        urlSelector.manuallyTriggerFailover(originType, newOrigin, playbackEngine.getCurrentPositionInNanos());
    }
    
    /**
     * Set the speed that failovers between all available origins
     * <p>
     * Set to 0, to stop and remove any prior zig-zag action.
     * 
     * @param intervalInSeconds How often should a failover trigger
     * @param playbackSession What PlaybackSession the failover should be triggered on
     */
    public void setFailoverZigZagSpeed(final long intervalInSeconds, final PlaybackSession playbackSession) {
        if (mExecutor == null || mExecutor.isShutdown()) {
            // Early exit if the executor was not created, or if the executor is being terminated
            return;
        }
        Preconditions.checkNotNull(playbackSession, "playbackSession");
        
        if (mZigZagScheduledTask != null) {
            // cancel(true) also interrupts a failover that is running at that moment.
            mZigZagScheduledTask.cancel(true);
        }
        
        // Zero or a negative interval only stops the previous task; e.g. 30 triggers the first
        // failover after 30 s and then one every 30 s.
        if (intervalInSeconds > 0) {
            mZigZagScheduledTask = mExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Each tick repeats the executor and session checks, so a session whose
                    // content session or engine is gone just logs and skips. Per
                    // ScheduledExecutorService, an exception thrown from a run stops all later
                    // runs.
                    OriginFailoverTestingManager.this.manuallyTriggerFailover(FailoverType.ORIGIN, null, playbackSession);
                }
                }, intervalInSeconds, intervalInSeconds, TimeUnit.SECONDS);
        }
    }
    
    /**
     * Terminate this origin testing manager, shutting down all threads.
     * <p>
     * IMPORTANT: This <b>MUST</b> be called when the PlaybackSession is no longer needed, otherwise the executor will leak.
     */
    public void terminate() {
        if (mExecutor == null || mExecutor.isShutdown()) {
            // Early exit if the executor was not created, or if the executor is being terminated
            return;
        }
        
        if (mZigZagScheduledTask != null) {
            mZigZagScheduledTask.cancel(true);
        }
        // shutdown does not interrupt running work; afterwards isShutdown is true, so all methods,
        // including a repeated terminate, return early.
        mExecutor.shutdown();
    }
}
