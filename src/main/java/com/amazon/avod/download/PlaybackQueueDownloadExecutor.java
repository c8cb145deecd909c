/*
 * Drives download and deletion jobs from the shared queue, each kind on its own executor.
 * refreshCurrentTask is the entry point: it reads the next deletion and download, then, under
 * mTaskLock, leaves a runner alone if its current task already holds that job, and otherwise
 * cancels that task, bumps the runner's request id and submits the runner again. Each
 * DownloadTaskRunner loops, asks its provider for a new task per job, executes it and reports the
 * resulting state to the listener. A run stops when its provider returns nothing, when a newer
 * request id has been issued, or when the download executor is shut down.
 */
package com.amazon.avod.download;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.userdownload.internal.PlaybackDownloadJob;
import com.amazon.avod.userdownload.internal.PlaybackDownloadQueueManager;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * Runs the next queued download and deletion jobs on their executors.
 */
public class PlaybackQueueDownloadExecutor {

    /**
     * Supplies the collaborators that both providers pass into each new task, plus the connection
     * check used for downloads.
     */
    public final PlaybackQueueDownloadExecutorTaskFactory mTaskFactory;
    public final PlaybackDownloadQueueManager mDownloadQueue;
    public final PlaybackDownloadListenerInternal mDownloadListener;

    public final DownloadTaskRunner mDownloadTaskRunner;
    public final DownloadTaskRunner mDeletionTaskRunner;
    public final ExecutorService mDownloadExecutor;
    public final ExecutorService mDeleteExecutor;

    /**
     * Guards each runner's mExecutingTask and mLatestRequestId, which refreshCurrentTask and the
     * runners' executor threads both read and write.
     */
    public final Object mTaskLock = new Object();

    public PlaybackQueueDownloadExecutor(final PlaybackQueueDownloadExecutorTaskFactory taskFactory,
                                         final PlaybackDownloadQueueManager downloadQueue,
                                         final PlaybackDownloadListenerInternal downloadListener,
                                         final ExecutorService downloadExecutor,
                                         final ExecutorService deleteExecutor) {
        mTaskFactory = Preconditions.checkNotNull(taskFactory, "taskFactory");
        mDownloadQueue = Preconditions.checkNotNull(downloadQueue, "downloadQueue");
        mDownloadListener = Preconditions.checkNotNull(downloadListener, "downloadListener");
        mDownloadExecutor = Preconditions.checkNotNull(downloadExecutor, "downloadExecutor");
        mDeleteExecutor = Preconditions.checkNotNull(deleteExecutor, "deleteExecutor");
        // Each runner is tied to one provider, so the same run loop serves downloads and
        // deletions.
        mDownloadTaskRunner = new DownloadTaskRunner(new DownloadTaskProvider());
        mDeletionTaskRunner = new DownloadTaskRunner(new DeletionTaskProvider());
    }

    /**
     * Ensures that a task is ready to be executed for both
     * the deletion executor and the download executor.
     */
    public void refreshCurrentTask() {
        // The queue is read before mTaskLock is taken, so the lock covers only the runner
        // bookkeeping and submission.
        final Optional<PlaybackDownloadJob> nextDeletion = mDownloadQueue.getNextDeletion();
        final Optional<PlaybackDownloadJob> nextDownload = mDownloadQueue.getNextDownload();
        synchronized (mTaskLock) {
            // A deletion and a download may end up running at the same time.
            refreshCurrentTask(nextDeletion, mDeletionTaskRunner, mDeleteExecutor);
            refreshCurrentTask(nextDownload, mDownloadTaskRunner, mDownloadExecutor);
        }
    }

