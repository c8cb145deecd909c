/*
 * Logs task failures from a thread pool to Android's error log under the tag MWAC. After each
 * task, afterExecute takes either the exception passed in or, for submitted futures, the one held
 * by the finished future, and logs its class name and message.
 */
package com.amazon.weblab.mobile;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExceptionLoggingThreadPoolExecutor
        extends ThreadPoolExecutor
{
    public ExceptionLoggingThreadPoolExecutor(int corePoolSize,
            int maximumPoolSize,
            long keepAliveTime,
            TimeUnit unit,
            BlockingQueue<Runnable> workQueue,
            String clientIdentifier)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    public void afterExecute(Runnable r, Throwable t)
    {
        String message = null;
        // Tasks run through submit keep their exception inside the future, so t is null for them
        // and the future branch below recovers it.
        if (t != null)
        {
            message = t.getMessage();
        }
        else if (r instanceof Future)
        {
            Future<?> f = (Future<?>) r;
            // Only a finished, non-cancelled future is read, so get here does not block.
            if (f.isDone() && !f.isCancelled())
            {
                try
                {
                    f.get();
                }
                catch (CancellationException ce)
                {
                    t = ce;
                    message = ce.getMessage();
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException ee)
                {
                    // Checked causes leave message null and so go unlogged.
                    t = ee.getCause();
                    // Log only runtime exceptions or errors
                    if (t instanceof RuntimeException || t instanceof Error)
                    {
                        message = t.getMessage();
                    }
                }
            }
        }

        // Exceptions whose message is null are not logged either.
        if (message != null)
        {
            Log.e("MWAC", t.getClass().getSimpleName() + " message: " + message);
        }
    }
}
