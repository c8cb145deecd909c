package com.amazon.firecard.producer;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.firecard.cda.contract.UriHelper;
import com.amazon.firecard.utility.BrazilVersion;
import com.amazon.firecard.utility.FireLog;
import com.amazon.firecard.utility.NumericVersion;

import java.lang.reflect.Method;

/**
 * Encapsulation of what version of the CardServer we have detected.
 */
public class ServerInfo {

    /**
     * Used when the getVersion bundle lacks the delete-all flag, so a version-aware provider is
     * assumed to support it unless it says otherwise.
     */
    private static final boolean DEFAULT_PROVIDER_DELETE_ALL_FROM_TARGET_SUPPORTED = true;

    private static final int NO_FLAGS = 0;

    private static final String UNSAFE_PACKAGE_NAME = "com.amazon.firelauncher";


    /**
     * Reported for the unsafe launcher provider. The version-blind fallback reports the later
     * SAFE_PROVIDER_VERSION instead.
     */
    public static final BrazilVersion PROVIDER_VERSION = new BrazilVersion(1, 3);

    public static final BrazilVersion SAFE_PROVIDER_VERSION = new BrazilVersion(1, 3, 31);

    private static final BrazilVersion DEFAULT_PROVIDER_MIN_PRODUCER_SUPPORTED = new BrazilVersion(1, 1);

    /**
     * <p>
     * UNSAFE Platform version 5.3.1...
     * </p>
     * <p>
     * Only the first 3 integers matter to us; the FireOS version is
     * compared by its prefix of the same length.
     * </p>
     */
    private static final NumericVersion UNSAFE_PLATFORM_VERSION = new NumericVersion(5, 3, 1);

    /**
     * Safe version 1.3.465
     */
    private static final BrazilVersion SAFE_LAUNCHER_VERSION = new BrazilVersion(1, 3, 465);

    /**
     * Fixed answers for the three cases that have no version bundle. Only the service case reports
     * delete-all as unsupported.
     */
    private static final ServerInfo
            SERVICE_INFO = new ServerInfo(new BrazilVersion(1, 1), DEFAULT_PROVIDER_MIN_PRODUCER_SUPPORTED, false),
            UNSAFE_SERVER_INFO = new ServerInfo(PROVIDER_VERSION, DEFAULT_PROVIDER_MIN_PRODUCER_SUPPORTED, true),
            VERSION_BLIND_PROVIDER_INFO = new ServerInfo(SAFE_PROVIDER_VERSION, DEFAULT_PROVIDER_MIN_PRODUCER_SUPPORTED, true);

    /**
     * The CDA version
     */
    public final BrazilVersion cdaVersion;

    /**
     * The minimum supported producer version
     */
    public final BrazilVersion minSupportedProducer;

    /**
     * Whether or not the server supports delete all call
     */
    public final boolean deleteAllSupported;

    private ServerInfo(BrazilVersion cdaVersion, BrazilVersion minSupportedProducer, boolean deleteAllSupported) {
        this.cdaVersion = cdaVersion;
        this.minSupportedProducer = minSupportedProducer;
        this.deleteAllSupported = deleteAllSupported;
    }

