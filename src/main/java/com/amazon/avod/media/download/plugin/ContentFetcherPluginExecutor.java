/*
 * Runs a list of content-fetcher plugins one after another on a fresh single-thread executor, and
 * tells registered listeners when each plugin starts and finishes. start() first announces every
 * plugin to every listener. It then installs a new StartPluginsRunnable, flags any earlier one as
 * canceled, and submits the new one. waitForPluginsToFinish() blocks on the resulting future for
 * up to a configured timeout. Inside the runnable, each plugin's action chain runs while holding
 * that plugin's lock, and listeners hear of completion only when the plugin was already complete
 * or its chain reached the end.
 */
package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.internal.PlaybackDownloadQueueConfig;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginAction;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Executes a set of {@link ContentFetcherPlugin}s
 */
public class ContentFetcherPluginExecutor {

    public final List<ContentFetcherPlugin> mPlugins;
    public final List<ContentFetcherPluginExecutorListener> mPluginListeners = new LinkedList<>();
    /**
     * Holds the latest runnable so that a later start() can flag it canceled; getAndSet makes the
     * swap atomic if two starts race.
     */
    public final AtomicReference<StartPluginsRunnable> mCurrentStartPluginsRunnable = new AtomicReference<>();
    /**
     * Swapped the same way as the runnable so that each start() can shut down the executor it
     * replaces.
     */
    public final AtomicReference<ExecutorService> mExecutorService = new AtomicReference<>();
    public final PlaybackDownloadQueueConfig mPlaybackDownloadQueueConfig = new PlaybackDownloadQueueConfig();

    /**
     * Written by start() and read by waitForPluginsToFinish(); it stays null until start() runs,
     * so waiting before then returns at once.
     */
    public Future<?> mCompletionFuture;

    public ContentFetcherPluginExecutor(final @Nonnull List<ContentFetcherPlugin> plugins) {
        mPlugins = plugins;
    }

    /**
     * Adds a listener for plugin execution events.
     */
    public void addPluginListener(final @Nonnull ContentFetcherPluginExecutorListener executorListener) {
        synchronized (mPluginListeners) {
            // A listener added twice is kept once, so it receives each event only once.
            if (!mPluginListeners.contains(executorListener)) {
                mPluginListeners.add(executorListener);
            }
        }
    }

    /**
     * Starts the plugin executor.
     */
    public void start() {
        for (final ContentFetcherPlugin plugin : mPlugins) {
            synchronized (mPluginListeners) {
                for (final ContentFetcherPluginExecutorListener listener : mPluginListeners) {
                    listener.onDownloadStart(plugin);
                }
            }
        }

        final StartPluginsRunnable startPluginsRunnable = new StartPluginsRunnable();
        // Cancellation is cooperative: the old runnable stops only at its next check of
        // mIsCanceled, so an action already running still finishes.
        final StartPluginsRunnable currentRunnable = mCurrentStartPluginsRunnable.getAndSet(startPluginsRunnable);
        if (currentRunnable != null) {
            currentRunnable.mIsCanceled = true;
        }

        final ExecutorBuilder executorBuilder = ExecutorBuilder.newBuilderFor(this, "PluginStart");
        executorBuilder.withFixedThreadPoolSize(1);
        executorBuilder.withProfilerTraceLevel(Profiler.TraceLevel.INFO);
        final ThreadPoolExecutor executorService = executorBuilder.build();
        final ExecutorService oldExecutorService = mExecutorService.getAndSet(executorService);
        if (oldExecutorService != null) {
            // shutdown() does not interrupt the old worker; stopping it relies on the cancel flag
            // set above.
            oldExecutorService.shutdown();
        }
        try {
            mCompletionFuture = executorService.submit(startPluginsRunnable);
        } finally {
            // Shutting down right after submit still lets the submitted task run, and it lets the
            // single worker thread end once that task finishes.
            executorService.shutdown();
        }
    }

