/*
 * Answers license lookups and removals for downloads by passing them to the BaseDrmSystem given at
 * construction. Lookups are refused on the Android main thread, so callers must query license
 * state from a background thread. Removal checks its arguments for null and forwards them
 * unchanged.
 */
package com.amazon.avod.userdownload;

import android.os.Looper;

import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Locale;

/**
 * Adapts a {@link BaseDrmSystem} to the {@link DownloadLicenseManager} interface.
 */
public class PlaybackDownloadPlayreadyManager implements DownloadLicenseManager {
    public final BaseDrmSystem mDrmSystem;

    public PlaybackDownloadPlayreadyManager(final BaseDrmSystem drmSystem) {
        Preconditions.checkNotNull(drmSystem, "drmSystem");
        mDrmSystem = drmSystem;
    }

    @Override
    public DrmStoredRights getLicenseState(final String drmAssetId) {
        // Null and empty asset ids are rejected before the thread check runs.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(drmAssetId), "Bad drmAssetId argument");

        // License state must not be queried from the UI thread
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // Frame 0 of a new Throwable is this method, so frame 1 is its caller, whose class and
            // method name go into the exception message.
            StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            String className = stackTrace[1].getClassName();
            String methodName = stackTrace[1].getMethodName();
            String errorMsg =
                    String.format(Locale.US, "Cannot call method %s#%s() from UI thread", className, methodName);
            throw new UnsupportedOperationException(errorMsg);
        }

        // The stored rights are logged together with the asset id and returned unchanged.
        final DrmStoredRights storedRights = mDrmSystem.getLicenseStatus(drmAssetId);
        DLog.logf("DWNLD_SDK license status for drmAssetId %s : %s", drmAssetId, storedRights);

        return storedRights;
    }

    @Override
    public void removeLicense(final String drmAssetId,
                              final String userId,
                              final DrmScheme drmScheme,
                              final RendererSchemeType rendererSchemeType) {

        // userId is not checked here and is forwarded as given.
        Preconditions.checkNotNull(drmAssetId, "drmAssetId");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");

        mDrmSystem.deleteLicense(drmAssetId, userId, drmScheme, rendererSchemeType);
    }
}
