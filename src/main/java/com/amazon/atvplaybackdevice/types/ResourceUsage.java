package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Represents how the device will consume the resource.
 */
public enum ResourceUsage implements NamedEnum {

    /**
     * Used when the device does not cache media and just assumes that the consumer will eventually play whatever resource it requests.
     */
    OptimisticFulfillment("OptimisticFulfillment"),

    /**
     * Used when the device is able to cache media ahead of time.
     */
    CacheResources("CacheResources"),

    /**
     * Used when the device is not capable of caching media ahead of time but still wants to make sure it can play the content when it eventually is requested.
     */
    ImmediateConsumption("ImmediateConsumption");

    /**
     * Serialized form of the usage mode, equal to the constant's name. getValue returns this
     * string rather than the ordinal, so reordering the constants leaves it unchanged.
     */
    public final String strValue;

    ResourceUsage(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }
}
