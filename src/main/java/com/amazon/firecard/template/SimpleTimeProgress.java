/*
 * Represents progress measured in time units by adding a TimeUnit to the base progress values.
 * Jackson builds it through the three-argument constructor from the progress, maxProgress and unit
 * properties. equals and hashCode extend the base class versions with the unit.
 */
package com.amazon.firecard.template;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.concurrent.TimeUnit;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class SimpleTimeProgress extends BaseProgress implements TimeProgress {

    private TimeUnit unit;

    /**
     * This constructor sets the time unit to {@link TimeUnit#SECONDS}.
     *
     * @param progress    the current progress
     * @param maxProgress the maximum progress
     */
    public SimpleTimeProgress(int progress, int maxProgress) {
        // Callers that omit the unit get seconds.
        this(progress, maxProgress, TimeUnit.SECONDS);
    }

    @JsonCreator
    public SimpleTimeProgress(
            @JsonProperty("progress") int progress,
            @JsonProperty("maxProgress") int maxProgress,
            @JsonProperty("unit") TimeUnit unit) {
        super(progress, maxProgress);
        this.unit = unit;
    }

    @Override
    public TimeUnit getUnit() {
        return unit;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof SimpleTimeProgress)) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        SimpleTimeProgress that = (SimpleTimeProgress) o;

        // The unit must match too, so 30 of 60 in SECONDS does not equal 30 of 60 in MILLISECONDS
        // even though the base values are the same.
        return unit.equals(that.getUnit());
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + unit.hashCode();
        return result;
    }

    @Override
    public TimeProgress copy() {
        // Rebuilds the object from the base class getters and the same unit, with no further state
        // to carry over.
        return new SimpleTimeProgress(getProgress(), getMaxProgress(), unit);
    }
}
