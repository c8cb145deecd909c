package com.amazon.avod.threading;

import android.os.AsyncTask;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wrapper around {@link android.os.AsyncTask} whose executor and cancellation behavior are driven by
 * {@link ATVAndroidAsyncTaskConfig}.
 */
@Deprecated
public abstract class ATVAndroidAsyncTask<Params, Progress, Result> {
    public static final ATVAndroidAsyncTaskConfig mATVAndroidAsyncTaskConfig = ATVAndroidAsyncTaskConfig.SingletonHolder.INSTANCE;

    /*
        Non-native executor with a fixed pool size, used when the native executor is disabled.
     */
    public static final ExecutorService LEGACY_ASYNC_TASK_EXECUTOR;

    static {
        // The name comes from the class's simple name, so worker threads and traces are labelled
        // "ATVAndroidAsyncTask".
        final ExecutorBuilder builder = ExecutorBuilder.newBuilderFor(ATVAndroidAsyncTask.class);

        // Core and maximum size are both 5. With the default unbounded FIFO queue, a sixth
        // concurrent task waits in the queue instead of being rejected.
        builder.withFixedThreadPoolSize(5);
        // Even core threads end after one idle minute, so an unused executor holds no threads.
        builder.allowCoreThreadExpiry(1, TimeUnit.MINUTES);

        LEGACY_ASYNC_TASK_EXECUTOR = builder.build();
    }

    /*
        Executor which runs tasks on the calling thread.
     */
    public static final Executor TEST_ASYNC_TASK_EXECUTOR = MoreExecutors.newDirectExecutorService();

    /*
        Null when the native executor is enabled, otherwise the non-native executor.
     */
    public static Executor sAsyncTaskExecutor                          =
            mATVAndroidAsyncTaskConfig.mEnableNativeExecutor.getValue()
                    ? null
                    : LEGACY_ASYNC_TASK_EXECUTOR;

    /**
     * The executor tasks run on: sAsyncTaskExecutor, or AsyncTask's default serial executor (the
     * one execute() uses) when that is null.
     */
    public static final Executor ASYNC_TASK_EXECUTOR =
            sAsyncTaskExecutor != null ? sAsyncTaskExecutor : AsyncTask.SERIAL_EXECUTOR;

    /**
     * The wrapped delegate implementation of {@link android.os.AsyncTask}.
     */
    public InternalAsyncTask<Params, Progress, Result> mAsyncTaskDelegate;

    // flag to keep track on whether this task has been cancelled or not
    public final AtomicBoolean mIsCancelled = new AtomicBoolean(false);

    // Subclasses can override this method to implement a custom cancellation behavior
    public void onCancelled() {
    }
    
    // Subclasses can add optional logic to the post-execute call
    public void onPostExecute(final Result result) {
    }

    // Subclasses can add optional logic before the task runs
    public void onPreExecute() {
    }

    // Subclasses can add optional logic for the onProgressUpdate callback
    public void onProgressUpdate(final Progress... values) {
    }

    public abstract Result doInBackground(final Params... params);

    public final boolean isCancelled() {
        // The config flag defaults to true, so by default cancellation status comes from the
        // delegate. The local flag is read only when the flag is false.
        if (!mATVAndroidAsyncTaskConfig.mDisablePreJBFix.getValue()) {
            return mIsCancelled.get();
        }

        return mAsyncTaskDelegate.isCancelled();
    }

    public ATVAndroidAsyncTask() {
        // The delegate is created here, so isCancelled and the callbacks can always reach it.
        mAsyncTaskDelegate = new InternalAsyncTask<>(this);
    }

    /**
     * Wrapped version of {@link android.os.AsyncTask} which forwards its callbacks to the owning task.
     */
    public static class InternalAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        public final ATVAndroidAsyncTask<Params, Progress, Result> mATVAndroidAsyncTask;

        public InternalAsyncTask(final ATVAndroidAsyncTask<Params, Progress, Result> asyncTask) {
            mATVAndroidAsyncTask = asyncTask;
        }

        @Override
        public Result doInBackground(final Params... params) {
            return mATVAndroidAsyncTask.doInBackground(params);
        }

        @Override
        public void onCancelled(final Result result) {
            // The result is discarded. Subclasses only learn that the task was cancelled.
            mATVAndroidAsyncTask.onCancelled();
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            mATVAndroidAsyncTask.onPreExecute();
        }

        @Override
        public void onPostExecute(final Result result) {
            // Cancellation is checked again here, so this path delivers either onCancelled or
            // onPostExecute, never both.
            if (mATVAndroidAsyncTask.isCancelled()) {
                mATVAndroidAsyncTask.onCancelled();
            } else {
                mATVAndroidAsyncTask.onPostExecute(result);
            }
        }

        /**
         * Lets the owning task publish progress from doInBackground.
         */
        public void publishProgressExternal(final Progress... values) {
            publishProgress(values);
        }

        @Override
        public void onProgressUpdate(final Progress... values) {
            // Updates are dropped once cancelled.
            if (!mATVAndroidAsyncTask.isCancelled()) {
                mATVAndroidAsyncTask.onProgressUpdate(values);
            }
        }
    }
}
