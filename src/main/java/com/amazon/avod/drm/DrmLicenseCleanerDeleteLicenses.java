/*
 * Runnable that calls deleteAllLicenses on the cleaner's DRM system and then resets the state of
 * its licensing service.
 */
package com.amazon.avod.drm;

import com.amazon.avod.util.DLog;

public final class DrmLicenseCleanerDeleteLicenses implements Runnable {
    public final DrmLicenseCleaner cleaner;

    public DrmLicenseCleanerDeleteLicenses(DrmLicenseCleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    public final void run() {
        DLog.logf("App data has been cleared: deleting all DRM licenses and resetting DRM state");
        // Locking the cleaner keeps the delete and the reset together against any other code that
        // synchronizes on the same cleaner.
        synchronized (this.cleaner) {
            this.cleaner.mDrmSystem.deleteAllLicenses();
            this.cleaner.mLicensingService.resetState();
        }
    }
}
