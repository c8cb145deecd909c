package com.amazon.avod.threading;

import android.os.Handler;
import android.os.Looper;

import com.amazon.avod.perf.Profiler;
import com.google.common.base.Preconditions;

/**
 * Various utilities for working directly with the UI thread.
 */
public final class UIThreadUtils {
    /**
     * Created at class initialization. Runnables posted here run on the main thread, whichever
     * thread posts them.
     */
    public static final Handler POST_TO_MAIN_LOOPER = new Handler(Looper.getMainLooper());

    /**
     * Posts a {@link RuntimeException} to the UI thread, where it is thrown asynchronously.
     * @param e An exception to throw on the UI thread.
     * @return True if the runnable was placed in the main looper's queue.
     */
    public static boolean reportException(final RuntimeException e) {

        Preconditions.checkNotNull(e, "exception");
        final Runnable throwsExceptionRunnable = new ThrowExceptionRunnable(e);
        final ProfiledRunnable profiledRunnable = new ProfiledRunnable(throwsExceptionRunnable, Profiler.TraceLevel.INFO,
                "%s:reportException", UIThreadUtils.class.getSimpleName());
        Preconditions.checkNotNull(profiledRunnable, "profiledRunnable");

        // Handler.post returns false when the main looper is quitting. The exception is thrown
        // later from the main looper, outside the caller's stack, so the caller cannot catch it.
        return POST_TO_MAIN_LOOPER.post(profiledRunnable);
    }

    public static class ThrowExceptionRunnable implements Runnable {

        public final RuntimeException mException;

        public ThrowExceptionRunnable(final RuntimeException exception) {
            mException = exception;
        }

        @Override
        public void run() {
            // Throws the same instance, so it keeps the stack trace from where it was created.
            throw mException;
        }
    }

}
