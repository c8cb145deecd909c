package com.amazon.bolthttp.policy.impl;

import com.amazon.bolthttp.policy.AttemptContext;
import com.amazon.bolthttp.policy.BackoffPolicy;
import com.google.common.base.Preconditions;

/**
 * A backoff policy that implements an exponential back-off with jitter.
 * <p>
 * The following formula is used to calculate the backoff, where X is the number of attempts,
 * Y is the base retry delay and G is the growth factor.
 * <p>
 *   Y * G^(X - 1) + random(jitterMillis * X)
 * <p>
 * The inclusion of the jitter (at the end) ensures that retries won't happen in lockstep. This
 * matters, especially at scale, where, if not for the jitter, the thundering herd problem is likely
 * to cause network congestion for the duration of the retry delay.
 * <p>
 * The random function is limited by the number of attempts (i.e. X), to scale the jitter dynamically
 * according to the number of retries.
 */
public class ExponentialBackoffPolicy implements BackoffPolicy<AttemptContext> {

    /**
     * The base retry delay, represented by Y in the general formula.
     */
    public final long mBaseRetryMillis;

    /**
     * The factor to grow the retries. This is the G in the general formula.
     */
    public final double mGrowthFactor;

    /**
     * The maximum amount of random jitter per attempt, in milliseconds; the jitter is scaled by
     * the attempt count.
     */
    public final float mJitterMillis;


    /**
     * Construct an exponential retry policy with default values of 500ms base retry delay, a
     * growth factor of 2.0 and a maximum random jitter of 200ms.
     */
    public ExponentialBackoffPolicy() {
        // With these defaults, the unjittered delays for attempt counts 1, 2 and 3 are 500, 1000
        // and 2000 ms.
        this(500, 2.0, 200);
    }

    /**
     * Construct an exponential, jitter-based retry and backoff policy.
     *
     * @param baseRetryMillis The base amount of time to wait between retries, in milliseconds.
     * @param growthFactor The factor by which each further attempt multiplies the unjittered
     *                     backoff time. A value of 2.0 means that each failure doubles the
     *                     previous backoff.
     * @param jitterMillis The maximum jitter, in milliseconds, to add to the base retry delay from
     *                     a random number scaled by the attempt count.
     */
    public ExponentialBackoffPolicy(final long baseRetryMillis, final double growthFactor,
                                    final long jitterMillis) {
        super();

        // All three checks run before any field is set, and zero is accepted for each. Only the
        // first bad argument is reported.
        if (baseRetryMillis < 0) {
            throw new IllegalArgumentException("baseRetryMillis < 0");
        } else if (growthFactor < 0) {
            // A factor of 1 gives a constant delay, and a factor below 1 makes delays shrink with
            // each attempt.
            throw new IllegalArgumentException("growthFactor < 0");
        } else if (jitterMillis < 0) {
            throw new IllegalArgumentException("jitterMillis < 0");
        }

        this.mBaseRetryMillis = baseRetryMillis;
        this.mGrowthFactor = growthFactor;
        this.mJitterMillis = jitterMillis;
    }


    @Override
    public void before(final AttemptContext context) {
        // This method deliberately does nothing.
    }


    @Override
    public long getBackoffMillis(final AttemptContext context) {
        // The context is required even though only its attempt count is read.
        Preconditions.checkNotNull(context, "context");

        // Calculate the backoff time without the jitter. This includes the base retry and the
        // multiplicative exponential retry factor.
        long backoffMillis = context.getAttemptCount() == 0
                ? 0
                : (long) (mBaseRetryMillis * Math.pow(mGrowthFactor, context.getAttemptCount() - 1));

        // If jitter isn't explicitly disabled, then get a random number between zero and the
        // attempt count multiplied by the maximum jitter. Including the attempt count in the
        // equation prevents high-attempt-count retries from overlapping requests of a lesser retry
        // count, in cases where the base retry time isn't frequent enough for a particular API.
        if (mJitterMillis != 0) {
            // Math.random is in [0, 1), so the jitter falls in [0, mJitterMillis * count),
            // truncated toward zero. Example with defaults at count 3: 2000 plus 0 to 599 ms. At
            // count 0 the product is zero, so the result stays 0.
            backoffMillis += (long) (Math.random() * mJitterMillis * context.getAttemptCount());
        }

        // All set. We're done.
        return backoffMillis;
    }
}
