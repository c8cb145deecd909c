/*
 * Lists the actions a failure can lead to and parses them leniently from strings, so bad or
 * missing values fall back to DEFAULT rather than failing.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Preconditions;

/**
 * Enumeration of the different failover types
 */
public enum FailoverType {
    CDN("cdn"),
    MANIFEST_SERVICE("manifestService"),
    ORIGIN("origin"),
    CLOSE_PLAYER("closePlayer"),
    NO_ACTION("noAction"),
    DEFAULT("default");

    public final String mFailover;

    FailoverType(final String failover) {
        mFailover = Preconditions.checkNotNull(failover, "failover");
    }

    @JsonCreator
    public static FailoverType forValue(String value) {
        // A missing value means DEFAULT.
        if (value == null) {
            return DEFAULT;
        }
        final String trimmedValue = value.trim();

        // Each constant's own string is compared after trimming and ignoring case, so
        // "manifestservice" or " CDN" resolve; anything else logs a warning and gives DEFAULT.
        if (trimmedValue.equalsIgnoreCase(FailoverType.CDN.toString())) {
            return CDN;
        } else if (trimmedValue.equalsIgnoreCase(FailoverType.MANIFEST_SERVICE.toString())) {
            return MANIFEST_SERVICE;
        } else if (trimmedValue.equalsIgnoreCase(FailoverType.ORIGIN.toString())) {
            return ORIGIN;
        } else if (trimmedValue.equalsIgnoreCase(FailoverType.NO_ACTION.toString())) {
            return NO_ACTION;
        } else if (trimmedValue.equalsIgnoreCase(FailoverType.CLOSE_PLAYER.toString())) {
            return CLOSE_PLAYER;
        } else if (trimmedValue.equalsIgnoreCase(FailoverType.DEFAULT.toString())) {
            return DEFAULT;
        } else {
            DLog.warnf("No matching failover type found for: %s, returning default!", value);
            return DEFAULT;
        }
    }

    @Override
    public String toString() {
        // Returns the camel-case string, such as closePlayer, which forValue accepts back.
        return mFailover;
    }
}
