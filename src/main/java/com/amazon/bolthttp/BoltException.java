package com.amazon.bolthttp;

import com.amazon.bolthttp.policy.RetryLimitException;
import com.google.common.base.Preconditions;

import java.net.URL;

/**
 * Raised when a request does not succeed, identifying the component of the Bolt pipeline that failed.
 */
public final class BoltException extends Exception
{
    public final Component mComponent;

    /**
     * A component of the Bolt pipeline.
     */
    public enum Component
    {
        /**
         * Network component
         */
        NETWORK,
        /**
         * Response handler component
         */
        RESPONSE_HANDLER
    }

    public BoltException(final Component component,
                         final URL requestURL,
                         final Throwable exception)
    {
        // The cause is required and passed to super, so getCause returns it. A null component or
        // URL throws NullPointerException.
        super(Preconditions.checkNotNull(exception, "exception"));
        mComponent = Preconditions.checkNotNull(component, "component");
        Preconditions.checkNotNull(requestURL, "requestURL");
    }

    @Override
    public Throwable getCause()
    {
        return super.getCause();
    }

    @Override
    public String toString()
    {
        return String.format("BoltException[component=%s, cause=%s]", mComponent, super.getCause());
    }

    /**
     * Gets the actual cause of the {@link BoltException}
     * <p>
     * This returns the underlying cause of the {@link BoltException}, unwrapping a
     * {@link RetryLimitException} if present.
     * @return The underlying cause of this {@code BoltException}.
     */
    public Throwable getComponentCause()
    {
        final Throwable cause = super.getCause();
        // Unwraps exactly one level, so a retry-limit failure reports the failure underneath it.
        // The result is null if that wrapper carries no cause.
        return cause instanceof RetryLimitException ? cause.getCause() : cause;
    }
}
