package com.amazon.avod.media.framework;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Shared state and services for the media system.
 */
public class MediaSystemSharedContext {
    /** Thread pool to use with media system. */
    public final ScheduledExecutorService mSharedExecutor;

    /** Access to global application context. */
    public Context mAppContext;

    /**
     * Used to gather configuration about the device on which we're running.
     */
    public final DeviceConfiguration mDeviceConfig;

    /**
     * Identity of the device on which we're running.
     */
    public DeviceIdentity mDeviceIdentity;

    /**
     * Constructor that instantiates a {@link MediaSystemSharedContext} using the default implementation(s)
     * of its dependencies.
     */
    @Inject
    public MediaSystemSharedContext() {
        final DeviceConfiguration deviceConfiguration = new DeviceConfiguration();

        // One fixed pool of 8 threads serves the whole media system, and it is created per context
        // instance.
        final ScheduledExecutorBuilder builder =
                ScheduledExecutorBuilder.newBuilderFor(MediaSystemSharedContext.class);
        builder.withFixedThreadPoolSize(8);
        builder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        final ScheduledExecutorService sharedExecutor = builder.build();

        mDeviceConfig = deviceConfiguration;
        mSharedExecutor = sharedExecutor;
    }

    /**
     * Gets the global application context.
     *
     * @return App context
     */
    @Nonnull
    public Context getAppContext() {
        // mAppContext is assigned from outside after construction. These getters treat a non-null
        // value as the sign that initialization has finished.
        Preconditions.checkState(mAppContext != null, "Cannot get Context until initialize() completes.");
        return mAppContext;
    }

    /**
     * Gets the DeviceConfiguration.
     *
     * @return DeviceConfiguration
     */
    @Nonnull
    public DeviceConfiguration getDeviceConfiguration() {
        // mDeviceConfig is already set by the constructor, but access is still gated on
        // mAppContext.
        Preconditions.checkState(mAppContext != null, "Cannot get DeviceConfiguration until initialize() completes.");
        return mDeviceConfig;
    }

    /**
     * Gets an ExecutorService that is shared by all components of the media system.
     *
     * @return Shared ExecutorService
     */
    @Nonnull
    public ExecutorService getExecutorService() {
        Preconditions.checkState(mAppContext != null, "Cannot get ExecutorService until initialize() completes.");
        return mSharedExecutor;
    }

    /**
     * @return return the cell signal strength if available, otherwise -1.
     */
    public int getCellSignalStrength() {
        // -1 is returned when permission is missing, there is no telephony service, there is no
        // cell info, no registered cell is CDMA, GSM or LTE, or a SecurityException occurs.
        final int valueDefault = -1;

        // ensure we have location permissions
        final boolean alreadyHasCoarseLocationPermissions =
                mAppContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // mAppContext must already be set; this method does not check it.
        if (!alreadyHasCoarseLocationPermissions) {
            return valueDefault;
        }

        // ensure that the level exists (otherwise return default)
        try {
            final TelephonyManager telephonyMgr = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyMgr != null) {

                // get all cell info (but usually it's just one)
                final List<CellInfo> allCellInfo = telephonyMgr.getAllCellInfo();
                if (allCellInfo != null) {

                    // get the registered cell
                    for(int i=0; i<allCellInfo.size(); i++) {
                        final CellInfo currentCellInfo = allCellInfo.get(i);
                        // Registered cells of other types are skipped, so the first registered
                        // CDMA, GSM or LTE cell in list order gives the dBm value.
                        if (currentCellInfo.isRegistered()) {

                            // get the signal strength by type
                            if (currentCellInfo instanceof CellInfoCdma) {
                                return ((CellInfoCdma) currentCellInfo).getCellSignalStrength().getDbm();
                            } else if (currentCellInfo instanceof CellInfoGsm) {
                                return ((CellInfoGsm) currentCellInfo).getCellSignalStrength().getDbm();
                            } else if (currentCellInfo instanceof CellInfoLte) {
                                return ((CellInfoLte) currentCellInfo).getCellSignalStrength().getDbm();
                            }
                        }
                    }
                }
            }
        } catch (final SecurityException e) {
            // The exception is reported through failWeakly and the default is returned.
            Preconditions2.failWeakly("Attempted to get location permission but we hit a security exception: %s", e);
        }
        return valueDefault;
    }
}
