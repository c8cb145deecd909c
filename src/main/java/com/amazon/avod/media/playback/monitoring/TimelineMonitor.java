package com.amazon.avod.media.playback.monitoring;

import com.amazon.avod.media.ads.internal.LiveAdUtil;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>Monitors the current video time of registered VideoPlayers and executes
 * the tasks associated with a VideoPlayer once its video time passes them.
 * Players are held weakly, so their data is released once they are garbage
 * collected.
 * <p>
 * The monitor polls at a fixed rate. A non-strict task runs when its time lies
 * between the previously and the currently observed player position; a strict
 * task runs when its time lies within its trust interval before the current
 * position. Because of the polling, tasks may run slightly late.
 */

public class TimelineMonitor {

    /**
     * Tasks can run up to one period late; with 200 ms, a task at 1000 ms may fire when the
     * position reads 1199 ms.
     */
    private static final int DEFAULT_MONITOR_PERIOD_TIME_MILLIS = 200;

    /**
     * Weak keys compare by identity, and an entry goes away once its player is collected. The
     * value holds only a weak reference, so it does not keep the key alive.
     */
    public final ConcurrentMap<VideoPlayer, MonitoringContext> mMonitoredPlayers;

    public final Runnable mMonitoringTask;

    public final ScheduledExecutorService mScheduledExecutor;

    public final ScheduledFuture<?> mMonitoringFuture;

    public TimelineMonitor() {
        final ScheduledExecutorBuilder executorBuilder = ScheduledExecutorBuilder.newBuilderFor(TimelineMonitor.class);
        // A single thread means polls never overlap, which the shared, unsynchronized
        // mScheduledTasks buffer depends on.
        executorBuilder.withFixedThreadPoolSize(1);
        executorBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        ScheduledThreadPoolExecutor scheduledExecutor = executorBuilder.build();

        mMonitoredPlayers = new MapMaker()
                .weakKeys()
                .makeMap();

        mMonitoringTask = new Runnable() {
            public final List<TimelineMonitoringTask> mScheduledTasks = new LinkedList<TimelineMonitoringTask>();

            @Override
            public void run() {
                for (Map.Entry<VideoPlayer, MonitoringContext> playerTasksEntry : mMonitoredPlayers.entrySet()) {
                    final MonitoringContext context = playerTasksEntry.getValue();
                    // Read before updating. If the player has been collected, the position stays
                    // unchanged, so the non-strict window is empty for that poll.
                    long previousPlayerTime = context.mCurrentPlayerTimeMilliseconds;
                    VideoPlayer monitoredPlayer = context.mPlayer.get();
                    if (null != monitoredPlayer) {
                        context.mCurrentPlayerTimeMilliseconds = LiveAdUtil.getRawVideoPositionInMillisecond(monitoredPlayer);
                    }
                    long currentPlayerTime = context.mCurrentPlayerTimeMilliseconds;

                    final List<TimelineMonitoringTask> monitoringTasks = context.mTasks;
                    for (TimelineMonitoringTask task : monitoringTasks) {
                        long taskTimeMs = task.mVideoTime.getTotalMilliseconds();

                        boolean shouldExecute;
                        if (task.mIsStrictMode) {
                            // Independent of the previous position: with current 5000 and interval
                            // 200, tasks in [4800, 5000) fire. A task that is kept runs again on
                            // every poll while it stays inside this window.
                            shouldExecute = taskTimeMs >= currentPlayerTime - task.mStrictModeTrustIntervalInMillis
                                            && taskTimeMs < currentPlayerTime;
                        } else {
                            // With previous 4800 and current 5000, tasks in [4800, 5000) fire. A
                            // forward seek fires everything it skipped; a backward seek yields an
                            // empty range.
                            shouldExecute = taskTimeMs >= previousPlayerTime
                                    && taskTimeMs < currentPlayerTime;
                        }

                        if (shouldExecute) {
                            mScheduledTasks.add(task);
                        }
                    }

                    // Tasks run only after the scan, so removals cannot disturb it. An exception
                    // thrown by a task escapes run(), which stops all further polls of the
                    // fixed-rate schedule.
                    for (TimelineMonitoringTask task : mScheduledTasks) {
                        task.mTask.run();
                        if (task.mShouldRemoveAfterExecutingTask) {
                            // Removal matches by identity and removes only the first occurrence,
                            // so a task registered twice keeps one copy.
                            monitoringTasks.remove(task);
                        }
                    }
                    mScheduledTasks.clear();
                }
            }
        };

        mScheduledExecutor = scheduledExecutor;

        mMonitoringFuture = scheduledExecutor.scheduleAtFixedRate(
                mMonitoringTask,
                0,
                DEFAULT_MONITOR_PERIOD_TIME_MILLIS,
                TimeUnit.MILLISECONDS);
    }

    public void scheduleTask(final VideoPlayer videoPlayer, final TimelineMonitoringTask task) {
        Objects.requireNonNull(videoPlayer);
        Objects.requireNonNull(task);
        Preconditions.checkState(!mScheduledExecutor.isShutdown(), "Cannot call after shutdown()");

        // Get followed by putIfAbsent makes concurrent first registrations for the same player
        // share one context.
        MonitoringContext context = mMonitoredPlayers.get(videoPlayer);
        if (null == context) {
            context = new MonitoringContext(videoPlayer);

            MonitoringContext existingContext = mMonitoredPlayers.putIfAbsent(videoPlayer, context);
            if (null != existingContext) {
                context = existingContext;
            }
        }

        // A poll already in progress iterates a snapshot, so a task added now is first checked on
        // the next poll.
        context.mTasks.add(task);
    }

    /**
     * Removes a task scheduled for the player. A task that is not scheduled, or a player that has
     * none, is ignored.
     */
    public void cancelTask(final VideoPlayer videoPlayer, final TimelineMonitoringTask task) {
        final MonitoringContext context = mMonitoredPlayers.get(videoPlayer);
        if (null != context) {
            context.mTasks.remove(task);
        }
    }

    /**
     * Monitoring state of each video player: its registered tasks held in a
     * copy on write array list, a weak reference to the player and the last
     * observed player position.
     */
    public static class MonitoringContext {
        public final List<TimelineMonitoringTask> mTasks;

        public final WeakReference<VideoPlayer> mPlayer;

        public long mCurrentPlayerTimeMilliseconds;

        public MonitoringContext(final VideoPlayer player) {
            // Copy-on-write lets a poll iterate while scheduleTask adds and the poll itself
            // removes.
            mTasks = new CopyOnWriteArrayList<TimelineMonitoringTask>(
                    new LinkedList<TimelineMonitoringTask>());
            mPlayer = new WeakReference<VideoPlayer>(player);

            // Seeding with the current position makes the first non-strict window start here
            // rather than at 0, so earlier tasks do not all fire on the first poll.
            VideoPlayer monitoredPlayer = mPlayer.get();
            if (null != monitoredPlayer) {
                mCurrentPlayerTimeMilliseconds = LiveAdUtil.getRawVideoPositionInMillisecond(monitoredPlayer);
            }
        }
    }
}
