package com.amazon.avod.media.framework.retry;

import java.util.List;

/**
 * Re-try policy that will retry if the supplied exception class list matches the actual exception.
 *
 * Uses {@link Class#isAssignableFrom(Class)} to determine assignability.
 */
public class ExceptionBasedRetryPolicy<T> implements RetryPolicy<T> {

    /**
     * The list is stored by reference, so later changes to it affect retry decisions.
     */
    public final List<Class<? extends Exception>> mRetriableExceptionClasses;
    
    /**
     * Creates a simple exception based retry policy that will retry <br>
     * if the provided exception or the exception hierarchy matches</br>
     * a provided exception in provided in  retriableExceptionClasses list.<br> 
     * @param retriableExceptionClasses
     */
    public ExceptionBasedRetryPolicy(final List<Class<? extends Exception>> retriableExceptionClasses) {
        mRetriableExceptionClasses = retriableExceptionClasses;
    }

    @Override
    public boolean shouldRetryOnException(final Exception exception) {
        boolean shouldRetry = false;
        
        Class<? extends Exception> thrownExceptionClazz = exception.getClass();
        
        for(Class<? extends Exception> retriableExceptionClass : mRetriableExceptionClasses) {
            // Listed classes match their subclasses. Listing IOException also retries
            // FileNotFoundException, but listing a subclass never covers its parent.
            if (retriableExceptionClass.isAssignableFrom(thrownExceptionClazz)) {
                shouldRetry = true;
                break;
            }
        }
        
        return shouldRetry;
    }

    @Override
    public boolean shouldRetryWithResult(final T result) {
        // A returned result, including null, never causes a retry.
        return false;
    }

}
