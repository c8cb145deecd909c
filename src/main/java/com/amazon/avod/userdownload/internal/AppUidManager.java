package com.amazon.avod.userdownload.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Instance methods that read mAIVPackageName or the UID map call checkInitialized first, so they
 * fail until mInitializationLatch completes.
 */
public class AppUidManager {

    /**
     * Package names of the AIV applications.
     */
    public static final ImmutableSet<String> AIV_PACKAGE_NAMES = ImmutableSet.of(
            "com.amazon.avod",
            "com.amazon.avod.thirdpartyclient"
    );
    /**
     * Known external download owners.
     */
    public static final ImmutableSet<String> KNOWN_EXTERNAL_DOWNLOAD_OWNERS = ImmutableSet.of(
            // ReadyNow
            "com.amazon.readynowcore",
            // FreeTime
            "com.amazon.tahoe",
            // PVVR
            "com.amazon.asxr",
            // SDK example app
            "com.amazon.avod.sdk.example",
            // Storage manager
            "com.amazon.storagemanager",
            // Kindle unified search
            "com.amazon.kindle.unifiedSearch",
            // Firebat
            "com.amazon.firebat"
    );
    @Nonnull
    public Context mContext;
    @Nullable
    public PackageManager mPackageManager;
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /*
     * UID and Owning-app members
     */
    public final ProfiledLock mUidMapLock
            = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);

    /* Map of UID's, and package names, for external clients that can read/write UserDownloads.
     * Access is guarded by the mUidMapLock.
     */
    public final Map<Integer, String> mOwningAppUidMap = new HashMap<>();

    /**
     * isAIVPackage compares only against this one name, not against every entry in
     * AIV_PACKAGE_NAMES.
     */
    public String mAIVPackageName;

    /**
     * <p>
     * Helper method for selecting one package name from an array of several.
     * </p><p>
     * The first known package is selected, else the first name is selected.
     * </p>
     *
     * @param appPackageNames the array of package names to consider.
     * @return the first known app name in the array, or the first name in the array.
     */
    @Nullable
    public static String getPreferredPackageName(@Nullable final String[] appPackageNames) {
        // A null or empty array returns null instead of throwing.
        if (null == appPackageNames || 0 == appPackageNames.length) {
            return null;
        }

        // Reported only when more than one name is given, tagged with the first name in the array.
        // A single name reports nothing.
        if (appPackageNames.length > 1) {
            final SimpleCounterMetric multipleAppNamesMetric = new SimpleCounterMetric(
                    "AppUidManager-MultipleAppPackageNames",
                    ImmutableList.of("Counter", appPackageNames[0]),
                    1L);

            Profiler.reportCounterMetric(multipleAppNamesMetric);
        }

        // Known owners and AIV names win over array order. Example: {"x.y", "com.amazon.tahoe"}
        // returns "com.amazon.tahoe", while {"x.y", "a.b"} falls through and returns "x.y".
        for (final String appPackageName : appPackageNames) {
            if (KNOWN_EXTERNAL_DOWNLOAD_OWNERS.contains(appPackageName)
                    || AIV_PACKAGE_NAMES.contains(appPackageName)) {
                return appPackageName;
            }
        }

        return appPackageNames[0];
    }

    /**
     * @return true if the given package name equals "com.amazon.avod.sdk.example".
     */
    public static boolean isExampleAppPackage(final String appPackageName) {
        checkNotNull(appPackageName, "appPackageName");

        return "com.amazon.avod.sdk.example".equals(appPackageName);
    }

    /**
     * @return true if the given package name equals "com.amazon.firebat".
     */
    public static boolean isFirebat(final String appPackageName) {
        checkNotNull(appPackageName, "appPackageName");

        return "com.amazon.firebat".equals(appPackageName);
    }

    /**
     * @return true if the given package name equals "com.amazon.tahoe".
     */
    public static boolean isFreetimePackage(final String appPackageName) {
        checkNotNull(appPackageName, "appPackageName");

        return "com.amazon.tahoe".equals(appPackageName);
    }

    /**
     * @return true if the given package name equals "com.amazon.asxr".
     */
    public static boolean isPVVRPackage(final String appPackageName) {
        checkNotNull(appPackageName, "appPackageName");

        return "com.amazon.asxr".equals(appPackageName);
    }

    /**
     * @return true if the given package name equals "com.amazon.readynowcore".
     */
    public static boolean isReadyNowPackage(final String appPackageName) {
        checkNotNull(appPackageName, "appPackageName");

        return "com.amazon.readynowcore".equals(appPackageName);
    }

    /**
     * @return The defined AIV application package name.
     */
    @Nonnull
    public String getAIVPackageName() {
        mInitializationLatch.checkInitialized();
        return mAIVPackageName;
    }

    /**
     * @return The {@link OwningApplication} for the provided app name
     */
    public OwningApplication getApplicationFromPackage(@Nullable final String appPackageName) {
        // A null name throws from checkNotNull, and only after the initialization check has
        // passed.
        mInitializationLatch.checkInitialized();
        checkNotNull(appPackageName, "appPackageName");

        // The AIV check runs first and uses mAIVPackageName, so it wins if that name equals any
        // package tested below. Unlisted names map to UNKNOWN.
        if (isAIVPackage(appPackageName)) {
            return OwningApplication.AMAZON_VIDEO;
        } else if (isReadyNowPackage(appPackageName)) {
            return OwningApplication.READY_NOW;
        } else if (isFreetimePackage(appPackageName)) {
            return OwningApplication.FREETIME;
        } else if (isPVVRPackage(appPackageName)) {
            return OwningApplication.PRIME_VIDEO_VR;
        } else if (isExampleAppPackage(appPackageName)) {
            return OwningApplication.SDK_EXAMPLE;
        } else if (isFirebat(appPackageName)) {
            return OwningApplication.FIREBAT;
        }
        return OwningApplication.UNKNOWN;
    }

    /**
     * Does download {@code appPackageName} belong to AIV Application?
     *
     * @param appPackageName  The application's package name; non-null.
     * @return  True if the download belongs to AIV;
     *              Otherwise, false.
     */
    public boolean isAIVPackage(@Nonnull final String appPackageName) {
        mInitializationLatch.checkInitialized();
        checkNotNull(appPackageName, "appPackageName");

        return mAIVPackageName.equals(appPackageName);
    }

    /**
     * @return true if ReadyNow is installed on the device
     */
    public boolean isReadyNowInstalled() {
        mInitializationLatch.checkInitialized();
        // Reads the map under mUidMapLock. It reports ReadyNow as installed only when its package
        // is among the recorded UID owners; PackageManager is not queried.
        final ProfiledLock.Key lock = mUidMapLock.lock("isReadyNowInstalled");
        try {
            return mOwningAppUidMap.containsValue("com.amazon.readynowcore");
        } finally {
            mUidMapLock.unlock(lock);
        }
    }
}
