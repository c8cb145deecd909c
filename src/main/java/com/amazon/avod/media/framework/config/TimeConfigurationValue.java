/*
 * Adapts a long configuration value into a TimeSpan value. The wrapped value holds the stored
 * count: every read converts that count through the unit to nanoseconds, and every write converts
 * back, so both share one stored key.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link TimeSpan} configuration value, stored as a long count of {@link #mTimeUnit}.
 */
public class TimeConfigurationValue extends ConfigurationValue<TimeSpan> {
    public final ConfigurationValue<Long> mConfigurationValue;
    public final TimeUnit mTimeUnit;

    public TimeConfigurationValue(@Nonnull final ConfigurationValue<Long> configurationValue, @Nonnull final TimeUnit timeUnit) {
        // The default is converted once for the superclass; for example, a default count of 1000
        // with MILLISECONDS becomes a TimeSpan of 1,000,000,000 ns.
        super(configurationValue.mKey, toTimeSpan(configurationValue.mDefaultValue, timeUnit), TimeSpan.class,
                configurationValue.mConfigEditor);
        mConfigurationValue = configurationValue;
        mTimeUnit = Preconditions.checkNotNull(timeUnit, "timeUnit");
    }

    public static TimeSpan toTimeSpan(final long value, @Nonnull final TimeUnit timeUnit) {
        return new TimeSpan(timeUnit.toNanos(value));
    }

    @Override
    public TimeSpan getValue() {
        return toTimeSpan(mConfigurationValue.getValue(), mTimeUnit);
    }

    @Override
    @Nullable
    public TimeSpan getValue(@Nullable final TimeSpan defaultValue) {
        // A given default is first turned into a count of the unit; TimeUnit.convert truncates, so
        // 1500 ms given to a SECONDS value becomes 1 s.
        return defaultValue == null ? getValue()
                : toTimeSpan(mConfigurationValue.getValue(mTimeUnit.convert(defaultValue.mTimeNanoSeconds, TimeUnit.NANOSECONDS)), mTimeUnit);
    }

    @Override
    public void updateValue(@Nullable final TimeSpan valueObj) {
        // Null is passed through to the wrapped value; otherwise the span is truncated to whole
        // units.
        mConfigurationValue.updateValue(valueObj == null ? null
                : mTimeUnit.convert(valueObj.mTimeNanoSeconds, TimeUnit.NANOSECONDS));
    }

    @Override
    public void updateValueString(@Nullable final String valueString) {
        mConfigurationValue.updateValueString(valueString);
    }
}
