/*
 * Holds exactly one of two outcomes: the stored rights on success, or a LicenseError with a
 * message on failure. Each constructor sets the unused side to null. The message is never null.
 */
package com.amazon.avod.drm;

import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.framework.error.LicenseError;
import com.google.common.base.Preconditions;

public class DrmStoredRightsOrError {
    public final DrmStoredRights mDrmStoredRights;
    public final String mErrorMessage;
    public final LicenseError mLicenseError;

    public DrmStoredRightsOrError(LicenseError licenseError, String errorMessage) {
        this.mDrmStoredRights = null;
        Preconditions.checkNotNull(licenseError, "licenseError");
        this.mLicenseError = licenseError;
        // A null message is stored as an empty string, so mErrorMessage stays non-null in both
        // cases.
        this.mErrorMessage = errorMessage == null ? "" : errorMessage;
    }

    public DrmStoredRightsOrError(DrmStoredRights drmStoredRights) {
        Preconditions.checkNotNull(drmStoredRights, "drmStoredRights");
        this.mDrmStoredRights = drmStoredRights;
        this.mLicenseError = null;
        this.mErrorMessage = "";
    }

    /**
     * The error field alone decides the result, because the error constructor rejects a null
     * LicenseError and the rights constructor sets it to null.
     */
    public boolean hasError() {
        if (this.mLicenseError != null) {
            return true;
        }
        return false;
    }
}
