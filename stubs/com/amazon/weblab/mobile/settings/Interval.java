// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.settings;

import java.util.concurrent.TimeUnit;

/** A length of time. */
public class Interval {
    private final long mValue;
    private final TimeUnit mUnit;

    public Interval(long value, TimeUnit unit) {
        mValue = value;
        mUnit = unit;
    }

    public long convertTo(TimeUnit unit) {
        return unit.convert(mValue, mUnit);
    }
}
