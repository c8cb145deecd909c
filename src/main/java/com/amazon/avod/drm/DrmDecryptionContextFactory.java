/*
 * Holds the DRM system passed in; no null check is made.
 */
package com.amazon.avod.drm;

public class DrmDecryptionContextFactory {
    public final BaseDrmSystem mBaseDrmSystem;

    public DrmDecryptionContextFactory(final BaseDrmSystem baseDrmSystem) {
        mBaseDrmSystem = baseDrmSystem;
    }
}
