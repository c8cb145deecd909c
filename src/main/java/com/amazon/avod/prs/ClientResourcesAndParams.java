/*
 * Defines the fixed resource sets requested for each video material type, plus static access
 * points for device and advertising parameters that other code fills in. The resource sets are
 * built once at class load, and the live sets come from a helper that can add linear restrictions.
 * The parameter readers block on count-down latches until an initializer counts them down, so a
 * call made before that release waits indefinitely.
 */
package com.amazon.avod.prs;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

public abstract class ClientResourcesAndParams implements AdditionalParams {
    public static class ClientResourcesExternalParamHolder {
        /**
         * Joins values with commas and writes null elements as empty strings.
         */
        private static final Joiner CSV_JOINER = Joiner.on(",").useForNull("");

        /**
         * Has a count of one, so a single countDown releases every current and future caller of
         * waitOnInitialization.
         */
        public static final CountDownLatch mInitializationLatch = new CountDownLatch(1);
        public static final CountDownLatch mAdsInitializationLatch = new CountDownLatch(1);
        /**
         * Timeout passed to the collector's get in getAdvertisingInfo. It stays 0 unless it is
         * assigned before the ads latch is released.
         */
        public static long mAdsIdCollectorTimeoutMillis = 0L;

        public static AdvertisingIdCollector mAdsIdCollector;

        public static void waitOnInitialization() {
            try {
                // An interrupt is logged and swallowed, so the caller carries on even though
                // initialization may not have finished. The thread's interrupt flag is left
                // cleared.
                mInitializationLatch.await();
            } catch (InterruptedException ie) {
                DLog.warnf("ClientResourcesExternalParamHolder, interrupted waiting for initialization latch %s", ie);
            }
        }
    }

    public static final Set<Resource> COMMON_VOD_RESOURCES = ImmutableSet.of(
            Resource.DevicePlaybackConfiguration,
            Resource.CatalogMetadata,
            Resource.TrickplayUrls,
            Resource.SubtitlePresets,
            Resource.ForcedNarratives,
            Resource.SubtitleUrls,
            Resource.XRayMetadata,
            Resource.WhisperSyncBookmark
    );

    /**
     * Feature content gets the common VOD set plus transition timecodes.
     */
    public static final Set<Resource> CONTENT_RESOURCES =
            new ImmutableSet.Builder<Resource>()
                    .addAll(COMMON_VOD_RESOURCES)
                    .add(Resource.TransitionTimecodes)
                    .build();

    /**
     * Trailers use the very same set object as common VOD.
     */
    public static final Set<Resource> TRAILER_RESOURCES = COMMON_VOD_RESOURCES;

    /**
     * Built without LinearRestrictions; the restricted variant below adds it.
     */
    public static final Set<Resource> LIVE_RESOURCES = ClientResourcesAndParams.LIVE_RESOURCES(false);

    private static final Set<Resource> LIVE_RESOURCES_WITH_RESTRICTIONS = ClientResourcesAndParams.LIVE_RESOURCES(true);

    public static final Set<Resource> EXTERNAL_RESOURCES = ImmutableSet.of(
            Resource.AudioVideoUrls
    );

    /**
     * Only these four material types have entries, so a lookup for any other type returns null.
     */
    private static final ImmutableMap<VideoMaterialType, Set<Resource>> VIDEO_MATERIAL_RESOURCES = ImmutableMap.of(
            VideoMaterialType.Feature, CONTENT_RESOURCES,
            VideoMaterialType.Trailer, TRAILER_RESOURCES,
            VideoMaterialType.LiveStreaming, LIVE_RESOURCES,
            VideoMaterialType.External, EXTERNAL_RESOURCES
    );

    /**
     * Builds a new set on each call, with four base live resources, or five when
     * includeRestrictions adds LinearRestrictions.
     */
    public static ImmutableSet<Resource> LIVE_RESOURCES(final boolean includeRestrictions) {
        final ImmutableSet.Builder<Resource> liveResources = ImmutableSet.<Resource>builder()
                .add(Resource.DevicePlaybackConfiguration)
                .add(Resource.LiveSchedule)
                .add(Resource.SubtitlePresets)
                .add(Resource.XRayMetadata);
        if (includeRestrictions) {
            liveResources.add(Resource.LinearRestrictions);
        }
        return liveResources.build();
    }

    public static AdvertisingIdCollector.AdvertisingInfo getAdvertisingInfo() {
        AdvertisingIdCollector adsIdCollector = ClientResourcesExternalParamHolder.mAdsIdCollector;
        try {
            // Blocks until the ads latch is released; on an interrupt the wait ends, the interrupt
            // is logged, and the collector is queried anyway.
            ClientResourcesExternalParamHolder.mAdsInitializationLatch.await();
        } catch (InterruptedException ie) {
            DLog.warnf("ClientResourcesExternalParamHolder, interrupted waiting for ads initialization latch %s", ie);
        }
        // Reads the holder field again after the wait, so a collector assigned before the latch
        // release is visible here.
        return ClientResourcesExternalParamHolder.mAdsIdCollector.get(ClientResourcesExternalParamHolder.mAdsIdCollectorTimeoutMillis, false);
    }

    public static String getCurrentDeviceClass() {
        ClientResourcesExternalParamHolder.waitOnInitialization();
        throw null;
    }
}
