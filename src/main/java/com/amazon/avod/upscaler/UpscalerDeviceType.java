/*
 * Maps a device-type string to one of four constants, with UNKNOWN as the fallback, and reports
 * each constant to metrics by its name.
 */
package com.amazon.avod.upscaler;

import com.amazon.avod.metrics.pmet.MetricParameter;

import java.util.Objects;

/**
 * An enumeration representing the possible types of processing used by the Fovea upscaler.
 */
public enum UpscalerDeviceType implements MetricParameter {

    /**
     * Parses from the label "NON-SR", not from the constant name.
     */
    NO_OP("NON-SR"),
    TFLITE("TFLITE"),
    DSP("DSP"),
    UNKNOWN("UNKNOWN");

    private final String mDeviceType;

    UpscalerDeviceType(final String deviceType) {
        Objects.requireNonNull(deviceType, "deviceType");
        this.mDeviceType = deviceType;
    }

    public static UpscalerDeviceType fromString(final String deviceTypeString) {
        Objects.requireNonNull(deviceTypeString, "deviceType");

        // Trimmed and compared case-insensitively, so " dsp " yields DSP; anything that matches no
        // label yields UNKNOWN.
        final String trimmedDeviceTypeString = deviceTypeString.trim();

        if (trimmedDeviceTypeString.equalsIgnoreCase(NO_OP.mDeviceType)) {
            return NO_OP;
        } else if (trimmedDeviceTypeString.equalsIgnoreCase(TFLITE.mDeviceType)) {
            return TFLITE;
        } else if (trimmedDeviceTypeString.equalsIgnoreCase(DSP.mDeviceType)) {
            return DSP;
        } else {
            return UNKNOWN;
        }
    }

    @Override
    public String toReportableString() {
        // Reports the constant name rather than the label, so NO_OP appears as NO_OP, not NON-SR.
        return this.name();
    }
}
