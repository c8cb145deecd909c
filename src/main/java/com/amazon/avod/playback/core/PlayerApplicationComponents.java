/*
 * Starts up the player SDK's shared singletons in two phases. preInitialize fills the Android
 * device identity on the caller's thread. initializeCoreTasks then hands back tasks that set up
 * the service session, the HTTP client and the service components. Each task writes a singleton's
 * fields between start and complete of that singleton's initialization latch, and several latches
 * are opened with nothing written here. InitializeSession blocks until the session manager's own
 * latch completes, so it depends on whatever completes that latch.
 */
package com.amazon.avod.playback.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.core.ApplicationComponentsBase;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.device.DeviceGroup;
import com.amazon.avod.http.ProfiledThreadingModel;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.BearerTokenCache;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.insights.InsightsEventReporter;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.session.ServiceSessionManager;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltConfig;
import com.amazon.bolthttp.BoltHttpClient;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Application components of the player SDK: the core tasks that make the device identity, the
 * service session, the service client and the service components ready, run next to the blocking and
 * background calls the loader registers.
 */
public class PlayerApplicationComponents extends ApplicationComponentsBase {
    /**
     * Holder class: the JVM creates INSTANCE the first time SingletonHolder is touched.
     */
    public static class SingletonHolder {
        public static final PlayerApplicationComponents INSTANCE = new PlayerApplicationComponents();

        private SingletonHolder() {
        }
    }

    /**
     * The application and the ids of the device the SDK runs on.
     */
    public static class InitParams implements ApplicationComponentsBase.InitParams {
        public final Application mContext;
        public final String mDeviceId;
        public final String mDeviceTypeId;

        /**
         * Only the context is required; the device ids may be null and are copied into the
         * identity unchanged.
         */
        public InitParams(final Application context, final String deviceId, final String deviceTypeId) {
            mContext = Preconditions.checkNotNull(context, "context");
            mDeviceId = deviceId;
            mDeviceTypeId = deviceTypeId;
        }
    }

    /**
     * Fills the device identity on the calling thread, before any task reads it.
     */
    public void preInitialize(final InitParams initParams) throws InitializationException {
        // Runs synchronously and throws InitializationException when the app has no package name.
        new InitializeDeviceProperties(initParams).initialize();
    }

    /**
     * @return the core tasks, run on the loader's pool before the app counts as initialized.
     */
    public ImmutableList<InitializationTask> initializeCoreTasks(final InitParams initParams) {
        // Makes new task objects on each call; InitializeIdentity is not among them.
        return ImmutableList.of(new InitializeSession(), new InitializeServiceClient(initParams.mContext),
                new InitializeServiceComponents(initParams.mContext));
    }

    /**
     * Fills the device identity from the ids given to the SDK and the app's package.
     */
    public static class InitializeDeviceProperties implements InitializationTask {
        private final InitParams mInitParams;

        public InitializeDeviceProperties(final InitParams initParams) {
            mInitParams = Preconditions.checkNotNull(initParams, "initParams");
        }

        @Override
        public void initialize() throws InitializationException {
            // The identity is a process-wide singleton, and its fields are written directly here.
            final AndroidDeviceIdentity identity = AndroidDeviceIdentity.SingletonHolder.INSTANCE;
            final Context context = mInitParams.mContext;
            // Every identity field below is set between this start and the complete call; a
            // 30-second limit is passed to the latch.
            identity.mInitializationLatch.start(30L, TimeUnit.SECONDS);
            final String packageName = context.getPackageName();
            // A failure here throws with the latch started but not completed.
            if (packageName == null) {
                throw new InitializationException(PlayerInitializationErrorCode.NULL_PACKAGE_NAME, "The app has no package name");
            }
            try {
                identity.mPackageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                identity.mClientVersionName = identity.mPackageInfo.versionName;
            } catch (final PackageManager.NameNotFoundException e) {
                DLog.warnf("No package info for %s", packageName);
            }
            identity.mDeviceId = mInitParams.mDeviceId;
            identity.mDeviceTypeId = mInitParams.mDeviceTypeId;
            // Third party unless the manufacturer equals Amazon ignoring case: "amazon" gives
            // false, and any other maker or a null manufacturer gives true.
            identity.mIsThirdParty = !"Amazon".equalsIgnoreCase(Build.MANUFACTURER);
            // Always false in this task.
            identity.mIsPositanoClient = false;
            identity.mInitializationLatch.complete();
            // The service requests' device properties read this identity; of the groups they know,
            // 3 is a third-party device's.
            if (identity.mIsThirdParty) {
                DeviceGroup.mDeviceGroupInt = 3;
            }
            // The version latch has nothing of its own to wait for, so it is started and completed
            // at once. The version number is set after completion, from the identity just filled.
            final VersionProperties versionProperties = VersionProperties.SingletonHolder.INSTANCE;
            versionProperties.mInitializationLatch.start(30L, TimeUnit.SECONDS);
            versionProperties.mInitializationLatch.complete();
            versionProperties.setVersionNumber(identity.getAppMajorVersion());
            // This task sets no device-property fields; it only opens the latch.
            DeviceProperties.getInstance().mInitializationLatch.start(30L, TimeUnit.SECONDS);
            DeviceProperties.getInstance().mInitializationLatch.complete();
        }
    }

