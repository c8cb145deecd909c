/*
 * Builds the global capability part of a resource request. The constructor snapshots hardware,
 * operating system, firmware, application, player and renderer details once into an immutable
 * tree: GlobalParams, then CapabilityDiscriminators (a version plus Discriminators), then Hardware
 * and Software. create() pairs that tree with the envelope string, which it reads anew on each
 * call. Every node constructor rejects null through Preconditions, and the JsonProperty
 * annotations on the getters fix the key names used when Jackson serializes the tree. The
 * constructor blocks on shared-dependency and device-identity initialization, so it must run after
 * those can complete.
 */
package com.amazon.avod.media.service.prsv2;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.prs.ResourceParams;
import com.amazon.avod.prs.ResourceParamsCreator;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Only the envelope string is read at create() time. Everything else is fixed when the constructor
 * runs, so later changes to device identity, player name or the renderer's current DRM scheme do
 * not reach params from an existing creator.
 */
public class GlobalParamsCreator implements ResourceParamsCreator
{
    /**
     * The envelope object is kept rather than its string so that create() calls getEnvelope() each
     * time. The constructor only requires the object to be non-null; its string may still be null
     * then.
     */
    public final PlaybackEnvelope mPlaybackEnvelope;
    /**
     * The constructor always sets this to the literal "AndroidPlayer"; no caller input reaches it.
     */
    @Nonnull
    public final String mDeviceCapabilityFamily;
    /**
     * Built once and shared by reference with every GlobalParams that create() returns, which is
     * sound only because each class in the tree is final-field and immutable.
     */
    @Nonnull
    public final GlobalParams.CapabilityDiscriminators mCapabilityDiscriminators;

    /**
     * Blocks on two initialization waits and reads process-wide singletons, so a call from a
     * thread those initializations depend on would stall. The playbackEnvelope null check runs
     * only after all discriminator work, so a null envelope still performs the waits and renderer
     * calls before the NullPointerException.
     */
    public GlobalParamsCreator(@Nonnull final PlaybackEnvelope playbackEnvelope, @Nonnull final RendererScheme rendererScheme)
    {
        // These values are static fields taken from android.os.Build when ParamsCreatorUtils is
        // loaded; they do not change between creators.
        final String MANUFACTURER = ParamsCreatorUtils.MANUFACTURER;
        final String MODEL = ParamsCreatorUtils.MODEL;
        final String CHIPSET = ParamsCreatorUtils.CHIPSET;

        final MediaSystem mediaSystem = MediaSystem.Holder.sInstance;
        final MediaSystemSharedDependencies mediaSystemSharedDependencies = MediaSystemSharedDependencies.SingletonHolder.sInstance;
        // Both waits must come before any getDeviceIdentity() value is read below; moving the
        // reads above them could capture values before initialization has finished.
        mediaSystemSharedDependencies.mInitializationLatch.waitOnInitializationUninterruptibly();
        mediaSystemSharedDependencies.getDeviceIdentity().waitOnInitialized();

        // The builder only holds the pieces as they are made. It does no checking, and the tree is
        // assembled from its fields at the CapabilityDiscriminators construction below, after
        // which it is dropped.
        final GlobalParams.CapabilityDiscriminators.Discriminators.Builder builder = new GlobalParams.CapabilityDiscriminators.Discriminators.Builder();
        builder.mHardware = new GlobalParams.CapabilityDiscriminators.Discriminators.Hardware(MANUFACTURER, MODEL, CHIPSET);
        // The application version is the major version turned into text with String.valueOf; for
        // example, a major version of 7 is sent as "7". A null package name would fail in the
        // SoftwareInfo constructor.
        builder.mApplication = new GlobalParams.CapabilityDiscriminators.Discriminators.Software.SoftwareInfo(
                mediaSystemSharedDependencies.getDeviceIdentity().getAppPackageName(),
                String.valueOf(mediaSystemSharedDependencies.getDeviceIdentity().getAppMajorVersion()));
        // The operating system name is fixed to "Android"; only its version comes from
        // Build.VERSION.RELEASE.
        builder.mOperatingSystem = new GlobalParams.CapabilityDiscriminators.Discriminators.Software.SoftwareInfo("Android",
                ParamsCreatorUtils.OS_VERSION);
        builder.mFirmware = new GlobalParams.CapabilityDiscriminators.Discriminators.Software.Firmware(ParamsCreatorUtils.FIRMWARE_VERSION);

        // SDK players report the SDK version when known, otherwise the app version is used
        final String playerName = mediaSystem.mPlayerName;
        // Traced choices for playerVersion: a non-SDK player gets the app version name even when
        // sdkVersion is "3.1"; an SDK player with a null sdkVersion also gets the app version
        // name; an SDK player with "3.1" gets "3.1". A null playerName makes the SoftwareInfo
        // constructor below throw.
        final String sdkVersion = mediaSystem.mPlayerSdkVersion;
        final String playerVersion = !mediaSystemSharedDependencies.isSDKPlayer() || sdkVersion == null
                ? mediaSystemSharedDependencies.getDeviceIdentity().getAppVersionName() : sdkVersion;
        builder.mPlayer = new GlobalParams.CapabilityDiscriminators.Discriminators.Software.SoftwareInfo(playerName, playerVersion);
        // The renderer name is the scheme type's shorthand, and its DRM scheme is the name() of
        // the DRM framework's current scheme as of this call.
        builder.mRenderer = new GlobalParams.CapabilityDiscriminators.Discriminators.Software.Renderer(
                rendererScheme.getSchemeType().getShorthand(),
                rendererScheme.getDrmFramework().getCurrentDrmScheme().name());

        // Software's five arguments are positional: application, operatingSystem, firmware,
        // player, renderer. Swapping the three SoftwareInfo values still compiles but puts them
        // under the wrong JSON keys.
        final GlobalParams.CapabilityDiscriminators capabilityDiscriminators = new GlobalParams.CapabilityDiscriminators(
                GlobalParams.CapabilityDiscriminators.CAPABILITY_DISCRIMINATORS_VERSION,
                new GlobalParams.CapabilityDiscriminators.Discriminators(
                        builder.mHardware,
                        new GlobalParams.CapabilityDiscriminators.Discriminators.Software(builder.mApplication,
                                builder.mOperatingSystem, builder.mFirmware, builder.mPlayer, builder.mRenderer)));

        mPlaybackEnvelope = Preconditions.checkNotNull(playbackEnvelope, "playbackEnvelope");
        mDeviceCapabilityFamily = Preconditions.checkNotNull("AndroidPlayer", "deviceCapabilityFamily");
        mCapabilityDiscriminators = Preconditions.checkNotNull(capabilityDiscriminators, "capabilityDiscriminators");
    }

