package com.amazon.avod.download;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * This class executes tasks for {@link Downloadable}s. It create tasks which it submits for execution
 * to the injected {@link java.util.concurrent.ExecutorService}s.
 * <p>
 * Both, downloads and deletions, can be executed concurrently.
 * <p>
 * Clients should signify that the download and deletion queues have been updated by calling
 * {@link #refreshCurrentTask()}. This will kick off pending tasks if necessary.
 * <p>
 * This class is thread-safe. Clients should synchronize on {@link #mTaskLock} when accessing
 * the members {@link #mDeletionTaskRunner} and {@link #mDownloadTaskRunner}.
 */
public class DownloadExecutor<E extends Downloadable> {
    public final ExecutorService mDownloadExecutor;
    public final ExecutorService mDeleteExecutor;
    public final DownloadExecutorTaskFactory<E> mTaskFactory;
    public final DownloadQueue<E> mDownloadQueue;
    public final DownloadListenerInternal<E> mDownloadListener;
    public final DownloadTaskRunner mDeletionTaskRunner;
    public final DownloadTaskRunner mDownloadTaskRunner;

    /** This lock should be acquired for all access to the members {@link #mDeletionTaskRunner} and {@link #mDownloadTaskRunner}. */
    public final Object mTaskLock = new Object();

    public DownloadExecutor(@Nonnull final DownloadExecutorTaskFactory<E> taskFactory,
                     @Nonnull final DownloadQueue<E> downloadQueue,
                     @Nonnull DownloadListenerInternal<E> downloadListener,
                     @Nonnull final ExecutorService downloadExecutor,
                     @Nonnull final ExecutorService deleteExecutor) {
        this.mTaskFactory = Preconditions.checkNotNull(taskFactory, "taskFactory");
        this.mDownloadQueue = Preconditions.checkNotNull(downloadQueue, "downloadQueue");
        this.mDownloadListener = Preconditions.checkNotNull(downloadListener, "downloadListener");
        this.mDownloadExecutor = Preconditions.checkNotNull(downloadExecutor, "downloadExecutor");
        this.mDeleteExecutor = Preconditions.checkNotNull(deleteExecutor, "deleteExecutor");

        // Each runner pulls its own kind of task and runs on its own executor, so a deletion and a
        // download can run at once.
        this.mDownloadTaskRunner = new DownloadTaskRunner(new DownloadTaskProvider());
        this.mDeletionTaskRunner = new DownloadTaskRunner(new DeletionTaskProvider());
    }

    /**
     * Initiates downloads and deletions as necessary. This should be called whenever a
     * {@link Downloadable} has been added, removed or had its state updated.
     * It should also be called whenever the task being executed should change
     * (e.g. expiration of a download, cancelled download or user-initiated pause).
     */
    public void refreshCurrentTask() {
        // The queue is read before taking mTaskLock, and the runner's provider reads it again, so
        // the task that actually starts may differ from the item compared here.
        final Optional<E> nextDeletion = mDownloadQueue.getNextDeletion();
        final Optional<E> nextDownload = mDownloadQueue.getNextDownload();

        synchronized (mTaskLock) {
            // Swap out the active deletion first, then the download.
            refreshCurrentTask(nextDeletion, mDeletionTaskRunner, mDeleteExecutor);
            refreshCurrentTask(nextDownload, mDownloadTaskRunner, mDownloadExecutor);
        }
    }


    /**
     * Callers must hold mTaskLock, because this reads and writes the runner's mExecutingTask and
     * mLatestRequestId.
     */
    public final void refreshCurrentTask(@Nonnull final Optional<E> downloadableOptional,
                                    @Nonnull final DownloadTaskRunner taskRunner,
                                    @Nonnull final ExecutorService executor) {
        // The runner already works on an equivalent item, so it is left running. isEquivalent
        // receives null when nothing is queued.
        if (taskRunner.mExecutingTask != null && taskRunner.mExecutingTask.getItem().isEquivalent(downloadableOptional.orNull())) {
            return;
        }

        if (taskRunner.mExecutingTask != null) {
            // DeletionTask.cancel does nothing, so a running deletion finishes before its runner
            // sees the newer request.
            taskRunner.mExecutingTask.cancel();
        }

        // Bumping the id makes any loop started with an older id return after its current task.
        // Only the newly submitted run keeps going.
        taskRunner.mLatestRequestId++;
        // The same runner instance is submitted again, and an older run of it may still be
        // executing on another thread.
        executor.execute(taskRunner);
    }

    /**
     * Provides download tasks based on the next
     * {@link Downloadable} in the {@link DownloadQueue}.
     */
    public class DownloadTaskProvider implements Provider<Optional<DownloadExecutorTask<E>>> {
        @Override
        public Optional<DownloadExecutorTask<E>> get() {
            final Optional<E> downloadOptional = mDownloadQueue.getNextDownload();
            if (!downloadOptional.isPresent()) return Optional.absent();

            final E downloadable = downloadOptional.get();
            // No download task can run without a data connection.
            if (!mTaskFactory.mNetworkConnectionManager.hasDataConnection()) return Optional.absent();

            return Optional.<DownloadExecutorTask<E>>of(new DownloadTask<E>(
                    mTaskFactory.mDrmSystem, mTaskFactory.mContentSessionFactory, downloadable,
                    mTaskFactory.mQoSEventManagerFactory, mTaskFactory.mUrlFetcher,
                    mTaskFactory.mRendererSchemeController, mTaskFactory.mPluginProviders, mDownloadListener));
        }
    }

    /**
     * Provides deletion tasks based on the next
     * {@link Downloadable} in the {@link DownloadQueue}.
     */
    public class DeletionTaskProvider implements Provider<Optional<DownloadExecutorTask<E>>> {
        @Override
        public Optional<DownloadExecutorTask<E>> get() {
            final Optional<E> deletionOptional = mDownloadQueue.getNextDeletion();
            if (!deletionOptional.isPresent()) return Optional.absent();

            final E downloadable = deletionOptional.get();
            return Optional.<DownloadExecutorTask<E>>of(
                    new DeletionTask<E>(mTaskFactory.mContentStore, downloadable, mDownloadListener));
        }
    }

    /**
     * This class handles executing a single task from a given {@link Provider}.
     */
    public class DownloadTaskRunner implements Runnable {
        public final Provider<Optional<DownloadExecutorTask<E>>> mTaskProvider;
        public DownloadExecutorTask<E> mExecutingTask;

        /** This field is used to compare a request is still valid amongst multiple thread. */
        public long mLatestRequestId = 0;

        public DownloadTaskRunner(@Nonnull final Provider<Optional<DownloadExecutorTask<E>>> taskProvider) {
            this.mTaskProvider = Preconditions.checkNotNull(taskProvider, "taskProvider");
        }

        @Override
        public void run() {
            long requestId;
            synchronized (mTaskLock) {
                // The id is captured once. This run stays valid only until a later refresh
                // increments mLatestRequestId.
                requestId = mLatestRequestId;
            }

            // Both runners stop looping once the download executor is shut down, the deletion
            // runner included.
            while (!mDownloadExecutor.isShutdown()) {
                // The provider is called outside the lock, since it queries the queue and, for
                // downloads, connectivity.
                final DownloadExecutorTask<E> task = mTaskProvider.get().orNull();

                synchronized (mTaskLock) {
                    // When nothing is left, mExecutingTask becomes null, so the next refresh
                    // always submits a new run.
                    if (requestId != mLatestRequestId) return;
                    mExecutingTask = task;
                    // A null task means nothing is pending or, for downloads, there is no data
                    // connection. The run ends and waits for the next refresh.
                    if (task == null) return;
                }

                final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, task.getClass().getSimpleName());
                // Blocks until the task completes. Its new state and optional error reach the
                // listener before the next item is fetched.
                DownloadExecutorTask.Result result = task.execute();
                mDownloadListener.updateState(task.getItem(), result.mNewState, result.mErrorCode);
                Profiler.endTrace(traceKey);
            }
        }
    }
}
