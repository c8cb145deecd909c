/*
 * Chooses the metric name prefix for download reporting from the package that owns a download,
 * using AppUidManager's package checks.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Helper class that takes care of usual logic required by download PMET reporters.
 */
public class DownloadReporterHelper {
    public final AppUidManager mAppUidManager;

    public DownloadReporterHelper(@Nonnull final AppUidManager appUidManager) {
        mAppUidManager = Preconditions.checkNotNull(appUidManager, "appUidManager");
    }

    /**
     * The given metric name will be prefixed according to the package that owns the download.
     */
    public String getMetricNamePrefix(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "download");

        // Checks run in a fixed order and the first match wins. Only the AIV check goes through
        // the injected instance; the others are static.
        String ownerApp = download.mOwningAppPackageName;
        if (AppUidManager.isReadyNowPackage(ownerApp)) {
            return "ReadyNow:";
        }
        if (AppUidManager.isFreetimePackage(ownerApp)) {
            return "Freetime:";
        }
        if (mAppUidManager.isAIVPackage(ownerApp)) {
            return "AmazonVideo:";
        }
        if (AppUidManager.isPVVRPackage(ownerApp)) {
            return "PrimeVideoVR:";
        }
        if (AppUidManager.isExampleAppPackage(ownerApp)) {
            return "SdkExample:";
        }
        if (AppUidManager.isFirebat(ownerApp)) {
            return "Firebat:";
        }

        // Unrecognized owners are flagged through failWeakly, then still get a prefix made of the
        // package name and a colon. Locale.US keeps that formatting independent of the device
        // locale.
        Preconditions2.failWeakly("Unexpected download owner %s", ownerApp);
        return String.format(Locale.US, "%s:", ownerApp);
    }
}
