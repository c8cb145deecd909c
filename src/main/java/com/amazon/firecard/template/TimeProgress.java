package com.amazon.firecard.template;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.concurrent.TimeUnit;

/**
 * Represents a time-based progress.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public interface TimeProgress extends Progress {

    /**
     * @return The time unit (e.g. seconds, milliseconds) of the time values.
     */
    TimeUnit getUnit();

    /** {@inheritDoc} */
    TimeProgress copy();
}
