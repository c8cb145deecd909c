package com.amazon.avod.userdownload.reporting;

import com.amazon.avod.drm.db.DrmRecord;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A subtype of the {@link DrmStateChange} enum that defines exactly what in the
 * {@link DrmRecord} changed in order to determine that a change had occurred.
 */
public enum DrmRecordChangeType {
    RECORD_ADDED("RecordAdded"),
    RECORD_REMOVED("RecordRemoved"),
    DRM_SCHEME_CHANGE("DrmSchemeChange"),
    RENDERER_SCHEME_CHANGE("RendererSchemeChange"),
    LICENSE_ACQUIRED("LicenseAcquired"),
    LICENSE_LOST("LicenseLost"),
    LICENSE_TYPE_CHANGE("LicenseTypeChange"),
    ERROR_CODE_CHANGE("ErrorCodeChange");

    public final String mEventSubtype;

    private DrmRecordChangeType(@Nonnull final String eventSubtype) {
        // Example: RECORD_ADDED carries "DrmStateChange:RecordAdded".
        mEventSubtype = "DrmStateChange:" + eventSubtype;
    }

    /**
     * Determine the change type between two (possibly null) DRM records.  This will determine
     * in what way the old and new record differ. Will return null if the records are the same.
     *
     * @param oldRecord The old record or null
     * @param newRecord The new (and incoming) record or null
     * @return A change type or null if there was no change that was considered substantial.
     */
    @Nullable
    public static DrmRecordChangeType determineChangeType(@Nullable final DrmRecord oldRecord, @Nullable final DrmRecord newRecord) {
        // Checks run in a fixed order and the first match wins: presence, then DRM scheme, then
        // renderer scheme, then error state. A record whose scheme and error code both change
        // reports only DRM_SCHEME_CHANGE.
        if (oldRecord == null && newRecord == null) {
            return null;
        } else if (oldRecord == null) {
            // A first record with no error code counts as a license acquisition. One that arrives
            // already carrying an error code is only RECORD_ADDED.
            return newRecord.mMediaErrorCode == null ? LICENSE_ACQUIRED : RECORD_ADDED;
        } else if (newRecord == null) {
            return RECORD_REMOVED;
        } else if (oldRecord.mDrmScheme != newRecord.mDrmScheme) {
            return DRM_SCHEME_CHANGE;
        } else if (oldRecord.mRendererSchemeType != newRecord.mRendererSchemeType) {
            return RENDERER_SCHEME_CHANGE;
        }

        // true when the record carries no error code
        final boolean oldError = oldRecord.mMediaErrorCode == null;
        final boolean newError = newRecord.mMediaErrorCode == null;

        if (oldError != newError) {
            // An error code that clears gives LICENSE_ACQUIRED. An error code that appears gives
            // LICENSE_LOST.
            return newError ? LICENSE_ACQUIRED : LICENSE_LOST;
        } else {
            // mDrmStoredRights is read only in this branch, where neither record has an error
            // code, so both records need it non-null here.
            if (newError) {
                //Neither has an error
                if (oldRecord.mDrmStoredRights.mLicenseType != newRecord.mDrmStoredRights.mLicenseType) {
                    return LICENSE_TYPE_CHANGE;
                }
            } else {
                //Both have errors check code
                if (oldRecord.mMediaErrorCode != newRecord.mMediaErrorCode) {
                    return ERROR_CODE_CHANGE;
                }
            }
        }
        // Matching presence, schemes and error state, with an unchanged license type or error
        // code, is not a substantial change.
        return null;
    }
}
