package com.amazon.avod.playbackresourcev2;

/**
 * Resources that can be requested from PRS V2.
 */
public enum ResourceV2 {
    /**
     * Stream URL resources come first, then DRM licenses, then reporting and metadata.
     */
    PlaybackUrls, SyeUrlsV2, RapidRecap,
    PlayReadyLicense, Widevine2License,
    AuditPings, XRayMetadata
}
