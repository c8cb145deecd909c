/*
 * Fills the device, application and network fields of a MetricsBuilder, and supplies the
 * application session ID. The static fields read Android Build constants once, when the class
 * loads. The client version comes from the package manager on the first successful
 * buildCommonMetrics call and is then cached in mATVClientVersion. Both buildCommonMetrics and
 * getApplicationSessionId can block the calling thread, without responding to interrupts, until
 * the associate tag proxy or the session manager has been initialized.
 */
package com.amazon.avod.qos.model.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.purchase.AssociateTagProviderProxy;
import com.amazon.avod.purchase.PlayerAssociateTagRequestSource;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.session.ServiceSessionManager;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

/**
 * More general information about the current context of the application that is common to all user sessions and all user watch events.
 */
public class QosCommonMetricsContext {

    public static final String MANUFACTURER = Build.MANUFACTURER;
    public static final String MODEL = Build.MODEL;
    public static final String OS_VERSION = Build.VERSION.RELEASE;
    public static final String FIRMWARE = Build.FINGERPRINT;
    public static final String CHIPSET = Build.BOARD;
    /**
     * Some of these Build values can be null; skipNulls below drops them, so a null never appears
     * in the text as "null".
     */
    public static final String[] BUILD_EXTRA_PROPERTIES = {
            Build.BOOTLOADER, Build.CPU_ABI, Build.CPU_ABI2,
            FIRMWARE, Build.HARDWARE, Build.HOST,
            Build.RADIO};
    /**
     * Values are joined with ", ". For example, "b1", a null value and "x86" join to "b1, x86",
     * with the null simply left out.
     */
    public static final String EXTRA_LOGGING_INFO =
            Joiner.on(", ").skipNulls().join(BUILD_EXTRA_PROPERTIES);
    /**
     * Filled lazily and not final. It stays null if the package name, package info or versionName
     * is null, and in that case the lookup runs again on the next call.
     */
    public String mATVClientVersion;

    public final Context mContext;
    public final DeviceConfiguration mDeviceConfiguration;
    public final DeviceIdentity mDeviceIdentity;
    public final NetworkConnectionManager mNetworkConnectionManager;
    public final ServiceSessionManager mServiceSessionManager;

    public QosCommonMetricsContext(final Context appContext, final DeviceConfiguration deviceConfiguration, final DeviceIdentity deviceIdentity,
                                   final NetworkConnectionManager networkConnectionManager, final ServiceSessionManager serviceSessionManager) {
        this.mContext = Preconditions.checkNotNull(appContext, "appContext");
        this.mDeviceConfiguration = Preconditions.checkNotNull(deviceConfiguration, "deviceConfiguration");
        this.mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        this.mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        this.mServiceSessionManager = Preconditions.checkNotNull(serviceSessionManager, "serviceSessionManager");
    }

    public void buildCommonMetrics(final MetricsBuilder metricsBuilder) {
        metricsBuilder.chipset = CHIPSET;

        // This only needs to be fetched once per application life-cycle
        if (mATVClientVersion == null) {
            try {
                final String packageName = mContext.getPackageName();
                if (packageName != null) {
                    final PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
                    if (packageInfo != null) {
                        final String version = packageInfo.versionName;
                        if (version != null) {
                            mATVClientVersion = version;
                        }
                    }
                }
            } catch (final PackageManager.NameNotFoundException e) {
                DLog.warnf("Couldn't read package version, returning default version name");
                // This fallback is used only when NameNotFoundException is thrown; null results
                // take the silent path instead and leave the field null.
                mATVClientVersion = "1.01.000";
            }
        }
        metricsBuilder.clientVersion = mATVClientVersion;

        metricsBuilder.firmwareVersion = FIRMWARE;
        metricsBuilder.manufacturer = MANUFACTURER;
        metricsBuilder.modelName = MODEL;
        // With release "10", for example, the value is "Android10".
        metricsBuilder.operatingSystem = "Android" + OS_VERSION;
        metricsBuilder.sourceSystem = mDeviceIdentity.getDeviceTypeId();

        final AssociateTagProviderProxy associateTagProviderProxy = AssociateTagProviderProxy.SingletonHolder.INSTANCE;
        final PlayerAssociateTagRequestSource requester = PlayerAssociateTagRequestSource.QOS;
        Preconditions.checkNotNull(requester, "requester");
        // The associate tag provider is only usable once the proxy has been initialized
        associateTagProviderProxy.mInitializationLatch.waitOnInitializationUninterruptibly();
        // An absent tag becomes an empty string here instead of null.
        metricsBuilder.attributionTag = associateTagProviderProxy.mAssociateTagProvider.getAssociateTag(requester).or("");
        metricsBuilder.clientMode = mNetworkConnectionManager.hasDataConnection() ? "online" : "offline";
        metricsBuilder.signalStrength = mNetworkConnectionManager.getSignalStrength();
        metricsBuilder.connectionType = mNetworkConnectionManager.getConnectionType();
        metricsBuilder.screenHeight = mDeviceConfiguration.getScreenHeight();
        metricsBuilder.screenWidth = mDeviceConfiguration.getScreenWidth();
    }

    /**
     * Returns the application session ID, waiting for the session manager to be initialized if necessary.
     */
    public String getApplicationSessionId() {
        // The session manager's latch is waited on first, then checkInitialized runs; mSessionId
        // is read only after both steps.
        mServiceSessionManager.mInitializationLatch.waitOnInitializationUninterruptibly();
        mServiceSessionManager.mInitializationLatch.checkInitialized();
        return mServiceSessionManager.mSessionId;
    }

}
