/*
 * Drives downloads and deletions from a queue on a single worker thread. startIfNotRunning marks
 * the executor started and requests a pass. refreshCurrentTask either queues at most one pending
 * runPass or, when downloads are disabled, cancels the running task. runPass pulls items until the
 * queue is empty or downloads are off, runs a DownloadTask for each one and writes the result back
 * with updateItem. mTaskLock guards the started and pending flags and the running task, and the
 * queue must be set before starting.
 */
package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.contentcache.internal.DownloadQueue;
import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Works through the cache's {@link DownloadQueue} one item at a time on its own thread: queued and
 * errored items are downloaded by a {@link DownloadTask}, items marked for deletion have their
 * content released. Each outcome goes back to the queue.
 */
public class DownloadExecutor {
    public final DownloadExecutorTaskFactory mTaskFactory;
    public final ExecutorService mExecutor;
    /**
     * Starts enabled. After turning it off, refreshCurrentTask must be called to cancel the
     * running task; runPass also checks the flag before each item.
     */
    public final AtomicBoolean mDownloadIsEnabled = new AtomicBoolean(true);
    public final Object mTaskLock = new Object();
    public DownloadQueue mDownloadQueue;
    /**
     * Set only while a task runs, so a cancel from another thread reaches the current task and
     * nothing else.
     */
    public DownloadExecutorTask mExecutingTask;
    public boolean mIsStarted;
    /**
     * True from the moment a pass is queued until it begins, so repeated refreshes in that window
     * queue only one pass.
     */
    public boolean mIsPassPending;

    public DownloadExecutor(@Nonnull final BaseDrmSystem drmSystem,
                            @Nonnull final ContentStore contentStore,
                            @Nonnull final ContentSessionFactory sessionFactory,
                            @Nonnull final String threadName,
                            @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
                            @Nonnull final ContentUrlFetcher urlFetcher,
                            @Nonnull final RendererSchemeController rendererSchemeController,
                            @Nonnull final LiveCache liveCache) {
        mTaskFactory = new DownloadExecutorTaskFactory(drmSystem, sessionFactory, contentStore,
                qosEventManagerFactory, urlFetcher, rendererSchemeController, liveCache);
        // With a single thread, passes never overlap and items are handled one at a time in the
        // order the queue hands them out.
        mExecutor = ScheduledExecutorBuilder.newBuilder(Preconditions.checkNotNull(threadName, "threadName"))
                .withFixedThreadPoolSize(1)
                .build();
    }

    /**
     * Starts working through the queue, unless already started. The queue must be set first.
     */
    public void startIfNotRunning() {
        synchronized (mTaskLock) {
            // Starting without a queue fails here instead of inside the first pass.
            Preconditions.checkState(mDownloadQueue != null, "no download queue set");
            if (mIsStarted) {
                return;
            }
            mIsStarted = true;
        }
        // Called outside the lock, because refreshCurrentTask takes the lock itself before queuing
        // the first pass.
        refreshCurrentTask();
    }

    /**
     * Called when the queue or the enabled flag changed: cancels the running task when downloads
     * are off, and otherwise makes sure a pass over the queue follows.
     */
    public void refreshCurrentTask() {
        synchronized (mTaskLock) {
            // Refreshes before start do nothing; the start itself triggers the first pass.
            if (!mIsStarted) {
                return;
            }
            if (!mDownloadIsEnabled.get()) {
                if (mExecutingTask != null) {
                    // Cancelling stops the current item, and the enabled check in runPass ends the
                    // loop before the next one.
                    mExecutingTask.cancel();
                }
                return;
            }
            if (mIsPassPending) {
                return;
            }
            mIsPassPending = true;
        }
        // Queued outside the lock. The single-thread executor runs it after any pass that is
        // already running.
        mExecutor.execute(this::runPass);
    }

    /**
     * Takes items from the queue until it is empty or downloads are turned off.
     */
    public final void runPass() {
        synchronized (mTaskLock) {
            // Cleared first, so a change that arrives while this pass runs queues another pass
            // instead of being lost.
            mIsPassPending = false;
        }
        while (mDownloadIsEnabled.get()) {
            final Downloadable item = mDownloadQueue.getNextItem();
            if (item == null) {
                return;
            }
            final DownloadableState state = item.getDownloadableState();
            // Items to delete have their content released and are reported DELETED with no
            // session, no key, no duration and a size of 0.
            if (state == DownloadableState.DELETE_IMMEDIATELY || state == DownloadableState.TOMBSTONED) {
                mTaskFactory.mContentStore.releaseContent(item.getSessionType(), item.getStoragePath(),
                        PlayableContent.newPlayableContent(item.getSpecification()), null,
                        Optional.<DiskUtils.DeletionProgressListener>absent());
                mDownloadQueue.updateItem(item, DownloadableState.DELETED, null, Optional.<String>absent(), null, 0);
                continue;
            }
            final DownloadExecutorTask task = new DownloadTask(mTaskFactory.mDrmSystem,
                    mTaskFactory.mContentSessionFactory, item, mTaskFactory.mQoSEventManagerFactory,
                    mTaskFactory.mUrlFetcher, mTaskFactory.mRendererSchemeController, mTaskFactory.mLiveCache);
            synchronized (mTaskLock) {
                mExecutingTask = task;
            }
            DownloadExecutorTask.Result result;
            try {
                // A runtime failure of the task becomes an ERRORED result for this item, and the
                // pass goes on with the next one.
                result = task.execute();
            } catch (final RuntimeException e) {
                DLog.exceptionf(e, "Cache download of %s failed", item.getSpecification());
                result = new DownloadExecutorTask.Result(DownloadableState.ERRORED, null,
                        Optional.<String>absent(), null, 0);
            } finally {
                // Cleared in finally, so a later cancel never reaches a task that has already
                // finished.
                synchronized (mTaskLock) {
                    mExecutingTask = null;
                }
            }
            // The outcome is written back after the lock is released, and the queue chooses what
            // comes next from it.
            mDownloadQueue.updateItem(item, result.mNewState, result.mSessionData, result.mOfflineKeyId,
                    result.mDurationCached, result.mSizeGainedInKiloBytes);
        }
    }
}
