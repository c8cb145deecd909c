package com.amazon.bolthttp.policy;

import java.util.HashMap;

/**
 * An abstract context for a strategy. The context may add more information relevant to its child
 * strategy or adhere strictly to its interface.
 * <p>
 * This base implementation provides only information common to all strategy contexts and provides
 * methods to modify data that is relevant to all strategy contexts.
 */
public abstract class BaseAttemptContext implements AttemptContext {

    /**
     * The timestamp at creation time.
     */
    public final long mStartTimeMillis;

    /**
     * The number of attempts that this context represents.
     */
    public int mAttemptCount;

    /**
     * The last exception that was thrown and caught by the library. Null if the most recent
     * attempt was a success.
     */
    public Exception mLastException;

    /**
     * Construct a base strategy context. This initializes the timestamp and attempt counter, which
     * are used by almost all strategies.
     */
    public BaseAttemptContext() {
        super();

        new HashMap<>();
        // getTimeMillis is abstract and is called from this constructor. A subclass override
        // therefore runs before the subclass's own fields are set, so it must not depend on them.
        this.mStartTimeMillis = getTimeMillis();
        // A count of zero marks a context with no attempt made yet. The policies treat it as the
        // first attempt: no backoff, and retry always allowed.
        this.mAttemptCount = 0;
        this.mLastException = null;
    }

    /**
     * Get the attempt count for this context.
     *
     * @return The attempt count.
     */
    @Override
    public int getAttemptCount() {
        return mAttemptCount;
    }

    /**
     * Get the total elapsed time for this request. The time is calculated each time.
     *
     * @return The total elapsed time since this context was instantiated.
     */
    public long getTotalElapsedTime() {
        // Start and now come from the same clock, so the subclass's clock choice decides whether
        // wall-clock changes affect the result. Example: start 10000, now 12500, elapsed 2500 ms.
        return getTimeMillis() - mStartTimeMillis;
    }


    /**
     * Get the current time. This is an abstract method so subclasses can choose to use wall clock
     * time or monotonic time as appropriate.
     * <p>
     * The wall clock time is the current time measured in milliseconds since January 1, 1970,
     * according to {@link System#currentTimeMillis()}.
     * <p>
     * The monotonic time is the time since system boot, as measured by
     * {@link android.os.SystemClock#elapsedRealtime()}.
     *
     * @return The current time in milliseconds.
     */
    public abstract long getTimeMillis();
}
