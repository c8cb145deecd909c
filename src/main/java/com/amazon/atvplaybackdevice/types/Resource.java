package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Playback resources used to playback a content on all the devices.
 */
public enum Resource implements NamedEnum {

    /**
     * Catalog metadata such as synopsis, release date, etc,
     */
    CatalogMetadata("CatalogMetadata"),

    /**
     * Represents cuepoint playlist with injection points.
     */
    CuepointPlaylist("CuepointPlaylist"),

    /**
     * Represents a device-specific playback configuration
     */
    DevicePlaybackConfiguration("DevicePlaybackConfiguration"),

    /**
     * Represents live schedule
     */
    LiveSchedule("LiveSchedule"),

    /**
     * XRay metadata
     */
    XRayMetadata("XRayMetadata"),

    /**
     * V2 of SYE url.
     */
    SyeUrlsV2("SyeUrlsV2"),

    /**
     * Represents media urls split by audio and video.
     */
    AudioVideoUrls("AudioVideoUrls"),

    /**
     * Represents media urls.
     */
    PlaybackUrls("PlaybackUrls"),

    /**
     * Contains various legacy metadata attributes.
     */
    LegacyMetadata("LegacyMetadata"),

    /**
     * Used to obtain Widevine2 license
     */
    Widevine2License("Widevine2License"),

    /**
     * Represents the forced subtitles
     */
    ForcedNarratives("ForcedNarratives"),

    /**
     * Application Certificate for FairPlay DRM
     */
    FairPlayApplicationCertificate("FairPlayApplicationCertificate"),

    /**
     * Gives you the subtitle configuration like format type, base url, etc.
     */
    SubtitlePresets("SubtitlePresets"),

    /**
     * Represents media urls for trickplay.
     */
    TrickplayUrls("TrickplayUrls"),

    /**
     * Used to obtain FairPlay license
     */
    FairPlayLicense("FairPlayLicense"),

    /**
     * Represents media urls for subtitles.
     */
    SubtitleUrls("SubtitleUrls"),

    /**
     * The SYE urls.
     */
    SyeUrls("SyeUrls"),

    /**
     * Used to obtain PlayReady license
     */
    PlayReadyLicense("PlayReadyLicense"),

    /**
     * Represents the times into programming that break points for ads or bookended bumpers exist
     */
    TransitionTimecodes("TransitionTimecodes"),

    /**
     * Represents restrictions on linear titles.
     */
    LinearRestrictions("LinearRestrictions"),

    /**
     * Represents customizable playback settings like default audio and subtitle tracking info
     */
    PlaybackSettings("PlaybackSettings"),

    /**
     * Represents whispersync bookmark for a resource.
     */
    WhisperSyncBookmark("WhisperSyncBookmark");

    /**
     * Wire string for each resource. Every constant's string equals its name, so getValue and
     * name() give the same text. The string, not the ordinal, is what getValue reports, so
     * reordering or inserting constants does not change it. A new constant needs its own distinct
     * string, and the order of declaration carries no meaning in the shown code.
     */
    public final String strValue;

    Resource(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the wire string exactly as declared, with case kept.
     */
    public String getValue() {
        return strValue;
    }
}