    /**
     * Fetches the first service session id.
     */
    public static class InitializeSession implements InitializationTask {
        @Override
        public void initialize() throws InitializationException {
            final ServiceSessionManager sessionManager = ServiceSessionManager.SingletonHolder.sInstance;
            // Blocks, ignoring interrupts, until the session manager's own latch completes.
            sessionManager.mInitializationLatch.waitOnInitializationUninterruptibly();
            try {
                sessionManager.mSessionRetriever.retrieveSessionId(sessionManager);
            } catch (final InterruptedException | ExecutionException e) {
                DLog.exceptionf(e, "Could not fetch the service session id");
            }
        }
    }

    /**
     * Gives the service client its HTTP client, on the device's network managers.
     */
    public static class InitializeServiceClient implements InitializationTask {
        private final Context mContext;

        public InitializeServiceClient(final Context context) {
            mContext = Preconditions.checkNotNull(context, "context");
        }

        @Override
        public void initialize() {
            final BoltConfig.Builder builder = new BoltConfig.Builder();
            // Network state comes from the device's connectivity and Wi-Fi managers; the Wi-Fi
            // manager is taken from the application context.
            builder.mThreadingModel = new ProfiledThreadingModel();
            builder.mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            builder.mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final ServiceClient serviceClient = ServiceClient.SingletonHolder.sInstance;
            serviceClient.mInitializationLatch.start(30L, TimeUnit.SECONDS);
            // Memoized: the BoltConfig and BoltHttpClient are built from the builder on the first
            // get(), and the same client is returned after that.
            serviceClient.mHttpClient = Suppliers.memoize(() -> new BoltHttpClient(new BoltConfig(builder)));
            serviceClient.mInitializationLatch.complete();
        }
    }

    /**
     * The SDK knows no signed-in users of its own (its engine plays for one user with no account,
     * the host signs requests): its identity stays uninitialized, which its readers take as no
     * household known.
     */
    public static class InitializeIdentity implements InitializationTask {
        @Override
        public void initialize() {
        }
    }

    /**
     * Makes ready what the service request builders and reporters read: the locale, the components
     * shared by the service clients, the cache refresh triggerer and the insights reporter.
     */
    public static class InitializeServiceComponents implements InitializationTask {
        private final Context mContext;

        public InitializeServiceComponents(final Context context) {
            mContext = Preconditions.checkNotNull(context, "context");
        }

        @Override
        public void initialize() {
            // Localization is set up before the shared-components latch is started.
            Localization.SingletonHolder.sInstance.initialize(mContext);
            final ServiceClientSharedComponents components = ServiceClientSharedComponents.SingletonHolder.sInstance;
            components.mInitializationLatch.start(30L, TimeUnit.SECONDS);
            components.mDeviceProperties = DeviceProperties.getInstance();
            // The Identity singleton is handed over even though nothing in this class initializes
            // it.
            components.mIdentity = Identity.SingletonHolder.sInstance;
            components.mServiceSessionManager = ServiceSessionManager.SingletonHolder.sInstance;
            // A new token cache is made on each run of this task.
            components.mTokenCache = new BearerTokenCache(mContext);
            components.mInitializationLatch.complete();
            // The cache and insights latches are only opened, with nothing set here.
            CacheComponent.SingletonHolder.sInstance.mInitLatch.start(30L, TimeUnit.SECONDS);
            CacheComponent.SingletonHolder.sInstance.mInitLatch.complete();
            InsightsEventReporter.SingletonHolder.INSTANCE.mInitializationLatch.start(30L, TimeUnit.SECONDS);
            InsightsEventReporter.SingletonHolder.INSTANCE.mInitializationLatch.complete();
        }
    }
}