    public final void refreshCurrentTask(
            final Optional<PlaybackDownloadJob> nextJob,
            final DownloadTaskRunner taskRunner,
            final ExecutorService executor) {
        final PlaybackDownloadExecutorTask currentTask = taskRunner.mExecutingTask;
        // An absent nextJob becomes null, which never equals a current item, so a busy runner is
        // cancelled and resubmitted. A runner with no current task is always resubmitted, and it
        // then asks its provider again.
        if (currentTask != null && currentTask.getItem().equals(nextJob.orNull())) {
            // the task is already executing for the next/current item
            // no need to restart at this point.
            return;
        }
        if (currentTask != null) {
            currentTask.cancel();
        }
        // Example: a run started while the id was 3; bumping it to 4 makes that run return at its
        // next check, after its current task ends, so only the newly submitted run keeps going.
        ++taskRunner.mLatestRequestId;
        executor.execute(taskRunner);
    }

    public class DownloadTaskProvider implements Provider<Optional<PlaybackDownloadExecutorTask>> {
        @Override
        public Optional<PlaybackDownloadExecutorTask> get() {
            final Optional<PlaybackDownloadJob> job = mDownloadQueue.getNextDownload();
            if (job.isPresent()) {
                // Without a data connection the runner stops even though a job is queued; only a
                // later refreshCurrentTask submits it again.
                if (!mTaskFactory.mNetworkConnectionManager.hasDataConnection()) {
                    return Optional.absent();
                }

                final PlaybackDownloadTask task = new PlaybackDownloadTask(
                        mTaskFactory.mDrmSystem,
                        mTaskFactory.mContentSessionFactory,
                        job.get(),
                        mTaskFactory.mQoSEventManagerFactory,
                        mTaskFactory.mUrlFetcher,
                        mTaskFactory.mRendererSchemeController,
                        mTaskFactory.mPluginProviders,
                        mDownloadListener);

                return Optional.<PlaybackDownloadExecutorTask>of(task);
            } else {
                return Optional.absent();
            }
        }
    }

    public class DeletionTaskProvider implements Provider<Optional<PlaybackDownloadExecutorTask>> {
        @Override
        public Optional<PlaybackDownloadExecutorTask> get() {
            final Optional<PlaybackDownloadJob> job = mDownloadQueue.getNextDeletion();
            // Deletions are not gated on a data connection.
            if (job.isPresent()) {
                final PlaybackDeletionTask task = new PlaybackDeletionTask(
                        mTaskFactory.mContentStore,
                        job.get(),
                        mDownloadListener);

                return Optional.<PlaybackDownloadExecutorTask>of(task);
            } else {
                return Optional.absent();
            }
        }
    }

    public class DownloadTaskRunner implements Runnable {
        public final Provider<Optional<PlaybackDownloadExecutorTask>> mTaskProvider;
        public PlaybackDownloadExecutorTask mExecutingTask;
        public long mLatestRequestId;

        public DownloadTaskRunner(final Provider<Optional<PlaybackDownloadExecutorTask>> taskProvider) {
            mTaskProvider = Preconditions.checkNotNull(taskProvider, "taskProvider");
        }

        @Override
        public void run() {
            // The id read at start identifies this run; a later bump by refreshCurrentTask marks
            // it as superseded.
            final long requestId;
            synchronized (mTaskLock) {
                requestId = mLatestRequestId;
            }
            // Checked before each job, for the deletion runner too.
            while (!mDownloadExecutor.isShutdown()) {
                final Optional<PlaybackDownloadExecutorTask> task = mTaskProvider.get();
                synchronized (mTaskLock) {
                    // The task is recorded before the stale check, so refreshCurrentTask compares
                    // the next job against the task about to run.
                    mExecutingTask = task.orNull();
                    if (!task.isPresent() || requestId != mLatestRequestId) {
                        return;
                    }
                }
                final TraceKey taskTrace = Profiler.beginTrace(Profiler.TraceLevel.INFO,
                        task.get().getClass().getSimpleName());
                final PlaybackDownloadExecutorTask.Result result = task.get().execute();
                // The new state and error code are reported after every task, before the next job
                // is fetched.
                mDownloadListener.updateState(
                        task.get().getItem(),
                        result.mNewState,
                        result.mErrorCode);
                Profiler.endTrace(taskTrace);
            }
        }
    }

}
