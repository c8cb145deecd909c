package com.amazon.avod.playback.session.workflow.scheduler;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleTimerMetric;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.session.workflow.events.TaskCompletedEvent;
import com.amazon.avod.playback.session.workflow.events.TaskStartedEvent;
import com.amazon.avod.playback.session.workflow.tasks.MainPlayerTriggeredOnPrepared;
import com.amazon.avod.playback.session.workflow.tasks.StartPlayback;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A basic {@link Task} implementation. Subclasses override {@link BaseTask#execute},
 * {@link Runnable#run()} and {@link Task#abort()}.
 */
public abstract class BaseTask implements Task {

    /** The {@link Stopwatch} used to measure the execution time of this {@link Task}. */
    public final Stopwatch mStopwatch = Stopwatch.createUnstarted(Ticker.systemTicker());

    /** {@link EventBus} where task notifications will be posted. */
    public final EventBus mEventBus;

    /** This {@link Task}'s class. This is referenced a lot and so is cached. */
    public final String mClassName;

    /**
     * A {@link com.amazon.avod.perf.TraceKey} to track this {@link Task}'s execution time.
     */
    public TraceKey mTraceKey;

    /**
     *
     * @param eventBus Where to post {@link com.amazon.avod.playback.session.workflow.events.TaskStartedEvent}
     *                 and {@link com.amazon.avod.playback.session.workflow.events.TaskCompletedEvent} (or variants) notifications.
     *                 This must not be null.
     */
    public BaseTask(@Nonnull final EventBus eventBus) {
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
        // Cached once and used in log lines, the trace name, the metric names and the class-name
        // match in stopProfiler.
        mClassName = getClass().getSimpleName();
    }

    /**
     * Begins the work of this {@link Task}.
     */
    public abstract void execute() throws MediaException;

    /**
     * Posts a {@link com.amazon.avod.playback.session.workflow.events.TaskStartedEvent} onto the {@link EventBus} to signal that this
     * {@link Task} has started processing. The event will have this object attached, which can be
     * used to act on start-specific events.
     */
    public final void notifyTaskStarted() {
        // Guava's Stopwatch.start throws if the watch is already running, so a repeated start
        // first resets the running watch.
        if (mStopwatch.isRunning()) {
            mStopwatch.reset();
        }
        mStopwatch.start();
        DLog.logf("DAG notifyTaskStarted: %s", mClassName);
        // Kept so that stopProfiler ends this same trace.
        mTraceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "Task-%s", mClassName);
        mEventBus.post(new TaskStartedEvent(this));
    }

    /**
     * Posts a {@link com.amazon.avod.playback.session.workflow.events.TaskCompletedEvent} onto the {@link EventBus} to signal that this
     * {@link Task} has succeeded at doing what it claims to do. The event will have this object
     * attached, which can be used to act on success-specific events.
     */
    public final void notifyTaskSuccess() {
        // Timing is finished before the completion event is posted, so work done by handlers of
        // that event is not counted in the duration.
        stopProfiler("Success");
        mEventBus.post(new TaskCompletedEvent(this));
    }

    /**
     * Stops the profiler depending on the result of the task.
     */
    public final void stopProfiler(@Nonnull final String result) {
        // For example, a task class named StartPlayback reports under "DAG-StartPlayback".
        final String profiledName = "DAG-" + mClassName;
        // Stopwatch.stop throws when the watch is already stopped. This check lets stopProfiler
        // run more than once; later runs report the elapsed time already recorded.
        if (mStopwatch.isRunning()) {
            mStopwatch.stop();
        }
        long elapsedMillis = mStopwatch.elapsed(TimeUnit.MILLISECONDS);
        DLog.logf("DAG notifyTask %s: %s duration: %s", result, mClassName, elapsedMillis);
        Profiler.reportTimerMetric(new DurationMetric(profiledName, DurationMetric.DEFAULT_TYPE_LIST,
                    elapsedMillis));
        // For example, "DAG-StartPlayback-SuccessTimestamp". The suffix is the same whatever
        // result is passed.
        final String successKey = (String.format("%s-%s", profiledName, "SuccessTimestamp"));
        // The match is by simple name, so any class named StartPlayback or
        // MainPlayerTriggeredOnPrepared, in any package, also reports a wall-clock timestamp.
        if (mClassName.equals(StartPlayback.class.getSimpleName())
            || mClassName.equals(MainPlayerTriggeredOnPrepared.class.getSimpleName())) {
            long currentTimeEpochMillis = System.currentTimeMillis();
            // This metric carries the current epoch time in milliseconds instead of a duration.
            Profiler.reportTimerMetric(new SimpleTimerMetric(successKey, currentTimeEpochMillis, 0L));
        }
        // Ends the trace opened in notifyTaskStarted.
        Profiler.endTrace(mTraceKey);
    }
}
