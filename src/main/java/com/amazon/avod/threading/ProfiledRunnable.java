package com.amazon.avod.threading;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * ProfiledRunnable is for developers who would like to put traces around {@link Runnable} execution.
 * Typically it is for threads which you do not own, and the only callback available in the library is to execute a
 * {@link Runnable}.
 */
public final class ProfiledRunnable implements Runnable {

    public final Runnable mRunnable;
    public final Profiler.TraceLevel mTraceLevel;
    public final String mTraceFormat;
    public final Object[] mTraceObjs;
    /**
     * Read once when the instance is created. Later changes to file logging do not affect existing
     * instances.
     */
    public final boolean mShouldPerformTracing = Profiler.sIsFileLoggingEnabled;

    public ProfiledRunnable(final Runnable runnable,
                            final Profiler.TraceLevel traceLevel,
                            final String traceFormat,
                            final Object... traceObjs) {
        Preconditions.checkNotNull(runnable, "runnable");
        mRunnable = runnable;
        Preconditions.checkNotNull(traceLevel, "traceLevel");
        mTraceLevel = traceLevel;
        // A null format becomes "", so tracing and toString always get a non-null format.
        mTraceFormat = MoreObjects.firstNonNull(traceFormat, "");
        mTraceObjs = traceObjs;
    }

    @Override
    public void run() {
        if (!mShouldPerformTracing) {
            // With tracing off, the runnable runs with no profiler calls at all.
            mRunnable.run();
            return;
        } else {
            final TraceKey traceKey;
            // With no arguments, the format is traced as is. With arguments, the level is compared
            // here: tracing happens only if mTraceLvl is at most Profiler.sTraceLevel.
            if (mTraceObjs == null || mTraceObjs.length == 0) {
                traceKey = Profiler.beginTrace(mTraceLevel, mTraceFormat);
            } else if (mTraceLevel.mTraceLvl <= Profiler.sTraceLevel && mTraceFormat != null) {
                // Only trace when the trace level is enabled.
                traceKey = Profiler.beginTraceInternal(mTraceFormat, mTraceObjs);
            } else {
                // A filtered-out trace leaves a null key, which the finally block still passes to
                // endTrace.
                traceKey = null;
            }
            // endTrace runs even if the wrapped runnable throws.
            try {
                mRunnable.run();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }
    }

    /**
     * Retrieve the private String representation of the {@link Runnable} wrapped by this {@link ProfiledRunnable}.
     */
    @Override
    public String toString() {
        // Since the runnable could be an anonymous inner class, it would be helpful to note down the trace as well.
        return MoreObjects.toStringHelper(this)
                .add("runnable", mRunnable)
                .add("trace", String.format(Locale.US, mTraceFormat, mTraceObjs))
                .toString();
    }
}
