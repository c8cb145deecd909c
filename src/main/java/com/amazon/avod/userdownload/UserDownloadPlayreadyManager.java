/*
 * Answers license-state queries and deletes licenses by forwarding to a BaseDrmSystem.
 * License-state lookups are refused on the main thread, and the exception message names the
 * calling method.
 */
package com.amazon.avod.userdownload;

import android.os.Looper;

import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Strings;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Wrapper for DRM services.
 */
public class UserDownloadPlayreadyManager implements DownloadLicenseManager {
    public final BaseDrmSystem mDrmSystem;

    public UserDownloadPlayreadyManager(@Nonnull final BaseDrmSystem drmSystem) {
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
    }

    @Override
    @Nonnull
    public DrmStoredRights getLicenseState(@Nonnull final String drmAssetId) {
        DLog.enterf("DWNLD Querying drmAssetId %s", drmAssetId);
        // Rejects null or empty ids with IllegalArgumentException before any lookup.
        Preconditions.checkArgument(Strings.isNullOrEmpty(drmAssetId) == false, "Bad drmAssetId argument");
        // Compares loopers by identity; a background thread without a looper has a null myLooper,
        // which differs from the main looper, so the lookup proceeds there.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            final DrmStoredRights result = mDrmSystem.getLicenseStatus(drmAssetId);
            final String fmt = "DWNLD license status for drmAssetId %s : %s";
            DLog.logf(fmt, drmAssetId, result);
            return result;
        } else {
            // Index 0 is this method, where the Throwable was created, so index 1 is the caller to
            // report.
            final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            final String name = stackTrace[1].getClassName();
            final String meth = stackTrace[1].getMethodName();
            final String msg = String.format(Locale.US,
                    "Cannot call method %s#%s() from UI thread", name, meth);
            throw new UnsupportedOperationException(msg);
        }
    }

    @Override
    public void removeLicense(@Nonnull final String titleId, final String seasonId,
                              @Nonnull final DrmScheme drmScheme, @Nonnull final RendererSchemeType schemeType) {
        // seasonId is not null-checked and is forwarded as given.
        Preconditions.checkNotNull(titleId, "drmAssetId");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions.checkNotNull(schemeType, "rendererSchemeType");
        mDrmSystem.deleteLicense(titleId, seasonId, drmScheme, schemeType);
    }
}
