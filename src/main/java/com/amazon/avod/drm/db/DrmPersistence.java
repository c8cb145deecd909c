package com.amazon.avod.drm.db;

import java.util.Set;

/**
 * Interface for accessing information stored in the DrmPersistence.
 */
public interface DrmPersistence {
    /**
     * Get all records that match the given license ID.
     *
     * @param licenseId DRM ID to search for.
     * @return All records that match the given license ID.
     */
    Set<DrmPersistenceInfo> getLicenseRecordsFromDrmPersistence(String licenseId);

    /**
     * Inserts the record under the license ID, or updates the existing record for it.
     */
    void upsertToDrmPersistence(String licenseId, DrmRecord drmPersistenceInfo);

    /**
     * Returns every stored record, whatever its license ID.
     */
    Set<DrmPersistenceInfo> getAllRecords();
}
