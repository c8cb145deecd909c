package com.amazon.avod.content;

import com.google.common.base.Preconditions;

/**
 * Represents the different kinds of download store.
 */
public enum DownloadStoreType {
    /**
     * Represents the fragment based store.
     */
    FRAGMENTED("Fragment"),
    /**
     * Represents the single file store.
     */
    SINGLE_FILE("Single");

    /**
     * Short label for the store type. It is never null, because the constructor enforces it.
     */
    public final String mShortName;

    /**
     * DownloadStoreType is just enum alias to bring descriptive meaning to constants that we use around code base.
     *
     * @param shortName of the store type. (Must not be null)
     */
    DownloadStoreType(final String shortName) {
        // A constant declared with a null short name fails the enum's class initialisation.
        Preconditions.checkNotNull(shortName, "shortName");
        mShortName = shortName;
    }

    /**
     * Reads back a persisted {@link #toString()}; a null or unknown value reads as FRAGMENTED.
     */
    public static DownloadStoreType fromString(final String storeType) {
        for (final DownloadStoreType type : values()) {
            if (type.name().equals(storeType)) {
                return type;
            }
        }
        return FRAGMENTED;
    }
}
