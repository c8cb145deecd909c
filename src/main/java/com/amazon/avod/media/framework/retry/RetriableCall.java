package com.amazon.avod.media.framework.retry;

import com.amazon.avod.util.DLog;

import java.util.concurrent.Callable;

/**
 * Provides a functionality to attempt a certain quanta of delegate work, while retrying for errors.
 * 
 * @see Callable
 */
public class RetriableCall<T> {

    /**
     * 
     * Instruction back to RetriableCall on subsequent behavior of retrying.
     */
    public enum RetryCode {
        /**
         * Continue with retrying behaviors.
         */
        CONTINUE,
        /**
         * Terminate all retrying behaviors.
         */
        STOP
    }
    
    public final RetryPolicy<T> mRetryPolicy;
    public final Callable<T> mCallable;
    public final int mTryCount;
    public final RetryListener<T> mRetryNotifier;
    /**
     * This is the base step in milliseconds. The actual wait is this value times the number of
     * tries made so far.
     */
    public final int mRetryDelayBackoff;
    
    /**
     * Used for thread friendly delay instead of thread sleep.
     */
    public final Object mSyncObject = new Object();
    
    /**
     * Attempts to execute the given delegation, and retry with the given pre-conditions using the given backoff.
     * 
     * @param callable The delegate work to execute.
     * @param retryPolicy Pre-condition checks for specific errors to determine if retry should be executed.
     * @param tryCount The maximum number of times to attempt the delegate work.
     * @param retryNotifier A listener that can intercept when an retry failure occurs.
     * @param delayMilliSeconds A delay backoff in milliseconds.
     */
    public RetriableCall(final Callable<T> callable, 
                            final RetryPolicy<T> retryPolicy, 
                            final int tryCount,
                            final RetryListener<T> retryNotifier,
                            final int delayMilliSeconds) {
        mRetryPolicy = retryPolicy;
        mCallable = callable;
        mTryCount = tryCount;
        mRetryNotifier = retryNotifier;
        mRetryDelayBackoff = delayMilliSeconds;
    }
  
    /**
     * Calls the code
     * @return result
     * @throws Exception
     */
    public T call() throws Exception {
        // The count includes the first attempt, so an mTryCount of 3 allows at most 3 calls and 2
        // waits.
        int tryCount = 0;
        T result = null;
        Exception lastException = null;
        
        while (true) {
            tryCount++;
            
            try {
                result = mCallable.call();
                lastException = null;
            } catch (Exception e) {
                lastException = e;
                result = null;
            }

            // The limit is checked before the policy and the listener, so the last attempt's
            // outcome is returned or thrown as is. An mTryCount of 0 or less still makes one
            // attempt.
            boolean doLastTryPass = tryCount >= mTryCount;
            if (doLastTryPass) {
                break;
            }
            
            if (lastException != null) {
                // An exception the policy rejects is rethrown at once, with no listener call and
                // no wait.
                if (!mRetryPolicy.shouldRetryOnException(lastException)) {
                    DLog.warnf("Unhandled exception type caught during retriable operation (%s), aborting", lastException);
                    throw lastException;
                  } else {
                    DLog.warnf("Caught exception during retriable operation (%s), try (%d/%d), retrying", lastException, tryCount, mTryCount);
                  }
            } else {
                // The policy also sees null results, since a call may legitimately return null.
                if (!mRetryPolicy.shouldRetryWithResult(result)) {
                    return result;
                } else {
                    DLog.warnf("Policy dictates retry for retriable operation based on result: %s, try (%d/%d), retrying", result, tryCount, mTryCount);
                }
            }

            RetryCode retryCode = RetryCode.CONTINUE;
            if (mRetryNotifier != null) {
                // The exception is null when the retry was caused by the result. A null return
                // code is treated like CONTINUE.
                retryCode = mRetryNotifier.onRetriableFailure(lastException, result, tryCount, lastException == null);
            }
            
            // Calling equals on the constant avoids a NullPointerException when the listener
            // returns null.
            if (RetryCode.STOP.equals(retryCode)) {
                DLog.warnf("Received stop retry code, aborting retries");
                // The last failure is not attached to this exception.
                throw new RetryStopException("Received stop retry code, aborting retries");
            }
            
            // Waits happen only between attempts, never after the final one.
            waitBeforeRetry(tryCount);
        }
        
        // This is reached only once the attempt limit is hit.
        if (lastException != null) {
          DLog.warnf("Caught exception during retriable operation (%s), (%d/%d) tries completed, aborting", lastException, tryCount, mTryCount);
          throw lastException;
        } else {
          DLog.logf("Returning last result (%s) from retriable operation, (%d/%d) tries completed", result, tryCount, mTryCount);
          return result;
        }
    }

    /**
     * Waits before the next attempt; the delay grows linearly with the number of tries made so far.
     *
     * @param tryCount the number of tries made so far
     */
    protected void waitBeforeRetry(final int tryCount) throws InterruptedException {
        // A base of 500 waits 500, 1000, then 1500 ms. A base of 0 skips the wait entirely.
        waitMillis(mRetryDelayBackoff * tryCount);
    }

    /**
     * Waits the given delay on the sync object; a delay of 0 or less does not wait, since wait(0)
     * has no timeout.
     */
    protected void waitMillis(final long delayMillis) throws InterruptedException {
        if (delayMillis <= 0) {
            return;
        }
        synchronized (mSyncObject) {
            mSyncObject.wait(delayMillis);
        }
    }
}
