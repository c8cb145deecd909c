package com.amazon.avod.http;

/**
 * The priority level for a request that will be scheduled.
 */
public enum RequestPriority {
    /**
     * Each string matches the constant's name().
     */
    CRITICAL("CRITICAL"),
    BACKGROUND("BACKGROUND"),
    NOTIFICATION("NOTIFICATION"),
    ;
    
    public final String mPriorityString;

    private RequestPriority(final String priorityString) {
        mPriorityString = priorityString;
    }
}
