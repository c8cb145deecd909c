/*
 * Runnable that waits for the cleaner's storage helper to pass its initialization check. It then
 * reads the platform storage's clear-data flag. If the flag is set, it runs
 * DrmLicenseCleanerDeleteLicenses on the current thread.
 */
package com.amazon.avod.drm;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.internal.GenericPlatformStorage;
import com.google.common.base.Preconditions;

public final class DrmLicenseCleanerStorageCheck implements Runnable {
    public final DrmLicenseCleaner cleaner;

    public DrmLicenseCleanerStorageCheck(DrmLicenseCleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    public final void run() {
        StorageHelper storageHelper = this.cleaner.mStorageHelper;
        DrmLicenseCleanerDeleteLicenses deleteLicenses = new DrmLicenseCleanerDeleteLicenses(this.cleaner);
        // The clear-data flag is read only after this initialization check, so it never comes from
        // storage that has not been set up.
        storageHelper.mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(deleteLicenses, "runnable");
        // Only wipe licenses when the platform reports that app data was cleared
        if (((GenericPlatformStorage) storageHelper.mPlatformStorage).mWasClearDataInvoked) {
            deleteLicenses.run();
        }
    }
}
