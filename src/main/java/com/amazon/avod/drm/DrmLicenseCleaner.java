/*
 * Schedules a DRM storage check when resetting DRM on cleared data is enabled. The check runs on
 * the injected executor and receives this cleaner, so it can reach the DRM system, licensing
 * service, storage helper and config stored here. Construction pulls the storage helper and
 * licensing config from singletons.
 */
package com.amazon.avod.drm;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.config.LicensingConfig;
import com.amazon.avod.media.framework.platform.AndroidOwnerChecker;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * On initialization, runs a storage check on the executor when resetting DRM
 * on cleared data is enabled.
 */
public class DrmLicenseCleaner implements MediaComponent {
    public final BaseDrmSystem mDrmSystem;
    public final PlayReadyLicensingService mLicensingService;
    public final ExecutorService mExecutor;
    public final StorageHelper mStorageHelper;
    public final LicensingConfig mLicensingConfig;

    @Inject
    public DrmLicenseCleaner(@Nonnull final BaseDrmSystem drmSystem,
                             @Nonnull final PlayReadyLicensingService licensingService,
                             @Nonnull ExecutorService executorService) {

        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mLicensingService = Preconditions.checkNotNull(licensingService, "licensingService");
        mExecutor = Preconditions.checkNotNull(executorService, "executor");
        new AndroidOwnerChecker();
        mStorageHelper = StorageHelper.Holder.sInstance;
        mLicensingConfig = LicensingConfig.getInstance();
    }

    @Override
    public synchronized void initialize() {
        if (mLicensingConfig.isResetDrmOnClearDataEnabled()) {
            mExecutor.submit(new DrmLicenseCleanerStorageCheck(this));
        }
    }
}
