package com.amazon.avod.userdownload;

import com.amazon.avod.metrics.pmet.MetricParameter;

/** Enumerates the values that are used for progress milestones. */
public enum ProgressMilestone implements MetricParameter
{
    /**
     * The numbers are exposed through getNumericValue; keep them distinct and unchanged for
     * existing constants.
     */
    NOT_READY_TO_WATCH(0, "Stub"), READY_TO_WATCH(1, "RTW"), COMPLETED(2, "Done");

    public final int mPersistenceValue;
    public final String mShortQosName;

    private ProgressMilestone(final int persistenceValue, final String shortQosName)
    {
        mPersistenceValue = persistenceValue;
        mShortQosName = shortQosName;
    }
    
    public int getNumericValue() {
        return mPersistenceValue;
    }

    /**
     * @return the milestone stored as the given number
     * @throws IllegalArgumentException if no milestone has that number
     */
    public static ProgressMilestone fromNumericValue(final int numericValue) {
        for (final ProgressMilestone milestone : values()) {
            if (milestone.mPersistenceValue == numericValue) {
                return milestone;
            }
        }
        throw new IllegalArgumentException("Unknown progress milestone: " + numericValue);
    }

    @Override
    public String toReportableString() {
        return mShortQosName;
    }

    @Override
    public String toString()
    {
        // Returns the short name, e.g. "RTW", so valueOf(toString()) fails; use name() for
        // lookups.
        return mShortQosName;
    }
}
