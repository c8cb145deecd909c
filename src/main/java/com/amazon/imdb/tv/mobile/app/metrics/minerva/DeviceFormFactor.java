package com.amazon.imdb.tv.mobile.app.metrics.minerva;

/**
 * The HW device type.
 */
public enum DeviceFormFactor {
    /**
     * Constant names are capitalized, so name() yields "Phone" or "Tablet".
     */
    Phone,
    Tablet
}
