package com.amazon.avod.media.framework.profiling;

/**
 * Object used to profile events.
 */
public interface MediaProfiler {
    /**
     * Start the timer for the specified event.
     * 
     * @param eventName The name of the event.
     */
    void start(final String eventName);
    
    /**
     * Stop the timer for the event and report the results.
     * 
     * @param eventName The name of the event.
     */
    void stop(final String eventName);
}