    /**
     * Throws ContentException with MISSING_PLAYBACK_ENVELOPE while the envelope has no string.
     * Otherwise it returns a new GlobalParams on every call, all sharing the one capability tree.
     */
    @Override
    public ResourceParams create() throws ContentException
    {
        final String envelope = mPlaybackEnvelope.getEnvelope();
        if (envelope == null)
        {
            throw new ContentException(ContentException.ContentError.MISSING_PLAYBACK_ENVELOPE, null, null, null);
        }
        return new GlobalParams(envelope, mDeviceCapabilityFamily, mCapabilityDiscriminators);
    }

    /**
     * Serializes under the keys playbackEnvelope, deviceCapabilityFamily and
     * capabilityDiscriminators, taken from the getter annotations. All three fields are checked
     * non-null at construction.
     */
    @Immutable
    public static class GlobalParams implements ResourceParams
    {
        @Nonnull
        public final String mPlaybackEnvelope;
        @Nonnull
        public final String mDeviceCapabilityFamily;
        @Nonnull
        public final CapabilityDiscriminators mCapabilityDiscriminators;

        /**
         * @param playbackEnvelope Cannot be null.
         * @param deviceCapabilityFamily Cannot be null.
         * @param capabilityDiscriminators Cannot be null.
         */
        public GlobalParams(@Nonnull final String playbackEnvelope, @Nonnull final String deviceCapabilityFamily,
                @Nonnull final CapabilityDiscriminators capabilityDiscriminators)
        {
            mPlaybackEnvelope = Preconditions.checkNotNull(playbackEnvelope, "playbackEnvelope");
            mDeviceCapabilityFamily = Preconditions.checkNotNull(deviceCapabilityFamily, "deviceCapabilityFamily");
            mCapabilityDiscriminators = Preconditions.checkNotNull(capabilityDiscriminators, "capabilityDiscriminators");
        }

        /**
         * @return Cannot be null.
         */
        @Nonnull
        @JsonProperty("playbackEnvelope")
        public String getPlaybackEnvelope()
        {
            return mPlaybackEnvelope;
        }

        /**
         * @return Cannot be null.
         */
        @Nonnull
        @JsonProperty("deviceCapabilityFamily")
        public String getDeviceCapabilityFamily()
        {
            return mDeviceCapabilityFamily;
        }

        /**
         * @return Cannot be null.
         */
        @Nonnull
        @JsonProperty("capabilityDiscriminators")
        public CapabilityDiscriminators getCapabilityDiscriminators()
        {
            return mCapabilityDiscriminators;
        }

