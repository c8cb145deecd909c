package com.amazon.avod.media.playback.reporting.aloysius;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.purchase.AssociateTagProviderProxy;
import com.amazon.avod.purchase.PlayerAssociateTagRequestSource;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Generates an Aloysius device event.
 */
public class AloysiusDeviceReporter implements MediaEventProducer {

    /**
     * Read from android.os.Build once, when the class is initialized. Every reporter instance in
     * the process shares these values, and they stay the same for the life of the process.
     */
    private static final String MANUFACTURER;
    private static final String MODEL;
    private static final String CHIPSET;
    private static final String FIRMWARE_VERSION;
    private static final String OS_VERSION;

    /**
     * Used as the version when the version of the app cannot be read.
     */
    private static final String DEFAULT_VERSION_NAME = "1.01.000";

    static {
        MANUFACTURER = Build.MANUFACTURER;
        MODEL = Build.MODEL;
        // Every device event reports the board name as the chipset and the build fingerprint as
        // the firmware version.
        CHIPSET = Build.BOARD;
        FIRMWARE_VERSION = Build.FINGERPRINT;
        OS_VERSION = Build.VERSION.RELEASE;
    }

    private final MediaEventQueue mMediaEventQueue;
    private final DeviceIdentity mDeviceIdentity;
    private final String mApplicationName;
    private final String mApplicationVersion;
    private final String mPlayerName;
    private final String mPlayerVersion;
    private final RendererSchemeController mRendererSchemeController;
    /**
     * Last renderer and DRM scheme reported. Both start as null and are always assigned together,
     * so either both are null or both are set.
     */
    private RendererSchemeType mLastRendererSchemeType;
    private DrmScheme mLastDrmScheme;
    private final AssociateTagProviderProxy mAssociateTagProviderProxy;