    /**
     * Detect what version of the CDA is currently running on this system.
     *
     * @param context The Android-centric object for connecting to ContentProviders, etc.
     * @return The ServerInfo, indicating which version of the CDA we detected.
     */
    public static ServerInfo detect(Context context) {
        // Close the PlatformAccess so the provider client gets released
        try (final PlatformAccess platformAccess = new PlatformAccess(context)) {
            ServerInfo serviceInfo, versionAwareProviderInfo, unsafeProviderInfo;
            // The order matters. detectService answers only when no provider client exists, so
            // every later branch runs with a provider present. A provider that answers getVersion
            // is believed before any package checks, and the unsafe checks run only when it does
            // not answer.
            if ((serviceInfo = detectService(platformAccess)) != null) {
                return serviceInfo;
            } else if ((versionAwareProviderInfo = detectVersionAwareProvider(platformAccess)) != null) {
                return versionAwareProviderInfo;
            } else if ((unsafeProviderInfo = detectUnsafeProvider(platformAccess)) != null) {
                return unsafeProviderInfo;
            } else {
                // A provider exists but gave no version and failed at least one unsafe check, so
                // it is taken to be at least 1.3.31.
                return VERSION_BLIND_PROVIDER_INFO;
            }
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "(CDA Version: " + cdaVersion + ", Min. Producer: " + minSupportedProducer + ", Delete All: " + deleteAllSupported + ")";
    }

    /**
     * Determine whether we are really talking to the CDA service and the related APIs.
     *
     * @return The CDA service version info if it is available, else null.
     */
    private static ServerInfo detectService(PlatformAccess platformAccess) {
        // When no provider is reachable at the CDA authority, the service path is used.
        if (platformAccess.getProviderClient() != null) {
            return null;
        } else {
            return SERVICE_INFO;
        }
    }

    /**
     * Detect the case where the CDA is available as the content provider of a
     * firelauncher install known to be unsafe.
     * <p>
     * Uses the package name, the package version name, the SDK version and the
     * value of ro.build.version.fireos.
     * </p>
     *
     * @return the unsafe server info if all checks match, else null
     */
    private static ServerInfo detectUnsafeProvider(PlatformAccess platformAccess) {

        // Do we have a CDA? If not, then we aren't detecting the problem :)
        if (platformAccess.getProviderClient() == null) {
            return null;
        }

        final PackageInfo packageInfo = platformAccess.getPackageInfo();
        if (!UNSAFE_PACKAGE_NAME.equals(packageInfo.packageName)) {
            return null;
        }

        // SDK 24 and above is never treated as the unsafe install.
        if (platformAccess.getSdkVersion() >= Build.VERSION_CODES.N) {
            return null;
        }

        // Was it updated past the known unsafe version?
        final NumericVersion packageVersionNumericVersion = BrazilVersion.parseVersionPrefix(packageInfo.versionName, null);
        // An unparsable version name yields null and leaves the install counted as unsafe. Only a
        // parsed version of 1.3.465 or later clears it.
        if (packageVersionNumericVersion != null && packageVersionNumericVersion.compareTo(SAFE_LAUNCHER_VERSION) >= 0) {
            return null;
        }

        // Does the FireOS version start with 5.3.1?
        final NumericVersion fireVersion = platformAccess.getFireOsVersion();
        // An unknown FireOS version is treated as not matching.
        if (fireVersion == null) {
            return null;
        }

        final NumericVersion shortenedFireVersion = fireVersion.subversion(0, UNSAFE_PLATFORM_VERSION.length());
        if (!UNSAFE_PLATFORM_VERSION.equals(shortenedFireVersion)) {
            return null;
        }

        return UNSAFE_SERVER_INFO;
    }

    /**
     * Determine if the CDA is available with version awareness.
     *
     * @return The CDA provider version info if it is available, else null.
     */
    private static ServerInfo detectVersionAwareProvider(PlatformAccess platformAccess) {
        final ContentProviderClient providerClient = platformAccess.getProviderClient();
        if (providerClient == null) {
            return null;
        } else {
            try {
                // Missing keys fall back to the defaults given here: CDA version 1.3.31, minimum
                // producer 1.1, delete-all true. A null bundle sends detection on to the unsafe
                // check.
                final Bundle serverVersionBundle = providerClient.call("getVersion", null, null);
                return serverVersionBundle == null ? null : new ServerInfo(
                        BrazilVersion.fromString(serverVersionBundle.getString("com.amazon.firecard.key.PROVIDER_CDA_FULL_VERSION", null), SAFE_PROVIDER_VERSION),
                        BrazilVersion.fromString(serverVersionBundle.getString("com.amazon.firecard.key.PROVIDER_MIN_SUPPORTED_PRODUCER", null), DEFAULT_PROVIDER_MIN_PRODUCER_SUPPORTED),
                        serverVersionBundle.getBoolean("FEATURE_DELETE_ALL_FROM_TARGET", DEFAULT_PROVIDER_DELETE_ALL_FROM_TARGET_SUPPORTED)
                );
            } catch (RemoteException e) {
                // A failed call is treated like no answer, so detection continues with the unsafe
                // check.
                return null;
            }
        }
    }

    /**
     * Interface for generating, getting, and caching data from the platform.
     */
    public static class PlatformAccess implements AutoCloseable {
        private static final String
                TAG = FireLog.getTag(PlatformAccess.class),
                SYSTEM_PROP_CLASS_NAME = "android.os.SystemProperties",
                SYSTEM_PROP_METHOD_NAME = "get",
                SYSTEM_PROP_NAME = "ro.build.version.fireos";

        /**
         * This is shared by all instances and computed at most once per process. The per-instance
         * caches below are not synchronized.
         */
        private static Reference<NumericVersion> fireOsVersion;
        private static final Object fireOsVersionSync = new Object();

        /**
         * Wraps a cached value so that a cached null can be told apart from a value not yet looked
         * up.
         */
        public static class Reference<T> {
            public final T referent;

            public Reference(T referent) {
                this.referent = referent;
            }
        }

        private final Context context;
        private Reference<Uri> cdaUri;
        private Reference<ContentProviderClient> providerClient;
        private Reference<PackageInfo> packageInfo;

        public PlatformAccess(Context context) {
            // Only the application context is kept, so this object holds no shorter-lived Context.
            this.context = context.getApplicationContext();
        }

        private Uri getCdaUri() {
            if (cdaUri == null) {
                cdaUri = new Reference<>(UriHelper.createCdaBuilder().build());
            }
            return cdaUri.referent;
        }

        @Override
        public void close() {
            // Nothing is released if the client was never acquired or none was found.
            if (providerClient != null && providerClient.referent != null) {
                providerClient.referent.release();
            }
        }

        public NumericVersion getFireOsVersion() {
            if (fireOsVersion == null) {
                synchronized (fireOsVersionSync) {
                    if (fireOsVersion == null) {
                        // Set before the lookup so that a failure is cached as null and not
                        // retried.
                        fireOsVersion = new Reference<>(null);
                        try {
                            // Reads the system property through reflection on a hidden platform
                            // class. Any failure, including an unparsable value, leaves the cached
                            // null.
                            final Method getMethod = Class.forName(SYSTEM_PROP_CLASS_NAME).
                                    getDeclaredMethod(SYSTEM_PROP_METHOD_NAME, String.class);
                            getMethod.setAccessible(true);
                            final String number = (String) getMethod.invoke(null, SYSTEM_PROP_NAME);
                            fireOsVersion = new Reference<>(new NumericVersion(number));
                        } catch (Exception ex) {
                            if (FireLog.isLoggable(TAG, Log.WARN)) {
                                FireLog.w(TAG, "Unable to determine FireOS build version.", ex);
                            }
                        }
                    }
                }
            }
            return fireOsVersion.referent;
        }

        public PackageInfo getPackageInfo() {
            // The provider's owning package is found from the CDA authority. An unresolved
            // authority or a missing package is cached as null.
            if (packageInfo == null) {
                // We'll use this to check the CDA provider version name.
                final ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(getCdaUri().getAuthority(), NO_FLAGS);
                if (providerInfo == null) {
                    packageInfo = new Reference<>(null);
                } else {
                    try {
                        packageInfo = new Reference<>(context.getPackageManager().getPackageInfo(providerInfo.packageName, NO_FLAGS));
                    } catch (PackageManager.NameNotFoundException ignored) {
                        packageInfo = new Reference<>(null);
                    }
                }
            }
            return packageInfo.referent;
        }

        public ContentProviderClient getProviderClient() {
            if (providerClient == null) {
                // Acquired once and cached, including a null result when no provider serves the
                // URI. close() releases it.
                providerClient = new Reference<>(context.getContentResolver().acquireContentProviderClient(getCdaUri()));
            }
            return providerClient.referent;
        }

        public int getSdkVersion() {
            return Build.VERSION.SDK_INT;
        }

    }

}