        /**
         * Serializes as version and discriminators. The version is not validated, so any int is
         * accepted, but GlobalParamsCreator always passes CAPABILITY_DISCRIMINATORS_VERSION.
         */
        @Immutable
        public static class CapabilityDiscriminators
        {
            /**
             * Although private, this constant is read by GlobalParamsCreator, because Java gives
             * classes nested in the same top-level class access to each other's private members.
             */
            private static final int CAPABILITY_DISCRIMINATORS_VERSION = 1;
            public final int mVersion;
            @Nonnull
            public final Discriminators mDiscriminators;

            /**
             * @param discriminators Cannot be null.
             */
            public CapabilityDiscriminators(final int version, @Nonnull final Discriminators discriminators)
            {
                mVersion = version;
                mDiscriminators = Preconditions.checkNotNull(discriminators, "discriminators");
            }

            @JsonProperty("version")
            public int getVersion()
            {
                return mVersion;
            }

            /**
             * @return Cannot be null.
             */
            @Nonnull
            @JsonProperty("discriminators")
            public Discriminators getDiscriminators()
            {
                return mDiscriminators;
            }

            /**
             * Splits device data into a hardware branch and a software branch, serialized under
             * hardware and software; neither may be null.
             */
            @Immutable
            public static class Discriminators
            {
                @Nonnull
                public final Hardware mHardware;
                @Nonnull
                public final Software mSoftware;

                /**
                 * @param hardware Cannot be null.
                 * @param software Cannot be null.
                 */
                public Discriminators(@Nonnull final Hardware hardware, @Nonnull final Software software)
                {
                    mHardware = Preconditions.checkNotNull(hardware, "hardware");
                    mSoftware = Preconditions.checkNotNull(software, "software");
                }

                /**
                 * @return Cannot be null.
                 */
                @Nonnull
                @JsonProperty("hardware")
                public Hardware getHardware()
                {
                    return mHardware;
                }

                /**
                 * @return Cannot be null.
                 */
                @Nonnull
                @JsonProperty("software")
                public Software getSoftware()
                {
                    return mSoftware;
                }

                /**
                 * A mutable holder with public fields and no checks. Fields stay null until
                 * assigned, and a missing piece is reported only when an immutable class is
                 * constructed from it.
                 */
                public static class Builder
                {
                    public Hardware mHardware;
                    public Software.SoftwareInfo mApplication;
                    public Software.SoftwareInfo mOperatingSystem;
                    public Software.Firmware mFirmware;
                    public Software.SoftwareInfo mPlayer;
                    public Software.Renderer mRenderer;
                }

                /**
                 * Serializes as manufacturer, modelName and chipset. GlobalParamsCreator fills
                 * these from Build.MANUFACTURER, Build.MODEL and Build.BOARD through
                 * ParamsCreatorUtils.
                 */
                @Immutable
                public static class Hardware
                {
                    @Nonnull
                    public final String mManufacturer;
                    @Nonnull
                    public final String mModelName;
                    @Nonnull
                    public final String mChipset;

                    /**
                     * @param manufacturer Cannot be null.
                     * @param modelName Cannot be null.
                     * @param chipset Cannot be null.
                     */
                    public Hardware(@Nonnull final String manufacturer, @Nonnull final String modelName, @Nonnull final String chipset)
                    {
                        mManufacturer = Preconditions.checkNotNull(manufacturer, "manufacturer");
                        mModelName = Preconditions.checkNotNull(modelName, "modelName");
                        mChipset = Preconditions.checkNotNull(chipset, "chipset");
                    }

                    /**
                     * @return Cannot be null.
                     */
                    @Nonnull
                    @JsonProperty("manufacturer")
                    public String getManufacturer()
                    {
                        return mManufacturer;
                    }

                    /**
                     * @return Cannot be null.
                     */
                    @Nonnull
                    @JsonProperty("modelName")
                    public String getModelName()
                    {
                        return mModelName;
                    }

                    /**
                     * @return Cannot be null.
                     */
                    @Nonnull
                    @JsonProperty("chipset")
                    public String getChipset()
                    {
                        return mChipset;
                    }
                }

                /**
                 * Groups five required parts under the keys application, operatingSystem,
                 * firmware, player and renderer. A null in any one fails construction with a
                 * NullPointerException that names that part.
                 */
                @Immutable
                public static class Software
                {
                    @Nonnull
                    public final SoftwareInfo mApplication;
                    @Nonnull
                    public final SoftwareInfo mOperatingSystem;
                    @Nonnull
                    public final Firmware mFirmware;
                    @Nonnull
                    public final SoftwareInfo mPlayer;
                    @Nonnull
                    public final Renderer mRenderer;

