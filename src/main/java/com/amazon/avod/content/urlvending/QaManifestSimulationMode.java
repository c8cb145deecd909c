/*
 * Lists the QA manifest simulation settings, each paired with a camelCase string. Because toString
 * returns that string, string conversions show it instead of the constant name; for example,
 * SINGLE_CDN prints as singleCDN.
 */
package com.amazon.avod.content.urlvending;

import androidx.annotation.NonNull;

import com.google.common.base.Preconditions;

/**
 * Enumeration used for QA manifest simulation mode.
 *
 */
public enum QaManifestSimulationMode {
    DISABLE("disable"),
    SINGLE_CDN("singleCDN"),
    MULTIPLE_CDN("multipleCDN"),
    SINGLE_ORIGIN("singleOrigin"),
    MULTIPLE_ORIGIN("multipleOrigin");

    public final String mMode;

    private QaManifestSimulationMode(@NonNull final String aMode) {
        Preconditions.checkNotNull(aMode, "mode");
        mMode = aMode;
    }

    @Override
    public String toString() {
        return mMode;
    }

}
