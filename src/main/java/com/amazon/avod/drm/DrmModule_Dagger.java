/*
 * Binds interfaces to implementations: each method returns its argument unchanged, exposing
 * DrmSystemImpl as BaseDrmSystem, AndroidDrmContentRegistry as DrmContentRegistry and
 * DrmLicenseCleaner as MediaComponent.
 */
package com.amazon.avod.drm;

import com.amazon.avod.drm.db.AndroidDrmContentRegistry;
import com.amazon.avod.drm.db.DrmContentRegistry;
import com.amazon.avod.drm.playready.DrmSystemImpl;
import com.amazon.avod.media.framework.MediaComponent;

public class DrmModule_Dagger {
    public BaseDrmSystem provideBaseDrmSystem(DrmSystemImpl drmSystemImpl) {
        return drmSystemImpl;
    }

    public DrmContentRegistry provideDrmContentRegistry(AndroidDrmContentRegistry androidDrmContentRegistry) {
        return androidDrmContentRegistry;
    }

    public MediaComponent provideLicenseCleaner(DrmLicenseCleaner drmLicenseCleaner) {
        return drmLicenseCleaner;
    }
}