    /**
     * Blocks (with a timeout) until all plugins have completed
     * or until the timeout expires.
     */
    public void waitForPluginsToFinish() {
        final Future<?> completionFuture = mCompletionFuture;
        if (completionFuture == null) {
            return;
        }

        try {
            // Failures thrown from the runnable are ignored here. A timeout only logs and counts a
            // metric; it neither cancels the task nor marks it canceled.
            completionFuture.get(mPlaybackDownloadQueueConfig.mPluginDownloadTimeoutMillis.getValue(),
                                 TimeUnit.MILLISECONDS);
        } catch (final ExecutionException e) {
            // ignore failure
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared, so the caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (final TimeoutException e) {
            DLog.warnf("[ContentFetcherPluginExecutor] Timed out waiting for plugins to finish downloading");
            Profiler.reportCounterMetric(new SimpleCounterMetric(
                    "AmazonVideo:Download:PluginTimeout", SimpleCounterMetric.DEFAULT_TYPE_LIST, 1L));
        }
    }

    public class StartPluginsRunnable implements Runnable {
        public volatile boolean mIsCanceled = false;

        /**
         * Calls each action, then moves on through next() until it returns null or the run is
         * canceled. A Throwable from an action is logged and does not stop the chain. Returns true
         * only when the chain ran to its end. For example, if the run is canceled after 2 of 3
         * actions, the plugin's cleanup action runs (if present) and the method returns false.
         */
        public final boolean performActionChain(@Nullable ContentFetcherPluginAction currentAction,
                                                @Nonnull ContentFetcherPlugin plugin) {
            while (currentAction != null && !mIsCanceled) {
                try {
                    currentAction.call();
                } catch (final Throwable e) {
                    DLog.exceptionf(e, "[ContentFetcherPluginExecutor] Could not run action: %s", currentAction);
                }

                currentAction = currentAction.next();
            }

            // A non-null currentAction means the chain was cut short; if cancellation arrives
            // after the last action, no cleanup runs and the chain counts as completed.
            if (mIsCanceled && currentAction != null) {
                Optional<ContentFetcherPluginAction> cleanupOptional = plugin.getCleanupAction();
                try {
                    if (cleanupOptional.isPresent()) {
                        cleanupOptional.get().call();
                    }
                } catch (final Throwable e) {
                    DLog.exceptionf(
                            e,
                            "[ContentFetcherPluginExecutor] Could not run CleanupAction action: %s",
                            cleanupOptional);
                }
            }

            return currentAction == null;
        }

        @Override
        public void run() {
            // A runnable canceled before the worker thread picks it up does nothing at all.
            if (mIsCanceled) {
                return;
            }

            final List<ContentFetcherPlugin> plugins = mPlugins;
            final List<ContentFetcherPluginExecutorListener> pluginListeners = mPluginListeners;

            for (final ContentFetcherPlugin plugin : plugins) {
                // omit remaining plugins from being run when the runnable is cancelled
                if (mIsCanceled) {
                    return;
                }

                // NB: getFirstAction() can have arbitrary side-effects even before checking the
                //     canceled status so we need to synchronize and stop plugins from running by
                //     checking the canceled status _before_ calling getFirstAction()
                //     (otherwise, lock release semantics may allow a plugin to start running
                //     after another plugin was canceled).
                final Optional<TimeSpan> downloadTimeResult;
                // Checking the cancel flag inside the plugin's lock keeps other code that
                // synchronizes on the same lock from overlapping with a run that has already been
                // canceled.
                synchronized (plugin.getLock()) {
                    if (mIsCanceled) {
                        return;
                    }
                    // If the plugin is already complete, we don't need to run it
                    if (plugin.isComplete()) {
                        // A plugin that is already complete still notifies listeners, with a zero
                        // duration.
                        downloadTimeResult = Optional.of(TimeSpan.ZERO);
                    } else {
                        final Stopwatch stopwatch = Stopwatch.createStarted(Tickers.ANDROID_TICKER);
                        // Only this chain is timed; time spent waiting for the plugin lock is not
                        // counted.
                        final boolean completed = performActionChain(plugin.getFirstAction(), plugin);
                        if (completed) {
                            stopwatch.stop();

                            final TimeSpan nextDownloadTime = new TimeSpan(stopwatch);

                            downloadTimeResult = Optional.of(nextDownloadTime);
                        } else {
                            // An incomplete chain sends no completion callback, although
                            // onDownloadStart was already sent for this plugin.
                            downloadTimeResult = Optional.absent();
                        }
                    }
                }

                if (downloadTimeResult.isPresent()) {
                    final TimeSpan finalDownloadTime = downloadTimeResult.get();
                    // Callbacks run after the plugin lock is released, but while holding the
                    // listener-list lock, so addPluginListener blocks until they return.
                    synchronized (pluginListeners) {
                        for (final ContentFetcherPluginExecutorListener listener : pluginListeners) {
                            listener.onDownloadComplete(plugin, finalDownloadTime);
                        }
                    }
                }
            }
        }
    }
}
