package com.amazon.firecard.utility.clocks;

/**
 * Represents a clock that reports the current time as a number of time units
 */
public interface Clock {
    /**
     * The current reading of this clock
     * @return the current reading of this clock, in the unit of the implementation
     */
    long currentTime();

}