                    /**
                     * @param application Cannot be null.
                     * @param operatingSystem Cannot be null.
                     * @param firmware Cannot be null.
                     * @param player Cannot be null.
                     * @param renderer Cannot be null.
                     */
                    public Software(@Nonnull final SoftwareInfo application, @Nonnull final SoftwareInfo operatingSystem, @Nonnull final Firmware firmware,
                            @Nonnull final SoftwareInfo player, @Nonnull final Renderer renderer)
                    {
                        mApplication = Preconditions.checkNotNull(application, "application");
                        mOperatingSystem = Preconditions.checkNotNull(operatingSystem, "operatingSystem");
                        mFirmware = Preconditions.checkNotNull(firmware, "firmware");
                        mPlayer = Preconditions.checkNotNull(player, "player");
                        mRenderer = Preconditions.checkNotNull(renderer, "renderer");
                    }

                    /**
                     * @return Cannot be null.
                     */
                    @Nonnull
                    @JsonProperty("application")
                    public SoftwareInfo getApplication()
                    {
                        return mApplication;
                    }

                    /**
                     * @return Cannot be null.
                     */
                    @Nonnull
                    @JsonProperty("operatingSystem")
                    public SoftwareInfo getOperatingSystem()
                    {
                        return mOperatingSystem;
                    }

                    /**
                     * @return Cannot be null.
                     */
                    @Nonnull
                    @JsonProperty("firmware")
                    public Firmware getFirmware()
                    {
                        return mFirmware;
                    }

                    /**
                     * @return Cannot be null.
                     */
                    @Nonnull
                    @JsonProperty("player")
                    public SoftwareInfo getPlayer()
                    {
                        return mPlayer;
                    }

                    /**
                     * @return Cannot be null.
                     */
                    @Nonnull
                    @JsonProperty("renderer")
                    public Renderer getRenderer()
                    {
                        return mRenderer;
                    }

                    /**
                     * Pairs a renderer name with its DRM scheme, serialized as name and drmScheme;
                     * both are plain strings with no format check.
                     */
                    @Immutable
                    public static class Renderer
                    {
                        @Nonnull
                        public final String mName;
                        @Nonnull
                        public final String mDrmScheme;

                        /**
                         * @param name Cannot be null.
                         * @param drmScheme Cannot be null.
                         */
                        public Renderer(@Nonnull final String name, @Nonnull final String drmScheme)
                        {
                            mName = Preconditions.checkNotNull(name, "name");
                            mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
                        }

                        /**
                         * @return Cannot be null.
                         */
                        @Nonnull
                        @JsonProperty("name")
                        public String getName()
                        {
                            return mName;
                        }

                        /**
                         * @return Cannot be null.
                         */
                        @Nonnull
                        @JsonProperty("drmScheme")
                        public String getDrmScheme()
                        {
                            return mDrmScheme;
                        }
                    }

                    /**
                     * Holds only a version string. GlobalParamsCreator passes Build.FINGERPRINT,
                     * so the whole fingerprint text is sent as the firmware version.
                     */
                    @Immutable
                    public static class Firmware
                    {
                        @Nonnull
                        public final String mVersion;

                        /**
                         * @param version Cannot be null.
                         */
                        public Firmware(@Nonnull final String version)
                        {
                            mVersion = Preconditions.checkNotNull(version, "version");
                        }

                        /**
                         * @return Cannot be null.
                         */
                        @Nonnull
                        @JsonProperty("version")
                        public String getVersion()
                        {
                            return mVersion;
                        }
                    }

                    /**
                     * A general name and version pair, reused for the application, the operating
                     * system and the player. Both must be non-null; empty strings are accepted.
                     */
                    @Immutable
                    public static class SoftwareInfo
                    {
                        @Nonnull
                        public final String mName;
                        @Nonnull
                        public final String mVersion;

                        /**
                         * @param name Cannot be null.
                         * @param version Cannot be null.
                         */
                        public SoftwareInfo(@Nonnull final String name, @Nonnull final String version)
                        {
                            mName = Preconditions.checkNotNull(name, "name");
                            mVersion = Preconditions.checkNotNull(version, "version");
                        }

                        /**
                         * @return Cannot be null.
                         */
                        @Nonnull
                        @JsonProperty("name")
                        public String getName()
                        {
                            return mName;
                        }

                        /**
                         * @return Cannot be null.
                         */
                        @Nonnull
                        @JsonProperty("version")
                        public String getVersion()
                        {
                            return mVersion;
                        }
                    }
                }
            }
        }
    }
}