    /**
     * Constructor that extracts the application name and version from the provided {@link Context}.
     * Logs a warning message if the package info cannot be read from the context.
     *
     * @param mediaEventQueue The media event queue to queue events to.
     * @param deviceIdentity The device identity.
     * @param playerName The name of the player using this reporter.
     * @param playerVersion The version name for the player. Only used for the "Android Player SDK"
     *                      player; otherwise the version name from the package info is used.
     * @param rendererSchemeController The API for access to {@link RendererScheme}s.
     * @param context Android {@link Context}. Must not be null.
     * @param associateTagProviderProxy API that provides access to the {@code AssociateTagProvider}.
     */
    public AloysiusDeviceReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                  @Nonnull final DeviceIdentity deviceIdentity,
                                  @Nonnull final String playerName,
                                  @Nullable final String playerVersion,
                                  @Nonnull final RendererSchemeController rendererSchemeController,
                                  @Nonnull final Context context,
                                  @Nonnull final AssociateTagProviderProxy associateTagProviderProxy) {
        // The package info is looked up twice: once for the version code and once for the version
        // name. Each lookup falls back on its own. If a lookup fails, the application version
        // becomes "1.01.000", and so does the player version unless the SDK player supplies one.
        this(mediaEventQueue, deviceIdentity, Preconditions.checkNotNull(context, "context").getPackageName(),
                getApplicationVersion(getPackageInfo(context)), playerName,
                getPlayerVersion(playerName, playerVersion, getPackageInfo(context)),
                rendererSchemeController, associateTagProviderProxy);
    }

    /**
     * Constructor receiving string parameters for application and player names and versions.
     *
     * @param mediaEventQueue The media event queue to queue events to.
     * @param deviceIdentity The device identity.
     * @param applicationName The package name.
     * @param applicationVersion The version code for the app.
     * @param playerName The name of the player using this reporter.
     * @param playerVersion The version name for the player.
     * @param rendererSchemeController The API for access to {@link RendererScheme}s.
     * @param associateTagProviderProxy API that provides access to the {@code AssociateTagProvider}.
     */
    public AloysiusDeviceReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                  @Nonnull final DeviceIdentity deviceIdentity,
                                  @Nonnull final String applicationName,
                                  @Nonnull final String applicationVersion,
                                  @Nonnull final String playerName,
                                  @Nonnull final String playerVersion,
                                  @Nonnull final RendererSchemeController rendererSchemeController,
                                  @Nonnull final AssociateTagProviderProxy associateTagProviderProxy) {
        // Every argument is required, and a null throws NullPointerException with the argument's
        // name. The one exception is applicationName, whose message says "packageName".
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        mApplicationName = Preconditions.checkNotNull(applicationName, "packageName");
        mApplicationVersion = Preconditions.checkNotNull(applicationVersion, "applicationVersion");
        mPlayerName = Preconditions.checkNotNull(playerName, "playerName");
        mPlayerVersion = Preconditions.checkNotNull(playerVersion, "playerVersion");
        mRendererSchemeController =
                Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mAssociateTagProviderProxy =
                Preconditions.checkNotNull(associateTagProviderProxy, "associateTagProviderProxy");
    }

    @Override
    public void initialize() {
        // A no-op.
    }

    @Override
    public void terminate() {
        // A no-op.
    }

    /**
     * The application version is the numeric versionCode as text; for example, versionCode 4012
     * gives "4012". Without package info the default "1.01.000" is used instead.
     */
    private static String getApplicationVersion(@Nullable final PackageInfo packageInfo) {
        if (packageInfo == null) {
            return DEFAULT_VERSION_NAME;
        }

        return String.valueOf(packageInfo.versionCode);
    }

    /**
     * Returns null when the package manager cannot find this app's own package. A warning is
     * logged and callers fall back to the default version.
     */
    @Nullable
    private static PackageInfo getPackageInfo(@Nonnull final Context context) {
        checkNotNull(context, "context");
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),0);
        } catch (final PackageManager.NameNotFoundException e) {
            DLog.warnf("Couldn't read package info");
        }
        return null;
    }

    /**
     * Chooses the player version in this order: the caller's version, but only for the "Android
     * Player SDK" player; then the package versionName; then "1.01.000". It never returns null,
     * which the main constructor requires. For example, "Android Player SDK" with a null version
     * and versionName "5.2" gives "5.2".
     */
    private static String getPlayerVersion(@Nonnull final String playerName,
                                           @Nullable final String playerVersion,
                                           @Nullable final PackageInfo packageInfo) {
        checkNotNull(playerName, "playerName");
        if ("Android Player SDK".equals(playerName) && playerVersion != null) {
            return playerVersion;
        }

        if (packageInfo != null && packageInfo.versionName != null) {
            return packageInfo.versionName;
        }
        return DEFAULT_VERSION_NAME;
    }

    /**
     * If either the provided renderer scheme or DRM scheme differs from the last recorded one
     * then generate a new device event and queue it, otherwise do nothing.
     *
     * @param rendererSchemeType Current renderer type.
     * @param drmScheme Current DRM scheme.
     */
    public void reportDeviceEventIfRendererChanged(
            @Nonnull final RendererSchemeType rendererSchemeType,
            @Nonnull final DrmScheme drmScheme) {
        checkNotNull(rendererSchemeType, "rendererSchemeType");
        checkNotNull(drmScheme, "drmScheme");

        // Schemes are compared by identity. The first call always reports, because both fields
        // start as null and the arguments cannot be null. The fields are updated before produce()
        // so that the queued event carries the new pair.
        if (rendererSchemeType != mLastRendererSchemeType || drmScheme != mLastDrmScheme) {
            mLastRendererSchemeType = rendererSchemeType;
            mLastDrmScheme = drmScheme;
            produce();
        }
    }

    /**
     * Always queues a device event. It can block while waiting for the associate tag provider, and
     * it queries the renderer scheme controller if no scheme has been recorded yet.
     */
    @Override
    public void produce() {
        mMediaEventQueue.add(createMediaEvent());
    }

    /**
     * Helper method that creates a {@link MediaEvent} to represent the device event.
     * @return The {@link MediaEvent}.
     */
    private MediaEvent createMediaEvent() {
        final DeviceMediaEvent.Builder builder = new DeviceMediaEvent.Builder();

        // Hardware throws NullPointerException if the manufacturer or the device type id is null.
        // Model and chipset may be null.
        builder.hardware(MANUFACTURER, MODEL, CHIPSET, mDeviceIdentity.getDeviceTypeId());
        builder.firmware(FIRMWARE_VERSION);
        builder.operatingSystem("Android", OS_VERSION);
        builder.application(mApplicationName, mApplicationVersion);
        builder.player(mPlayerName, mPlayerVersion);

        // If we don't have members for the renderer scheme and DRM scheme, ask the controller
        // for a scheme without any constraints.
        if (mLastRendererSchemeType == null || mLastDrmScheme == null) {
            // The result is stored as the last reported pair. A later
            // reportDeviceEventIfRendererChanged with the same renderer and DRM scheme will
            // therefore not queue a second event.
            RendererScheme scheme = mRendererSchemeController.getRendererScheme(null, null);
            mLastRendererSchemeType = scheme.getSchemeType();
            mLastDrmScheme = scheme.getDrmFramework().getCurrentDrmScheme();
        }

        // The renderer entry uses the scheme's shorthand as its name and the DRM scheme's enum
        // name as its version.
        builder.renderer(mLastRendererSchemeType.getShorthand(), mLastDrmScheme.name());

        // Wait for the associate tag provider to be initialized before reading the tag.
        final PlayerAssociateTagRequestSource source = PlayerAssociateTagRequestSource.Aloysius;
        checkNotNull(source, "requester");
        // Blocks the calling thread until the provider is initialized and ignores interrupts, so
        // produce() and reportDeviceEventIfRendererChanged can hold up their callers for that
        // long.
        mAssociateTagProviderProxy.mInitializationLatch.waitOnInitializationUninterruptibly();
        // A missing tag is passed on as null, which attributeTag accepts.
        builder.attributeTag(mAssociateTagProviderProxy.mAssociateTagProvider.getAssociateTag(source).orNull());

        return builder.build();
    }

    /**
     * An implementation of {@link MediaEvent} to represent a media device event.
     */
    public static class DeviceMediaEvent implements MediaEvent {
        private final Hardware mHardware;
        private final Software mSoftware;
        /**
         * Hardware is taken as it is and stays null if hardware() was never called. Application,
         * player and renderer must all have been set, or Software throws NullPointerException.
         */
        private DeviceMediaEvent(@Nonnull final Builder builder) {
            checkNotNull(builder, "builder");
            mHardware = builder.mHardware;
            mSoftware = new Software(builder.mFirmware, builder.mOperatingSystem,
                    builder.mApplication, builder.mPlayer, builder.mRenderer,
                    builder.mAttributeTag);
        }

        /**
         * Micro-builder for {@link DeviceMediaEvent} objects.
         */
        public static class Builder {
            private Hardware mHardware;
            private Software.Firmware mFirmware;
            private Software.SoftwareInfo mOperatingSystem;
            private Software.SoftwareInfo mApplication;
            private Software.SoftwareInfo mPlayer;
            private Software.SoftwareInfo mRenderer;
            private String mAttributeTag;

            /**
             * Because the constructor is private, builders can only be created from inside
             * AloysiusDeviceReporter.
             */
            private Builder() { }

            public Builder hardware(@Nonnull final String manufacturer,
                                    @Nullable final String modelName,
                                    @Nullable final String chipset,
                                    @Nonnull final String classTypeId) {
                mHardware = new Hardware(manufacturer, modelName, chipset, classTypeId);
                return this;
            }

            public Builder firmware(@Nonnull final String version) {
                mFirmware = new Software.Firmware(version);
                return this;
            }

            public Builder operatingSystem(@Nonnull final String name,
                                           @Nonnull final String version) {
                mOperatingSystem = new Software.SoftwareInfo(name, version);
                return this;
            }

            public Builder application(@Nonnull final String name, @Nonnull final String version) {
                mApplication = new Software.SoftwareInfo(name, version);
                return this;
            }

            public Builder player(@Nonnull final String name, @Nonnull final String version) {
                mPlayer = new Software.SoftwareInfo(name, version);
                return this;
            }

            public Builder renderer(@Nonnull final String name, @Nonnull final String version) {
                mRenderer = new Software.SoftwareInfo(name, version);
                return this;
            }

            public Builder attributeTag(@Nullable final String attributionTag) {
                mAttributeTag = attributionTag;
                return this;
            }

            public MediaEvent build() {
                return new DeviceMediaEvent(this);
            }
        }

        public Hardware getHardware() {
            return mHardware;
        }

        public Software getSoftware() {
            return mSoftware;
        }

        public static class Hardware {
            private final String mManufacturer;
            private final String mModelName;
            private final String mChipset;
            private final String mClassTypeId;

            private Hardware(@Nonnull final String manufacturer,
                             @Nullable final String modelName,
                             @Nullable final String chipset,
                             @Nonnull final String classTypeId) {
                mManufacturer = checkNotNull(manufacturer, "manufacturer");
                mModelName = modelName;
                mChipset = chipset;
                mClassTypeId = checkNotNull(classTypeId, "classTypeId");
            }

            public String getChipset() {
                return mChipset;
            }

            public String getClassTypeId() {
                return mClassTypeId;
            }

            public String getManufacturer() {
                return mManufacturer;
            }

            public String getModelName() {
                return mModelName;
            }
        }

        public static class Software {
            private final Firmware mFirmware;
            private final SoftwareInfo mOperatingSystem;
            private final SoftwareInfo mApplication;
            private final SoftwareInfo mPlayer;
            private final SoftwareInfo mRenderer;
            private final String mAttributionTag;

            /**
             * Firmware, operating system and attribution tag may be null. Application, player and
             * renderer are required.
             */
            private Software(@Nullable final Firmware firmware,
                             @Nullable final SoftwareInfo operatingSystem,
                             @Nonnull final SoftwareInfo application,
                             @Nonnull final SoftwareInfo player,
                             @Nonnull final SoftwareInfo renderer,
                             @Nullable final String attributionTag) {
                mFirmware = firmware;
                mOperatingSystem = operatingSystem;
                mApplication = Preconditions.checkNotNull(application, "application");
                mPlayer = Preconditions.checkNotNull(player, "player");
                mRenderer = checkNotNull(renderer, "renderer");
                mAttributionTag = attributionTag;
            }

            public static class SoftwareInfo {
                private final String mName;
                private final String mVersion;

                private SoftwareInfo(@Nonnull final String name, @Nonnull final String version) {
                    mName = checkNotNull(name, "name");
                    mVersion = checkNotNull(version, "version");
                }

                public String getName() {
                    return mName;
                }

                public String getVersion() {
                    return mVersion;
                }
            }

            public static class Firmware {
                private final String mVersion;

                private Firmware(@Nonnull final String version) {
                    checkNotNull(version, "version");
                    mVersion = version;
                }

                public String getVersion() {
                    return mVersion;
                }
            }

            public SoftwareInfo getApplication() {
                return mApplication;
            }

            public String getAttributionTag() {
                return mAttributionTag;
            }

            public Firmware getFirmware() {
                return mFirmware;
            }

            public SoftwareInfo getOperatingSystem() {
                return mOperatingSystem;
            }

            public SoftwareInfo getPlayer() {
                return mPlayer;
            }

            public SoftwareInfo getRenderer() {
                return mRenderer;
            }
        }

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Device;
        }
    }
}
