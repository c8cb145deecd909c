/*
 * Lists the two places a download can be stored, internal storage and SD card. Each has a
 * persistence name, which is used both for saving and for metric reporting, and a short name.
 * fromPersistenceName maps saved text back to a constant.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

/** Indicates where a piece of content is downloaded to. */
public enum UserDownloadLocation implements MetricParameter
{
    INTERNAL_STORAGE(StorageHelper.StorageLocation.INTERNAL_STORAGE, "INTERNAL_STORAGE", "INTERNAL"),
    SD_CARD(StorageHelper.StorageLocation.SD_CARD, "SD_CARD", "SD");

    public final String mPersistenceName;
    public final String mShortName;

    UserDownloadLocation(StorageHelper.StorageLocation location, final String persistenceName, final String shortName)
    {
        // The storage location argument is only checked for null; it is not kept in a field.
        Preconditions.checkNotNull(location, "location");
        Preconditions.checkNotNull(persistenceName, "persistenceName");
        mPersistenceName = persistenceName;
        Preconditions.checkNotNull(shortName, "shortName");
        mShortName = shortName;
    }

    /**
     * @return the location stored under the given persistence name
     * @throws IllegalArgumentException if no location has that name
     */
    public static UserDownloadLocation fromPersistenceName(final String persistenceName) {
        Preconditions.checkNotNull(persistenceName, "persistenceName");
        for (final UserDownloadLocation location : values()) {
            // The match is exact and case-sensitive. "SD_CARD" gives SD_CARD, while the short name
            // "SD" matches nothing and throws.
            if (location.mPersistenceName.equals(persistenceName)) {
                return location;
            }
        }
        throw new IllegalArgumentException("Unknown download location: " + persistenceName);
    }

    @Override
    public String toReportableString() {
        return mPersistenceName;
    }
}
