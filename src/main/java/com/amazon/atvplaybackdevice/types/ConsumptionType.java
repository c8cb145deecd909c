package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

import java.util.Objects;

/**
 * Type of consumption
 */
public enum ConsumptionType implements NamedEnum {

    /**
     * Content may be streamed
     */
    Streaming("Streaming"),

    /**
     * Content may be downloaded
     */
    Download("Download");

    /**
     * Wire string that forValue matches against, and that getValue returns.
     */
    public final String strValue;

    ConsumptionType(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }

    /**
     * Gets the <code>ConsumptionType</code> instance that
     * corresponds to the given string for use when JSON
     * parsing enumerated strings.
     *
     * @throws NullPointerException if <code>value</code> is <code>null</code>.
     */
    public static ConsumptionType forValue(String value) {
        // The check below is a linear scan over the constants, matched exactly and with case. An
        // unknown string returns null, not an exception, so callers must handle null. A null
        // argument throws NullPointerException.
        ConsumptionType[] values = ConsumptionType.values();
        Objects.requireNonNull(value);

         for (ConsumptionType item : values) {
            if (item.strValue.equals(value)) { return item; }
        }

        return null;
    }
}
