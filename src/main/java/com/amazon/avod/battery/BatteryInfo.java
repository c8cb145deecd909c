/*
 * Captures one reading of device battery state as an immutable value: charging status, health,
 * power source, and numeric level, temperature and voltage. Each nested enum carries the integer
 * code its constant stands for and a static map from code back to constant, so a raw integer turns
 * into a constant with mValueMap.get, which returns null for a code it doesn't hold. The
 * constructor rejects null enums and replaces out-of-range numbers with 0.
 */
package com.amazon.avod.battery;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Device battery status details.
 */
public class BatteryInfo {
    /**
     * Android battery charging status.
     */
    public static enum Status {
        /**
         * Codes don't follow declaration order, so convert through getValue or mValueMap, not
         * ordinal(): FULL.ordinal() is 3 while its code is 5.
         */
        UNKNOWN(1),

        CHARGING(2),
        DISCHARGING(3),
        FULL(5),
        NOT_CHARGING(4);

        public static final Map<Integer, Status> mValueMap = new HashMap<>();
        public final int mValue;

        static {
            // Runs once when the enum class initializes, after every constant exists; the five
            // codes are distinct, so no entry overwrites another.
            for (Status source : EnumSet.allOf(Status.class)) {
                mValueMap.put(source.getValue(), source);
            }
        }

        Status(final int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Android battery health status.
     */
    public static enum Health {
        /**
         * Constants are declared alphabetically, while their codes run from 1 to 7 with each used
         * once; COLD.ordinal() is 0 but its code is 7.
         */
        COLD(7),
        DEAD(4),
        GOOD(2),
        OVERHEAT(3),
        OVER_VOLTAGE(5),
        UNKNOWN(1),
        UNSPECIFIED_FAILURE(6);

        public static final Map<Integer, Health> mValueMap = new HashMap<>();
        public final int mValue;

        static {
            for (Health source : EnumSet.allOf(Health.class)) {
                mValueMap.put(source.getValue(), source);
            }
        }

        Health(final int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Android power source.
     */
    public static enum PowerSource {
        /**
         * Code 3 is not assigned to any source, so mValueMap.get(3) returns null, as does any
         * other unlisted code.
         */
        NOT_PLUGGED(0),
        AC(1),
        USB(2),
        WIRELESS(4);

        public static final Map<Integer, PowerSource> mValueMap = new HashMap<>();
        public final int mValue;

        static {
            for (PowerSource source : EnumSet.allOf(PowerSource.class)) {
                mValueMap.put(source.getValue(), source);
            }
        }

        PowerSource(final int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public final Health mHealth;
    public final PowerSource mPowerSoruce;
    public final Status mStatus;
    public final float mLevel;
    public final int mTemperature;
    public final int mVoltage;

    /**
     * Construct an instance from parameter values.
     *
     * @param status Status
     * @param health Health
     * @param powerSoruce Power source
     * @param level Battery level from 0 (low) to 100 (full); values outside this range become 0
     * @param temperature Battery temperature; negative values become 0
     * @param voltage Battery voltage; negative values become 0
     */
    public BatteryInfo(final Status status, final Health health, final PowerSource powerSoruce, final float level, final int temperature,
            final int voltage) {
        mStatus = Preconditions.checkNotNull(status, "status");
        mHealth = Preconditions.checkNotNull(health, "health");
        mPowerSoruce = Preconditions.checkNotNull(powerSoruce, "powerSource");

        // A level outside 0 to 100 becomes 0 rather than the nearest bound, so 101 gives 0, not
        // 100; NaN fails both comparisons and also becomes 0.
        mLevel = level >= 0 && level <= 100 ? level : 0;
        // Only negatives are clamped: -5 becomes 0 while 0 and any positive value pass unchanged;
        // voltage below follows the same rule.
        mTemperature = Math.max(temperature, 0);
        mVoltage = Math.max(voltage, 0);
    }

    public float getLevel() {
        return mLevel;
    }

    public int getTemperature() {
        return mTemperature;
    }

    public int getVoltage() {
        return mVoltage;
    }

    @Override
    public String toString() {
        // Yields text such as BatteryInfo{Status=CHARGING, Health=GOOD, Power source=AC,
        // Level=50.0, Temperature=300, Voltage=4000}.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("Status", mStatus);
        toStringHelper.add("Health", mHealth);
        toStringHelper.add("Power source", mPowerSoruce);
        toStringHelper.add("Level", mLevel);
        toStringHelper.add("Temperature", mTemperature);
        toStringHelper.add("Voltage", mVoltage);

        return toStringHelper.toString();
    }
}
